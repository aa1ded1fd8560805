/*
 * Gives access to the upstream proxy settings used for chaining requests.
 */
package com.ge.dspmicro.littleproxy;

import org.apache.http.osgi.services.ProxyConfiguration;

public interface IProxyConfigurations {
	
	public ProxyConfiguration getProxyConfigurations();
}
