/*
 * Chooses which configured log definition fits an incoming record, then turns that record into a
 * RecordProcessor. The definitions come from the shared LogProcessorConf map of type keys to Log
 * entries. A selection method must run first: getLogProcessor picks by exact key, and the
 * selectLogProcessor overloads pick by field names or by record contents. Each stores the chosen
 * Log and its key in instance fields, which getRecordProcessor then reads. A failed
 * selectLogProcessor clears both fields, while a failed getLogProcessor leaves the previous choice
 * in place.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor;

import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LogProcessor {

    private static final Logger logger = Logger.getLogger(LogProcessor.class);
    /**
     * The Log chosen by the last successful selection; null until one succeeds, or after a
     * selectLogProcessor call finds nothing.
     */
    private Log log;
    private LogProcessorConf logProcessorConf=LogProcessorConf.getInstance();
    /**
     * Key of the chosen Log in the configuration map; it is handed to each RecordProcessor and may
     * be added to its output.
     */
    private String luwakLogType;

    /**
     * Picks the Log whose configuration key equals logType exactly and returns true; on a miss it
     * returns false and keeps any earlier selection.
     */
    public boolean getLogProcessor(String logType){
        for(Map.Entry<String, Log> entry: logProcessorConf.getLogs().entrySet()){
            String k=entry.getKey();
            Log log=entry.getValue();
            if (k.equals(logType)){
                this.log=log;
                luwakLogType =k;
                if(logger.isInfoEnabled()) {
                    logger.info("LuwakLogType:" + luwakLogType + " Log : " + log.getProductName() + " " + log.getProductVersion() + " "
                            + log.getLogType() + " " + log.getLogFormat() + " " + log.getL10n());
                }
                return true;
            }
        }
        logger.warn("can not found support log");
        return false;
    }

    public String selectLogProcessor(List<String> fieldList){
        return selectLogProcessor(fieldList,null);
    }

    /**
     * Scores every configured Log that passes the constraint and keeps the one whose schema keys
     * cover the most input field names, returning its key or null. On a tie the earlier Log in the
     * map's iteration order is kept, and the scan stops early once a Log covers every input field.
     */
    public String selectLogProcessor(List<String> fieldList, LogConstraint logConstraint){
        int match_field_count=0;
        // Sorting a copy leaves the caller's list untouched and gives compare an ordered list to
        // walk.
        List<String> sortedFieldList=new ArrayList<>(fieldList);
        Collections.sort(sortedFieldList);
        for(Map.Entry<String, Log> entry: logProcessorConf.getLogs().entrySet()){
            Log log=entry.getValue();
            boolean canCompare=true;
            // The else-if chain still checks every set constraint, because a satisfied one makes
            // its condition false and control falls to the next. A null or empty constraint value
            // means no restriction. The product version matches as a substring, so a constraint
            // "2" passes "1.2.0".
            if(logConstraint==null) {
            }else if(logConstraint.getLogFormat() != null && !logConstraint.getLogFormat().isEmpty() &&
                    !log.getLogFormat().equals(logConstraint.getLogFormat())) {
                canCompare = false;
            }else if(logConstraint.getProductName() != null && !logConstraint.getProductName().isEmpty() &&
                    !log.getProductName().equals(logConstraint.getProductName())) {
                canCompare = false;
            }else if(logConstraint.getProductVersion() != null && !logConstraint.getProductVersion().isEmpty() &&
                    !log.getProductVersion().contains(logConstraint.getProductVersion())) {
                canCompare = false;
            }else if(logConstraint.getLogType() != null && !logConstraint.getLogType().isEmpty() &&
                    !log.getLogType().equals(logConstraint.getLogType())) {
                canCompare = false;
            }else if(logConstraint.getL10n() != null && !logConstraint.getL10n().isEmpty() &&
                    !log.getL10n().equals(logConstraint.getL10n())) {
                canCompare = false;
            }
            if(canCompare) {
                List<String> schema = new ArrayList<>(log.getSchema().keySet());
                // For example, input [a, b, c, d] against schema keys [b, d] scores 2, while
                // schema [b, x] scores 0 because x is absent.
                int new_match_field_count = compare(schema, sortedFieldList);
                if(logger.isDebugEnabled())
                    logger.debug("compare with" + log.getProductName() + " " + log.getProductVersion() + " "
                            + log.getLogType() + " " + log.getLogFormat() + " " + log.getL10n()+" : "+new_match_field_count);
                if (new_match_field_count > match_field_count) {
                    match_field_count = new_match_field_count;
                    this.log = log;
                    luwakLogType = entry.getKey();
                    // All input fields are covered, so no later Log can score higher.
                    if(match_field_count==sortedFieldList.size())
                        return luwakLogType;
                }
            }else{
                if(logger.isDebugEnabled())
                logger.debug("can not compare with" + log.getProductName() + " " + log.getProductVersion() + " "
                        + log.getLogType() + " " + log.getLogFormat() + " " + log.getL10n());
            }
        }
        // Zero means no Log had all of its schema keys among the input fields.
        if(match_field_count!=0){
            if(logger.isDebugEnabled())
                logger.debug("LuwakLogType:" + luwakLogType + " Log : " + log.getProductName() + " " + log.getProductVersion() + " "
                    + log.getLogType() + " " + log.getLogFormat() + " " + log.getL10n());
            return luwakLogType;
        }else {
            logger.warn("can not found support log "+fieldList.toString());
            // Clears the previous selection so getRecordProcessor cannot build from a stale Log.
            log=null;
            luwakLogType=null;
            return null;
        }
    }

    public <T> String selectLogProcessor(Map<String, T> inputMap){
        return selectLogProcessor(inputMap,null);
    }

    /**
     * Returns the key of the first Log, in configuration-map order, that meets three tests: it
     * passes the constraint, its match query (when present) accepts the record, and its required
     * input fields all hold non-empty values. No scoring takes place here.
     */
    public <T> String selectLogProcessor(Map<String, T> inputMap, LogConstraint logConstraint){
        for(Map.Entry<String, Log> entry: logProcessorConf.getLogs().entrySet()){
            Log log=entry.getValue();
            boolean canCompare=true;
            if(logConstraint==null) {
            }else if(logConstraint.getLogFormat() != null && !logConstraint.getLogFormat().isEmpty() &&
                    !log.getLogFormat().equals(logConstraint.getLogFormat())) {
                canCompare = false;
            }else if(logConstraint.getProductName() != null && !logConstraint.getProductName().isEmpty() &&
                    !log.getProductName().equals(logConstraint.getProductName())) {
                canCompare = false;
            }else if(logConstraint.getProductVersion() != null && !logConstraint.getProductVersion().isEmpty() &&
                    !log.getProductVersion().contains(logConstraint.getProductVersion())) {
                canCompare = false;
            }else if(logConstraint.getLogType() != null && !logConstraint.getLogType().isEmpty() &&
                    !log.getLogType().equals(logConstraint.getLogType())) {
                canCompare = false;
            }else if(logConstraint.getL10n() != null && !logConstraint.getL10n().isEmpty() &&
                    !log.getL10n().equals(logConstraint.getL10n())) {
                canCompare = false;
            }
            if(canCompare) {
                boolean matched=true;
                if(log.getMatch()!=null){
                    matched=log.getMatch().query(inputMap);
                }
                if(matched&& log.getRequiredInputField()!=null){
                    for(String fieldName:log.getRequiredInputField()){
                        Object value =inputMap.get(fieldName);
                        if(value==null|| value.toString().isEmpty()){
                            logger.warn("Input record doesn't contain field " + fieldName);
                            matched=false;break;
                        }
                    }
                }
                if(matched){
                   this.log = log;
                   luwakLogType = entry.getKey();
                   if(logger.isDebugEnabled())
                        logger.debug("LuwakLogType:" + luwakLogType + " Log : " + log.getProductName() + " " + log.getProductVersion() + " "
                            + log.getLogType() + " " + log.getLogFormat() + " " + log.getL10n());
                   return luwakLogType;
               }
            }
        }
        logger.warn("can not found support log "+inputMap.toString());
        this.log=null;
        luwakLogType=null;
        return null;
    }

    /**
     * Builds a RecordProcessor for one input record, or returns null when nothing is selected or a
     * required input field is null or empty. Each non-empty input field is renamed through the
     * schema to an internal variable and stored as a one-element list. Fields without a mapping go
     * to the unknown map as strings.
     */
    public <T> RecordProcessor getRecordProcessor(Map<String,T> input, Map<String, String> appendFields, Map<String,Boolean> enableService) {
        if(log==null){
            logger.warn("can not get RecordProcessor, because undefine log");
            return null;
        }
        if(log.getRequiredInputField()!=null){
            for(String fieldName:log.getRequiredInputField()){
                Object value =input.get(fieldName);
                if(value==null|| value.toString().isEmpty()){
                    logger.warn("Input record "+input+" doesn't contain field " + fieldName);
                    return null;
                }
            }
        }
        Map<String,String> schema=log.getSchema();
        Map<String, List<Object>> tmpMap=new HashMap<>();
        Map<String,String> unknownMap=new HashMap<>();
         for(Map.Entry<String, T> entry:input.entrySet()){
            String fieldName=entry.getKey();
             Object value=entry.getValue();
             if(value!=null && !value.toString().isEmpty()){
                 String logVarName=schema.get(fieldName);
                 if(logVarName==null || logVarName.isEmpty()){
                     unknownMap.put(fieldName,value.toString());
                     continue;
                 }
                 // When two input fields map to the same variable, the first seen in the input
                 // map's iteration order is kept and the other is only logged.
                 if(!tmpMap.containsKey(logVarName)){
                     List<Object> values=new ArrayList<>();
                     values.add(value);
                     tmpMap.put(logVarName,values);
                 }else{
                     if(logger.isDebugEnabled())
                         logger.debug("duplicate field " + fieldName+" "+logVarName);
                 }
             }
         }
        // Appended fields are set after the input, so they replace any variable of the same name.
        if(appendFields!=null) {
            for (Map.Entry<String, String> entry : appendFields.entrySet()) {
                List<Object> values = new ArrayList<>();
                values.add(entry.getValue());
                tmpMap.put(entry.getKey(), values);
            }
        }
        return new RecordProcessor(log,luwakLogType,tmpMap,unknownMap,enableService);
    }

    /**
     * Returns the schema size when every schema key occurs in the sorted field list in the
     * schema's own order, otherwise 0. The index i advances only on a match. So schema [b, d]
     * against [a, b, c, d] matches b, then d, and returns 2, while schema [d, b] finds d, has no b
     * after it, and returns 0.
     */
    private static int compare(List<String> schema,List<String> fieldList){
        int count=0;
        int i=0;
        int size_fieldList=fieldList.size();
        int size_schema=schema.size();
        // A field list shorter than the schema cannot contain all of its keys.
        if(size_fieldList<size_schema)
            return 0;
        for(String field:fieldList){
            if(field.equals(schema.get(i))) {
                count++;
                i++;
            }
            if (i==size_schema)
                break;
        }
        if(count==size_schema){
            return count;
        }else{
            return 0;
        }
    }
}
