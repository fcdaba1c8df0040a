/*
 * Non-landing listener that reads the request in buffer-sized chunks; the buffer, throttling,
 * parsing and overflow stream all come from AbstractReadListener.
 */
package com.pelsavio.pixiebob.source.controller.listener;

import com.pelsavio.pixiebob.source.LuwakLog;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.async.DeferredResult;

public class ReadListenerImpl extends AbstractReadListener {

	public ReadListenerImpl(ApplicationContext ctx, HttpServletRequest request, LuwakLog luwakLog,
			DeferredResult<ResponseEntity> deferredResult, boolean detailResponse) throws IOException {
		super(ctx, luwakLog, request, deferredResult, detailResponse);
	}

	public ReadListenerImpl(ApplicationContext ctx, HttpServletRequest request, LuwakLog luwakLog,
			DeferredResult<ResponseEntity> deferredResult, byte delimiter, boolean detailResponse) throws IOException {
		super(ctx, luwakLog, request, deferredResult, delimiter, detailResponse);
	}

	@Override
	protected void readData() throws IOException {
		int length;
		// isReady on input keeps reads non-blocking; the loop ends when no data is ready or at end
		// of stream.
		while (input.isReady() && (length = input.read(buffer, 0, buffer.length)) != -1) {
			throttle(length);
			int actLength = consume(buffer, length);
			// Bytes that consume did not take are kept: for example, reading 100 bytes with
			// consume returning 60 appends the 40 bytes at offset 60 to byteArrayOutputStream.
			if (actLength != length) {
				byteArrayOutputStream.write(buffer, actLength, length - actLength);
			}
		}

	}

}
