/*
 * Carries a client name and a message together with a ResultSummary, whose counters the add
 * methods update by delegating to it.
 */
package com.pelsavio.pixiebob.source;

public class AsyncMessage {

    private String client;
    
    private Object message;
    
    /**
     * Shared with whoever built this message, so counts added here show up in that caller's
     * summary. It must be non-null for any add method to work.
     */
    private ResultSummary resultSummary;



    public AsyncMessage(String client, Object message, ResultSummary resultSummary) {
        this.client = client;
        this.message = message;
        this.resultSummary = resultSummary;
    }

    public void addOtherFailedCount(int otherFailedCount) {
        resultSummary.addOtherFailedCount(otherFailedCount);
    }

    public void addInvalidDeviceCount(int invalidDeviceCount) {
        resultSummary.addInvalidDeviceCount(invalidDeviceCount);
    }
    
    public void addSucceededCount(int succeededCount) {
        resultSummary.addSucceededCount(succeededCount);
    }
    
    public void addUnsupportedLogCount(int unsupportedLogCount) {
        resultSummary.addUnsupportedLogCount(unsupportedLogCount);
    }

    public String getClient() {
        return client;
    }

    public Object getMessage() {
        return message;
    }

    public ResultSummary getResultSummary() {
        return resultSummary;
    }

}
