/*
 * Serializes endpoint information to JSON with Jackson and indexes it into Elasticsearch through
 * the injected transport client.
 */
package com.pelsavio.pixiebob.source.queue.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.StringWriter;

import javax.annotation.PostConstruct;

import org.elasticsearch.client.transport.TransportClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("endpointInfoEsHandler")
public class EndpointInfoEsHandler implements EndpointInfoHandler {

	@Autowired
	private TransportClient transportClient;
	
	private ObjectMapper mapper;
	
	@PostConstruct
	public void init(){
		mapper = new ObjectMapper();
	}
	
	@Override
	public void update(EndpointInfo endpointInfo) {
		
		String json = toJson(endpointInfo);
		
		// The document ID is the endpoint's IP, so a later update for the same IP replaces the
		// earlier document; get() blocks until Elasticsearch answers.
		transportClient.prepareIndex("ddd-endpoint", "ddd-endpoint", endpointInfo.getIp())
	    .setSource(json)
	    .get();
	}

	private String toJson(EndpointInfo data) {
		try {
			StringWriter writer = new StringWriter();
			mapper.writeValue(writer, data);
			return writer.toString();
		} catch (IOException e) {
			// The checked IOException is wrapped in an unchecked exception, so update needs no
			// throws clause.
			throw new JsonIOException(e);
		}
	}
	
}
