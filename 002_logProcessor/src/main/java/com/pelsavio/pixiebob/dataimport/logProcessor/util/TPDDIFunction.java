/*
 * Writes the fixed product name "Deep Discovery Inspector" as o_pname into the given context map
 * and returns that map, reading no inputs.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;

import java.util.Map;

import org.apache.log4j.Logger;

public class TPDDIFunction {
    private static final Logger logger = Logger.getLogger(TPDDIFunction.class);

    private static LogProcessorConf logProcessorConf = LogProcessorConf.getInstance();

    public static Map<String, Object> translatePname(Map<String, Object> context) {
        context.put("o_pname", "Deep Discovery Inspector");
        return context;

    }
}
