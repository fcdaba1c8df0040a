/*
 * Runs the configured processing steps for one record, keeping each internal variable's values as
 * a list whose last entry is the current value. Transform functions and single-tagging units read
 * arguments from the latest values and append their outputs, so later steps see earlier results.
 * getTagging builds a tagging request grouped by service and field type and records which call
 * each generated key belongs to. putTagging relies on that record to route returned JSON through
 * each unit's patcher into variables, so it must follow getTagging on the same instance. getResult
 * maps the latest values to output names.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor;

import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.CallFunction;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.CallTagging;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.Log;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.FunctionUnit;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.SingleTaggingUnit;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.TaggingUnit;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class RecordProcessor {

    private final Logger logger = Logger.getLogger(RecordProcessor.class);

    private LogProcessorConf logProcessorConf;
    private Log log;
    private String luwakLogType;
    /**
     * Maps each variable name to its value history; getValue reads the last entry and this class
     * only ever appends to a list.
     */
    private Map<String,List<Object>> tmpMap;
    private Map<String,String> unknownMap;
    /**
     * Argument map reused by every function and single-tagging call: it is cleared, filled with
     * inputs, passed to the unit, then read back for outputs.
     */
    private Map<String, Object> bindingMap;
    /**
     * These three maps are filled by getTagging. taggingBinding maps a per-call id to its
     * CallTagging, taggingGroup maps each request key to that id, and taggingSrc maps each request
     * key to the value sent.
     */
    private Map<String, CallTagging> taggingBinding;
    private Map<String, String> taggingGroup;
    private Map<String, String> taggingSrc;
    /**
     * Maps a service type to its enabled flag; when the map is null every service is tagged.
     */
    private Map<String,Boolean> enableService;

    public RecordProcessor(Log log,String luwakLogType,Map<String,List<Object>> tmpMap,Map<String,String> unknownMap,Map<String,Boolean> enableService){
        this.log=log;
        this.luwakLogType=luwakLogType;
        this.tmpMap=tmpMap;
        this.unknownMap=unknownMap;
        this.bindingMap=new HashMap<>();
        this.enableService=enableService;
        this.logProcessorConf = LogProcessorConf.getInstance();
    }

    /**
     * Runs each function call of one transform group in order. A call is skipped when its function
     * is unknown or any required argument has no current value, and optional arguments are bound
     * only when present. A failing call is logged and the loop moves on, so its outputs are not
     * written but later calls still run.
     */
    private void exec(String transformType){
        List<CallFunction> transformGroup= logProcessorConf.getTransformGroup(transformType);
        if(transformGroup==null)
            return;
        for(CallFunction cf: transformGroup){
            FunctionUnit func=logProcessorConf.getFunction(cf.getFunction());
            if(func==null)
                continue;
            boolean allRequired=true;
            // Clearing keeps arguments and outputs of the previous call out of this one.
            bindingMap.clear();
            for(String argName:func.getReqInPara()){
                Object v=getValue(cf.getInArgMap().get(argName));
                if(v==null) {
                    allRequired=false;
                    break;
                }
                bindingMap.put(argName,v);
            }
            if(!allRequired)
                continue;
            for(String argName:func.getOptInPara()){
                Object v=getValue(cf.getInArgMap().get(argName));
                if(v==null)
                    continue;
                bindingMap.put(argName,v);
            }
            try {
                func.exec(bindingMap);
                // Outputs are read back from bindingMap under the function's output parameter
                // names and appended to the variables named in the call's output map.
                putValues(func.getOutPara(), cf.getOutArgMap(), bindingMap);
            }catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | ScriptException e){
                logger.error("Execute Function "+ cf.getFunction()+"  fail : "+bindingMap+"\n"+e,e);
            }
        }
    }

    /**
     * Applies the same binding and skipping rules as exec, but to single-tagging units.
     */
    private void execSingleTagging(String taggingType){
        List<CallTagging> taggingGroup= logProcessorConf.getTaggingGroup(taggingType);
        if(taggingGroup==null)
            return;
        for(CallTagging ct: taggingGroup){
            SingleTaggingUnit single =logProcessorConf.getSingleTaggingUnit(ct.getTagging());
            if(single ==null)
                continue;
            boolean allRequired=true;
            bindingMap.clear();
            for(String argName: single.getReqInPara()){
                Object v=getValue(ct.getInArgMap().get(argName));
                if(v==null) {
                    allRequired=false;
                    break;
                }
                bindingMap.put(argName,v);
            }
            if(!allRequired)
                continue;
            for(String argName: single.getOptInPara()){
                Object v=getValue(ct.getInArgMap().get(argName));
                if(v==null)
                    continue;
                bindingMap.put(argName,v);
            }
            try {
                single.exec(bindingMap);
                putValues(single.getOutPara(), ct.getOutArgMap(), bindingMap);
            }catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
                logger.error("Execute Function "+ ct.getTagging()+"  fail : "+bindingMap+"\n"+e,e);
            }
        }
    }

    /**
     * Runs each pre-transform group named by the Log, in list order; a null list means there is no
     * pre-transform.
     */
    public void execPreTransform(){
        if(log.getPreTransformType()!=null) {
            for (String transformType : log.getPreTransformType()) {
                exec(transformType);
            }
        }
    }

    public void execPostTransform(){
        if(log.getPostTransformType()!=null) {
            for (String transformType : log.getPostTransformType()) {
                exec(transformType);
            }
        }
    }

    public void execSingleTagging(){
        if(log.getSingleTaggingType()!=null) {
            for (String taggingType : log.getSingleTaggingType()) {
                execSingleTagging(taggingType);
            }
        }
    }

    /**
     * Builds the request map of service type to field type to request key to value, or returns
     * null when the Log's tagging group is not configured. Each call gets one random id, and a
     * list value becomes one request key per element, all sharing that id. Values must be strings,
     * since each one is cast to String.
     */
    public Map<String, Map<String,Map<String,String>>> getTagging(){
        List<CallTagging> taggingGroup = logProcessorConf.getTaggingGroup(log.getTaggingType());
        if(taggingGroup==null)
            return null;
        this.taggingGroup=new HashMap<>();
        taggingBinding=new HashMap<>();
        taggingSrc=new HashMap<>();
        Map<String, Map<String,Map<String,String>>> ret=new HashMap<>();
        for(CallTagging callTagging:taggingGroup){
            TaggingUnit taggingUnit = logProcessorConf.getTagging(callTagging.getTagging());
            if(taggingUnit==null)
                continue;
            // Services not mapped to true are skipped.
            if(enableService!=null && !Boolean.TRUE.equals(enableService.get(taggingUnit.getServiceType())))
                continue;
            String argName= taggingUnit.getReqInPara();
            String keyName=callTagging.getInArgMap().get(argName);
            Object value=getValue(keyName);
            if(value ==null)
                continue;
            String serviceType=taggingUnit.getServiceType();
            String fieldType=taggingUnit.getFieldType();
            Map<String,Map<String,String>> fieldType_map=ret.get(serviceType);
            if(fieldType_map==null){
                fieldType_map=new HashMap<>();
                ret.put(serviceType,fieldType_map);
            }
            Map<String,String> map=fieldType_map.get(fieldType);
            if(map==null){
                map=new HashMap<>();
                fieldType_map.put(fieldType,map);
            }
            String id=UUID.randomUUID().toString();
            if(value instanceof List){
                for(Object o: (List<Object>)value){
                    // For example, service "s", field type "f" and variable "host" give keys of
                    // the form s_f_host_ followed by a random UUID, so two calls reading the same
                    // variable still get distinct keys.
                    String key=serviceType+"_"+fieldType+"_"+keyName+"_"+UUID.randomUUID().toString();
                    map.put(key,(String)o);
                    this.taggingGroup.put(key,id);
                    taggingSrc.put(key,(String)o);
                }
            }else {
                String key=serviceType+"_"+fieldType+"_"+keyName+"_"+UUID.randomUUID().toString();
                map.put(key, (String) value);
                this.taggingGroup.put(key,id);
                taggingSrc.put(key,(String)value);
            }
            taggingBinding.put(id, callTagging);
        }
        return ret;
    }

    /**
     * Regroups the tagging result by call id, each group mapping the value that was sent to its
     * JSONObject. The call's unit patcher then parses the group, and its outputs are appended to
     * variables. The service and field-type levels of the result only serve for iteration; the
     * request keys decide the routing.
     */
    public void putTagging(Map<String, Map<String,Map<String,JSONObject>>> taggingResult){
        if(taggingResult==null) {
            logger.error("get null tagging result");
            return;
        }
        Map<String,Object> parseTagging=new HashMap<>();
        Map<String,Map<String,JSONObject>> parseMap=new HashMap<>();
        for (Map.Entry<String, Map<String,Map<String,JSONObject>>> entry1:taggingResult.entrySet()) {
            for (Map.Entry<String, Map<String,JSONObject>> entry2 : entry1.getValue().entrySet()) {
                for (Map.Entry<String, JSONObject> entry3 : entry2.getValue().entrySet()) {
                    String id = taggingGroup.get(entry3.getKey());
                    Map<String,JSONObject> map=parseMap.get(id);
                    if(map==null) {
                        map=new HashMap<>();
                        parseMap.put(id,map);
                    }
                    // Two keys of one call that carried the same source value collapse into a
                    // single entry here, and the later one in iteration order wins.
                    map.put(taggingSrc.get(entry3.getKey()),entry3.getValue());
                }
            }
        }
        for(Map.Entry<String,Map<String,JSONObject>> entry:parseMap.entrySet()){
            CallTagging taggingCall = taggingBinding.get(entry.getKey());
            TaggingUnit taggingUnit = logProcessorConf.getTagging(taggingCall.getTagging());
            if(taggingUnit ==null)
                continue;
            taggingUnit.getPatcher().parse(entry.getValue(), parseTagging);
            putValues(taggingUnit.getOutPara(), taggingCall.getOutArgMap(), parseTagging);
            // Cleared so one call's parsed outputs cannot leak into the next.
            parseTagging.clear();
        }
    }

    /**
     * Returns the current (last) value of a variable, or null when the name is null or the
     * variable has never been set.
     */
    private Object getValue(String luwakLog){
        if(luwakLog==null)
            return null;
        List<Object> values = tmpMap.get(luwakLog);
        if(values==null)
            return null;
        return values.get(values.size()-1);
    }

    /**
     * For each output parameter mapped to a variable, a new variable is created only for a
     * non-null value. An existing variable has the value appended even when it is null, so a null
     * output makes that variable's current value null.
     */
    private void putValues(List<String> outPara,Map<String,String> outArgMap,Map<String,?> resultMap){
        for(String argName: outPara){
            String luwakLogVar=outArgMap.get(argName);
            if(luwakLogVar==null)
                continue;
            Object value=resultMap.get(argName);
            List<Object> values = tmpMap.get(luwakLogVar);
            if(values==null){
                if(value!=null) {
                    List<Object> newValues = new ArrayList<>();
                    newValues.add(value);
                    tmpMap.put(luwakLogVar, newValues);
                }
                continue;
            }
            values.add(value);
        }
    }

    /**
     * Maps each output name to the current value of its variable, leaving out unset ones. Returns
     * null when the Log's output type has no mapping or a required output field is missing. When
     * requested, the selected type key is added as "luwakLogType" after the required check.
     */
    public Map<String,Object> getResult(boolean withLuwakLogType){
        Map<String,String> outputMapping= logProcessorConf.getOutput(log.getOutputType());
        if(outputMapping!=null) {
            Map<String,Object> result = new HashMap<>();
            for (Map.Entry<String, String> entry : outputMapping.entrySet()) {
                Object value = getValue(entry.getValue());
                if (value == null)
                    continue;
                result.put(entry.getKey(), value);
            }
            if(log.getRequiredOutputputField()!=null){
                for(String fieldName:log.getRequiredOutputputField()){
                    Object value =result.get(fieldName);
                    if(value==null){
                        logger.warn("Output record "+result+" doesn't contain field " + fieldName);
                        return null;
                    }
                }
            }
            if(withLuwakLogType)
                result.put("luwakLogType",luwakLogType);
            return result;
        }
        return null;
    }

    /**
     * Returns the current value of the luwakIndexTimeStamp variable, throwing a RuntimeException
     * when it is unset; a value of any type other than Long fails the cast with a
     * ClassCastException.
     */
    public Long getIndexTimestemp(){
        Object v=getValue("luwakIndexTimeStamp");
        if(null==v){
            logger.error("luwakIndexTimeStamp is null");
            throw new RuntimeException();
        }
        return (Long)v;
    }

    /**
     * Returns the live value map itself, so changes made by the caller affect later steps of this
     * processor.
     */
    public Map<String,List<Object>> getStatus(){
        return this.tmpMap;
    }
}
