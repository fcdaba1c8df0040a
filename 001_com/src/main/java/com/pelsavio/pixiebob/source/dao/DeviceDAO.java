/*
 * Reads device rows from tb_device_info into Device objects and writes batched status updates back
 * to the device table. findAllDevice maps each row through getIps, which turns the SQL array
 * column into a String array. updateDevicesStatus binds each DeviceStatus into one parameterized
 * UPDATE, runs it in chunks of batchSize, then pairs each per-row count with its status so it can
 * log misses. Both use the injected JdbcTemplate, whose query timeout init sets once the bean is
 * built.
 */
package com.pelsavio.pixiebob.source.dao;

import com.pelsavio.pixiebob.source.domain.Device;
import com.pelsavio.pixiebob.source.service.DeviceRepository;
import com.pelsavio.pixiebob.source.util.Footprint;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.sql.rowset.serial.SerialArray;
import javax.sql.rowset.serial.SerialException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ParameterizedPreparedStatementSetter;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Component;

@Component("deviceDAO")
public class DeviceDAO {

    /**
     * Only activated rows for the matching company and guid are changed. The parameter order is
     * ip, product name, version, time, company, guid, which matches the setter in
     * updateDevicesStatus.
     */
    private static final String SQL_UPDATE_DEVICE_STATUS =
            "UPDATE device SET ip = ?, product_name = ?, product_version = ?, updated_datetime = ? "
            + "WHERE company_id = ? AND guid = ? AND activated = 1";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Number of statuses sent per JDBC batch; it defaults to 50 when the property is absent.
     */
    @Value("${batch.size.device.update:50}")
    private int batchSize;

    /**
     * Timeout in seconds that init passes to JdbcTemplate.setQueryTimeout; it defaults to 10.
     */
    @Value("${device.reload.query.timeout:10}")
    private int queryTimeout;

    private Logger logger = LogManager.getLogger(this.getClass());

    @Footprint(debugOnly = true)
    public List<Device> findAllDevice(){
        // tag, companyId and activated are constants in the SELECT, so every Device built here has
        // an empty tag, company 0 and activated true. asVasoSource is read from the JSON path
        // capability.vaso.as_source and is NULL when that path is missing.
        String sql = "SELECT\n"
                    + "    id,\n"
                    + "    guid,\n"
                    + "    host_name                                                AS name,\n"
                    + "    device_ips                                               AS ip,\n"
                    + "    product_type                                             AS productName,\n"
                    + "    product_version                                          AS productVersion,\n"
                    + "    ''                                                       AS tag,\n"
                    + "    0                                                        AS companyId,\n"
                    + "    TRUE                                                     AS activated,\n"
                    + "    cast(components_info -> 'capability' -> 'vaso' ->> 'as_source' AS BOOLEAN) AS asVasoSource\n"
                    + "FROM tb_device_info";
        SqlRowSet rowSet = jdbcTemplate.queryForRowSet(sql);

        List<Device> devices = new ArrayList<Device>();
        while (rowSet.next()) {
            Long id = rowSet.getLong("id");
            String guid = rowSet.getString("guid");
            String name = rowSet.getString("name");
            String[] ips = getIps(rowSet);
            String productName = rowSet.getString("productName");
            String productVersion = rowSet.getString("productVersion");
            Long companyId = rowSet.getLong("companyId");
            String tag = rowSet.getString("tag");
            Boolean activated = rowSet.getBoolean("activated");
            // getBoolean yields false for a SQL NULL, so a device without the JSON flag comes back
            // as not a source.
            Boolean asVasoSource = rowSet.getBoolean("asVasoSource");

            Device device = new Device(id, guid, name, ips, productName, productVersion, tag, activated, companyId, asVasoSource);
            devices.add(device);
        }
        return devices;
    }

    @PostConstruct
    public void init() {
        //Apply the configured query timeout.
        jdbcTemplate.setQueryTimeout(queryTimeout);
    }

    @Footprint(debugOnly = true)
    public void updateDeviceStatus(long companyId, String ip, String productName, String productVersion, String guid) {
    }

    @Footprint(debugOnly = true)
    public void updateDevicesStatus(Collection<DeviceRepository.DeviceStatus> statusCollection) {
        // Spring splits the collection into groups of batchSize and returns one int array per
        // group; for example, 120 statuses with batchSize 50 give arrays of 50, 50 and 20 counts.
        int[][] results = jdbcTemplate.batchUpdate(SQL_UPDATE_DEVICE_STATUS, statusCollection, batchSize, new ParameterizedPreparedStatementSetter<DeviceRepository.DeviceStatus>() {
            @Override
            public void setValues(PreparedStatement ps, DeviceRepository.DeviceStatus deviceStatus) throws SQLException {
                ps.setObject(1, deviceStatus.getIp());
                ps.setObject(2, deviceStatus.getProductName());
                ps.setObject(3, deviceStatus.getProductVersion());
                // The epoch-millisecond time is wrapped in a java.util.Date for updated_datetime.
                ps.setObject(4, new Date(deviceStatus.getTime()));
                ps.setObject(5, deviceStatus.getCompanyId());
                ps.setObject(6, deviceStatus.getGuid());
            }
        });

        if (logger.isDebugEnabled()) {
            logger.debug("results = {}", Arrays.deepToString(results));
        }
        //Warn about every status whose update touched no row.
        int idx = 0;
        // The array is built in the same iteration order that batchUpdate used, so the running idx
        // across the nested result arrays lines up with the status at that position.
        DeviceRepository.DeviceStatus[] devices = statusCollection.toArray(new DeviceRepository.DeviceStatus[statusCollection.size()]);
        for(int[] rets : results) {
            for(int ret : rets) {
                // A count of 0 means no activated row matched. Drivers that report
                // Statement.SUCCESS_NO_INFO (-2) produce no warning.
                if(ret == 0) {
                    DeviceRepository.DeviceStatus deviceStatus = devices[idx];
                    logger.warn("Unable to update any device by companyId = {}, guid = {}, activated = 1", deviceStatus.getCompanyId(), deviceStatus.getGuid());
                }
                ++idx;
            }
        }
    }

    /**
     * Converts the ip column, which the row set surfaces as a SerialArray, into strings. A NULL
     * column gives an empty array, while a SerialException is logged and leaves the result null.
     */
    private String[] getIps(SqlRowSet rowSet) {
        String[] ips = null;
        SerialArray dbArr = (SerialArray) rowSet.getObject("ip");
        if(dbArr != null) {
            try {
                Object[] arr = (Object[])dbArr.getArray();
                ips = new String[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    // String.valueOf turns a null element into the text null.
                    ips[i] = String.valueOf(arr[i]);
                }
            } catch (SerialException e) {
                logger.error("Retrieve tb_device_info.device_ips failed.", e);
            }
        }
        else {
            ips = new String[0];
        }
        return ips;
    }

}
