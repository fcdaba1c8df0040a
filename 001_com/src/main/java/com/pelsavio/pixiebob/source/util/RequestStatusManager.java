package com.pelsavio.pixiebob.source.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**RequestStatusManager is a manager to manage the request status.  
 * 
 *
 */

@Component
public class RequestStatusManager {

    private static final String LOG_NAME = "log";
    private static final String REPORT_NAME = "report";

    /**
     * After init, only "log" and "report" exist. Any other name passed to getProcessingRequest
     * finds no entry and fails with a NullPointerException.
     */
    private Map<String, RequestStatus> requestMap = new ConcurrentHashMap<>();

    /**The manager mainly contain two sections, the log processor and the report processor.
     * 
     */
    @PostConstruct
    public void init() {
        // Entries are created here, after construction, so no start, end or callback call may come
        // before init has run.
        requestMap.put(LOG_NAME, new RequestStatus());
        requestMap.put(REPORT_NAME, new RequestStatus());
    }

    /** startLogRequest method is a method to start the LOG log request.
     * 
     * @return startRequest
     */
    public int startLogRequest() {
        return startRequest(LOG_NAME);
    }

    /**startReportRequest method is a method to start the report log request.
     * 
     * @return startRequest
     */
    public int startReportRequest() {
        return startRequest(REPORT_NAME);
    }

    /** endLogRequest method is a method to end the LOG log request.
     * 
     * @return
     */
    public int endLogRequest() {
        return endRequest(LOG_NAME);
    }

    /**endReportRequest method is a method to end the report log request.
     * 
     * @return
     */
    public int endReportRequest() {
        return endRequest(REPORT_NAME);
    }

    /** getLogProcessingRequest method is a method to get the current LOG log request.
     * 
     * @return
     */
    public int getLogProcessingRequest() {
        return getProcessingRequest(LOG_NAME);
    }

    /** getReportProcessingRequest method is a method to get the current report log request.
     * 
     * @return
     */
    public int getReportProcessingRequest() {
        return getProcessingRequest(REPORT_NAME);
    }

    /** registerLogCallback method is a method to register the LOG log request call back.
     * 
     * @param callback
     */
    public void registerLogCallback(RequestCallback callback) {
        registerCallback(LOG_NAME, callback);
    }

    /** registerReportCallback method is a method to register the report log request call back.
     * 
     * @param callback
     */
    public void registerReportCallback(RequestCallback callback) {
        registerCallback(REPORT_NAME, callback);
    }

    /** registerCallback method is a method to register the log request call back.
     * 
     * @param name
     * @param callback
     */
    private void registerCallback(String name, RequestCallback callback) {
        requestMap.get(name).registerCallback(callback);
    }

    /** startRequest method is a method to start the current log request.
     * 
     * @param name
     * @return
     */
    private int startRequest(String name) {
        return requestMap.get(name).incrementAndGet();
    }

    /** endRequest method is a method to end the current log request.
     * 
     * @param name
     * @return
     */
    private int endRequest(String name) {
        // Each end must pair with one start. Counts are not floored, so unmatched ends drive them
        // below zero.
        return requestMap.get(name).decrementAndGet();
    }

    /** getProcessingRequest method is a method to get the current log request.
     * 
     * @param name
     * @return
     */
    public int getProcessingRequest(String name) {
        return requestMap.get(name).get();
    }

    /**The call back invoked when the number of processing requests drops to zero.
     * 
     *
     */
    public interface RequestCallback {
        void call();
    }

    private class RequestStatus {
        private AtomicInteger count = new AtomicInteger();
        private RequestCallback callback;

        public int incrementAndGet() {
            return count.incrementAndGet();
        }

        public int get() {
            return count.get();
        }

        public void registerCallback(RequestCallback callback) {
            // Each name keeps one callback, and a later registration replaces the earlier one.
            this.callback = callback;
        }

        public int decrementAndGet() {
            int result = count.decrementAndGet();
            // The callback fires only on a decrement that lands exactly on zero. It runs
            // synchronously on the ending thread, and a concurrent start may already have raised
            // the count again.
            if (result == 0 && callback != null) {
                callback.call();
            }
            return result;
        }
    }
}
