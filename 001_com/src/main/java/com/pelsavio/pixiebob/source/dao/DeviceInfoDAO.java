/*
 * Looks up tb_device_info rows by guid and wraps each in a DeviceInfo built from the row set at
 * its current position; the list is empty when nothing matches and holds several entries if the
 * guid repeats.
 */
package com.pelsavio.pixiebob.source.dao;

import com.pelsavio.pixiebob.source.domain.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Component;

@Component("deviceInfoDAO")
public class DeviceInfoDAO {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<DeviceInfo> getDeviceInfoByGUID(String guid) {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        String sql = "SELECT id, guid FROM tb_device_info WHERE guid = ?";
        SqlRowSet rowSet = jdbcTemplate.queryForRowSet(sql, guid);
        while(rowSet.next()){
            DeviceInfo deviceInfo = new DeviceInfo(rowSet);
            devices.add(deviceInfo);
        }
        return devices;
    }
}
