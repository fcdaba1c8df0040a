/*
 * Collects every Reloadable bean that Spring injects and lets callers either reload all of them or
 * fetch one by its service name. init must run before getReloadable, because it builds the name
 * index from the injected list.
 */
package com.pelsavio.pixiebob.source.service;

import com.pelsavio.pixiebob.source.Reloadable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReloadManager {

    @Autowired
    private List<Reloadable> reloadableList;
    /**
     * Keyed by getServiceName(). If two beans report the same name, the one later in the list
     * wins.
     */
    private Map<String, Reloadable> reloadableMap;
    private Logger logger = LogManager.getLogger(getClass());

    /**
     * Returns null for an unknown name.
     */
    public Reloadable getReloadable(String serviceName) {
        return reloadableMap.get(serviceName);
    }

    @PostConstruct
    public void init() {
        logger.info("Reloading list = {}", reloadableList);
        reloadableMap = new HashMap<String, Reloadable>(reloadableList.size());
        reloadableList.forEach(item -> {
            reloadableMap.put(item.getServiceName(), item);
        });
    }

    /**
     * Reloads beans in list order. An exception from one bean is logged and does not stop the
     * others.
     */
    public void reload() {
        logger.debug("reloading");
        for (Reloadable reloadable : reloadableList) {
            try {
                reloadable.reload();
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        logger.debug("reloaded");
    }

}
