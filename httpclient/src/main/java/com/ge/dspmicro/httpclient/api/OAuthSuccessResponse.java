package com.ge.dspmicro.httpclient.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The token endpoint's success body. The snake_case field names match the OAuth2 JSON keys.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class OAuthSuccessResponse {
	private String access_token;
	/**
	 * Lifetime of the token in seconds.
	 */
	private int expires_in;

	public String getAccess_token() {
		return access_token;
	}

	/**
	 * 0 when the body has no expires_in key.
	 */
	public int getExpires_in() {
		return expires_in;
	}
}
