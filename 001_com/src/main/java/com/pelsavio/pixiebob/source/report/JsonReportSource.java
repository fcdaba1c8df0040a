/*
 * Carries a parsed report's key fields plus a free-form extension map, and records processing
 * status inside that map. Status is stored as a small map with a code and a message under the key
 * status. It is read back by looking up the code among the JsonReportStatus constants, so the
 * status travels with the extension wherever that map is serialized.
 */
package com.pelsavio.pixiebob.source.report;

import com.google.gson.annotations.SerializedName;
import com.pelsavio.pixiebob.source.ReportSource;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class JsonReportSource implements ReportSource{
	public String category;
	@SerializedName("DeviceGUID")
	private String deviceGUID;
	@SerializedName("ProtocolVersion")
	private String version;
	@SerializedName("ReportID")
	private String reportID;
	@SerializedName("AnalyzeTime")
	private String analyzeTime;
	@SerializedName("Path")
	private String reportPath;
	private Map<String, Object> extension;
	
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDeviceGUID() {
		return deviceGUID;
	}

	public void setDeviceGUID(String deviceGUID) {
		this.deviceGUID = deviceGUID;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getReportID() {
		return reportID;
	}

	public void setReportID(String reportID) {
		this.reportID = reportID;
	}

	public Map<String, Object> getExtension() {
		return extension;
	}

	public void setExtension(Map<String, Object> extension) {
		this.extension = extension;
	}
	
	public String getAnalyzeTime() {
		return analyzeTime;
	}

	public void setAnalyzeTime(String analyzeTime) {
		this.analyzeTime = analyzeTime;
	}
	
	public String getReportPath() {
		return reportPath;
	}

	public void setReportPath(String reportPath) {
		this.reportPath = reportPath;
	}
	
	/**
	 * Does nothing when either the extension map or the status is null. Example:
	 * FailedToInsertIntoES stores {status_code: 5, message: "Failed to insert report into ES."}.
	 */
	public void setStatus (JsonReportStatus status) {
		if(extension != null && status != null) {
			extension.put(JsonReportStatus.STATUS, status.getStatus());
		}
		
	}
	
	/**
	 * The argument fills the %s in the message; IllegalArgument with "bad id" yields "Some fields
	 * in report are invalid. Message: bad id".
	 */
	public void setStatus (JsonReportStatus status, String arg) {
		if(extension != null && status != null) {
			extension.put(JsonReportStatus.STATUS, status.getStatus(arg));
		}
	}
	
	public JsonReportStatus getStatus () {
		JsonReportStatus result = null;
		if(extension != null) {
			// Returns null when there is no extension map, no stored status, or a stored code that
			// matches no constant.
			result = JsonReportStatus.getStatus((Map<String, Object>)extension.get(JsonReportStatus.STATUS));
		}
		
		return result;
	}

	@Override
    public String toString() {
        // Analyze time and the extension map are left out of this text.
        return new ToStringBuilder(this)
                .append("category", getCategory())
                .append("deviceGUID", getDeviceGUID())
                .append("version", getVersion())
                .append("reportID", getReportID())
                .append("reportPath", getReportPath())
                .toString();
    }
	
    /**
     * Each constant has a numeric code, a message template and a flag read through
     * isDeleteTempReport; the flag is false only for FailedToInsertIntoES.
     */
    public enum JsonReportStatus {
		Success(0, "Report processing is successfully.", true),
		UnsupportedReport(1, "The report type is unsupported.", true),
		ReportPathIsNotAFile(2, "Report path does not denote a file.", true),
		ReportPathIsEmpty(3, "Report path is empty.", true),
		MalformedReport(4, "Report content is malformed.", true),
		FailedToInsertIntoES(5, "Failed to insert report into ES.", false),
		IllegalArgument(6, "Some fields in report are invalid. Message: %s", true),
		FailedToNormalize(7, "Failed to normalize report. Message: %s", true),
		InvalidReportID(8, "Report ID is invalid.", true),
		InternalError(999, "Internal error. Message: %s", true);
		
		/**
		 * Public key used in the extension map; the code and message keys stay private to this
		 * enum.
		 */
		public final static String STATUS = "status";
		private final static String STATUS_CODE = "status_code";
		private final static String MESSAGE = "message";
		
		private int statusCode;
		private String message;
		private boolean deleteTempReport;
		
		JsonReportStatus(int statusCode, String message, boolean deleteTempReport) {
			this.statusCode = statusCode;
			this.message = message;
			this.deleteTempReport = deleteTempReport;
		}
		
		@SuppressWarnings("unchecked")
		public static JsonReportStatus getStatus(Map<String, Object> statusMap) {
			JsonReportStatus result = null;
			if(statusMap != null) {
				Integer status_code = (Integer)statusMap.get(STATUS_CODE);
				if(status_code != null) {
					for(JsonReportStatus status : JsonReportStatus.values()) {
						// Codes are distinct, so the first match is the only match; status_code is
						// unboxed for the comparison.
						if(status.getStatusCode() == status_code) {
							result = status;
							break;
						}
					}
				}
			}
			
			return result;
		}

		public int getStatusCode() {
			return statusCode;
		}

		/**
		 * Setters change the shared enum constant, so a new code or message is seen by every later
		 * use, including getStatus lookups.
		 */
		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
		
		public Map<String, Object> getStatus() {
			// An empty argument leaves messages without %s unchanged and makes those with %s end
			// at "Message: ".
			return getStatus("");
		}

		public Map<String, Object> getStatus(String argument) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put(STATUS_CODE, this.statusCode);
			result.put(MESSAGE, String.format(this.message, argument));
			
			return result;
		}

		public boolean isDeleteTempReport() {
			return deleteTempReport;
		}
		
	}
}
