package com.ge.dspmicro.httpclient.api;

/**
 * The client is not configured for the request.
 */
public class ClientConfigurationException extends Exception {
	/**
	 * Fixed so that serialization does not depend on a computed id.
	 */
	private static final long serialVersionUID = 1L;

	public ClientConfigurationException(String message) {
		super(message);
	}
}
