/*
 * Wraps a parsed OAuth2 error body in an HttpException so that callers can read the server's error
 * fields.
 */
package com.ge.dspmicro.httpclient.api;

import org.apache.http.HttpException;

public class OAuth2Exception extends HttpException {
	private static final long serialVersionUID = 1L;
	private OAuthErrorResponse error;
	public OAuth2Exception(OAuthErrorResponse errorResponse) {
		error = errorResponse;
	}
	
	public OAuthErrorResponse getErrorResponse() {
		return error;
	}
}
