/*
 * Record transforms for analysis reports whose per-file entries sit in a list under
 * i_analyzeReport. VAReport_consolidate_data merges nine fields across every entry into
 * de-duplicated output lists. VAReport_prepare_root_data copies the hashes and original name of
 * the first entry as the root file, and removeEmptyFromList filters blank strings out of i_list.
 * Each writes into and returns the map it received.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ReportFunction {

	private Logger logger = Logger.getLogger(getClass());
	
	public static Map<String, Object> VAReport_consolidate_data(Map<String, Object> map){		
		List<Map<String,Object>> elements = (List<Map<String,Object>>) map.get("i_analyzeReport");
		if(elements != null){
			for(Map<String,Object> m : elements){
				/*
				 * i|o target filed.
				 */
				consolidateData(map, m, "blacklist",            "o_blacklist");
				consolidateData(map, m, "virusName",            "o_virusName");
				consolidateData(map, m, "downloadedFileName",   "o_downloadedFileName");
				consolidateData(map, m, "vulnerabilities",      "o_vulnerabilities");
				consolidateData(map, m, "threatType",           "o_threatType");
				consolidateData(map, m, "origFileName",         "o_origFileName");
				consolidateData(map, m, "sha256",				"o_fileSHA256"); 
				consolidateData(map, m, "sha1",					"o_fileSHA1"); 
				consolidateData(map, m, "md5", 					"o_fileMD5"); 
			}
		}
		return map;
	}
	
	public static Map<String, Object> VAReport_prepare_root_data(Map<String, Object> map){		
		List<Map<String,Object>> elements = (List<Map<String,Object>>) map.get("i_analyzeReport");
		if(elements != null){
			if(!elements.isEmpty()){
				// The first entry is taken as the root file; an empty or missing list adds
				// nothing.
				Map<String,Object> m = elements.get(0);
				/*
				 * i|o target filed.
				 */
				String sha1 =  (String) m.get("sha1");
				String sha256=  (String) m.get("sha256");
				String md5=  (String) m.get("md5");
				String origFileName =  (String) m.get("origFileName");
				
				if(sha1 != null){
					map.put("o_rootFileSHA1", sha1);
				}
				
				if(sha256 != null){
					map.put("o_rootFileSHA256", sha256);
				}
				
				if(md5 != null){
					map.put("o_rootFileMD5", md5);
				}
				
				if(origFileName != null){
					map.put("o_rootOrigFileName", origFileName);
				}
			}
		}
		return map;
	}	
	
	public static Map<String, Object> removeEmptyFromList(Map<String, Object> map){		
		List<String> list =  (List<String>) map.get("i_list");
		// A null or empty i_list leaves o_list unset; otherwise o_list keeps the non-blank items
		// in their original order.
		if(CollectionUtils.isNotEmpty(list)){
			List<String> targetList = new ArrayList<String>(list.size());
			for(String item : list){
				if(StringUtils.isNotBlank(item)){
					targetList.add(item);
				}
			}
			map.put("o_list", targetList);
		}
		return map;
	}	
	
	@SuppressWarnings("unchecked")
	private static void consolidateData(Map<String, Object> map, Map<String,Object> item, String fromKey, String toKey){
		Object fromValue = item.get(fromKey);
		if(fromValue != null){
			Object toValue = map.get(toKey);
			// An existing output value must be a List, as this method writes it. The HashSet
			// removes duplicates but gives no stable order.
			Set<Object> stage = toValue == null ? new HashSet<Object>() : new HashSet<Object>((List<Object>)toValue);
			// Collections are flattened into the set, and other values are added as one element.
			if(fromValue instanceof Collection){
				stage.addAll((Collection) fromValue);
			}else{
				stage.add(fromValue);
			}
			
			map.put(toKey, new ArrayList<Object>(stage));
		}
	}
}
