/*
 * Runs a LittleProxy HTTP proxy server as an OSGi component whose configuration is required.
 * activate reads the typed configuration, sets the active flag and starts a background thread
 * running run. That thread waits on lock until a token requester is bound or the component is
 * deactivated, then builds and starts the server. The server decrypts TLS with the bound SSL
 * contexts and adds bearer tokens through the filters source. Upstream routing is looked up
 * through this object as IProxyConfigurations. deactivate clears active, wakes the waiter and
 * aborts any running server.
 */
package com.ge.dspmicro.littleproxy;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.util.Dictionary;

import org.apache.http.osgi.services.ProxyConfiguration;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.HttpProxyServerBootstrap;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* A Java based (OSGi) httpProxy service
*
*/
@Component(name = LittleProxyService.SERVICE_PID, immediate = true,
provide = ILittleProxyService.class, 
designate = LittleProxyService.Configuration.class, 
configurationPolicy = ConfigurationPolicy.require)

public class LittleProxyService implements ILittleProxyService, IProxyConfigurations, Runnable {
	
	/**
	 * Used as the component name and as the prefix of every configuration property id below.
	 */
	protected static final String SERVICE_PID = "com.ge.dspmicro.littleproxy";
	
	public static final String ALLOW_LOCAL_ONLY = SERVICE_PID + ".allowlocalonly";
	public static final String PROXY_PORT = SERVICE_PID + ".port";
	public static final String IDLE_CONNECTION_TIMEOUT = SERVICE_PID + ".idleconnectiontimeout";
	public static final String CONNECTION_TIMEOUT = SERVICE_PID + ".connectiontimeout";
	public static final String SCOPES = SERVICE_PID + ".scopes";
		
	protected static Logger _logger = LoggerFactory.getLogger(LittleProxyService.class);
	private static LittleProxyResources _resources = LittleProxyResources.getInstance();
	
	/**
	 * Monitor that run waits on; setTokenRequester and deactivate notify it, and it also guards
	 * littleProxyServer.
	 */
	private Object lock = new Object();
	
	private ISSLContextFactoryService sslContextFactory;
	private ISecurityUtils securityUtils;
	private ITokenRequester tokenRequester;
	private HttpProxyServer littleProxyServer;
	private Configuration config;
	private ProxyConfiguration proxyConfigurationService;
	/**
	 * Volatile because the background thread reads it while activate and deactivate write it.
	 */
	private volatile boolean active;
	
	/* --- OSGI Component Functionality --- */
	
	@Activate
	public void activate(ComponentContext ctx) {
		Dictionary<String, Object> props = ctx.getProperties();
		String servicePid = (String)props.get(Constants.SERVICE_PID);
		securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());
		// Typed view over the component properties; the proxy bootstrap and the token scopes are
		// read from it later.
		config = (Configuration)MetaConfigurable.createConfigurable(Configuration.class, props, true);
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("Little Proxy Configurations loaded with: " + config.toString());
		}
		
		// Must be true before the thread starts, or run sees it false and exits without starting a
		// server.
		active = true;
		// Started off the activation thread because run may block indefinitely until the optional
		// token requester arrives.
		new Thread(this).start();
		
		if(_logger.isDebugEnabled()) _logger.debug("Starting sample " + ctx.getBundleContext().getBundle().getSymbolicName());
	}

	
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Cleared before notifying, so a woken run loop exits and skips starting the server.
		active = false;
		synchronized(lock) {
			lock.notifyAll();
			// Under the lock, so a server that run is starting is stored before this looks.
			if (littleProxyServer != null) {
				littleProxyServer.abort();
				littleProxyServer = null;
				if(_logger.isDebugEnabled()) _logger.debug(_resources.getString("LittleProxyService.proxy.stopped"));
			}
		}
		
		if(_logger.isDebugEnabled()) _logger.debug("Stopped sample for " + ctx.getBundleContext().getBundle().getSymbolicName());
	}
	
	@Override
	public void run() {
		synchronized(lock) {
			// Rechecked after each wake, because notifications come from both setTokenRequester
			// and deactivate. An interrupt is only logged, and the loop keeps waiting.
			while(tokenRequester == null && active) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					_logger.error(_resources.getString("LittleProxyService.wait.error"));
				}
			}
			// only start the server if we have a token requester and then if not shutting down
			if (tokenRequester != null && active) {
				// Starts with the configuration captured in activate.
				littleProxyServer = getProxyServerBootstrap().start();
				if(_logger.isDebugEnabled()) _logger.debug(_resources.getString("LittleProxyService.proxy.started"));
			}
		}
	}
	
	/**
	 * Needs config from activate and a bound SSL context factory. The filters source receives the
	 * tokenRequester current at this moment, so a later rebind does not change the requester the
	 * running server uses.
	 */
	protected HttpProxyServerBootstrap getProxyServerBootstrap() {

		HttpProxyServerBootstrap serverBootstrap = DefaultHttpProxyServer.bootstrap();
		
		serverBootstrap.withAllowLocalOnly(config.allowLocalOnly());
		serverBootstrap.withPort(config.port());
		serverBootstrap.withIdleConnectionTimeout(config.idleConnectionTimeout());
		serverBootstrap.withConnectTimeout(config.connectionTimeout());
		serverBootstrap.withManInTheMiddle(new MachineMitmManager(sslContextFactory.createClientSSLContext(), sslContextFactory.createServerSSLContext()));
		serverBootstrap.withFiltersSource(new MachineHttpFiltersSourceAdapter(tokenRequester, config));
		// Passes this object rather than a snapshot, so each request reads whatever
		// ProxyConfiguration is bound at that time.
		serverBootstrap.withChainProxyManager(new MachineChainedProxyManager(this));

		return serverBootstrap;
	}
	
	@Override
	public ProxyConfiguration getProxyConfigurations() {
		// Null while no ProxyConfiguration is bound; callers check for that.
		return proxyConfigurationService;
	}
	
	/* --- OSGI Service Binding Functionality --- */
		
	@Reference
	public void setSSLContext(ISSLContextFactoryService sslc) {
		this.sslContextFactory = sslc;
	}

	public void unsetSSLContext(ISSLContextFactoryService sslcf) {
		this.sslContextFactory = null;
	}
	
	@Reference
	public void setSecurityUtils(ISecurityUtils su) {
		this.securityUtils = su;
	}
	
	public void unsetSecurityUtils(ISecurityUtils su) {
		this.securityUtils = null;
	}
	
	/**
	 * Optional reference, so the component can activate before any token requester exists.
	 */
	@Reference(type='?')
	public void setTokenRequester(ITokenRequester tkn) {
		// Assigned before notifying, so the waiting run loop sees a non-null requester when it
		// wakes.
		this.tokenRequester = tkn;
		synchronized(lock) {
			lock.notifyAll();
		}
	}
	
	public void unsetTokenRequester(ITokenRequester tkn) {
		// Ignores an unbind for a requester that is no longer current, so a replacement bound
		// earlier is not cleared.
		if (this.tokenRequester != tkn) {
			return;
		}
		this.tokenRequester = null;
	}
	
	@Reference
	public void setProxyConfigurationService(ProxyConfiguration pc) {
		this.proxyConfigurationService = pc;
	}
	
	public void unsetProxyConfigurationService(ProxyConfiguration ts) {
		this.proxyConfigurationService = null;
	}
	
	/* --- MetaType Configuration Settings (ALL) --- */

	@Meta.OCD(localization = "", name = "%littleProxyService.name")
	public interface Configuration {
		
		@Meta.AD(name = "%allowLocalOnly.name", description = "%allowLocalOnly.description", 
						deflt = "true", required = false, id = ALLOW_LOCAL_ONLY)
		public boolean allowLocalOnly();

		/**
		 * Accepted range is 0 to 65535, with a default of 8089.
		 */
		@Meta.AD(name = "%port.name", description = "%port.description", 
						deflt = "8089", required = true, max = "65535", min = "0", id = PROXY_PORT)
		public int port();
		
		@Meta.AD(name = "%idleConnectionTimeout.name", description = "%idleConnectionTimeout.description", 
						deflt = "90",required = false, min = "1", id = IDLE_CONNECTION_TIMEOUT)
		public int idleConnectionTimeout();
		
		@Meta.AD(name = "%connectionTimeout.name", description = "%connectionTimeout.description", 
						deflt = "40000", required = false, min = "1", id = CONNECTION_TIMEOUT)
		public int connectionTimeout();
		
		/**
		 * The default is a single empty string, which getToken treats the same as no scopes and
		 * requests a token with default scopes.
		 */
		@Meta.AD(name = "%scopes.name", description = "%scopes.description", 
						deflt = "", required = false, id = SCOPES)
		public String[] scopes();
	}
	
}
