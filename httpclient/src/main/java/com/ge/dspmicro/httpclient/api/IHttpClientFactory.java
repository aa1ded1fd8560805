package com.ge.dspmicro.httpclient.api;

public interface IHttpClientFactory {

	public IHttpClient createHttpClient();

	/**
	 * HttpClientImpl throws IllegalArgumentException for its own shared client or any other
	 * implementation.
	 */
	public void deleteHttpClient(IHttpClient httpClient);
}
