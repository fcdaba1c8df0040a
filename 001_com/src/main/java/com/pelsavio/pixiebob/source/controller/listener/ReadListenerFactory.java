/*
 * Spring component that creates one ReadListener per request in four kinds: landing or
 * non-landing, each plain or gzip. The landing kinds receive the configured landing directory, and
 * the non-landing kinds receive a detailResponse flag instead. The injected application context is
 * passed to every listener, which looks up its own beans from it.
 */
package com.pelsavio.pixiebob.source.controller.listener;

import com.pelsavio.pixiebob.source.LuwakLog;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.async.DeferredResult;

@Component
public class ReadListenerFactory {

	/**
	 * Resolved from the report.landing.directory property and passed as the root directory to both
	 * landing listeners.
	 */
	@Value("${report.landing.directory}")
	private String reportLandingDirectory;

	@Autowired
	private ApplicationContext applicationContext;
	
	public ReadListener gzipLandListener(HttpServletRequest request, LuwakLog luwakLog,
			DeferredResult<ResponseEntity> deferredResult, byte delimiter) throws IOException {
		return new GzipLandListener(applicationContext, request, luwakLog, deferredResult,
				delimiter, reportLandingDirectory);
	}

	/**
	 * The non-landing variants take a detailResponse flag instead of a landing directory.
	 */
	public ReadListener gzipReadListener(HttpServletRequest request, LuwakLog luwakLog,
			DeferredResult<ResponseEntity> deferredResult, byte delimiter, boolean detailResponse)
					throws IOException {
		return new GzipReadListenerImpl(applicationContext, request, luwakLog, deferredResult, delimiter,
				detailResponse);
	}

	public ReadListener landListener(HttpServletRequest request, LuwakLog luwakLog,
			DeferredResult<ResponseEntity> deferredResult, byte delimiter) throws IOException {
		// Plain landing: the request body is read as is, without gzip decoding.
		return new LandListener(applicationContext, request, luwakLog, deferredResult,
				delimiter, reportLandingDirectory);
	}

	public ReadListener readListener(HttpServletRequest request, LuwakLog luwakLog,
			DeferredResult<ResponseEntity> deferredResult, byte delimiter, boolean detailResponse)
					throws IOException {
		// Uses the constructor that takes a delimiter, so segmented bodies are split the same way
		// as for the landing listener.
		return new ReadListenerImpl(applicationContext, request, luwakLog, deferredResult, delimiter,
				detailResponse);
	}

}
