/*
 * Immutable set of five counts describing how a batch of input logs was handled, with getters and
 * a readable toString.
 */
package com.pelsavio.pixiebob.source;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class DetailResponseContent {
    private int inputCount = 0;
    private int succeededCount = 0;
    private int unsupportedLogCount = 0;
    private int invalidDeviceCount = 0;
    private int otherFailedCount = 0;

    /**
     * Parameter order differs from field order: other-failed comes before unsupported and
     * invalid-device. Example: new DetailResponseContent(10, 7, 1, 2, 0) sets input 10, succeeded
     * 7, other failed 1, unsupported 2 and invalid device 0.
     */
    public DetailResponseContent(int inputCount, int succeededCount, int otherFailedCount, 
            int unsupportedLogCount, int invalidDeviceCount) {
        this.inputCount = inputCount;
        this.succeededCount = succeededCount;
        this.otherFailedCount = otherFailedCount;
        this.unsupportedLogCount = unsupportedLogCount;
        this.invalidDeviceCount = invalidDeviceCount;
    }

    public int getInputCount() {
        return inputCount;
    }

    public int getInvalidDeviceCount() {
        return invalidDeviceCount;
    }

    public int getOtherFailedCount() {
        return otherFailedCount;
    }

    public int getSucceededCount() {
        return succeededCount;
    }

    public int getUnsupportedLogCount() {
        return unsupportedLogCount;
    }

    @Override
    public String toString() {
        // Lists the fields in declaration order, not constructor order.
        return new ToStringBuilder(this).append("inputCount", inputCount).append("succeededCount", succeededCount)
            .append("unsupportedLogCount", unsupportedLogCount)
            .append("invalidDeviceCount", invalidDeviceCount).append("otherFailedCount", otherFailedCount).toString();
    }

}
