/*
 * Runs as an OSGi component that serves one shared, configured HTTP client and acts as a factory
 * for further clients. Every request method forwards to a single ReservedHttpClient, which
 * activate builds from the component configuration and from the SSL context of the bound factory
 * service. The component also registers itself as a separate IPredixCloudHttpClientFactory
 * service, but only while both optional references (the token requester and the client identity)
 * are bound, the identity reports enrolled, and the bundle context is known. The bind callbacks,
 * activate and enrollment events all lead to that registration, while the unbind callbacks and
 * UNENROLLED events withdraw it. Deactivate closes the shared client and withdraws that
 * registration.
 */
package com.ge.dspmicro.httpclient.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpclient.api.ITokenGetter;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.impl.predixcloud.TokenInterceptor;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The event.topics property subscribes handleEvent to every ClientIdentity topic, but only the
 * ENROLLED and UNENROLLED topics cause any action.
 */
@Component(immediate = true,
name = HttpClientImpl.SERVICE_PID,
properties = "event.topics=com/ge/dspmicro/device/ClientIdentity/*",
provide = {
		IHttpClient.class,
		IHttpClientFactory.class,
		EventHandler.class
		},
designate = HttpClientImpl.Configuration.class,
configurationPolicy = ConfigurationPolicy.require)
public class HttpClientImpl implements IHttpClient, IHttpClientFactory, IPredixCloudHttpClientFactory, EventHandler {

	protected static final String SERVICE_PID = "com.ge.dspmicro.httpclient";
	private static final Logger _logger = LoggerFactory.getLogger(HttpClientImpl.class);
	private static final HttpClientResources _resources = HttpClientResources.getInstance();
	
	// Every IHttpClient call forwards to this client. It is created in activate and closed and set
	// to null in deactivate, and only getHttpClient checks it for null.
	private ReservedHttpClient httpClient;
	// Holds the current configuration. The factory methods build new clients from a copy of it,
	// and modified pushes updates only into the shared client.
	private ConfigManager configurationManager;

	// Created once when the mandatory SSL factory reference binds, which happens before activate.
	// The shared client and every client from the factory methods use it.
	private SSLContext secAdminSslContext;
	private ISecurityUtils securityUtils;
	private IClientIdentity clientIdentityService;
	// A non-null value means the Predix Cloud factory is currently registered, and every
	// registration path checks it to avoid registering twice.
	private ServiceRegistration<IPredixCloudHttpClientFactory> predixCloudHttpClientRef;
	// Stays null until activate runs, so attemptRegisterPredixCloudHttpClient skips registration
	// for binds that happen earlier.
	private BundleContext bc;

	private HttpClientBuilderFactory clientBuilderFactory; 
	private ITokenRequester tokenRequester;
	
	// Metatype for the required configuration. Its attribute ids arrive in the component
	// properties that activate and modified pass to ConfigManager, with the defaults shown.
	@Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
	interface Configuration {

		@Meta.AD(name = "%connMaxTotal.name", description = "%connMaxTotal.description", id = "com.ge.dspmicro.httpclient.connection.maxTotal", required = false, deflt = "20")
		int connMaxTotal();

		@Meta.AD(name = "%connMaxPerRoute.name", description = "%connMaxPerRoute.description", id = "com.ge.dspmicro.httpclient.connection.maxPerRoute", required = false, deflt = "10")
		int connMaxPerRoute();

		@Meta.AD(name = "%connTimeout.name", description = "%connTimeout.description", id = "com.ge.dspmicro.httpclient.connection.timeout", required = false, deflt = "5000")
		int connTimeout();

		@Meta.AD(name = "%connIdleTimeout.name", description = "%connIdleTimeout.description", id = "com.ge.dspmicro.httpclient.connection.idleTimeout", required = false, deflt = "60")
		int connIdleTimeout();

		@Meta.AD(name = "%socketTimeout.name", description = "%socketTimeout.description", id = "com.ge.dspmicro.httpclient.socket.timeout", required = false, deflt = "30000")
		int socketTimeout();
	}
	
	/**
	 * Called by the rt when all dependencies are met for the bundle
	 * 	- all the Services in the Reference annotations for this class must be registered
	 * 	- all configurations required must be set
	 * @param ctx the component context
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		// Runs the client-secret property of this PID through securityUtils before the properties
		// are read. Modified repeats the call on every update.
		this.securityUtils.encryptConfigProperty(SERVICE_PID, "com.ge.dspmicro.httpclient.predix.cloud.auth.clientsecret"); 
		//This bundle context will be used to register our IPredixHttpClientFactory later
		bc = ctx.getBundleContext();

		configurationManager = new ConfigManager();
        try {
			// A configuration error is only logged, so activation still goes on and builds the
			// client from whatever state the manager then holds.
			configurationManager.updateHttpClientConfig(ctx.getProperties());
		} catch (ConfigurationException ee) {
			_logger.error(_resources.getString("HttpClientImpl.config.error"), ee);
		}
		// Goes through the overridable hook and uses the SSL context that the mandatory reference
		// bound earlier. No token interceptor is attached.
		httpClient = getReservedHttpClient(configurationManager, secAdminSslContext);
		
		// Uses the same conditions as attemptRegisterPredixCloudHttpClient except the bc check,
		// because bc was set a few lines above.
		if(clientIdentityService != null && tokenRequester != null) {
			if(clientIdentityService.isEnrolled()) {
				// Bind callbacks that ran before activate could not register because bc was still
				// null, so registration happens here instead, on the same conditions.
				if(predixCloudHttpClientRef == null) {
					predixCloudHttpClientRef = bc.registerService(IPredixCloudHttpClientFactory.class, this, null);
				}
			}
		}
		
		// Binds this PID's configuration to this bundle's location.
		this.securityUtils.bindConfigurationToBundle(SERVICE_PID,	ctx.getBundleContext().getBundle().getLocation());
		if (_logger.isDebugEnabled()) {
			_logger.debug("HttpClient Service Started");
		}
	}
	
	/**
	 * Allow sub-classes to override the HttpClient that's used. Helpful in testing to get a specific
	 * HttpClient mock that I can verify on
	 */
	protected ReservedHttpClient getReservedHttpClient(
			ConfigManager configManager, SSLContext sslContext) {
		return new ReservedHttpClient(configManager.getHttpClientConfig(), sslContext, null, clientBuilderFactory);
	}


	@Deactivate
        public void deactivate(ComponentContext ctx) {
		if (httpClient != null) {
			httpClient.close();
			httpClient = null;
		}
		// Unregisters directly. Unlike unregisterPredixCloudHttpClient, this path does not catch
		// IllegalStateException.
		if(predixCloudHttpClientRef != null) {
			predixCloudHttpClientRef.unregister();
			predixCloudHttpClientRef = null;
		}
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("HttpClient Service Stopped");
		}
	}

	@Modified
	public void modified(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("HttpClient Config Updated");
		}
		this.securityUtils.encryptConfigProperty(SERVICE_PID, "com.ge.dspmicro.httpclient.predix.cloud.auth.clientsecret"); 
		try {
			// If the update throws, the next line is skipped, so the shared client keeps its
			// previous settings.
			configurationManager.updateHttpClientConfig(ctx.getProperties());
            httpClient.modified(configurationManager);
		} catch (ConfigurationException ee) {
			_logger.error(_resources.getString("HttpClientImpl.config.error"), ee);
		}

	}

	@Reference
    public void setSSLContext( ISSLContextFactoryService sslContextFactory )
	{
        this.secAdminSslContext = sslContextFactory.createClientSSLContext();
	}

	// An optional reference. Each bind tries to register the Predix Cloud factory, which succeeds
	// only once the other conditions also hold.
	@Reference(type = '?')
	public void setTokenRequester(ITokenRequester service) {
		tokenRequester = service;
		attemptRegisterPredixCloudHttpClient();
	}

	public void unsetTokenRequester(ITokenRequester service) {
		// A requester that was already replaced by a newer one leaves the factory registered.
		if (tokenRequester != service) {
			return;
		}
		tokenRequester = null;
		unregisterPredixCloudHttpClient();
	}


	@Reference(type = '?')
	public void setClientIdentityService (IClientIdentity identity) {
		clientIdentityService = identity;
		attemptRegisterPredixCloudHttpClient();
	}

	public void unsetClientIdentityService (IClientIdentity identity) {
		// Compares by identity, like unsetTokenRequester, so unbinding a service that is no longer
		// the current one changes nothing.
		if (clientIdentityService != identity) {
			return;
		}
		clientIdentityService = null;
		unregisterPredixCloudHttpClient();
	}

	// Registration needs a bound identity and token requester, an enrolled identity, no existing
	// registration and a known bundle context. For example, if the requester binds first, the
	// identity is still null and only a debug message is logged. When an enrolled identity later
	// binds after activate, the factory is registered. A later ENROLLED event then finds the
	// reference non-null and does nothing.
	private void attemptRegisterPredixCloudHttpClient() {
		if(clientIdentityService != null && tokenRequester != null) {
			if(clientIdentityService.isEnrolled() 
					&& predixCloudHttpClientRef == null 
					&& bc != null) {
				_logger.info(_resources.getString("HttpClientImpl.register_predix_cloud_factory"));
				predixCloudHttpClientRef = bc.registerService(IPredixCloudHttpClientFactory.class, this, null);
			}
		} else if (_logger.isDebugEnabled()) {
			_logger.debug("Either " + IClientIdentity.class.getName()
					+ " or " + ITokenGetter.class.getName() + " is not registered."
					+ " Predix Cloud HTTP Client will not be registered yet");
		}
	}
	// The finally block clears the reference even when unregister throws IllegalStateException, so
	// a later bind or event can register the factory again.
	private void unregisterPredixCloudHttpClient() {
		if(predixCloudHttpClientRef != null) {
			_logger.info(_resources.getString("HttpClientImpl.unregister_predix_cloud_factory"));
			try {
				predixCloudHttpClientRef.unregister();
				if(_logger.isDebugEnabled()) {
					_logger.debug("Successfully unregistered service " + IPredixCloudHttpClientFactory.class.getName());
				}
			} catch (IllegalStateException ee) {
				_logger.warn(_resources.getString("TokenRequester.unregister_failed"
						, IPredixCloudHttpClientFactory.class.getName()), ee);
			} finally {
				predixCloudHttpClientRef = null;
			}
		} else if (_logger.isDebugEnabled()) {
			_logger.debug(IPredixCloudHttpClientFactory.class.getName() + " was not registered."
					+ " This call to unregister will be ignored.");
		}
	}

    @Reference
    public void setSecurityUtils( ISecurityUtils securityUtils )
    {
        this.securityUtils = securityUtils;
    }
    
    @Reference
    public void setHttpClientBuilderFactory(HttpClientBuilderFactory clientBuilderFactory) {
    	this.clientBuilderFactory = clientBuilderFactory;
    }
    
    // The argument is ignored and the field is always cleared. Clients created after that point
    // receive a null builder factory.
    public void unsetHttpClientBuilderFactory(HttpClientBuilderFactory clientBuilderFactory_notUsed) {
    	this.clientBuilderFactory = null;
    }


	/***************************************************************************************\
	 * 				Default HTTP Convenience Methods and Configuration methods				*
	 */

	@Override
	public HttpResponseWrapper get(URI uri) throws InterruptedException {
		// Each request method from here to sendRequest forwards its arguments unchanged to the
		// shared client. Results and InterruptedException come straight from ReservedHttpClient.
		return httpClient.get(uri);
	}

	@Override
	public HttpResponseWrapper get(URI uri, Header[] headers) throws InterruptedException {
		return httpClient.get(uri, headers);
	}

	@Override
	public HttpResponseWrapper get(URI uri, HttpClientContext localContext) throws InterruptedException {
		return httpClient.get(uri, localContext);
	}

	@Override
	public HttpResponseWrapper get(URI uri, Header[] headers, HttpClientContext localContext) throws InterruptedException {
		return httpClient.get(uri, headers, localContext);
	}

	@Override
	public HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException {
		return httpClient.post(uri, entity);
	}

	@Override
	public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws InterruptedException {
		return httpClient.post(uri, entity, headers);
	}

	@Override
	public HttpResponseWrapper post(URI uri, HttpEntity entity, HttpClientContext localContext) throws InterruptedException {
		return httpClient.post(uri, entity, localContext);
	}

	@Override
	public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers, HttpClientContext localContext) throws InterruptedException {
		return httpClient.post(uri, entity, headers, localContext);
	}

	@Override
	public HttpResponseWrapper sendRequest(HttpUriRequest httpRequest) throws InterruptedException {
		return httpClient.sendRequest(httpRequest);
	}

	@Override
	public HttpResponseWrapper sendRequest(HttpUriRequest httpRequest, HttpClientContext localContext) throws InterruptedException {
		return httpClient.sendRequest(httpRequest, localContext);
	}
	@Override
	public HttpClient getHttpClient() {
		//Return null instead of throwing NPE
		if(httpClient == null) {
			return null;
		}
		return httpClient.getHttpClient();
	}
	/*
	 * (non-Javadoc)
	 * @see com.ge.dspmicro.httpclient.api.IHttpClient#getDefaultRequestConfig()
	 */
	@Override
	public RequestConfig getDefaultRequestConfig() {
		// Returns the shared client's request settings, which come from the current configuration
		// after any modified update has reached it.
		return httpClient.getDefaultRequestConfig();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ge.dspmicro.httpclient.api.IHttpClient#setAllowSSL(com.ge.dspmicro.httpclient.api.IHttpClient.sslType, org.apache.http.conn.ssl.X509HostnameVerifier)
	 */
	@Override
	public void setAllowSSL(sslType sslType, X509HostnameVerifier hostnameVerifier) {
		// Changes only the shared client. Clients already returned by the factory methods are
		// separate objects and are not touched by this call.
		httpClient.setAllowSSL(sslType, hostnameVerifier);
	}

	@Override
	public IHttpClient createHttpClient() {
		// The caller owns the returned client and must release it through deleteHttpClient, since
		// deactivate closes only the shared client.
		HttpClientConfig config = new HttpClientConfig(configurationManager.getHttpClientConfig());
		// Turns off Predix Cloud authentication on the copy, so this client never carries a token
		// interceptor.
		config.setPredixCloudAuthEnabled(false);
		return new ReservedHttpClient(config, secAdminSslContext, null, clientBuilderFactory);
	}

	@Override
	public IHttpClient createPredixCloudHttpClient() throws ConfigurationException {
		// Fails fast when the identity is unbound, because its getAsdid value is needed to build
		// the interceptor.
		if(clientIdentityService == null) {
			throw new IllegalStateException(_resources.getString("HttpClientImpl.predixcloud_identity_not_present"));
		}
		//Copy the HttpClient Configuration and enable Predix Cloud authentication on the copy
		HttpClientConfig existingConfig = configurationManager.getHttpClientConfig();
		HttpClientConfig config = new HttpClientConfig(existingConfig);
		config.setPredixCloudAuthEnabled(true);
		// Each call builds a new interceptor from the current token requester and the identity's
		// getAsdid value, so the returned clients do not share interceptor state.
		HttpRequestInterceptor interceptor = new TokenInterceptor(tokenRequester, clientIdentityService.getAsdid());
		//Create the client with the token interceptor
		return new ReservedHttpClient(config, secAdminSslContext, interceptor, clientBuilderFactory);
	}
	
	@Override
	public void deleteHttpClient(IHttpClient theHttpClient) {
		// Accepts only a ReservedHttpClient other than the shared one. Passing the shared client
		// or any other implementation throws IllegalArgumentException, because the shared client
		// is closed only in deactivate.
		if((theHttpClient instanceof ReservedHttpClient) 
				&& (theHttpClient != this.httpClient)) {
			((ReservedHttpClient)theHttpClient).close();
		} else {
			//The implementation may not be an instance of the ReservedHttpClient
			throw new IllegalArgumentException("Unknown object type!");
		}
	}
	// Synchronized on the component, so concurrent async submissions are serialized at this call,
	// while the synchronous methods are not.
	@Override
	public synchronized Future<HttpResponse> sendRequestAsync(HttpUriRequest httpRequest) {
		return httpClient.sendRequestAsync(httpRequest);
	}
	
	// Gives the anonymous PrivilegedAction in handleEvent access to this component's fields.
	protected HttpClientImpl getInstance() {
		return this;
	}
	
	/**
	 * Registers or unregisters the IPredixCloudHttpClientFactory on client identity enrollment events.
	 */
	@Override
    public void handleEvent(final Event event) {

		// Runs the handling inside doPrivileged, so the permission checks for service registration
		// stop at this code's protection domain and do not include the callers of the event
		// dispatcher.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
	        @Override
	        public Void run() {
			//To register IPredixCloudHttpClientFactory we must be enrolled
			if(getInstance().clientIdentityService != null
					&& "com/ge/dspmicro/device/ClientIdentity/ENROLLED".equals(event.getTopic())
					&& getInstance().predixCloudHttpClientRef == null) {
				// The attempt still checks for a bound token requester, enrolled state and a
				// bundle context, so an ENROLLED event alone may register nothing.
				attemptRegisterPredixCloudHttpClient();
			} else if ("com/ge/dspmicro/device/ClientIdentity/UNENROLLED".equals(event.getTopic())
					&& getInstance().predixCloudHttpClientRef != null) {
				// UNENROLLED withdraws the factory whether or not an identity is still bound.
				// Other ClientIdentity topics fall through both branches and change nothing.
				unregisterPredixCloudHttpClient();
			}
	        // Returns null because the action's result type is Void and no value is needed.
	        return null;
	        }
		});
    }

}
