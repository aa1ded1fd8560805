/*
 * Looks up log and error message text in the "LittleProxyResources" bundle through one shared
 * instance. Lookups fall back to the key itself when the bundle or key is missing, so callers
 * always get a string. The varargs form then fills MessageFormat placeholders.
 */
package com.ge.dspmicro.littleproxy;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LittleProxyResources {
    
    private final static String resourceBundleName = "LittleProxyResources";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static LittleProxyResources _resource = null;
    
    private ResourceBundle resources = null;
    static private Logger _logger = LoggerFactory.getLogger(LittleProxyResources.class);

    protected LittleProxyResources() {
        try {
            // If this fails, resources stays null and every getString call returns its key.
            resources = ResourceBundle.getBundle(resourceBundleName);
        }catch(MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + resourceBundleName, ee);
        }
    }
    
    public static LittleProxyResources getInstance() {
        if(_resource == null) {
            _resource = new LittleProxyResources();
        }
        return _resource;
    }
    
    public ResourceBundle getResourceBundle() {
        return resources;
    }
    
    /**
     * Returns the key unchanged when the bundle or the key is missing, and logs that case instead
     * of throwing.
     */
    public String getString(String key) {
        if(resources == null) {
            _logger.error("Missing Resource Bundle " + resourceBundleName);
            return key;
        }
        try {
            return resources.getString(key);
        }catch(MissingResourceException ee) {
            _logger.warn("Missing resource key=" + key);
            return key;
        }
    }
    
    /**
     * The resolved text is used as a MessageFormat pattern; for example "Proxy {0} at {1}" with
     * args "h", 8080 gives "Proxy h at 8,080". A missing key falls back to the key, which usually
     * has no placeholders, so it comes back unchanged.
     */
    public String getString(String key, Object ...args) {
        MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(args);
    }


}
