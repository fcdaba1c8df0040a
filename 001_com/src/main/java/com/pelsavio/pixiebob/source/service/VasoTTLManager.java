/*
 * Loads the VASO retention period in days from the JSON system setting "vaso.ttl", at construction
 * through @PostConstruct and on each reload. It reports the period as a map with "enabled" and,
 * when enabled, "value"; any missing, disabled or unreadable setting sets the period to -1.
 */
package com.pelsavio.pixiebob.source.service;

import com.google.gson.Gson;
import com.pelsavio.pixiebob.source.Reloadable;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("vasoTTLManager")
public class VasoTTLManager implements Reloadable {

    private static final String SERVICE_NAME = "vasoTTL";

    @Autowired
    private SystemSettingManager systemSettingManager;

    @Autowired
    private Gson gson;

    private int vasoTTL;

    private Logger logger = LogManager.getLogger(getClass());

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    public int getVasoTTL() {
        return vasoTTL;
    }

    @Override
    @PostConstruct
    public Object reload() {
        return reloadVasoTTL();
    }

    public Map reloadVasoTTL() {
        logger.debug("reload TTL of VASO");
        Map result = new HashMap();
        try {
            String systemSetting = systemSettingManager.getSystemSetting("vaso.ttl", false);
            if (systemSetting != null) {
                // Gson reads untyped JSON numbers as Double, hence the Number cast below; a
                // missing "enabled" fails on unboxing and lands in the catch.
                Map vasoSetting = gson.fromJson(systemSetting, Map.class);
                if ((Boolean) vasoSetting.get("enabled")) {
                    vasoTTL = ((Number) vasoSetting.get("ttl_days")).intValue();
                } else {
                    vasoTTL = -1;
                }
            } else {
                vasoTTL = -1;
            }
        } catch (Exception e) {
            logger.error(e, e);
            vasoTTL = -1;
        }

        // Only a positive day count is reported as enabled, so {"enabled":true,"ttl_days":0} gives
        // {enabled=false}.
        if (vasoTTL > 0) {
            result.put("enabled", true);
            result.put("value", vasoTTL);
        } else {
            result.put("enabled", false);
        }
        return result;
    }
}
