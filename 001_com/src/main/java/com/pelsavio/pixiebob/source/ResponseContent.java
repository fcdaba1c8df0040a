/*
 * Read-only summary of one request's counts, folding the different failure kinds into one failed
 * count.
 */
package com.pelsavio.pixiebob.source;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ResponseContent {

    private int inputCount;
    private int succeededCount;
    private int failedCount;

    /**
     * Takes the failed count as given, with no breakdown by reason.
     */
    public ResponseContent(int inputCount, int succeededCount, int failedCount) {
        this.inputCount = inputCount;
        this.succeededCount = succeededCount;
        this.failedCount = failedCount;
    }

    /**
     * failedCount starts at zero, so it ends as the sum of the three failure counts. Example:
     * otherFailed 2, unsupported 1 and invalidDevice 3 give failedCount 6.
     */
    public ResponseContent(int inputCount, int succeededCount,
                           int otherFailedCount, int unsupportedLogCount, int invalidDeviceCount) {
        this.inputCount = inputCount;
        this.succeededCount = succeededCount;
        this.failedCount += otherFailedCount;
        this.failedCount += unsupportedLogCount;
        this.failedCount += invalidDeviceCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public int getInputCount() {
        return inputCount;
    }

    public int getSucceededCount() {
        return succeededCount;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("inputCount", inputCount)
                .append("succeededCount", succeededCount)
                .append("failedCount", failedCount)
                .toString();
    }
}
