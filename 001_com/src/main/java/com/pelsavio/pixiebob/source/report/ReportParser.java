/*
 * Turns raw report text into a JsonReportSource by Gson-deserializing a JsonReport and flattening
 * it.
 */
package com.pelsavio.pixiebob.source.report;

import com.google.gson.Gson;
import com.pelsavio.pixiebob.source.LogParser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("reportParser")
public class ReportParser implements LogParser<JsonReportSource> {

	@Autowired
	private Gson gson;

	@Override
	public JsonReportSource parse(Object data) {
		// Input must be a String; anything else throws ClassCastException, which the report
		// handler treats as an ordinary failure.
		String json = (String) data;
		JsonReport jsonReport = gson.fromJson(json, JsonReport.class);
		return jsonReport.transformToJsonReportSource();
	}

}
