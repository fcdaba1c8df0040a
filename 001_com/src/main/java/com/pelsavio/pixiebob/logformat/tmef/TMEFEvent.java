/*
 * Holds the fixed header fields of one event plus an Extension, and renders them as a single
 * pipe-separated line through toTMEFString, which hands the tail of the line to the extension's
 * own toTMEFString. All fields are final and set once by the constructor. equals and hashCode
 * compare all eight fields without failing on nulls, so two events are equal when every field is
 * equal under its own equals.
 */
package com.pelsavio.pixiebob.logformat.tmef;

public class TMEFEvent {
    /**
     * Prefix written before the version; the rendered line starts with this literal followed by
     * ':'.
     */
    private static final String TMEF = "CEF";
    private final String version;
    private final String deviceVendor;
    private final String deviceProduct;
    private final String deviceVersion;
    private final String eventId;
    private final String eventName;
    private final String severity;
    /**
     * Rendered as the final segment after the seventh '|'. toTMEFString calls it directly, so it
     * must be non-null there.
     */
    private final Extension extension;

    public TMEFEvent(String version, String deviceVendor, String deviceProduct, String deviceVersion, String eventId,
        String eventName, String severity, Extension extension) {
        this.version = version;
        this.deviceVendor = deviceVendor;
        this.deviceProduct = deviceProduct;
        this.deviceVersion = deviceVersion;
        this.eventId = eventId;
        this.eventName = eventName;
        this.severity = severity;
        this.extension = extension;
    }

    public String getVersion() {
        return version;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public String getDeviceProduct() {
        return deviceProduct;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getSeverity() {
        return severity;
    }

    public Extension getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        return "TMEFEvent [version=" + version + ", deviceVendor=" + deviceVendor + ", deviceProduct=" + deviceProduct
            + ", deviceVersion=" + deviceVersion + ", eventId=" + eventId + ", eventName=" + eventName + ", severity=" + severity
            + ", extension=" + extension + "]";
    }

    /**
     * Header fields are appended as given, without escaping, and a null header field appears as
     * the text null. Example: version 0, vendor V, product P, device version 1, id 100, name Login
     * and severity 5 give CEF:0|V|P|1|100|Login|5| followed by the extension's rendering.
     */
    public String toTMEFString() {
        StringBuilder str = new StringBuilder(TMEF);
        str.append(':').append(version).append('|').append(deviceVendor).append('|').append(deviceProduct).append('|').append(deviceVersion)
            .append('|').append(eventId).append('|').append(eventName).append('|').append(severity).append('|').append(extension.toTMEFString());

        return str.toString();
    }

    @Override
    public int hashCode() {
        // Combines the fields in the order product, vendor, device version, extension, name,
        // severity, id, version, using the usual 31 multiplier, and a null field contributes 0. It
        // covers the same fields as equals, which keeps the equals/hashCode contract.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((deviceProduct == null) ? 0 : deviceProduct.hashCode());
        result = prime * result + ((deviceVendor == null) ? 0 : deviceVendor.hashCode());
        result = prime * result + ((deviceVersion == null) ? 0 : deviceVersion.hashCode());
        result = prime * result + ((extension == null) ? 0 : extension.hashCode());
        result = prime * result + ((eventName == null) ? 0 : eventName.hashCode());
        result = prime * result + ((severity == null) ? 0 : severity.hashCode());
        result = prime * result + ((eventId == null) ? 0 : eventId.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals a TMEFEvent even when its fields are identical.
        if (getClass() != obj.getClass())
            return false;
        TMEFEvent other = (TMEFEvent) obj;
        // Each pair of blocks treats two nulls as equal and a null against a non-null as unequal.
        // The first mismatch returns false.
        if (deviceProduct == null) {
            if (other.deviceProduct != null)
                return false;
        } else if (!deviceProduct.equals(other.deviceProduct))
            return false;
        if (deviceVendor == null) {
            if (other.deviceVendor != null)
                return false;
        } else if (!deviceVendor.equals(other.deviceVendor))
            return false;
        if (deviceVersion == null) {
            if (other.deviceVersion != null)
                return false;
        } else if (!deviceVersion.equals(other.deviceVersion))
            return false;
        if (extension == null) {
            if (other.extension != null)
                return false;
        } else if (!extension.equals(other.extension))
            return false;
        if (eventName == null) {
            if (other.eventName != null)
                return false;
        } else if (!eventName.equals(other.eventName))
            return false;
        if (severity == null) {
            if (other.severity != null)
                return false;
        } else if (!severity.equals(other.severity))
            return false;
        if (eventId == null) {
            if (other.eventId != null)
                return false;
        } else if (!eventId.equals(other.eventId))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        return true;
    }

}
