/*
 * Runs the inherited type conversion over a report's extension map. It then turns the detectable,
 * riskLevel and type strings of each blacklist entry into Integer values. Any error is recorded on
 * the report as InternalError instead of being thrown.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.source.report.JsonReportSource;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Convert the string data based xml into its real type.
 */
public class ReportTypeConversionFilter extends AbstractTypeConversionFilter<JsonReportSource> {
	/**
	 * Use log4j to record the log information
	 */
    private Logger logger = LogManager.getLogger(getClass());

	
	public ReportTypeConversionFilter(String fieldMappingFilePath) {
		super(fieldMappingFilePath);
	}
	
	@Override
	public JsonReportSource execute(JsonReportSource report) {
		try {
			// extractMap supplies the extension map to the inherited conversion; the returned
			// report is used from here on.
			report = super.execute(report);
			
			//extract the blacklist of detection report
			List<Map> blacklists = (List<Map>) report.getExtension().get("blacklist");
    		if(CollectionUtils.isNotEmpty(blacklists)) {
    			for(Map blacklist : blacklists) {
    				// The casts need String values; a value already stored as a number makes the
    				// cast throw, and the report is marked InternalError.
    				String cccaDetectable = (String)blacklist.get("detectable");
                    String cccaRiskLevel = (String) blacklist.get("riskLevel");
                    String cccaType = (String) blacklist.get("type");
                    // Entries are changed in place. A missing or null value is left as is. A
                    // non-numeric string throws NumberFormatException, so earlier entries stay
                    // converted and the report is marked InternalError.
                    convertToInt(blacklist, "detectable", cccaDetectable);
                    convertToInt(blacklist, "riskLevel", cccaRiskLevel);
                    convertToInt(blacklist, "type", cccaType);
    			}
    		}
		} catch (Throwable ex) {
            report.setStatus(JsonReportSource.JsonReportStatus.InternalError, ex.getMessage());
            logger.error("Internal error.", ex);
        }
		
		return report;
	}
	
	private void convertToInt(Map blacklist, String key, String rawValue) {
		if (rawValue != null) {
                blacklist.put(key, Integer.parseInt(rawValue));
            }
	}

	@Override
	protected Map extractMap(JsonReportSource report) {
		return report.getExtension();
	}
}
