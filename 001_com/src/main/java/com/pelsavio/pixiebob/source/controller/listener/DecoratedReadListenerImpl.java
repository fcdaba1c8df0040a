/*
 * Uncompressed listener variant that publishes each delimited message wrapped in a
 * DecoratedMessage carrying the given decorator, instead of as a plain string. Reading and
 * splitting the body come from ReadListenerImpl, and each message is still counted in the
 * ResultSummary before it is sent to the reactor.
 */
package com.pelsavio.pixiebob.source.controller.listener;

import com.pelsavio.pixiebob.source.AsyncMessage;
import com.pelsavio.pixiebob.source.DecoratedMessage;
import com.pelsavio.pixiebob.source.LuwakLog;
import com.pelsavio.pixiebob.source.decorator.Decorator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.async.DeferredResult;

import reactor.event.Event;

public class DecoratedReadListenerImpl extends ReadListenerImpl
{

    /**
     * Attached to every message this listener publishes.
     */
    private Decorator decorator;

    public DecoratedReadListenerImpl(ApplicationContext context, 
            HttpServletRequest request,
            LuwakLog luwakLog,
            DeferredResult<ResponseEntity> deferredResult,
            Decorator decorator,
            boolean detailResponse) throws IOException
    {
        super(context, request, luwakLog, deferredResult, detailResponse);
        this.decorator = decorator;
    }
    
    /**
     * Decodes the buffered bytes as UTF-8, counts the message, publishes it wrapped and resets the
     * buffer, in the same order as the base class.
     */
    @Override
    protected void consumeMessage() throws UnsupportedEncodingException
    {      
        String msg = byteArrayOutputStream.toString("UTF-8");
        
        resultSummary.addTotalCount();
        reactor.notify(luwakLog.getName(), Event.wrap(new AsyncMessage(client, new DecoratedMessage(msg, decorator), resultSummary)));

        byteArrayOutputStream.reset();       
    }
}
