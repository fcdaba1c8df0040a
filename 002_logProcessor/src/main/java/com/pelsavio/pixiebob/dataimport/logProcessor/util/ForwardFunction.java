/*
 * Static converters that each take one extracted field value as a plain Object, which may be a
 * String, an Object array or a List, and return the text to store for an output field. The
 * array-taking helpers check the array length and return null when the shape does not match. The
 * joining helpers return an empty string for null input. joinArrayElement and urlCatLookup share
 * putDataInList to flatten their input, joinWithSemiColon goes through join, and urlCatLookup
 * reads the LogProcessorConf singleton; apart from the logger, the class holds no state.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import sun.net.util.IPAddressUtil;

public class ForwardFunction {
	private static final Logger logger = Logger.getLogger(ForwardFunction.class);

	/**
	 * Convert ISO date format string to custom string
	 * Input : 2016-06-02T00:00:00Z
	 * Output : Jun 02 2016 00:00:00 GMT+00:00
	 * @param timestamp
	 */
	public static String isoToTimestamp(Object timestamp) {
		// Both formats use the JVM default time zone, so the clock digits carry over unchanged.
		// The trailing Z of an input such as 2016-06-02T00:00:00Z is left unread because
		// parse(String) stops once the pattern is matched.
		SimpleDateFormat isoTimeformat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");        
		// The English locale keeps the month abbreviation as Jun whatever the host locale is.
		SimpleDateFormat cefTimeformat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss 'GMT'+00:00", Locale.ENGLISH);
		String timestampStr = null;
		
		// Non-String input and unparsable text both leave the result null.
		if (timestamp instanceof String) {
			try {
				Date parsed = isoTimeformat.parse((String) timestamp);
				timestampStr = cefTimeformat.format(parsed);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return timestampStr;
	}
	
	/**
	 * Input : inbound/outbound
	 * output : 0/1
	 */
	public static String deviceDirectionMapping(Object input){
		String output = "";
		// String.valueOf turns null into "null", which matches neither direction, so null and
		// unknown values map to an empty string.
		String key = String.valueOf(input);
		if("outbound".equalsIgnoreCase(key)){
			output = "1";
		}
		else if("inbound".equalsIgnoreCase(key)){
			output = "0";
		}
		return output;
	}	
	
	/*
	 * Input : Object[3] = {guid, id, flag}
	 * Output: String    = guid:id:P when flag is not empty, otherwise guid:id:
	 */
	public static String getPayloadId(Object obj){
		String str = null;
		if (obj != null && obj.getClass().isArray()){
			Object[] raw = ((Object[]) obj);
			if  (raw.length == 3){
				String guid = raw[0] != null ? String.valueOf(raw[0]) : null;
				String id = raw[1] != null? String.valueOf(raw[1]) : null;
				String pos_neg = raw[2] != null ? String.valueOf(raw[2]) : null;
				// Any non-empty flag collapses to P, and null or empty gives an empty third part:
				// {"g1", 5, "x"} gives "g1:5:P" and {"g1", 5, ""} gives "g1:5:". A null guid or id
				// is printed as null by String.format.
				pos_neg = (pos_neg != null && pos_neg.length() > 0) ? "P" : "";
				str = String.format("%s:%s:%s", guid, id, pos_neg);
			}
		}
		return str;
	}
	
	/*
	 * Input : Object[3] = {key-1 ,key-2, list}
	 * Output: String    = {value}
	 */
	public static String keyList(Object obj){
		String str = null;
		if (obj != null && obj.getClass().isArray()){
			Object[] objs = ((Object[]) obj);
			if  (objs.length == 3){
				String key1 = objs[0] != null ? String.valueOf(objs[0]) : null;
				String key2 = objs[1] != null? String.valueOf(objs[1]) : null;
				String value = objs[2] != null ? String.valueOf(objs[2]) : null;
				logger.debug("Key list: "+key1+", "+key2+", "+value);
				if (key1 != null && key2 != null && value != null){
					String[] keys1 = key1.split(",");
					String[] keys2 = key2.split(",");
					String[] values = value.split(",");
					// The three comma lists are walked in parallel up to the shortest one. For
					// example, {"a,b,c", "x,b,y", "1,2,3"} matches at index 1 and returns "2", and
					// no match at all returns null.
					int len = Math.min(Math.min(keys1.length, keys2.length), values.length);
					for (int i = 0; i < len; i++){
						if (keys1[i].equals(keys2[i])){
							return values[i];
						}
					}
				}
			}
		}
		return str;
	}
	
	/*
	 * Join all the elements with ','.
	 * Input : Object[] = {id1, id2, id3}
	 * Output :  id1,id2,id3
	 */
	public static String joinArrayElement(Object object){
		// Null input yields an empty list and so an empty string, while null elements are written
		// as "null".
		List<Object> raw = putDataInList(object);
		StringBuilder stringBuiler = new StringBuilder(); 
		for(Object obj : raw){
			if (stringBuiler.length() > 0) {
				stringBuiler.append(",");
			}
			stringBuiler.append(String.valueOf(obj));
		}
		return stringBuiler.toString();
	}
	
	public static String urlCatLookup(Object object){
		StringBuilder stringBuiler = new StringBuilder(); 
		List<Object> raw = putDataInList(object);
		LogProcessorConf logProcessorConf = LogProcessorConf.getInstance();
		for(Object obj : raw){
			// Each value is looked up in the wrsCategoryName table with an empty default, and
			// values that come back empty are dropped, so no empty slots appear between commas.
			String catName = logProcessorConf.lookup("wrsCategoryName", String.valueOf(obj), "");
			if(!catName.isEmpty()){
				if (stringBuiler.length() > 0) {
					stringBuiler.append(",");
				}
				stringBuiler.append(catName);
			}
		}
		return stringBuiler.toString();
	}
	
	/*
	 * Yes to 1, other values unchanged
	 */
	public static String cccaDetectionMapping(Object detectionObj){
		String detection = null;
		// Only the exact-case String "Yes" maps to 1; null stays null and anything else is passed
		// through as text.
		if ("Yes".equals(detectionObj)){
			detection = "1";
		} else if(detectionObj != null) {
			detection = String.valueOf(detectionObj);
		}
		return detection;
	}

	/*
	 * Input : 1/0
	 * Output : blocked/not blocked
	 */
	public static String cavActMapping(Object Obj){
		String act = Obj != null ? String.valueOf(Obj) : null;
		// Values other than "0" and "1" are returned as text unchanged, and null stays null.
		if ("0".equals(act)){
			act = "not blocked";
		} else if ("1".equals(act)) {
			act = "blocked";
		}
		return act;
	}


	/*
	 * input : any
	 * output :  UPPERCASE
	 */
	public static String toUpperCase(Object Obj){
		String str = Obj != null ? String.valueOf(Obj) : null;
		String upperStr = null;
		
		if(str != null){
			upperStr = str.toUpperCase();
		}
		return upperStr;
	}
	
	/*
	 * not a valid IP will be null...
	 */
	public static String validateIPv4(Object obj){
		String str = obj != null ? String.valueOf(obj) : null;
		
		String result = null;
		// textToNumericFormatV4 returns null for text that is not an IPv4 literal. A valid value
		// is returned as the original, untrimmed string.
		if( str != null && IPAddressUtil.textToNumericFormatV4(str) != null ) {
			result = str;
		}
		return result;
	}
	
	/*
	 * not a valid IP will be null...
	 */
	public static String validateIPv6(Object obj){
		String str = obj != null ? String.valueOf(obj) : null;
		
		String result = null;
		// Same check as validateIPv4, but against IPv6 literal syntax.
		if( str != null && IPAddressUtil.textToNumericFormatV6(str) != null ) {
			result = str;
		}
		return result;
	}
	
	/*
	 * Input : Object[2] = {phase, value}
	 * Output : null when phase is "0", otherwise the value.
	 */
	public static String validateAttackPhase(Object obj){
		String result = null;
		if (obj != null && obj.getClass().isArray()){
			Object[] objs = ((Object[]) obj);
			if  (objs.length == 2){
				// The phase is compared as text, so an Integer 0 also suppresses the value, while
				// a null phase becomes "null" and does not.
				String key = String.valueOf(objs[0]);
				Object val = objs[1];
				if( "0".equals(key) ){
					result = null;
				}else{
					if( val != null ){
						result = String.valueOf(val);
					}
				}				
			}
		}		
		return result;
	}
		
	
	/*
	 * Join list element with ';'.
	 * input : a list object
	 * output the string with ; as seperator.
	 */
	public static String joinWithSemiColon(Object object){
		// The separator is a semicolon followed by a space, so a list of a and b gives "a; b".
		return join(object, "; ");
	}
	

	/**
	 * Get current system version: <PRODUCT_VERSION>.<PRODUCT_SERVICE_PACK_NUM>.<PRODUCT_BUILD_NUM>
	 */
	public static String getServerVersion(Object obj) {
		// The argument is ignored. An unset environment variable appears as null in the result,
		// giving "null.null.null" when none are set.
		return String.format("%s.%s.%s", System.getenv("PRODUCT_VERSION"), 
										System.getenv("PRODUCT_SERVICE_PACK_NUM"), 
										System.getenv("PRODUCT_BUILD_NUM"));
	}
	
	private static String join(Object object, String seperator){
		String str = null;
		if(object != null){
			// Lists and object arrays are joined with StringUtils.join, which writes null elements
			// as empty text. Any other value is converted on its own, and null input returns null.
			if (object instanceof List){
				str = StringUtils.join(((List)object).toArray(), seperator);
			}else if (object.getClass().isArray()){
				str = StringUtils.join(((Object[])object), seperator);
			} else {
				str = String.valueOf(object);
			}
		}
		return str;
	}
	
	/**
	 * Copies array or List elements one by one into a new list; any other non-null value becomes a
	 * single element, and null gives an empty list.
	 */
	private static List<Object> putDataInList(Object object){
		List<Object> list = new ArrayList<Object>();
		if(object != null) {
			if(object.getClass().isArray()){
				Object[] tempObjects = (Object[])object;
				for(Object obj : tempObjects){
					list.add(obj);
				}
			} else if(object instanceof List){
				List<Object> tempObjects = (List<Object>)object;
				for(Object obj : tempObjects){
					list.add(obj);
				}
			} else {
				list.add(object);
			}
		}
		
		return list;
	}
}
