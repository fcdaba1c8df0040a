/*
 * Wraps one log message so the acked queue can store it, with serialize producing UTF-8 bytes and
 * the static deserialize rebuilding a wrapper from them. createQueue sets this class as the
 * queue's element class, and consumeMessage reads getMessage from each element it gets back.
 */
package com.pelsavio.pixiebob.source.queue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.logstash.ackedqueue.Queueable;

public class StringWrapper implements Queueable {
	private static final String CHARSET = "UTF-8";

	private static Logger logger= LogManager.getLogger(StringWrapper.class);
	
	private String message;
	
	public StringWrapper(String message) {
		this.message = message;
	}

	/* (non-Javadoc)
	 * @see org.logstash.ackedqueue.Queueable#serialize()
	 */
	@Override
	public byte[] serialize() throws IOException {
		return message.getBytes(CHARSET);
	}
	
	public static StringWrapper deserialize(byte[] bytes) {
		StringWrapper wrapper = null;
		try {
			wrapper = new StringWrapper(new String(bytes, CHARSET));
		} catch (UnsupportedEncodingException e) {
			logger.error(e);
		}
		
		return wrapper;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

}
