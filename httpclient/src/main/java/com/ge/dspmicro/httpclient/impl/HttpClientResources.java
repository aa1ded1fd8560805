package com.ge.dspmicro.httpclient.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientResources {
    
    private final static String resourceBundleName = "HttpClientResources";
    private static HttpClientResources _resource = null;
    
    private ResourceBundle resources = null;
    static private Logger _logger = LoggerFactory.getLogger(HttpClientResources.class);

    /**
     * A missing bundle is only logged; resources then stays null and every lookup falls back to
     * returning its key.
     */
    protected HttpClientResources() {
        try {
            resources = ResourceBundle.getBundle(resourceBundleName);
        }catch(MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + resourceBundleName, ee);
        }
    }
    
    public static HttpClientResources getInstance() {
        if(_resource == null) {
            _resource = new HttpClientResources();
        }
        return _resource;
    }
    
    public ResourceBundle getResourceBundle() {
        return resources;
    }
    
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
    
    public String getString(String key, Object ...args) {
        // The looked-up text, or the key when it is absent, becomes the MessageFormat pattern; for
        // example "failed {0}" with args ["x"] gives "failed x".
        MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(args);
    }


}
