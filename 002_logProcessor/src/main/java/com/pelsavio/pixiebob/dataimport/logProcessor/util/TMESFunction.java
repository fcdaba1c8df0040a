/*
 * Record transforms for one log source that read i_ keys and write o_ keys on the map they return.
 * action, type and registryRoot translate codes through LogProcessorConf tables and keep
 * untranslated codes under an _bk key. id, ip2list and event reshape values or stamp fixed ones.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TMESFunction {
	private static LogProcessorConf logProcessorConf = LogProcessorConf.getInstance();
	
	
	/*
	 * Masks the parsed id with 0x7f000000ffffffff.
	 */
	public static Map<String, Object> id(Map<String, Object> map){
		// parseLong throws NumberFormatException when i_id is missing or not a number. The mask
		// clears bit 63 and bits 32 to 55, so the result is never negative; "4294967296" becomes
		// 0.
		Long id = Long.parseLong((String) map.get("i_id")) & 0x7f000000ffffffffL;
		map.put("o_id", String.valueOf(id));
		return map;
	}
	
	public static Map<String, Object> action(Map<String, Object> map){
		String key = (String) map.get("i_action");
		String value = logProcessorConf.lookup("TMES_action", key, "");
		// An empty result, which is the default passed in, sends the raw code to the _bk key
		// instead.
		if (value.isEmpty()){
			//new target!
			map.put("o_action_bk", key);
		} else{
			map.put("o_action", value);
		}
		return map;
	}
	
	public static Map<String, Object> type(Map<String, Object> map){
		String key = (String) map.get("i_type");
		String value = logProcessorConf.lookup("TMES_type", key, "");
		if (value.isEmpty()){
			//new target!
			map.put("o_type_bk", key);
		} else{
			map.put("o_type", value);
		}
		return map;
	}
	
	public static Map<String, Object> registryRoot(Map<String, Object> map){
		String key = (String) map.get("i_registryRoot");
		String value = logProcessorConf.lookup("TMES_registryRoot", key, "");
		if (value.isEmpty()){
			//new target!
			map.put("o_registryRoot_bk", key);
		} else{
			map.put("o_registryRoot", value);
		}
		return map;
	}
	
	public static Map<String, Object> ip2list(Map<String, Object> map){
		String value = (String) map.get("i_ip");
		List<String> ipList = Arrays.asList(value.split("; "));
		if (ipList.size() == 1){
			map.put("o_ip", value);
		} else{
			map.put("o_ip", ipList);
		}
		return map;
	}
	
	public static Map<String, Object> event(Map<String, Object> map){
		map.put("o_eventId","200107");
		map.put("o_eventName","PROCESS_ACTIVITY");
		return map;
	}
}
