/*
 * Turns a JsonReportSource into a JSON string with Jackson, ignoring every argument except the
 * report itself.
 */
package com.pelsavio.pixiebob.source.report;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonIOException;
import com.pelsavio.pixiebob.source.transformation.Transformer;

import java.io.IOException;
import java.io.StringWriter;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Service;

@Service("reportTransformer")
public class ReportTransformer implements Transformer<JsonReportSource> {
    private ObjectMapper mapper;
    
    @PostConstruct
    public void init() {
        mapper = new ObjectMapper();
    }


    @Override
    public String transform(Long index, String type, String id, String hostIP, JsonReportSource data) {
        return toJson(data);
    }
    
    public String toJson(JsonReportSource data) throws JsonIOException {
		try {
			StringWriter writer = new StringWriter();
			// Jackson does not read Gson's @SerializedName, so keys follow the bean getters, such
			// as deviceGUID and reportPath, not DeviceGUID and Path.
			mapper.writeValue(writer, data);
			return writer.toString();
		} catch (IOException e) {
			throw new JsonIOException(e);
		}
	}
}
