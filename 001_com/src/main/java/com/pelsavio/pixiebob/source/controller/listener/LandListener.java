/*
 * Reads an HTTP request body asynchronously, splits it at a delimiter byte into segments, and
 * parses each segment as one JSON document on its own thread. The bytes of each segment go into a
 * PipedOutputStream whose PipedInputStream feeds processRequestBody. A delimiter closes that pipe
 * and ends the document, and so does onAllDataRead. The value at $.report.content is streamed to a
 * file through ProcessLanding and replaced by a "path" property, while all other values are copied
 * into a rebuilt JsonObject/JsonArray tree. At the end of each document the tree is sent as a
 * string through the Reactor under the log's name, and counts go into the shared ResultSummary.
 */
package com.pelsavio.pixiebob.source.controller.listener;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonToken;
import com.pelsavio.pixiebob.source.AsyncMessage;
import com.pelsavio.pixiebob.source.LuwakLog;
import com.pelsavio.pixiebob.source.ResultSummary;
import com.pelsavio.pixiebob.source.util.JsonStreamReader;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.util.Stack;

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

public class LandListener implements ReadListener {

	static final String CHARSET = "UTF-8";

	protected Logger logger = LogManager.getLogger(getClass());

	protected Reactor reactor;

	protected LuwakLog luwakLog;

	protected ResultSummary resultSummary;

	/**
	 * Completed with a 500 response by onError, and otherwise handed to the ResultSummary.
	 */
	protected DeferredResult<ResponseEntity> deferredResult;

	/**
	 * Stream the bytes are actually read from, obtained through the overridable createInputStream.
	 */
	protected InputStream input;

	/** the request's own stream, which tells whether input can be read without blocking */
	private ServletInputStream requestInput;

	/**
	 * Holds "senderIp/agentIp" for relayed requests, otherwise the raw X-Forwarded-For value or
	 * the remote address; the callbacks put it into ThreadContext for logging.
	 */
	protected String client;
	
	/** root directory of report landing */
	private String rootDirectory;

	private byte delimiter;

	/**
	 * Null between segments and non-null while a segment is open; it is written by the container's
	 * callback thread and read by that segment's parser thread.
	 */
	private PipedOutputStream pipeOutput;

	public LandListener(ApplicationContext ctx, HttpServletRequest request, LuwakLog luwakLog,
			DeferredResult<ResponseEntity> deferredResult, byte delimiter, String rootDirectory)
					throws IOException {
		this.reactor = ctx.getBean(Reactor.class);
		this.luwakLog = luwakLog;
		// The callback adds the summary's total count to StatisticService for this log.
		this.resultSummary = new ResultSummary(deferredResult, true, (result) -> {
			ctx.getBean(StatisticService.class).addRequestLogCount(luwakLog, result.getTotalCount());
		});
		this.deferredResult = deferredResult;
		this.input = createInputStream(request);
		// Readiness is always checked on the request's own stream, even when a subclass wraps
		// input in createInputStream.
		this.requestInput = request.getInputStream();
		this.delimiter = delimiter;
		this.rootDirectory = rootDirectory;

		// get client IP
		boolean useXForwardedFor = true;
		// The presence of the relay GUID header alone decides which headers name the client.
		if (StringUtils.isNotBlank(request.getHeader("X-Luwak-SenderGUID"))) {
			// request forwarded via relay
			String senderIp = request.getHeader("X-Luwak-SenderIP");
			String agentIp = request.getHeader("X-Luwak-AgentIP");
			client = senderIp + "/" + agentIp;
			if (logger.isDebugEnabled()) {
				logger.debug("Client IP (via Relay) = {}", client);
			}
		} else {
			// The whole header value is taken as is, so a proxy chain stays as one comma-separated
			// string.
			client = request.getHeader("X-Forwarded-For");
			if (client == null) {
				client = request.getRemoteAddr();
				useXForwardedFor = false;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Client IP (use X-Forwarded-For: {}) = {}", useXForwardedFor, client);
			}
		}

	}

	@Override
	public void onDataAvailable() throws IOException {
		try {
			ThreadContext.put("client", client);
			
			if (logger.isDebugEnabled()) {
				logger.debug("All data of request inputStream have been read");
			}

			readData();
		} finally {
			// clearAll removes every ThreadContext entry, not only "client".
			ThreadContext.clearAll();
		}
	}

	@Override
	public void onAllDataRead() throws IOException {
		try {
			ThreadContext.put("client", client);
			
			// Order matters: the remaining bytes are read first, then the pipe is closed so the
			// parser sees the end of the last segment, which has no trailing delimiter, and only
			// then is the summary told that all data was read.
			readData();
			if (pipeOutput != null) {
				pipeOutput.close();
			}

			resultSummary.setAllDataRead();
		} finally {
			ThreadContext.clearAll();
		}
	}

	@Override
	public void onError(Throwable t) {
		deferredResult.setResult(new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR));
	}

	/**
	 * Override point for subclasses that need to wrap the request stream.
	 */
	protected InputStream createInputStream(HttpServletRequest request) throws IOException {
		return request.getInputStream();
	}

	protected void readData() throws IOException {
		// Reads only while isReady() is true, so the loop returns without blocking and resumes on
		// the next data callback; a pipe and parser thread are opened by the first byte of a segment.
		int b;
		while (requestInput.isReady() && (b = input.read()) != -1) {
			processData(b);
		}
	}

	protected void processData(int b) throws IOException {
		// Consecutive delimiters open no segment, because a pipe is only created on a
		// non-delimiter byte, so empty segments add nothing to the total count.
		if (b == delimiter) {
			if (pipeOutput != null) {
				pipeOutput.close();
			}
			pipeOutput = null;
		} else {
			try {
				if (pipeOutput == null) {
					startProcessRequest();
				}
				// PipedOutputStream.write blocks while the pipe's buffer is full until the parser
				// thread reads, and it throws an IOException once that thread has ended.
				pipeOutput.write(b);
			} catch (Exception e) {
				// failed to process request body (failed to parse JSON string): the parser has closed
				// its pipe, and the rest of this segment is dropped up to the next delimiter
			}
		}
	}

	private void startProcessRequest() throws IOException {

		if (pipeOutput == null) {

			pipeOutput = new PipedOutputStream();
			InputStream in = new PipedInputStream(pipeOutput);
			InputStreamReader reader = new InputStreamReader(in, CHARSET);
			// Counted before the parser starts, so every segment adds to the total before
			// setAllDataRead, even if it later fails.
			resultSummary.addTotalCount();
			// One thread per segment; it owns the reader and closes it in processRequestBody's
			// finally block.
			new Thread(() -> {
				processRequestBody(reader);
			}).start();
		}
	}

	private void processRequestBody(Reader reader) {

		JsonStreamReader jsonReader = new JsonStreamReader(reader);
		ProcessLanding processLanding = null;

		try {

			// The stack holds the enclosing containers, element is the container being filled, and
			// currentTag is the pending field name inside an object.
			Stack<JsonElement> stack = new Stack<>();
			JsonElement element = null;
			String currentTag = null;
			Number num = null;
			processLanding = new ProcessLanding(rootDirectory);
			while (true) {
				JsonToken token = jsonReader.peek();

				switch (token) {
					case BEGIN_ARRAY:
						jsonReader.beginArray();
						// A nested array is attached to its parent, under currentTag for an object
						// or appended for an array, and the parent is pushed so END_ARRAY can
						// restore it.
						if (element != null) {
							stack.push(element);

							JsonArray array = new JsonArray();
							if (element instanceof JsonObject) {
								((JsonObject) element).add(currentTag, array);
								currentTag = null;
							} else if (element instanceof JsonArray) {
								((JsonArray) element).add(array);
							}

							element = array;
						} else {
							element = new JsonArray();
						}

						break;
					case END_ARRAY:
						jsonReader.endArray();
						// At the root the stack is empty, so element keeps the root container for
						// END_DOCUMENT.
						if (stack.size() > 0) {
							element = stack.pop();
						}

						break;
					case BEGIN_OBJECT:
						jsonReader.beginObject();
						if (element != null) {
							stack.push(element);
							JsonObject obj = new JsonObject();
							if (element instanceof JsonObject) {
								((JsonObject) element).add(currentTag, obj);
							} else if (element instanceof JsonArray) {
								((JsonArray) element).add(obj);
							}

							element = obj;
						} else {
							element = new JsonObject();
						}

						currentTag = null;
						break;
					case END_OBJECT:
						jsonReader.endObject();
						if (stack.size() > 0) {
							element = stack.pop();
						}

						break;
					case NAME:
						currentTag = jsonReader.nextName();
						break;
					case STRING:

						String value = null;
						if (element instanceof JsonObject) {
							// Only a string at this exact path is streamed chunk by chunk into the
							// landing file instead of being held in memory.
							if ("$.report.content".equals(jsonReader.getPath())) {
								jsonReader.nextString(processLanding);
								// Non-null only once ProcessLanding has opened its file, i.e.
								// after at least one chunk was processed.
								File reportPath = processLanding.getReportPath();
								if (reportPath != null) {
									((JsonObject) element).addProperty("path", reportPath.getAbsolutePath());
								}
							} else {
								value = jsonReader.nextString();
								((JsonObject) element).addProperty(currentTag, value);
							}
							currentTag = null;
						} else if (element instanceof JsonArray) {
							value = jsonReader.nextString();
							((JsonArray) element).add(value);
						}

						break;
					case NUMBER:
						String strNum = jsonReader.nextString();
						num = null;
						// A '.' or an exponent selects Double, otherwise BigInteger: "2.5" and "25e-1" give
						// 2.5D, "42" gives 42 and an integer beyond the long range keeps all its digits.
						if (StringUtils.containsAny(strNum, '.', 'e', 'E')) {
							num = Double.parseDouble(strNum);
						} else {
							num = new BigInteger(strNum);
						}

						if (element instanceof JsonObject) {
							((JsonObject) element).addProperty(currentTag, num);
							currentTag = null;
						} else if (element instanceof JsonArray) {
							((JsonArray) element).add(num);
						}
						break;
					case BOOLEAN:
						boolean bool = jsonReader.nextBoolean();
						if (element instanceof JsonObject) {
							// A boolean at the content path is dropped and recorded as a JSON null
							// "path".
							if ("$.report.content".equals(jsonReader.getPath())) {
								((JsonObject) element).add("path", null);
							} else {
								((JsonObject) element).addProperty(currentTag, bool);
							}
						} else if (element instanceof JsonArray) {
							((JsonArray) element).add(bool);
						}
						currentTag = null;

						break;
					case NULL:
						jsonReader.nextNull();
						if (element instanceof JsonObject) {
							if ("$.report.content".equals(jsonReader.getPath())) {
								((JsonObject) element).add("path", null);
							} else {
								((JsonObject) element).add(currentTag, null);
							}
						} else if (element instanceof JsonArray) {
							((JsonArray) element).add((String) null);
						}
						currentTag = null;
						break;
					case END_DOCUMENT:
						// element holds the root container here, and its serialized text is what
						// subscribers receive.
						reactor.notify(luwakLog.getName(),
								Event.wrap(new AsyncMessage(client, element.toString(), resultSummary)));
						return;

					default:

						break;
				}
			}
		} catch (Exception e) {
			// Any parse or I/O failure counts as exactly one failed document, and no message is
			// sent for it.
			resultSummary.addOtherFailedCount(1);
			logger.error("Retrieve report data failed.", e);
		} finally {
			try {
				if (processLanding != null) {
					// Closes the landing file first so its content is complete.
					processLanding.done();
					reader.close();
					jsonReader.close();
				}
			} catch (IOException e) {
				logger.error("Close reader/writer of report failed.", e);
			}
		}
	}

}
