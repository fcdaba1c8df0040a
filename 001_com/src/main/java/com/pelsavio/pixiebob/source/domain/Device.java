/*
 * Mutable holder for one device's identity, network addresses, product data, owning company and
 * status flags. The full constructor sets every field at once, while the no-argument form leaves
 * the fields at their defaults for the setters to fill. toString renders all fields, with the
 * address array expanded.
 */
package com.pelsavio.pixiebob.source.domain;

import java.util.Arrays;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Device {
    private long deviceId;
    private String guid;
    private String name;
    /**
     * getIps and setIp pass the array reference itself, so changes a caller makes to its elements
     * are seen by this object as well.
     */
    private String[] ips;
    private String productName;


    private String productVersion;
    private String tag;
    private boolean activated;
    private long companyId;
    private boolean asVasoSource;

    public Device(long deviceId, String guid, String name, String[] ips, String productName,String productVersion, String tag, boolean activated, long companyId, boolean asVasoSource){
        this.deviceId = deviceId;
        this.guid = guid;
        this.name = name;
        this.ips = ips;
        this.productName=productName;
        this.productVersion = productVersion;
        this.tag = tag;
        this.activated = activated;
        this.companyId = companyId;
        this.asVasoSource = asVasoSource;
    }

    /**
     * Leaves both ids at 0, every string and ips null, and both flags false.
     */
    public Device(){

    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String[] getIps() {
        return ips;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * Has no setter, so it can only be given a value through the full constructor and stays false
     * otherwise.
     */
    public boolean isAsVasoSource() {
        return asVasoSource;
    }

    /**
     * Takes the whole array despite its singular name, and stores null as is.
     */
    public void setIp(String[] ips){
        this.ips = ips;
    }



    @Override
    public String toString() {
        // Arrays.toString prints a null array as null and a two-entry array as [a, b], rather than
        // the array's identity hash.
        return new ToStringBuilder(this)
                .append("deviceId", deviceId)
                .append("guid", guid)
                .append("name", name)
                .append("ip", Arrays.toString(ips))
                .append("productName", productName)
                .append("productVersion", productVersion)
                .append("tag", tag)
                .append("activated", activated)
                .append("companyId", companyId)
                .append("asVasoSource", asVasoSource)
                .toString();
    }
}
