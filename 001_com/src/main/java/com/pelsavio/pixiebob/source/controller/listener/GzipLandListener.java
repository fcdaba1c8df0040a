/*
 * Landing listener for gzip bodies: it wraps whatever stream LandListener opens in a
 * GZIPInputStream, so the parent reads decompressed bytes.
 */
package com.pelsavio.pixiebob.source.controller.listener;

import com.pelsavio.pixiebob.source.LuwakLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.async.DeferredResult;

public class GzipLandListener extends LandListener
{

    public GzipLandListener(ApplicationContext context, HttpServletRequest request, LuwakLog luwakLog,
            DeferredResult<ResponseEntity> deferredResult, byte delimiter, String landingDirectory) throws IOException
    {
        super(context, request, luwakLog, deferredResult, delimiter, landingDirectory);
    }
    
    /**
     * A GZIPInputStream reads the gzip header as soon as it is built, so a malformed body can fail
     * here with an IOException.
     */
    @Override
    protected InputStream createInputStream(HttpServletRequest request) throws IOException 
    {
        return new GZIPInputStream(super.createInputStream(request));
    }

}
