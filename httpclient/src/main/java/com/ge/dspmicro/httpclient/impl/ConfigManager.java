package com.ge.dspmicro.httpclient.impl;

import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.cm.ConfigurationException;

/**
 * Holds the HTTP client settings read from the component's configuration; until a configuration is
 * read it holds the defaults of HttpClientImpl.Configuration.
 */
public class ConfigManager {
	private static final HttpClientResources _resources = HttpClientResources.getInstance();

	/**
	 * Reading an empty dictionary yields the defaults: 20, 10, 5000 ms, 60 s and 30000 ms.
	 */
	private HttpClientConfig httpClientConfig = read(new Hashtable<String, Object>());

	/**
	 * @throws ConfigurationException when a value is not a number, or a pool size is not positive;
	 *             the settings held before are kept
	 */
	public void updateHttpClientConfig(Dictionary<String, ?> properties) throws ConfigurationException {
		HttpClientConfig config;
		try {
			config = read(properties);
		} catch (RuntimeException e) {
			// Parsing a non-number throws a RuntimeException inside read; wrapping it keeps the
			// held settings untouched.
			throw new ConfigurationException(null, _resources.getString("ConfigManager.invalid_value", e), e);
		}
		// Only the pool sizes are checked; zero or negative timeouts pass.
		if (config.getConnMaxTotal() <= 0 || config.getConnMaxPerRoute() <= 0) {
			throw new ConfigurationException(null, _resources.getString("ConfigManager.invalid_pool_size"));
		}
		// Assigned last, so any failure above leaves the previous settings in place.
		httpClientConfig = config;
	}

	public HttpClientConfig getHttpClientConfig() {
		return httpClientConfig;
	}

	private static HttpClientConfig read(Dictionary<String, ?> properties) {
		HttpClientImpl.Configuration c = MetaConfigurable.createConfigurable(HttpClientImpl.Configuration.class, properties,
				true);
		return new HttpClientConfig(c.connMaxTotal(), c.connMaxPerRoute(), c.connTimeout(), c.connIdleTimeout(),
				c.socketTimeout());
	}
}
