/*
 * Loads the log processor's configuration from named JSON files into maps keyed by definition
 * name, and answers lookups by name from those maps. Plain sections are bound by Jackson straight
 * into typed maps. Functions, single taggings, tagging units and forward units are first read as
 * JSON trees and then built by hand: Java classes and methods are resolved by reflection, and
 * scripts are compiled through a JSR-223 engine. Every map is built in local variables first and
 * then swapped into the fields together. The getters return null for an unknown name, except
 * lookup, which falls back to the caller's default.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor;

import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.CallFunction;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.CallTagging;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.ForwardType;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.Log;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.Report;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.ForwardUnit;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.FunctionUnit;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.JavaFunction;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.ReportUnit;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.ReportUnitFactory;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.ScriptFunction;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.SingleTaggingUnit;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.TaggingUnit;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * The log processor configuration: one JSON file per section in a local folder. The instance is
 * created eagerly and loadConfig refills it in place, so classes that keep it in static fields see
 * every reload. A section whose file is absent is empty.
 */
public class LogProcessorConf {
    private static final Logger logger = Logger.getLogger(LogProcessorConf.class);
    private static final LogProcessorConf instance = new LogProcessorConf();

    /**
     * One mapper is shared by every section read, including the JSON tree reads in definitions.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Each section starts as an empty map, so a getter called before the first loadConfig returns
     * null instead of failing.
     */
    private Map<String, Log> logs = Collections.emptyMap();
    private Map<String, List<CallFunction>> transformGroups = Collections.emptyMap();
    private Map<String, FunctionUnit> functions = Collections.emptyMap();
    private Map<String, List<CallTagging>> taggingGroups = Collections.emptyMap();
    private Map<String, SingleTaggingUnit> singleTaggingUnits = Collections.emptyMap();
    private Map<String, TaggingUnit> taggingUnits = Collections.emptyMap();
    private Map<String, Map<String, String>> outputs = Collections.emptyMap();
    private Map<String, Map<String, String>> lookups = Collections.emptyMap();
    private Map<String, Report> reports = Collections.emptyMap();
    private Map<String, ReportUnitFactory> reportUnits = Collections.emptyMap();
    private Map<String, ForwardType> forwardTypes = Collections.emptyMap();
    private Map<String, ForwardUnit> forwardUnits = Collections.emptyMap();

    /**
     * Private, so the eager instance is the only one and every caller shares its maps.
     */
    private LogProcessorConf() {
    }

    public static LogProcessorConf getInstance() {
        return instance;
    }

    /**
     * Reads every section from the folder. Only local folders are read, whatever isLocal says.
     * Nothing is replaced unless every section loads.
     */
    public synchronized void loadConfig(String folder, boolean isLocal) throws Exception {
        File dir = new File(folder);
        // The folder is checked up front because read treats a missing file as an empty section;
        // without this check a wrong path would load and install an entirely empty configuration.
        if (!dir.isDirectory()) {
            throw new FileNotFoundException("Log processor configuration folder not found: " + folder);
        }
        // LinkedHashMap type references keep entries in file order, which getLogs and getReports
        // promise to their callers.
        Map<String, Log> newLogs = read(dir, "logs.json", new TypeReference<LinkedHashMap<String, Log>>() {});
        Map<String, List<CallFunction>> newTransformGroups = read(dir, "transforms.json", new TypeReference<LinkedHashMap<String, List<CallFunction>>>() {});
        Map<String, List<CallTagging>> newTaggingGroups = read(dir, "taggings.json", new TypeReference<LinkedHashMap<String, List<CallTagging>>>() {});
        Map<String, Map<String, String>> newOutputs = read(dir, "outputs.json", new TypeReference<LinkedHashMap<String, Map<String, String>>>() {});
        Map<String, Map<String, String>> newLookups = read(dir, "lookups.json", new TypeReference<LinkedHashMap<String, Map<String, String>>>() {});
        Map<String, Report> newReports = read(dir, "reports.json", new TypeReference<LinkedHashMap<String, Report>>() {});
        Map<String, ReportUnitFactory> newReportUnits = read(dir, "report_units.json", new TypeReference<LinkedHashMap<String, ReportUnitFactory>>() {});
        Map<String, ForwardType> newForwardTypes = read(dir, "forward_types.json", new TypeReference<LinkedHashMap<String, ForwardType>>() {});

        Map<String, FunctionUnit> newFunctions = new LinkedHashMap<>();
        // One engine manager serves every script function built in this call.
        ScriptEngineManager engineManager = new ScriptEngineManager();
        for (Map.Entry<String, JsonNode> entry : definitions(dir, "functions.json").entrySet()) {
            JsonNode def = entry.getValue();
            String type = text(def, "Type");
            // list gives an empty list when the key is absent, so inputs and outputs that are not
            // listed need no entry in the file.
            List<String> reqInPara = list(def, "Required Input");
            List<String> optInPara = list(def, "Optional Input");
            List<String> outPara = list(def, "Output");
            FunctionUnit function;
            if ("java".equals(type)) {
                // A "java" function must name a public method that takes a single Map. A missing
                // class or method throws here, the exception leaves loadConfig, and the fields
                // keep the previous configuration.
                function = new JavaFunction(Class.forName(text(def, "Class")).getMethod(text(def, "Method"), Map.class),
                        reqInPara, optInPara, outPara);
            } else {
                // Any type other than "java" is mapped through ScriptEnum, and the constant's name
                // is used as the engine name.
                ScriptEngine engine = engineManager.getEngineByName(ScriptFunction.ScriptEnum.getEnum(type).name());
                // getEngineByName returns null when no engine is registered under that name; this
                // check reports the type instead of failing later on the compile call.
                if (engine == null) {
                    throw new IllegalStateException("No script engine for " + type);
                }
                // The engine must implement Compilable, or the cast throws and the load is
                // abandoned. The script is compiled once here, not on every call.
                function = new ScriptFunction(((Compilable) engine).compile(text(def, "Script")), reqInPara, optInPara, outPara);
            }
            newFunctions.put(entry.getKey(), function);
        }

        Map<String, SingleTaggingUnit> newSingleTaggingUnits = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> entry : definitions(dir, "single_taggings.json").entrySet()) {
            JsonNode def = entry.getValue();
            // Unlike Java functions, single taggings receive the class and the method name as text
            // and resolve the method themselves.
            newSingleTaggingUnits.put(entry.getKey(), new SingleTaggingUnit(Class.forName(text(def, "Class")), text(def, "Method"),
                    list(def, "Required Input"), list(def, "Optional Input"), list(def, "Output")));
        }

        Map<String, TaggingUnit> newTaggingUnits = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> entry : definitions(dir, "tagging_units.json").entrySet()) {
            JsonNode def = entry.getValue();
            // Here "Required Input" is read as a single text value, not as a list as in the other
            // sections.
            newTaggingUnits.put(entry.getKey(), new TaggingUnit(text(def, "Service Type"), text(def, "Field Type"),
                    text(def, "Patcher"), text(def, "Required Input"), list(def, "Output")));
        }

        Map<String, ForwardUnit> newForwardUnits = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> entry : definitions(dir, "forward_functions.json").entrySet()) {
            Class<?> clazz = Class.forName(text(entry.getValue(), "Class"));
            // A forward function must be a public method that takes a single Object parameter.
            newForwardUnits.put(entry.getKey(), new ForwardUnit(clazz, clazz.getMethod(text(entry.getValue(), "Method"), Object.class)));
        }

        // Each field now refers to a map built in this call, and the old maps are left untouched.
        // A caller still holding a map from getLogs or getReports keeps the earlier content.
        logs = newLogs;
        transformGroups = newTransformGroups;
        functions = newFunctions;
        taggingGroups = newTaggingGroups;
        singleTaggingUnits = newSingleTaggingUnits;
        taggingUnits = newTaggingUnits;
        outputs = newOutputs;
        lookups = newLookups;
        reports = newReports;
        reportUnits = newReportUnits;
        forwardTypes = newForwardTypes;
        forwardUnits = newForwardUnits;
        // The counts are taken after the swap, so they describe the configuration now in force.
        logger.info("Log processor configuration loaded from " + dir.getAbsolutePath() + ": " + logs.size() + " logs, "
                + reports.size() + " reports, " + functions.size() + " functions");
    }

    /**
     * A file that does not exist yields a new, empty, mutable LinkedHashMap, so a section can be
     * left out of the folder.
     */
    private <T> Map<String, T> read(File dir, String name, TypeReference<? extends Map<String, T>> type) throws Exception {
        File file = new File(dir, name);
        if (!file.isFile()) {
            return new LinkedHashMap<>();
        }
        return mapper.readValue(file, type);
    }

    /**
     * Definitions that are built by hand into units, each still a JSON tree.
     */
    private Map<String, JsonNode> definitions(File dir, String name) throws Exception {
        // Values stay as JSON trees so the loops in loadConfig can pick fields by key.
        return read(dir, name, new TypeReference<LinkedHashMap<String, JsonNode>>() {});
    }

    /**
     * path returns a missing node instead of null, so an absent key, or a value that is not text
     * such as a number, gives null here instead of throwing.
     */
    private static String text(JsonNode def, String key) {
        return def.path(key).getTextValue();
    }

    /**
     * A missing key iterates as nothing and gives an empty list; an element that is not text is
     * added as null.
     */
    private static List<String> list(JsonNode def, String key) {
        List<String> result = new ArrayList<>();
        for (JsonNode item : def.path(key)) {
            result.add(item.getTextValue());
        }
        return result;
    }

    /**
     * Log definitions in file order.
     */
    public Map<String, Log> getLogs() {
        return logs;
    }

    public List<CallFunction> getTransformGroup(String transformType) {
        // Returns the configured list itself, or null when the transform type is unknown.
        return transformGroups.get(transformType);
    }

    public FunctionUnit getFunction(String name) {
        return functions.get(name);
    }

    public List<CallTagging> getTaggingGroup(String taggingType) {
        return taggingGroups.get(taggingType);
    }

    public SingleTaggingUnit getSingleTaggingUnit(String name) {
        return singleTaggingUnits.get(name);
    }

    public TaggingUnit getTagging(String name) {
        return taggingUnits.get(name);
    }

    public Map<String, String> getOutput(String outputType) {
        return outputs.get(outputType);
    }

    public ForwardUnit getForwardUnit(String name) {
        return forwardUnits.get(name);
    }

    /**
     * A new unit on every call, because units keep the state of the document they parse.
     */
    public ReportUnit getReportUnit(String name) {
        ReportUnitFactory factory = reportUnits.get(name);
        // An unknown name gives null, not an exception.
        return factory == null ? null : factory.getInstance();
    }

    public Report getReport(String category) {
        return reports.get(category);
    }

    /**
     * Report definitions in file order.
     */
    public Map<String, Report> getReports() {
        return reports;
    }

    public ForwardType getForwardType(String name) {
        return forwardTypes.get(name);
    }

    /**
     * The value of key in the named table, or defaultValue when either is unknown.
     */
    public String lookup(String table, String key, String defaultValue) {
        Map<String, String> values = lookups.get(table);
        String value = values == null ? null : values.get(key);
        // With the shipped tables, lookup("deviceDirection_DS", "0", "x") gives "inbound" and key
        // "9" gives "x". A key mapped to JSON null also falls back to the default.
        return value == null ? defaultValue : value;
    }
}
