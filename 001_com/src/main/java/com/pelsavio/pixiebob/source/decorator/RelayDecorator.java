/*
 * Wraps a log source so that it reports a relay's sender GUID and IP in place of its own,
 * optionally with fixed tags. Every other value is read from the wrapped source on each call, so
 * the wrapper follows later changes in that source. The sender values are also written into the
 * extension map under two fixed keys.
 */
package com.pelsavio.pixiebob.source.decorator;

import com.pelsavio.pixiebob.source.LogSource;

import java.util.Map;

public class RelayDecorator implements Decorator {
    private String senderGuid;
    private String senderIp;
    private String tags;

    /**
     * This two-argument form leaves tags null, so getTags on the wrapper returns null and toString
     * prints Tags:null.
     */
    public RelayDecorator(String senderGuid, String senderIp) {
        this.senderGuid = senderGuid;
        this.senderIp = senderIp;
    }

    public RelayDecorator(String senderGuid, String senderIp, String tags) {
        this.senderGuid = senderGuid;
        this.senderIp = senderIp;
        this.tags = tags;
    }

    @Override
    public LogSource decorate(final LogSource source) {
        return new LogSource() {
            @Override
            public String getCategory() {
                return source.getCategory();
            }

            @Override
            public String getDeviceGUID() {
                // The device GUID and IP come from the constructor, not from the wrapped source.
                return senderGuid;
            }

            @Override
            public Map<String, String> getExtension() {
                // The two sender keys are put into the map the wrapped source hands back, and that
                // same map is returned. A second call just overwrites the same two keys with the
                // same values.
                Map<String, String> extension = source.getExtension();
                extension.put("LuwakAgent_SenderGUID", senderGuid);
                extension.put("LuwakAgent_SenderIP", senderIp);
                return extension;
            }

            @Override
            public String getIp() {
                return senderIp;
            }

            @Override
            public String getProductName() {
                return source.getProductName();
            }

            @Override
            public String getProductVersion() {
                return source.getProductVersion();
            }

            @Override
            public String getRawSource() {
                return source.getRawSource();
            }

            @Override
            public String getTags() {
                return tags;
            }

            @Override
            public Object getValue(String key) {
                return source.getValue(key);
            }

            @Override
            public String getVersion() {
                return source.getVersion();
            }
        };
    }


    public String toString(){
        return "SenderGUID:" + senderGuid + "|SenderIP:" + senderIp + "|Tags:" + tags;
    }
}
