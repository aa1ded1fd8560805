package com.ge.dspmicro.httpclient.api;

import org.apache.http.HttpException;

/**
 * An HttpException that carries the HTTP status of the reply.
 */
public class HttpWithStatusCodeException extends HttpException {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept apart from the message so callers can branch on the status.
	 */
	private int statusCode;

	public HttpWithStatusCodeException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
