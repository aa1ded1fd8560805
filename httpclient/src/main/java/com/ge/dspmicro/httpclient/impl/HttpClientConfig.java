package com.ge.dspmicro.httpclient.impl;

/**
 * Settings of a ReservedHttpClient: those of HttpClientImpl.Configuration and whether the Predix
 * Cloud token interceptor is used.
 */
public class HttpClientConfig {
	private int connMaxTotal;
	private int connMaxPerRoute;
	private int connTimeout;
	private int connIdleTimeout;
	private int socketTimeout;
	/**
	 * False from the five-value constructor; only the copy constructor and the setter change it.
	 */
	private boolean predixCloudAuthEnabled;

	public HttpClientConfig(int connMaxTotal, int connMaxPerRoute, int connTimeout, int connIdleTimeout, int socketTimeout) {
		this.connMaxTotal = connMaxTotal;
		this.connMaxPerRoute = connMaxPerRoute;
		this.connTimeout = connTimeout;
		this.connIdleTimeout = connIdleTimeout;
		this.socketTimeout = socketTimeout;
	}

	/**
	 * Copies the cloud auth flag as well, so the factories can change a copy without touching the
	 * manager's shared object.
	 */
	public HttpClientConfig(HttpClientConfig other) {
		this(other.connMaxTotal, other.connMaxPerRoute, other.connTimeout, other.connIdleTimeout, other.socketTimeout);
		this.predixCloudAuthEnabled = other.predixCloudAuthEnabled;
	}

	public int getConnMaxTotal() {
		return connMaxTotal;
	}

	public int getConnMaxPerRoute() {
		return connMaxPerRoute;
	}

	/** Milliseconds. */
	public int getConnTimeout() {
		return connTimeout;
	}

	/** Seconds. */
	public int getConnIdleTimeout() {
		return connIdleTimeout;
	}

	/** Milliseconds. */
	public int getSocketTimeout() {
		return socketTimeout;
	}

	public boolean isPredixCloudAuthEnabled() {
		return predixCloudAuthEnabled;
	}

	public void setPredixCloudAuthEnabled(boolean predixCloudAuthEnabled) {
		this.predixCloudAuthEnabled = predixCloudAuthEnabled;
	}
}
