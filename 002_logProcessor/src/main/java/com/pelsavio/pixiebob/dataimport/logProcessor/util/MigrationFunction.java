/*
 * Record transforms that each take a parsed log record map, add output keys and return the same
 * map.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;

import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MigrationFunction {
	private static final Logger logger = Logger.getLogger(MigrationFunction.class);
	
	private static LogProcessorConf logProcessorConf = LogProcessorConf.getInstance();

	/*
	 * Add 'o_pname' to all DDI discovery log.
	 * Input : nothing
	 * Output : "o_pname" : "Deep Discovery Inspector"
	 */
	public static Map<String, Object> DDI_pname_Migration(Map<String, Object> map){
		// Stamps a fixed product name on every record passed in, replacing any existing value.
		map.put("o_pname", "Deep Discovery Inspector");
		return map;
	}
	
	public static Map<String, Object> cncDbxxxSeen_Migration(Map<String, Object> map){
		String var = (String) map.get("i_var");
		// The pattern expects an ISO timestamp with a colon offset, such as
		// 2016-06-02T00:00:00+00:00. Parsing only validates: the original text goes to o_var when
		// it fits and to o_var_bk otherwise.
		DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withLocale(Locale.US).withOffsetParsed();
        try {
        	dtf.parseDateTime(var);
        	map.put("o_var", var);
		} catch (IllegalArgumentException e) {
			logger.warn("can't convert cncDb datetime : " + var);
			map.put("o_var_bk", var);
		}
		return map;
	}
	
}
