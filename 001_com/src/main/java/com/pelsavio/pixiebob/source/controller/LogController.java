/*
 * Accepts newline-delimited log uploads over POST and answers them asynchronously. handle tags the
 * thread with the client IP and counts the request as started. process then creates a
 * DeferredResult with the configured timeout and registers the completion hook that ends that
 * count. It hands the request input stream to a listener bean chosen by X-Content-Encoding and
 * returns the result before the body is read. A separate GUID endpoint returns the posted body in
 * a small JSON map.
 */
package com.pelsavio.pixiebob.source.controller;

import com.google.gson.GsonBuilder;
import com.pelsavio.pixiebob.source.LuwakLog;
import com.pelsavio.pixiebob.source.util.ClientResolver;
import com.pelsavio.pixiebob.source.util.RequestStatusManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.async.DeferredResult;

@Controller
public class LogController {
    /**
     * Passed to the listener as the record separator, so each line of the upload is one record.
     */
    private static final byte DELIMITER = '\n';

    private static final String CONTENT_ENCODING_GZIP = "gzip";

    /**
     * Timeout in milliseconds for the DeferredResult; when it expires the completion callback
     * still runs.
     */
    @Value("${log.controller.timeout}")
    private long contextTimeout;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private RequestStatusManager requestStatusManager;

    private Logger logger = LogManager.getLogger(this.getClass());

    @RequestMapping(value = "/guid/validate", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String checkGUID(@RequestBody String guid, HttpServletRequest request) {
        final String client = ClientResolver.resolveClientIP(request);

        try {
            ThreadContext.put("client", client);

            if (logger.isDebugEnabled()) {
                logger.debug("guid = {}", guid);
            }
            final Map<String, Object> data = new HashMap<>();
            data.put("guid", guid);
            data.put("existent", true);

            return new GsonBuilder().
                    serializeNulls().
                    create().
                    toJson(data);
        } finally {
            ThreadContext.clearAll();
        }
    }

    /**
     * Both paths share the JSON log type and the detailed response format.
     */
    @RequestMapping(value = {"/v1/log/ddi", "/v1/log/dddna"}, method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public DeferredResult<ResponseEntity> processRequest(HttpServletRequest request) throws IOException {
        return handle(request, LuwakLog.JSON, true);
    }

    /**
     * Uses the VASO log type with the short summary response.
     */
    @RequestMapping(value = "/v1/vaso", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public DeferredResult<ResponseEntity> processVasoRequest(HttpServletRequest request) throws IOException {
        return handle(request, LuwakLog.VASO, false);
    }

    private DeferredResult<ResponseEntity> handle(HttpServletRequest request, LuwakLog logType, boolean detailResponse) throws IOException {
        final String client = ClientResolver.resolveClientIP(request);

        try {
            ThreadContext.put("client", client);

            if (logger.isDebugEnabled()) {
                logger.debug("client = " + client);
            }

            // Every start must be matched by endLogRequest, which only the DeferredResult
            // completion callback registered in process calls.
            requestStatusManager.startLogRequest();

            // process returns before the body is read, so the finally below clears the context
            // while the upload is still in progress.
            return process(request, logType, DELIMITER, detailResponse);
        } finally {
            ThreadContext.clearAll();
        }
    }

    protected DeferredResult<ResponseEntity> process(HttpServletRequest request,
                                                     LuwakLog logType,
                                                     byte delimiter, boolean detailResponse)
            throws IOException {
        // Each request gets its own DeferredResult, which the listener bean receives as a
        // constructor argument.
        DeferredResult<ResponseEntity> deferredResult = new DeferredResult<>(contextTimeout);

        // The completion callback also runs after a timeout, so it alone matches startLogRequest in handle.
        deferredResult.onCompletion(() -> requestStatusManager.endLogRequest());

        // The request body is read asynchronously by a prototype listener bean chosen by content encoding
        ReadListener readListenerObject = StringUtils.equals(request.getHeader(HttpHeader.HEADER_X_CONTENT_ENCODING),
                CONTENT_ENCODING_GZIP) ?
                (ReadListener) applicationContext.getBean("gzipReadListener",
                        request, logType, deferredResult, delimiter, detailResponse) :
                (ReadListener) applicationContext.getBean("readListener",
                        request, logType, deferredResult, delimiter, detailResponse);

        // Registering the listener puts the body into non-blocking reads; the listener holds the
        // DeferredResult, so its callbacks can complete this same request.
        request.getInputStream().setReadListener(readListenerObject);

        // Returning releases the servlet thread; the response is written when the listener or the
        // timeout completes the result.
        return deferredResult;
    }
}
