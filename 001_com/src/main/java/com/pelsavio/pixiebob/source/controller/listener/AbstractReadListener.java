/*
 * Base for servlet non-blocking body readers that cut the request stream into messages at a
 * delimiter byte, newline by default, and publish each one on the reactor under the log's name.
 * Subclasses implement readData to pull bytes from input and pass them to consume, which appends
 * each segment to byteArrayOutputStream and hands every completed message to consumeMessage; the
 * subclass must keep the bytes after the last delimiter. onAllDataRead sends any trailing
 * unterminated bytes as a final message and marks the ResultSummary done. onError answers 500
 * while the request is still async, and container callbacks tag log lines with the client address.
 */
package com.pelsavio.pixiebob.source.controller.listener;

import com.pelsavio.pixiebob.source.AsyncMessage;
import com.pelsavio.pixiebob.source.LuwakLog;
import com.pelsavio.pixiebob.source.ResultSummary;
import com.pelsavio.pixiebob.source.throttle.RateLimit;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.async.DeferredResult;

import reactor.core.Reactor;
import reactor.event.Event;

public abstract class AbstractReadListener implements ReadListener
{
    private static final String HEADER_X_FORWARDED_FOR = "X-Forwarded-For";
    private static final byte DELIMITER = '\n';
    /**
     * Compared against each raw input byte in consume, so a message boundary is a single byte.
     */
    private byte delimiter;

    protected static final int BUFFER_SIZE = 4096;

    protected Logger logger = LogManager.getLogger(this.getClass());

    protected ServletInputStream input;
    private HttpServletRequest request;
    
    protected LuwakLog luwakLog;
    protected ResultSummary resultSummary;
    protected DeferredResult<ResponseEntity> deferredResult;
    private RateLimit rateLimit;
    /**
     * Accumulates the current message across reads until its delimiter arrives.
     */
    protected ByteArrayOutputStream byteArrayOutputStream;
    protected byte[] buffer;
    protected String client;
    protected Reactor reactor;

    public AbstractReadListener(ApplicationContext context, 
            LuwakLog luwakLog,
            HttpServletRequest request, 
            DeferredResult<ResponseEntity> deferredResult,
            boolean detailResponse) throws IOException
    {
        this(context, luwakLog, request, deferredResult, DELIMITER, detailResponse);
    }
    
    public AbstractReadListener(ApplicationContext context, 
            LuwakLog luwakLog,
            HttpServletRequest request,
            DeferredResult<ResponseEntity> deferredResult,
            byte delimiter, 
            boolean detailResponse) throws IOException
    {
        this.reactor = context.getBean(Reactor.class);
        this.luwakLog = luwakLog;
        // The callback, given a result, adds its total count to this log's request statistics.
        this.resultSummary = new ResultSummary(deferredResult, detailResponse, (result) -> {            
                context.getBean(StatisticService.class).addRequestLogCount(luwakLog, result.getTotalCount());
        });

        this.input = request.getInputStream();
        this.request = request;
        this.deferredResult = deferredResult;
        this.delimiter = delimiter;
        this.byteArrayOutputStream = new ByteArrayOutputStream(BUFFER_SIZE * 2);
        this.buffer = new byte[BUFFER_SIZE];

        boolean hasXforwardedFor = true;

        // A sender GUID header means the request came through a relay, so the client is recorded
        // as sender IP and agent IP joined by "/". Otherwise X-Forwarded-For is used, falling back
        // to the socket's remote address.
        if (StringUtils.isNotBlank(request.getHeader("X-Luwak-SenderGUID")))
        {
            String senderIP = request.getHeader("X-Luwak-SenderIP");
            String agentIP = request.getHeader("X-Luwak-AgentIP");
            client = senderIP + "/" + agentIP;

            if (logger.isDebugEnabled())
            {
                logger.debug("Client IP (via Relay) = {}", client);
            }

        }
        else
        {
            client = request.getHeader(HEADER_X_FORWARDED_FOR);
            if (client == null)
            {
                client = request.getRemoteAddr();
                hasXforwardedFor = false;
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("Client IP (use X-Forwarded-For: {}) = {}", hasXforwardedFor, client);
            }
        }
        
        // The rate limiter is looked up only for detail-response requests; without it throttle
        // does nothing.
        if (detailResponse) {
            this.rateLimit = context.getBean(RateLimit.class);
        }
    }

    /**
     * Reads whatever is left, then publishes any bytes without a closing delimiter as the last
     * message, so a body "a\nb" yields two messages. Errors are passed to onError.
     */
    public void onAllDataRead() throws IOException
    {
        try
        {
            ThreadContext.put("client", client);

            if (logger.isDebugEnabled())
                logger.debug("All data of request inputStream have been read");

            readData();

            if (byteArrayOutputStream.size() > 0)
            {
                consumeMessage();
            }

            // Set after the last message is published, so the count is final.
            resultSummary.setAllDataRead();
        }
        catch (Exception e)
        {
            logger.error(e, e);
            onError(e);
        }
        finally
        {
            ThreadContext.clearAll();
        }
    }

    protected abstract void readData() throws IOException;

    /**
     * Called by the container when input can be read. readData must return once input is no longer
     * ready, and the container calls again when more data arrives.
     */
    public void onDataAvailable() throws IOException
    {
        try
        {
            ThreadContext.put("client", client);

            if (logger.isDebugEnabled())
                logger.debug("input.isReady() = " + input.isReady());

            readData();

            if (logger.isDebugEnabled())
                logger.debug("exit while loop wait for another onDataAvailable, isReady = {}, isFinished = {}",
                        input.isReady(), input.isFinished());
        }
        catch (Exception e)
        {
            logger.error(e, e);
            onError(e);
        }
        finally
        {
            ThreadContext.clearAll();
        }
    }

    public void onError(Throwable throwable)
    {
        // Once the request has timed out the container answers it, and a result set then would
        // keep the request from completing.
        if (request.isAsyncStarted())
        {
            deferredResult.setResult(new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR));
        }
    }

    /**
     * Returns the index just past the last delimiter in bytes[0..length); bytes from that index on
     * are not written, so the caller must keep them. For example, with "a\nb\nc" and length 5, "a"
     * and "b" are published, each after any partial message already buffered, and 4 is returned,
     * leaving "c".
     */
    protected int consume(byte[] bytes, int length) throws UnsupportedEncodingException
    {
        int begin = 0;
        for (int i = 0; i < length; i++)
        {
            if (bytes[i] == delimiter)
            {
                byteArrayOutputStream.write(bytes, begin, i - begin);
                begin = i + 1;

                consumeMessage();
            }
        }

        return begin;
    }

    /**
     * Decodes the buffered bytes as UTF-8 and counts the message before notifying the reactor,
     * then empties the buffer for the next message.
     */
    protected void consumeMessage() throws UnsupportedEncodingException
    {
        String msg = byteArrayOutputStream.toString("UTF-8");

        resultSummary.addTotalCount();
        reactor.notify(luwakLog.getName(), Event.wrap(new AsyncMessage(client, msg, resultSummary)));

        byteArrayOutputStream.reset();
    }
    
    /**
     * Passes the number of bytes just read to the rate limiter when one is present and enabled;
     * sizes of zero or less are ignored.
     */
    protected void throttle(int dataSize) {
        if (dataSize > 0 && null != this.rateLimit && this.rateLimit.isEnabled()) {
            this.rateLimit.evaluate(dataSize);
        }
    }
}
