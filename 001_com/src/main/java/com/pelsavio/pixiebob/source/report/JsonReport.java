/*
 * Holds a report as Gson deserializes it from its device_info and report sections, and flattens it
 * into a JsonReportSource. Selected keys become dedicated fields. Every key of both sections is
 * also copied into the extension map under a prefixed name, with Double values reformatted as
 * text.
 */
package com.pelsavio.pixiebob.source.report;

import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class JsonReport {

    @SerializedName("device_info")
	private Map<String, Object> deviceInfo;
    
    @SerializedName("report")
	private Map<String, Object> reportInfo;
    
    /**
     * Marked transient so that Gson neither reads nor writes it.
     */
    private transient DecimalFormat df;

	public JsonReport() {
		// Pattern 0 with up to four fraction digits: 3.14159 becomes "3.1416" and 2.0 becomes "2",
		// with no grouping and no exponent.
		df = new DecimalFormat("0");
		df.setMaximumFractionDigits(4);
	}
    
	public Map<String, Object> getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(Map<String, Object> deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public Map<String, Object> getReportInfo() {
		return reportInfo;
	}

	public void setReportInfo(Map<String, Object> reportInfo) {
		this.reportInfo = reportInfo;
	}

	public JsonReportSource transformToJsonReportSource(){
		JsonReportSource jsonReportSource = new JsonReportSource();
        String deviceGUID = null;
        // Both sections must be present; each named key is optional and stays null when it is
        // absent.
        if(deviceInfo.get("device_guid") != null) {
        	deviceGUID = String.valueOf(deviceInfo.get("device_guid"));
        }
        
        String reportID = null;
        if(reportInfo.get("report_id") != null) {
        	reportID = String.valueOf(reportInfo.get("report_id"));
        }
        
        String analyzeTime = null;
        if(reportInfo.get("analyze_utc_time") != null) {
        	analyzeTime = String.valueOf(reportInfo.get("analyze_utc_time"));
        }
        
        String path = null;
        if(reportInfo.get("path") != null) {
        	path = String.valueOf(reportInfo.get("path"));
        }
        
        jsonReportSource.setDeviceGUID(deviceGUID);
        jsonReportSource.setReportID(reportID);
        jsonReportSource.setAnalyzeTime(analyzeTime);
        jsonReportSource.setReportPath(path);
        
        Map<String, Object> extension = new HashMap<String, Object>();
        
        for(Map.Entry<String, Object> entry : deviceInfo.entrySet()) {
        	// Device keys get a double-underscore prefix and report keys a single one, so
        	// device_guid becomes device_info__device_guid and report_id becomes report_report_id.
        	extension.put(String.format("device_info__%s", entry.getKey()), translateValue(entry.getValue()));
        }
        
        for(Map.Entry<String, Object> entry : reportInfo.entrySet()) {
        	extension.put(String.format("report_%s", entry.getKey()), translateValue(entry.getValue()));
        }
        
        jsonReportSource.setExtension(extension);
        
        return jsonReportSource;
	}
	
	private Object translateValue(Object value) {
		Object result = value;
		if(value instanceof Double) {
			result = df.format((Double) value);
		}
		
		return result;
	
	}
}
