package com.ge.dspmicro.httpclient.api;

/**
 * A response whose body has been read.
 */
public class HttpResponseWrapper {
	/**
	 * Set only by the constructor, with no setters. Per IHttpClient, statusCode is 0 when no
	 * response arrived.
	 */
	private int statusCode;
	private String reasonPhrase;
	private String content;

	public HttpResponseWrapper(int statusCode, String reasonPhrase, String content) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
		this.content = content;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	/**
	 * The body as a String, or null when the response has none.
	 */
	public String getContent() {
		return content;
	}
}
