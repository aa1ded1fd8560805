package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Registered while the machine is enrolled; its clients add the cloud's bearer token to each request.
 */
public interface IPredixCloudHttpClientFactory {

	/**
	 * HttpClientImpl throws IllegalStateException when no client identity is bound.
	 */
	public IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

	public void deleteHttpClient(IHttpClient httpClient);
}
