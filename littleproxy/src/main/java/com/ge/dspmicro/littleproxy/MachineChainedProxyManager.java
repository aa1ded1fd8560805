/*
 * Picks the chain for each request: an upstream proxy adapter when a ProxyConfiguration is bound
 * and enabled, otherwise a direct connection.
 */
package com.ge.dspmicro.littleproxy;

import io.netty.handler.codec.http.HttpRequest;

import java.util.Queue;

import org.apache.http.osgi.services.ProxyConfiguration;
import org.littleshoot.proxy.ChainedProxy;
import org.littleshoot.proxy.ChainedProxyAdapter;
import org.littleshoot.proxy.ChainedProxyManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ChainedProxyManager which supplies a chained
 * proxy for communicating to the outside world.
 *
 */
public class MachineChainedProxyManager implements ChainedProxyManager {

	private static Logger _logger = LoggerFactory.getLogger(MachineChainedProxyManager.class);
	
	private static LittleProxyResources _resources = LittleProxyResources.getInstance();
	
	private IProxyConfigurations proxyConfiguration;
	
	public MachineChainedProxyManager(IProxyConfigurations proxyConfiguration) {
		this.proxyConfiguration = proxyConfiguration;
	}
	
	@Override
	public void  lookupChainedProxies(HttpRequest httpRequest, Queue<ChainedProxy> chainedProxies) {
		// Read per request, so a rebound or toggled configuration applies from the next request
		// on.
		ProxyConfiguration configs = proxyConfiguration.getProxyConfigurations();
		if((configs != null) && (configs.isEnabled())) {
			// A fresh adapter per request; it reads the configuration again itself when asked for
			// the address.
			chainedProxies.add(new MachineChainedProxyAdapter(proxyConfiguration));
			if(_logger.isDebugEnabled())_logger.debug(_resources.getString("MachineChainedProxyManager.adding-to-chained-proxy", configs.getHostname()));
		} else {
			// Used when the configuration is unbound or disabled.
			chainedProxies.add(ChainedProxyAdapter.FALLBACK_TO_DIRECT_CONNECTION);
		}
	}
}
