/*
 * Counts the outcome of each item in a streamed upload and answers the waiting asynchronous HTTP
 * request once every item is accounted for. The producer calls addTotalCount for each item, one of
 * the four add*Count methods as items finish, and setAllDataRead when input ends. Each of these
 * paths funnels into ensureAllCompleted, which sends a single JSON response when input has ended
 * and completed equals total. The mutex together with returnedResult makes sure the body, the
 * optional callback and setResult happen at most once.
 */
package com.pelsavio.pixiebob.source;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.async.DeferredResult;

public class ResultSummary {
    public interface ResponseCallback {
        void call(ResultSummary summary);
    }

    /**
     * Lock for the second, authoritative check in ensureAllCompleted, so two finishing threads
     * cannot both build and send the response.
     */
    private final Object mutex = new Object();
    private AtomicInteger succeededCount = new AtomicInteger();
    private AtomicInteger otherFailedCount = new AtomicInteger();
    private AtomicInteger unsupportedLogCount = new AtomicInteger();
    private AtomicInteger invalidDeviceCount = new AtomicInteger();
    /**
     * Raised by one per item in addTotalCount and compared against completedCount.
     */
    private AtomicInteger totalCount = new AtomicInteger();
    /**
     * Sum of every delta passed to the four outcome methods; for example 3 succeeded plus 1
     * invalid gives 4, which matches a total of 4.
     */
    private AtomicInteger completedCount = new AtomicInteger();

    private DeferredResult<ResponseEntity> deferredResult;
    /**
     * Until input has ended, equal counts do not finish the request, because a total of 2 with 2
     * completed mid-stream may still grow.
     */
    private AtomicBoolean allDataReceived = new AtomicBoolean(false);
    /**
     * Set only after the response is handed to deferredResult, and it blocks every later attempt.
     */
    private AtomicBoolean returnedResult = new AtomicBoolean(false);
    /**
     * Chooses DetailResponseContent over ResponseContent and is read only when the response is
     * built, so setDetailResponse takes effect only before then.
     */
    private boolean detailResponse;
    private ResponseCallback responseCallback;
    private Logger logger = LogManager.getLogger(this.getClass());

    public ResultSummary(DeferredResult<ResponseEntity> deferredResult, boolean isDetailResponse,
                         ResponseCallback responseCallback) {
        this.deferredResult = deferredResult;
        this.detailResponse = isDetailResponse;
        this.responseCallback = responseCallback;
    }

    /**
     * Adds the delta both to its own tally and to completedCount, then checks for completion; a
     * delta larger than one settles several items at once.
     */
    public void addInvalidDeviceCount(int delta) {
        invalidDeviceCount.addAndGet(delta);
        completedCount.addAndGet(delta);
        ensureAllCompleted();
    }

    public void addOtherFailedCount(int delta) {
        otherFailedCount.addAndGet(delta);
        completedCount.addAndGet(delta);
        ensureAllCompleted();
    }

    public void addSucceededCount(int delta) {
        succeededCount.addAndGet(delta);
        completedCount.addAndGet(delta);
        ensureAllCompleted();
    }

    /**
     * Does not call ensureAllCompleted, since raising the total can never complete the request.
     */
    public void addTotalCount() {
        totalCount.incrementAndGet();
    }

    public void addUnsupportedLogCount(int delta) {
        unsupportedLogCount.addAndGet(delta);
        completedCount.addAndGet(delta);
        ensureAllCompleted();
    }

    public void ensureAllCompleted() {
        // Cheap check without the lock; the condition is checked again inside the lock because
        // another thread may have sent the result in between.
        if (!returnedResult.get() && allDataReceived.get()) {
            synchronized (mutex) {
                if (!returnedResult.get() && allDataReceived.get() && totalCount.intValue() == completedCount.intValue()) {
                    // Both content types receive the same five numbers, e.g. total 5, succeeded 3,
                    // otherFailed 1, unsupported 0, invalid 1.
                    Object body = detailResponse ? new DetailResponseContent(totalCount.intValue(), succeededCount.intValue(),
                            otherFailedCount.intValue(), unsupportedLogCount.intValue(), invalidDeviceCount.intValue()) :
                            new ResponseContent(totalCount.intValue(), succeededCount.intValue(),
                                    otherFailedCount.intValue(),
                                    unsupportedLogCount.intValue(), invalidDeviceCount.intValue());

                    if (logger.isDebugEnabled()) {
                        logger.debug("inputCount:{}, succeededCount:{}, otherFailedCount:{}, " +
                                        "unsupportedLogCount:{}, invalidDeviceCount:{}",
                                totalCount, succeededCount, otherFailedCount, unsupportedLogCount,invalidDeviceCount);
                    }

                    // Runs inside the lock before the result is set, so it sees the final counts
                    // exactly once.
                    if (responseCallback != null) {
                        responseCallback.call(this);
                    }

                    // The custom ReturnCode serializer controls how the code is written, and
                    // serializeNulls keeps null fields as JSON nulls.
                    Gson gson = new GsonBuilder().
                            serializeNulls().
                            registerTypeAdapter(ResponseWrapper.ReturnCode.class, ResponseWrapper.ReturnCode.getSerializer()).
                            create();
                    ResponseWrapper wrapper = new ResponseWrapper();
                    wrapper.setReturnCode(ResponseWrapper.ReturnCode.Success);
                    wrapper.setData(body);

                    String result = gson.toJson(wrapper);
                    // The status is 200 even when items failed; failures show only in the counts.
                    deferredResult.setResult(new ResponseEntity(result, HttpStatus.OK));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Response: {}", result);
                    }
                    returnedResult.set(true);
                }
            }
        }
    }

    public int getInvalidDeviceCount() {
        return invalidDeviceCount.intValue();
    }

    public int getOtherFailedCount() {
        return otherFailedCount.intValue();
    }

    public int getSucceededCount() {
        return succeededCount.intValue();
    }

    public int getUnsupportedLogCount() {
        return unsupportedLogCount.intValue();
    }

    public int getTotalCount() {
        return totalCount.intValue();
    }

    /**
     * compareAndSet makes only the first call run the check, which covers uploads whose items all
     * finished before the end of input was seen.
     */
    public void setAllDataRead() {
        if (logger.isDebugEnabled()) {
            logger.debug("setAllDataRead");
        }

        if (allDataReceived.compareAndSet(false, true)) {
            ensureAllCompleted();
        }
    }

    public void setDetailResponse(boolean detailResponse) {
        this.detailResponse = detailResponse;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("succeededCount", succeededCount)
                .append("otherFailedCount", otherFailedCount)
                .append("unsupportedCount", unsupportedLogCount)
                .append("invalidDeviceCount", invalidDeviceCount)
                .append("totalCount", totalCount)
                .append("completedCount", completedCount)
                .append("allDataReceived", allDataReceived)
                .toString();
    }
}
