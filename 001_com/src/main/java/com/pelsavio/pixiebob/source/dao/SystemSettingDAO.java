/*
 * Reads and writes single setting values by key through the injected JdbcTemplate, plus one lookup
 * by id against a separate systemsetting table.
 */
package com.pelsavio.pixiebob.source.dao;

import com.pelsavio.pixiebob.source.util.Footprint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component("systemSettingDAO")
public class SystemSettingDAO {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private Logger logger = LogManager.getLogger(this.getClass());

    @Deprecated
    @Footprint(debugOnly = true)
    public String findValueById(String id) {
        Object[] params = new Object[1];
        params[0] = id;
        // queryForObject throws when zero or several rows match, and the toString call throws
        // NullPointerException if the stored value is NULL.
        return jdbcTemplate.queryForObject("select value from systemsetting where id = ?", params, String.class).toString();
    }

    /**
     * Only changes an existing key. A missing key inserts nothing and is only logged as a warning.
     */
    public void updateValueById(String key, String value) {
        String sql = "UPDATE tb_system_settings SET value = ? WHERE key = ?";
        int recordAffected =jdbcTemplate.update(sql, value, key);
        if(recordAffected == 0) {
            logger.warn("Unable to update tb_system_settings by key = {}, value = {}", key, value);
        }
    }

    /**
     * Same contract as findValueById, but on tb_system_settings keyed by key.
     */
    public String findValueByKey(String key) {
        Object[] params = new Object[1];
        params[0] = key;
        return jdbcTemplate.queryForObject("select value from tb_system_settings where key = ?", params, String.class).toString();
    }
}
