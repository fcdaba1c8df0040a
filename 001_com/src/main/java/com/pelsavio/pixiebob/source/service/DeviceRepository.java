/*
 * Holds an in-memory copy of every device, keyed by GUID, and a buffer of the latest reported
 * status per device. reload replaces the whole device map from the DAO at startup and whenever it
 * is called again, and the lookup methods, several of them static, read whichever map is current.
 * updateStatus collects statuses between calls to flushDeviceStatus, which hands them to the DAO
 * in one batch. Both maps are static, so all instances share them.
 */
package com.pelsavio.pixiebob.source.service;

import com.pelsavio.pixiebob.source.Reloadable;
import com.pelsavio.pixiebob.source.dao.DeviceDAO;
import com.pelsavio.pixiebob.source.domain.Device;
import com.pelsavio.pixiebob.source.util.Footprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("deviceRepository")
public class DeviceRepository implements Reloadable {
    private static Logger logger = LogManager.getLogger(DeviceRepository.class);

    @Autowired
    private SystemStatusManager statusManager;

    private static final String SERVICE_NAME = "deviceInfo";

    /**
     * Replaced wholesale by reload and never edited in place, so a reader sees either the old or
     * the new complete map.
     */
    private static Map<String, Device> deviceMap = new HashMap<>();

    @Qualifier("deviceDAO")
    @Autowired
    private DeviceDAO deviceDAO;

    /**
     * Holds the latest status per GUID since the last flush; a later update for the same GUID
     * replaces the earlier one.
     */
    private static Map<String, DeviceStatus> deviceStatusMap;

    static {
        deviceStatusMap = new ConcurrentHashMap<>();
    }

    @PostConstruct
    @Footprint(debugOnly = true)
    @Override
    public Object reload() {
        // Filled off to the side so lookups keep using the previous map until the load succeeds.
        // If the DAO throws, the old map stays in place and only the failure counter moves.
        Map<String, Device> tempDeviceMap = new HashMap<>();

        logger.debug("Start to reload device info.");
        try {
            List<Device> devices = deviceDAO.findAllDevice();
            for (Device info : devices) {
                // If two devices share a GUID, the one listed later wins.
                tempDeviceMap.put(info.getGuid(), info);
            }

            // A successful load clears the failure count kept by the status manager.
            statusManager.resetReloadDeviceInfoFailure();

            logger.debug("Device info got from DB: {}", tempDeviceMap.keySet());

            deviceMap = tempDeviceMap;

            logger.debug("Current device info: {}", deviceMap.keySet());

        } catch (Exception e) {
            statusManager.incrementReloadDeviceInfoFailure();
            logger.error("Reload device info failed {} time(s), error: {}",
                    statusManager.getReloadDeviceInfoFailure(), e.getMessage());
        }
        return null;
    }

    /**
     * The GUID is turned into a string with String.valueOf, so a null GUID looks up the key
     * "null". Unknown GUIDs log a warning and return null.
     */
    public static String getProductHostName(Object guid) {
        String hostName = null;
        Device device = deviceMap.get(String.valueOf(guid));

        if (device != null) {
            hostName = device.getName();
        } else {
            logger.warn("GUID [{}] does not exist in cache.", guid);
        }

        return hostName;
    }

    public static String getProductIP(Object guid) {
        String productIp = null;

        Device device = deviceMap.get(String.valueOf(guid));
        if (device != null) {
            String[] ips = device.getIps();
            if (ips != null && ips.length > 0) {
                // Only the first listed IP is returned.
                productIp = ips[0];
            }
        } else {
            logger.warn("GUID [{}] does not exist in cache.", guid);
        }


        return productIp;
    }

    public static String getProductVersion(Object guid) {

        String productVersion = null;
        Device device = deviceMap.get(String.valueOf(guid));
        if (device != null) {
            productVersion = device.getProductVersion();
            String[] versionSplit = productVersion.split("\\.");
            // A four-part version drops its third part, so 5.6.1.1234 becomes 5.6.1234. Versions
            // with any other number of parts pass through unchanged.
            if (versionSplit.length == 4) {
                productVersion = String.format("%s.%s.%s", versionSplit[0], versionSplit[1], versionSplit[3]);
            }
        } else {
            logger.warn("GUID [{}] does not exist in cache.", guid);
        }

        return productVersion;
    }

    /**
     * Unlike the static lookups, these take the GUID string as given and return null for an
     * unknown GUID without logging.
     */
    public Long findCompanyIdByGUID(String guid) {

        Device device = deviceMap.get(guid);

        return device != null ? device.getCompanyId() : null;
    }

    public Device findDeviceByGUID(String guid) {
        return deviceMap.get(guid);
    }

    public String findTagByGUID(String guid) {

      Device device = deviceMap.get(guid);
      return device != null ? device.getTag() : null;
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Keep the latest status of a device in memory until the next flush.
     */
    @Footprint(debugOnly = true)
    public synchronized void updateStatus(String guid, String ip, String productName, String productVersion, long companyId) {
        // The status time is stamped here, when the update arrives, not when it is flushed.
        DeviceStatus deviceStatus = new DeviceStatus(guid, ip, productName, productVersion, companyId);
        deviceStatusMap.put(guid, deviceStatus);
    }

    /**
     * Flush all the status to database
     */
    @Footprint(debugOnly = true)
    public void flushDeviceStatus() {
        Map<String, DeviceStatus> old;
        // Swapped before the DB write, so updates arriving during the write collect for the next
        // flush; the lock keeps an update from landing in the map being written. If the write
        // throws, the taken statuses are not put back.
        synchronized (this) {
            old = deviceStatusMap;
            deviceStatusMap = new ConcurrentHashMap<>();
        }
        deviceDAO.updateDevicesStatus(old.values());
    }


    /**
     * Lists the statuses buffered since the last flush; once a flush has swapped the map, those
     * already handed to the DAO no longer appear.
     */
    public List<String> getDeviceStatuses() {
        List<String> list = new ArrayList<>();
        for (DeviceStatus deviceStatus : deviceStatusMap.values()) {
            list.add(deviceStatus.toString());
        }
        return list;
    }

    /**
     * Holds one device report, not changed after construction and timestamped at creation.
     */
    public static class DeviceStatus {
        private String guid;
        private String ip;
        private String productName;
        private String productVersion;
        private long companyId;
        private long time;

        public DeviceStatus(String guid, String ip, String productName, String productVersion, long companyId) {
            this.guid = guid;
            this.ip = ip;
            this.productName = productName;
            this.productVersion = productVersion;
            this.companyId = companyId;
            this.time = System.currentTimeMillis();
        }

        public long getCompanyId() {
            return companyId;
        }

        public String getGuid() {
            return guid;
        }

        public String getIp() {
            return ip;
        }

        public String getProductName() {
            return productName;
        }

        public String getProductVersion() {
            return productVersion;
        }

        public long getTime() {
            return time;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("companyId", companyId)
                    .append("guid", guid)
                    .append("ip", ip)
                    .append("productName", productName)
                    .append("productVersion", productVersion)
                    .append("time", time)
                    .toString();
        }
    }
}
