/*
 * Counts a LogHandler returns for one message: the input count, the succeeded count and the
 * failures split by reason. LogConsumer adds the four outcome counts onto the AsyncMessage.
 * ResponseContent can fold the three failure kinds into one total.
 */
package com.pelsavio.pixiebob.source;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Result {

    private int inputCount;
    private int succeededCount;
    private int otherFailedCount;
    private int unsupportedLogCount;
    private int invalidDeviceCount;

    /**
     * Stores the values exactly as given, with no setters. Nothing here requires the succeeded
     * count plus the three failure counts to equal inputCount.
     */
    public Result(int inputCount, int succeededCount, int otherFailedCount,
                  int unsupportedLogCount, int invalidDeviceCount) {
        this.inputCount = inputCount;
        this.succeededCount = succeededCount;
        this.otherFailedCount = otherFailedCount;
        this.unsupportedLogCount = unsupportedLogCount;
        this.invalidDeviceCount = invalidDeviceCount;
    }

    public int getOtherFailedCount() {
        return otherFailedCount;
    }

    public int getInputCount() {
        return inputCount;
    }

    public int getInvalidDeviceCount() {
        return invalidDeviceCount;
    }

    public int getSucceededCount() {
        return succeededCount;
    }

    public int getUnsupportedLogCount() {
        return unsupportedLogCount;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("inputCount", inputCount)
                .append("succeededCount", succeededCount)
                .append("otherFailedCount", otherFailedCount)
                .append("unsupportedLogCount", unsupportedLogCount)
                .append("invalidDeviceCount", invalidDeviceCount)
                .toString();
    }
}
