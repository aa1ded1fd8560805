/*
 * Runs an OSGi component that builds a SignatureValidator and a SoftwareWatcher on activation and
 * keeps them in step with the services it is bound to. Activation binds its configuration, reads
 * the signature file wait duration, gives the validator the identity service's verification URL
 * and the HTTP client, then starts the watcher with that validator and the app manager. Binding or
 * unbinding the identity service or HTTP client pushes the new value into the live validator and
 * hands it to the watcher again. Deactivation nulls both objects, so callbacks that arrive
 * afterwards only update fields.
 */
package com.ge.dspmicro.agent.installer.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.agent.AgentResources;
import com.ge.dspmicro.agent.appmgmt.api.IAppManager;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.io.IOException;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With a required configuration policy, the component activates only once a configuration exists
 * for this PID.
 */
@Component(name = InstallerService.SERVICE_PID, designate = InstallerService.Configuration.class, configurationPolicy = ConfigurationPolicy.require)
public class InstallerService {

    private static Logger _logger = LoggerFactory.getLogger(InstallerService.class);
    private static AgentResources _resources = AgentResources.getInstance();
    
    // service pid
    protected static final String SERVICE_PID = "com.ge.dspmicro.agent.installer";
    
    // default and min max time to wait for signature file
    public static final int DEFAULT_SIGNATURE_FILE_WAIT_DURATION = 30;
    /**
     * Both bounds and the default feed the metatype attribute below, so the metatype and the code
     * share these numbers.
     */
    public static final int MIN_SIGNATURE_FILE_WAIT_DURATION = 30;
    public static final int MAX_SIGNATURE_FILE_WAIT_DURATION = 600;
    
    // environment variable telling whether docker is enabled
    public static final String PREDIX_MACHINE_DOCKER_ENABLED_VAR = "PREDIX_MACHINE_DOCKER_ENABLED";
    
    @Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
    interface Configuration {
        
        /**
         * The deflt, min and max strings are built from the constants, giving an allowed range of
         * 30 to 600 with 30 as the default.
         */
        @Meta.AD(
                id = PROPKEY_SIGNATURE_FILE_WAIT_DURATION,
                name = "%signatureFileWaitDuration.name",
                description = "%signatureFileWaitDuration.description",
                required = false,
                deflt = "" + DEFAULT_SIGNATURE_FILE_WAIT_DURATION,
                min = "" + MIN_SIGNATURE_FILE_WAIT_DURATION,
                max = "" + MAX_SIGNATURE_FILE_WAIT_DURATION)
        public int signatureFileWaitDuration();
        
    }
    
    /**
     * The key is the PID plus a suffix,
     * "com.ge.dspmicro.agent.installer.signatureFileWaitDuration", and the attribute above uses it
     * as its id.
     */
    public final static String PROPKEY_SIGNATURE_FILE_WAIT_DURATION = SERVICE_PID + ".signatureFileWaitDuration";
    
    private ISecurityUtils securityUtils;
    private IClientIdentity identityService;
    private IHttpClient httpClient;
    
    /**
     * Created in activate and reused for the component's lifetime; reference callbacks change its
     * URL and client in place.
     */
    private SignatureValidator signatureValidator;
    private SoftwareWatcher watcher;
    private IAppManager appManager;
    
    
    @Activate
    public void activate(ComponentContext componentContext) throws IOException {
        
        // Bind configuration to this bundle
        securityUtils.bindConfigurationToBundle(SERVICE_PID, componentContext.getBundleContext().getBundle().getLocation());
        
        // Only an error is logged; activation still continues when the variable is missing or not
        // true.
        if (!isDockerEnabled()) {
            _logger.error(_resources.getString("InstallerService.watcher.mismatch.error"));
        }
        
        Configuration installerConfig = (Configuration) MetaConfigurable.createConfigurable(Configuration.class, 
                componentContext.getProperties(), true);
        
        // create a signature validator for the watcher
        signatureValidator = new SignatureValidator();
        // The identity service is optional, so the URL may be null; validate then fails at its URL
        // check until an identity service is bound.
        signatureValidator.setVerificationUrl(identityService == null ? null : identityService.getYetiSignatureURL());
        signatureValidator.setHttpClient(httpClient);
        
        // If the watcher cannot start, the exception is logged and rethrown so activation fails,
        // though the validator has already been created.
        try {
            // create and start a new watcher
            watcher = new SoftwareWatcher();
            watcher.setSignatureFileWaitDuration(installerConfig.signatureFileWaitDuration());
            watcher.setSignatureValidator(signatureValidator);
            watcher.setAppManager(appManager);
            watcher.start();
        } catch (IOException e) {
            _logger.error(_resources.getString("InstallerService.watcher.create.error"), e);
            throw e;
        }
        
    }
    
    /**
     * Boolean.valueOf ignores case: "TRUE" gives true, while "yes", "1" or an unset variable give
     * false.
     */
    private boolean isDockerEnabled() {
        String dockerEnabled = System.getenv(PREDIX_MACHINE_DOCKER_ENABLED_VAR);
        return (dockerEnabled == null ? false : Boolean.valueOf(dockerEnabled).booleanValue());
    }

    @Deactivate
    public void deactivate(ComponentContext componentContext) {
        
        // release all resources
        if (watcher != null) {
            // The watcher is shut down before the validator is disposed, so it stops using the
            // validator first.
            watcher.shutdown();
            watcher = null;
        }
        
        if (signatureValidator != null) {
            signatureValidator.dispose();
            signatureValidator = null;
        }
    }
    
    
    @Modified
    public void modified(ComponentContext componentContext) {
        
        // Only the wait duration is applied again; the watcher keeps running and is not restarted.
        Configuration installerConfig = (Configuration) MetaConfigurable.createConfigurable(Configuration.class, 
                componentContext.getProperties(), true);
        
        // Between deactivate and activate the watcher is null and the value is skipped; the next
        // activate reads it from the configuration.
        if (watcher != null) {
            watcher.setSignatureFileWaitDuration(installerConfig.signatureFileWaitDuration());
        }
        
    }

    
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = null;
    }
    
    /**
     * Binds the optional identity service and updates the verification URL of the signature validator
     * 
     * @param clientIdentity identity service
     */
    @Reference(type='?')
    public void setClientIdentity(IClientIdentity clientIdentity) {
        // Stored even before activation so that activate can read the URL from it.
        identityService = clientIdentity;

        if (signatureValidator != null) {
            signatureValidator.setVerificationUrl(clientIdentity == null ? null : clientIdentity.getYetiSignatureURL());
        }
        if (watcher != null) {
            watcher.setSignatureValidator(signatureValidator);
        }
    }

    /**
     * Clearing the URL makes later validations fail at the URL check rather than post to a stale
     * endpoint. A service that was already replaced by a newer one leaves everything as it is.
     */
    public void unsetClientIdentity(IClientIdentity service) {
        // A service that is no longer the current one is ignored.
        if (identityService != service) {
            return;
        }
        identityService = null;
        
        if (signatureValidator != null) {
            signatureValidator.setVerificationUrl(null);
        }
        if (watcher != null) {
            watcher.setSignatureValidator(signatureValidator);
        }
    }
    
    @Reference(type='?')
    public void setHttpClient(IHttpClient httpClient) {
        
        // Kept in the field as well, because activate passes it to a validator created later.
        this.httpClient = httpClient;
        if (signatureValidator != null) {
            signatureValidator.setHttpClient(httpClient);
        }
        if (watcher != null) {
            watcher.setSignatureValidator(signatureValidator);
        }
    }
    public void unsetHttpClient(IHttpClient httpClient) {
        // Only the currently bound client is cleared; validations then fail at the HTTP client
        // check.
        if (this.httpClient != httpClient) {
            return;
        }
        this.httpClient = null;
        if (signatureValidator != null) {
            signatureValidator.setHttpClient(null);
        }
        if (watcher != null) {
            watcher.setSignatureValidator(signatureValidator);
        }
    }

    @Reference
    public void setAppManager(IAppManager appManager) {
        // Read only in activate, so a rebind after activation does not reach the running watcher.
        this.appManager = appManager;
    }
    public void unsetAppManager(IAppManager appManager) {
        this.appManager = null;
    }
}
