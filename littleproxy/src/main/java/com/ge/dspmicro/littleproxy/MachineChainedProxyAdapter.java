/*
 * Routes outgoing traffic through the upstream proxy described by the ProxyConfiguration, which it
 * reads from IProxyConfigurations on every call. getChainedProxyAddress resolves the host and
 * remembers host and port for the failure log in connectionFailed. filterRequest adds a Basic
 * Proxy-Authorization header when the username and password are non-empty. At debug level it logs
 * each header with credential values masked.
 */
package com.ge.dspmicro.littleproxy;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;
import org.littleshoot.proxy.ChainedProxyAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MachineChainedProxyAdapter extends ChainedProxyAdapter {

	/**
	 * Trailing space separates the scheme from the encoded credentials.
	 */
	private static final String PROXY_AUTHORIZATION_HEADER_VALUE = "Basic ";
	
	private IProxyConfigurations proxyConfiguration;
	
	public MachineChainedProxyAdapter(IProxyConfigurations proxyConfiguration) {
		this.proxyConfiguration = proxyConfiguration;
	}
	
	/**
	 * Set only by getChainedProxyAddress; until then connectionFailed logs null and 0.
	 */
	private String upstreamProxyHostName;
	private int upstreamProxyPort;
	
	static private Logger _logger = LoggerFactory.getLogger(LittleProxyService.class);
	private static LittleProxyResources _resources = LittleProxyResources.getInstance();
	
	@Override
	public InetSocketAddress getChainedProxyAddress() {
		// Returns null when there is no configuration, the hostname is null or the port is 0.
		if (proxyConfiguration.getProxyConfigurations() != null) {
			if ((proxyConfiguration.getProxyConfigurations().getHostname()) != null && 
				(proxyConfiguration.getProxyConfigurations().getPort()) != 0) {
				upstreamProxyHostName = proxyConfiguration.getProxyConfigurations().getHostname();
				upstreamProxyPort = proxyConfiguration.getProxyConfigurations().getPort();
				
				try {
					// getByName resolves the host now, so an unknown host surfaces here as a
					// LittleProxyException naming the host.
					return new InetSocketAddress(InetAddress.getByName(upstreamProxyHostName), upstreamProxyPort);
				} catch (UnknownHostException e) {
					throw new LittleProxyException(_resources.getString("MachineChainedProxyAdapter.machine-proxy.exception", upstreamProxyHostName));
				}
			}
		}
		return null;
		
	}

	@Override
	public void connectionFailed(Throwable cause) {
		if(_logger.isDebugEnabled()) {
			if(cause == null) _logger.debug(_resources.getString("MachineChainedProxyAdapter.failed-proxy-connection", upstreamProxyHostName, upstreamProxyPort));
			else _logger.debug(_resources.getString("MachineChainedProxyAdapter.failed-proxy-connection.reason", upstreamProxyHostName, upstreamProxyPort, cause.getMessage()));
		}
	}

	@Override
	public void filterRequest(HttpObject httpObject) {
		// Both values must be non-null; otherwise the request passes with no header added and
		// nothing logged.
		if (proxyUsernameAndPasswordAreValid()) {
			
			if (httpObject instanceof HttpRequest) {

				HttpRequest currRequest = (HttpRequest) httpObject;

                String upstreamProxyUser = proxyConfiguration.getProxyConfigurations().getUsername();
                String upstreamProxyPassword = proxyConfiguration.getProxyConfigurations().getPassword();
                // Empty strings skip the header but still allow the debug logging below.
                if (!upstreamProxyUser.isEmpty() && !upstreamProxyPassword.isEmpty()) {
					// For user "u" and password "p", "u:p" encodes to "dTpw", giving "Basic dTpw".
					// The bytes use the platform default charset.
					String base64auth = new String(Base64.encode((upstreamProxyUser + ":" + upstreamProxyPassword).getBytes()));
					currRequest.headers().add(HttpHeaders.Names.PROXY_AUTHORIZATION, PROXY_AUTHORIZATION_HEADER_VALUE + base64auth);
				}
				
				if(_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("MachineChainedProxyAdapter.request-to-proxy", currRequest.method()));
					for (Map.Entry<String, String> header : currRequest.headers()) {
						String headerKey = header.getKey();
						String headerValue = header.getValue();
						// Masks both the Authorization and Proxy-Authorization values, so
						// credentials never reach the log.
						if(headerKey.equalsIgnoreCase(HttpHeaders.Names.AUTHORIZATION)
								|| headerKey.equalsIgnoreCase(HttpHeaders.Names.PROXY_AUTHORIZATION)) headerValue = "******";
						_logger.debug(_resources.getString("MachineChainedProxyAdapter.request.proxy-header", headerKey, headerValue));
					}
				}
			}	
		} else{
			return;
		}
	}

	
	private boolean proxyUsernameAndPasswordAreValid() {
		if(proxyConfiguration.getProxyConfigurations() != null) {
			if ((proxyConfiguration.getProxyConfigurations().getUsername()) != null && 
					(proxyConfiguration.getProxyConfigurations().getPassword()) != null) {
				return true;
			}
		}
		return false;
	}
}
