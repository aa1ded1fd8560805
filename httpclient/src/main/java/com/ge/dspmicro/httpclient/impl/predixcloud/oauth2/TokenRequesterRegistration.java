/*
 * Registers an ITokenRequester OSGi service that matches the machine's auth mode once the machine
 * is enrolled, and withdraws it on unenrollment. Activation tries a registration straight away;
 * later ENROLLED and UNENROLLED events on the client identity topics repeat the attempt or
 * unregister. The serviceRegistration field is the shared state: registration is skipped while it
 * is set and it is cleared on unregistration. All the methods that touch it are synchronized, so
 * at most one requester is registered at a time.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud.oauth2;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.impl.HttpClientResources;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;

import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that listens for events to indicate the machine has been enrolled / unenrolled. This is used to register or unregister the correct ITokenRequester
 * implementation. Note: A dependency on IClientIdentity is necessary to ensure that the machine cannot register an ITokenRequester without having a valid
 * IClientIdentity registered in the OSGi container.
 */
@Component(immediate = true, properties="event.topics=com/ge/dspmicro/device/ClientIdentity/*",
    configurationPolicy=ConfigurationPolicy.ignore, provide = EventHandler.class)
public class TokenRequesterRegistration implements EventHandler {
    private static Logger _logger = LoggerFactory.getLogger(TokenRequesterRegistration.class);
    private final static HttpClientResources _resources = HttpClientResources.getInstance();

    private IClientIdentity clientIdentityService;
    private SSLContext sslContext;
    private HttpClientBuilderFactory clientBuilderFactory;
    /**
     * Non-null while this component holds a registered requester.
     */
    private ServiceRegistration<ITokenRequester> serviceRegistration;
    /**
     * Saved at activation for use by event handling, which has no context of its own.
     */
    private BundleContext bundleContext;

    @Activate
    public void activate(ComponentContext ctx) {
    	// Stored before the first attempt because handleEvent relies on it for later attempts.
    	bundleContext = ctx.getBundleContext();
        attemptRegisterRequester(ctx.getBundleContext());
    }

    @Deactivate
    public void deactivate() {
        unregisterService();
    }

    @Reference
    public void setClientIdentityService(IClientIdentity service) {
        this.clientIdentityService = service;
    }

    @Reference
    public void setSslContextFactory(ISSLContextFactoryService service) {
        // The SSL context is created once, when the factory is bound, and reused for every
        // requester built later.
        this.sslContext = service.createClientSSLContext();
    }

    @Reference
    public void setHttpClientBuilderFactory(HttpClientBuilderFactory service) {
        this.clientBuilderFactory = service;
    }

    private synchronized void registerTokenRequester(BundleContext bundleCtx, ITokenRequester service, String authType) {
        // Register the service as the desired authentication mode
        Dictionary<String, String> props = new Hashtable<String, String>();
        // The value is the AuthMode enum name, for example "JWT" or "CLIENT_CREDENTIALS", which
        // lets service lookups filter on the mode.
        props.put("authmode", authType);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Registering Token Requester service with OSGi service property authmode=" + authType);
        }
        this.serviceRegistration = bundleCtx.registerService(ITokenRequester.class, service, props);
    }

    private synchronized void unregisterService() {
        if (this.serviceRegistration != null) {
            try {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Unregistering JWT Bearer Token Requester");
                }
                // OSGi throws IllegalStateException if the registration was already withdrawn;
                // that case is only logged at debug level.
                serviceRegistration.unregister();
            } catch (IllegalStateException ee) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(
                            _resources.getString("TokenRequester.unregister_failed", ITokenRequester.class.getName()),
                            ee);
                }

            } finally {
                // Cleared in every outcome so that a later enrollment can register again.
                serviceRegistration = null;
            }
        } else {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Token Requester Service was not registered, ignoring attempt to unregister");
            }
        }
    }

    private synchronized void attemptRegisterRequester(BundleContext bundleCtx) {
        // Requires the identity to be bound and enrolled; otherwise nothing is registered and only
        // a debug message is logged.
        if (this.clientIdentityService != null && this.clientIdentityService.isEnrolled()) {
            // Guards against a second registration, for example when activation and an ENROLLED
            // event both arrive for the same enrollment.
            if (this.serviceRegistration != null) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(
                            "Service registration is not null. Client may already be registered. "
                                    + "Ignoring attempt to register token requester");
                }
                return;
            }

            ITokenRequester requester = null;

            if (this.clientIdentityService.getAuthMode() == AuthMode.JWT) {
                _logger.info(_resources.getString("TokenRequester.registering_getter", "JWT Bearer"));
                requester = new JwtBearerTokenRequester(this.clientIdentityService, this.sslContext,
                        this.clientBuilderFactory);
            } else if (this.clientIdentityService.getAuthMode() == AuthMode.CLIENT_CREDENTIALS) {
                _logger.info(_resources.getString("TokenRequester.registering_getter", "Client Credentials"));

                requester = new ClientCredentialsTokenRequester(this.clientIdentityService, this.sslContext,
                        this.clientBuilderFactory);
            }
             
            registerTokenRequester(bundleCtx, requester, this.clientIdentityService.getAuthMode().name());
        } else {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Client is not enrolled. Ignoring attempt to register token requester");
            }
        }
    }

    @Override
    public void handleEvent(final Event event) {
        // The work runs with this bundle's own permissions rather than those of the thread
        // delivering the event.
        AccessController.doPrivileged(new PrivilegedAction<Void>() { 
            @Override 
            public Void run() { 
            	// Only these two topics act; any other topic under the subscribed prefix is
            	// ignored.
            	if ("com/ge/dspmicro/device/ClientIdentity/ENROLLED".equals(event.getTopic())) {
                    attemptRegisterRequester(bundleContext);
                    // For client-credentials enrollments only, the bundle behind the named
                    // service, if one is registered, is updated via Bundle.update, which stops and
                    // restarts it. A failure is logged and enrollment carries on.
                    if (clientIdentityService.getAuthMode() == AuthMode.CLIENT_CREDENTIALS) {
                    	// Restart the Proximetry agent bundle, if present
                        ServiceReference proxRef = bundleContext.getServiceReference("com.proximetry.osgiagent.api.DevicesFacade");
                    	if (proxRef != null) {
	                    Bundle bundle = proxRef.getBundle();
                    	  try {
	                      bundle.update();
                    	  } catch (BundleException e) {
                    		_logger.error("Unable to restart Proximetry agent");
				  }
                        }
                    }
                } else if ("com/ge/dspmicro/device/ClientIdentity/UNENROLLED".equals(event.getTopic())) {
                    unregisterService();
                }
            	return null; 
            } 
        }); 
    }
}
