/*
 * Accepts a report upload at /v1/log/va_report and answers it asynchronously. The body is wrapped
 * in a rate-limited stream, gunzipped when X-Content-Encoding is gzip, and decoded as UTF-8. The
 * resulting reader goes to ReportStreamHandler together with a ResultSummary that completes the
 * DeferredResult. The summary's callback records the report's total item count in
 * StatisticService, and the request counter is started here and ended by the completion hook.
 */
package com.pelsavio.pixiebob.source.controller;

import com.pelsavio.pixiebob.source.LuwakLog;
import com.pelsavio.pixiebob.source.ResultSummary;
import com.pelsavio.pixiebob.source.throttle.RateLimit;
import com.pelsavio.pixiebob.source.throttle.ThrottledInputStream;
import com.pelsavio.pixiebob.source.util.ClientResolver;
import com.pelsavio.pixiebob.source.util.RequestStatusManager;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.async.DeferredResult;

@Controller
public class ReportController {
    private static final String CONTENT_ENCODING_GZIP = "gzip";
    /**
     * Size of the GZIPInputStream input buffer, in bytes.
     */
    private static final int BUFFER_SIZE = 4096;

    @Value("${log.controller.timeout}")
    private long contextTimeout;

    @Autowired
    private ReportStreamHandler reportStreamHandler;

    @Autowired
    private StatisticService statisticService;

    @Autowired
    private RateLimit rateLimit;

    @Autowired
    private RequestStatusManager requestStatusManager;

    private Logger logger = LogManager.getLogger(this.getClass());

    @RequestMapping(value = "/v1/log/va_report", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public DeferredResult<ResponseEntity> processReport(HttpServletRequest request) throws IOException {
        final String client = ClientResolver.resolveClientIP(request);

        try {
            ThreadContext.put("client", client);

            if (logger.isDebugEnabled()) {
                logger.debug("client = " + client);
            }

            DeferredResult<ResponseEntity> deferredResult = new DeferredResult(contextTimeout);
            // Throttling wraps the raw request bytes, so the limit applies to bytes on the wire,
            // not to the decompressed size.
            ThrottledInputStream throttledInputStream = new ThrottledInputStream(request.getInputStream(), rateLimit);
            // Constructing GZIPInputStream reads the gzip header at once, so a body that is not
            // gzip fails here with an IOException.
            InputStreamReader inputStreamReader = StringUtils.equals(request.getHeader(HttpHeader.HEADER_X_CONTENT_ENCODING), CONTENT_ENCODING_GZIP) ?
                    new InputStreamReader(new GZIPInputStream(throttledInputStream, BUFFER_SIZE), StandardCharsets.UTF_8) :
                    new InputStreamReader(throttledInputStream, StandardCharsets.UTF_8);

            // Counted before the completion hook is registered; the hook is then the only place
            // the count is ended.
            requestStatusManager.startReportRequest();

            // The completion callback also runs after a timeout, so it alone ends the count.
            deferredResult.onCompletion(() -> requestStatusManager.endReportRequest());

            // The summary is built with detailed content, and its callback runs once, just before
            // the response is set, adding the total item count for VA_REPORT.
            reportStreamHandler.process(LuwakLog.VA_REPORT, client,
                    new ResultSummary(deferredResult, true,
                                    summary -> statisticService.addRequestLogCount(LuwakLog.VA_REPORT, summary.getTotalCount())),
                    inputStreamReader);

            return deferredResult;
        } finally {
            // clearAll drops every ThreadContext key on this servlet thread once the handler
            // returns.
            ThreadContext.clearAll();
        }
    }
}
