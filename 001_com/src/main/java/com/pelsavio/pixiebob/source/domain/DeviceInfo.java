/*
 * Mutable holder for a device's registration and agent details: host, addresses, product and agent
 * versions, time-zone offsets in minutes, repository locations and off-hour bounds. It is either
 * filled through setters after the no-argument constructor, or seeded from a database row, in
 * which case only the id and GUID are taken from the row.
 */
package com.pelsavio.pixiebob.source.domain;

import java.util.Date;

import org.springframework.jdbc.support.rowset.SqlRowSet;

public class DeviceInfo {
    private long id;
    private String guid;
    private String hostName;
    /**
     * Stored and returned by reference, so a caller editing the array edits this record.
     */
    private String[] deviceIps;
    private int productType;
    private String productVersion;
    private int productLanguage;
    private String agentVersion;
    /**
     * java.util.Date is mutable and the getter returns the stored instance, so a caller that
     * changes it changes this record. The same holds for the other Date fields.
     */
    private Date productLocaltimeInUtc;
    /**
     * Offsets are held as whole minutes. For example, a zone five and a half hours ahead would be
     * 330. The class does no conversion or range check.
     */
    private int timezoneInMins;
    private int daylightSavingInMins;
    private String parentId;
    private Date lastUpdateUime;
    private Date registrationTime;
    private String localRepositoryUrl;
    private String root_repository_sync;
    /**
     * Plain ints, stored as given with no validation. Nothing here ties begin to end.
     */
    private int offhourBegin;
    private int offhourEnd;
    private String componentsInfo;

    public DeviceInfo() {
    }

    /**
     * Reads the row at the row set's current cursor position, so the caller must already have
     * moved the cursor onto a row, and the labels id and guid must exist. Every other field keeps
     * its Java default, so getHostName returns null and getTimezoneInMins returns 0 until a setter
     * runs.
     */
    public DeviceInfo(SqlRowSet rowSet) {
        setId(rowSet.getLong("id"));
        setGuid(rowSet.getString("guid"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String[] getDeviceIps() {
        return deviceIps;
    }

    public void setDeviceIps(String[] deviceIps) {
        this.deviceIps = deviceIps;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public int getProductLanguage() {
        return productLanguage;
    }

    public void setProductLanguage(int productLanguage) {
        this.productLanguage = productLanguage;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public Date getProductLocaltimeInUtc() {
        return productLocaltimeInUtc;
    }

    public void setProductLocaltimeInUtc(Date productLocaltimeInUtc) {
        this.productLocaltimeInUtc = productLocaltimeInUtc;
    }

    public int getTimezoneInMins() {
        return timezoneInMins;
    }

    public void setTimezoneInMins(int timezoneInMins) {
        this.timezoneInMins = timezoneInMins;
    }

    public int getDaylightSavingInMins() {
        return daylightSavingInMins;
    }

    public void setDaylightSavingInMins(int daylightSavingInMins) {
        this.daylightSavingInMins = daylightSavingInMins;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Date getLastUpdateUime() {
        return lastUpdateUime;
    }

    public void setLastUpdateUime(Date lastUpdateUime) {
        this.lastUpdateUime = lastUpdateUime;
    }

    public Date getRegistrationTime() {
        return registrationTime;
    }

    public void setRegistrationTime(Date registrationTime) {
        this.registrationTime = registrationTime;
    }

    public String getLocalRepositoryUrl() {
        return localRepositoryUrl;
    }

    public void setLocalRepositoryUrl(String localRepositoryUrl) {
        this.localRepositoryUrl = localRepositoryUrl;
    }

    public String getRoot_repository_sync() {
        return root_repository_sync;
    }

    public void setRoot_repository_sync(String root_repository_sync) {
        this.root_repository_sync = root_repository_sync;
    }

    public int getOffhourBegin() {
        return offhourBegin;
    }

    public void setOffhourBegin(int offhourBegin) {
        this.offhourBegin = offhourBegin;
    }

    public int getOffhourEnd() {
        return offhourEnd;
    }

    public void setOffhourEnd(int offhourEnd) {
        this.offhourEnd = offhourEnd;
    }

    public String getComponentsInfo() {
        return componentsInfo;
    }

    public void setComponentsInfo(String componentsInfo) {
        this.componentsInfo = componentsInfo;
    }
}
