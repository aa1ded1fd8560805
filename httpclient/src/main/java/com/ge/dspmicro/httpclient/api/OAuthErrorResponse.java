/*
 * Holds the three standard OAuth2 error fields of a JSON error body; the annotation makes Jackson
 * skip any keys not declared here.
 */
package com.ge.dspmicro.httpclient.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class OAuthErrorResponse {
	private String error;
	private String error_description;
	private String error_uri;
	
	public String getError() {
		return error;
	}
	
	public String getError_description() {
		return error_description;
	}
	
	public String getError_uri() {
		return error_uri;
	}
}
