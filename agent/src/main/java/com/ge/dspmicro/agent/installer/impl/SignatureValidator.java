package com.ge.dspmicro.agent.installer.impl;

import com.ge.dspmicro.agent.AgentResources;
import com.ge.dspmicro.agent.installer.api.InstallerUtils;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a package against a properties signature file and then asks the cloud endpoint to
 * confirm its SHA-256 hash.
 */
public class SignatureValidator {

    private static Logger _logger = LoggerFactory.getLogger(SignatureValidator.class);
    private static AgentResources _resources = AgentResources.getInstance();
    
    // property keys in package signature file
    private static final String SIG_PROP_KEY_APPNAME = "appName";
    private static final String SIG_PROP_KEY_VERSION = "version";
    private static final String SIG_PROP_KEY_PACKAGE_TYPE = "packageType";
    private static final String SIG_PROP_KEY_DEVICE_ID = "deviceId";
    private static final String SIG_PROP_KEY_REVISION = "revision";
    

    
    // HTTP property keys
    private static final String HTTP_PROP_HASH = "hash";
    private static final String HTTP_PROP_NAME = "name";
    private static final String HTTP_PROP_VERSION = "version";
    private static final String HTTP_PROP_DEVICE_ID = "deviceId";
    private static final String HTTP_PROP_REVISION = "revision";
    
    // regular expression to parse version format
    private static final String APP_VERSION_REGEX = "[0-9]+\\.[0-9]+\\.[0-9]+";
    
    /**
     * The constant names must match the packageType value in the signature file exactly, because
     * valueOf is case-sensitive.
     */
    public enum PackageType {
        application, container, configuration
    }
    
    // cloud url to verify application signature
    private URL appVerificationUrl;
    private IHttpClient httpClient;

    public void dispose() {
    }

    public void setVerificationUrl(URL url) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Setting verification URL to " + url);
        }
        this.appVerificationUrl = url;
    }
    
    public void setHttpClient(IHttpClient httpClient) {
        this.httpClient = httpClient;
    }
    
    
    /**
     * Validates the file and the signature
     * 
     * 1) Checks that file is not null and exists
     * 2) Checks that signature is not null and exists
     * 3) Load signature properties from file
     * 4) Validate signature properties and that all required properties are present
     * 5) Create secure hash for package
     * 6) Check with cloud to verify package
     * 
     * @param file file to be verified
     * @param signatureFile signature file
     * @return signature properties if signature was valid, otherwise return null
     */
    public Properties validate(File file, File signatureFile) {
        
        if (file == null) {
            _logger.error(_resources.getString("SignatureValidator.package.null"));
            return null;
        }
        if (!file.exists()) {
            _logger.error(_resources.getString("SignatureValidator.package.not.found", file.getName()));
            return null;
        }
        if (signatureFile == null) {
            _logger.error(_resources.getString("SignatureValidator.signature.null"));
            return null;
        }
        if (!signatureFile.exists()) {
            // This message reports the package file name, not the signature file name.
            _logger.error(_resources.getString("SignatureValidator.signature.not.found", file.getName()));
            return null;
        }
        
        // validate signature properties
        Properties sigProps = loadSignatureFile(signatureFile);
        if (!validateSignatureProperties(sigProps)) {
            return null;
        }
        
        // create a secure hash for the file
        String shaHash = createSHA(file);
        if (shaHash == null) {
            return null;
        }
        
        if (!validatePackageWithCloud(file, sigProps, shaHash)) {
            return null;
        }
        return sigProps;
        
    }

    /**
     * Verify that all required properties are present in the signature file
     * 
     * @param props signature properties file
     * @return true if all is valid properties, otherwise false
     */
    private boolean validateSignatureProperties(Properties props) {
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("Validating signature content");
        }
        
        if (props == null) {
            return false;
        }
        
        if (props.isEmpty()) {
            _logger.error(_resources.getString("SignatureValidator.signature.empty.error"));
            return false;            
        }
        
        // validate property keys required: application name, version and package type
        if (!validateRequiredProperty(props, SIG_PROP_KEY_APPNAME, null)) {
            return false;
        }
        
        if (!validateRequiredProperty(props, SIG_PROP_KEY_VERSION, APP_VERSION_REGEX)) {
            return false;
        }
        
        if (!validateRequiredProperty(props, SIG_PROP_KEY_PACKAGE_TYPE, null)) {
            return false;
        }
        
        // validate if package type is configuration, then device id and revision fields must be populated
        if ((PackageType.configuration.name().equals(props.getProperty(SIG_PROP_KEY_PACKAGE_TYPE))) && 
                (!validateRequiredProperty(props, SIG_PROP_KEY_DEVICE_ID, null)
                || !validateRequiredProperty(props, SIG_PROP_KEY_REVISION, null))) {
            return false;
        }

        return true;
    }
    
    /**
     * Verify package with the cloud
     * 
     * 1. Ensure url and http client are provided
     * 2. Create http request body for verification
     * 3. Determine package type => route and body for request
     * 4. send request to cloud and process response
     * 
     * @param file file object for package
     * @param sigProps signature properties
     * @param hash secure hash of the package
     * @return true on success and false on failure
     */
    private boolean validatePackageWithCloud(File file, Properties sigProps, String hash) {
                
        // check if verification url is valid
        if (appVerificationUrl == null) {
            _logger.error(_resources.getString("SignatureValidator.signature.verification.url.missing"));
            return false;
        }
        
        // check http client
        if (httpClient == null) {
            _logger.error(_resources.getString("SignatureValidator.signature.verification.httpclient.unavailable"));
            return false;
        }
        
        // create base http verification properties
        List<NameValuePair> nvps = new ArrayList<>();
        // These trim calls cannot throw on null, because the name, version and package type were
        // already checked as present.
        nvps.add(new BasicNameValuePair(HTTP_PROP_NAME, sigProps.getProperty(SIG_PROP_KEY_APPNAME).trim()));
        nvps.add(new BasicNameValuePair(HTTP_PROP_VERSION, sigProps.getProperty(SIG_PROP_KEY_VERSION).trim()));
        nvps.add(new BasicNameValuePair(HTTP_PROP_HASH, hash));
        URL verificationUrl;
        
        // determine the package type from the signature file
        // and appropriately change the route for the request
        // and add any additional attributes needed
        String packageTypeName = sigProps.getProperty(SIG_PROP_KEY_PACKAGE_TYPE).trim();
        PackageType packageType;
        try {
            packageType = PackageType.valueOf(packageTypeName);
        } catch (IllegalArgumentException e) {
            _logger.error(_resources.getString("SignatureValidator.signature.unsupported.package.type", packageTypeName));
            return false;
        }
        
        switch (packageType) {

        case application:
            // no change to http request
            verificationUrl = appVerificationUrl;
            break;
        case container:
            // no change to http request
            verificationUrl = appVerificationUrl;
            break;
        // The URL is derived by text replacement: ".../app/verify" becomes ".../config/verify".
        // Without an "/app/" segment, the application URL is used unchanged.
        case configuration:
            
            // replace app endpoint in the url to a config endpoint
            String configUrlString = appVerificationUrl.toString().replace("/app/", "/config/");
            try {
                verificationUrl = new URL(configUrlString);
            } catch (MalformedURLException e) {
                _logger.error(_resources.getString("SignatureValidator.signature.verification.url.error", configUrlString), e);
                return false;
            }

            nvps.add(new BasicNameValuePair(HTTP_PROP_DEVICE_ID, sigProps.getProperty(SIG_PROP_KEY_DEVICE_ID).trim()));
            nvps.add(new BasicNameValuePair(HTTP_PROP_REVISION, sigProps.getProperty(SIG_PROP_KEY_REVISION).trim()));

            break;
        default:
            _logger.error(_resources.getString("SignatureValidator.signature.unsupported.package.type"), packageTypeName);
            return false;
        }
        
        // create request from http client and send to cloud
        try {
            HttpResponseWrapper response = httpClient.post(verificationUrl.toURI(), new UrlEncodedFormEntity(nvps));
            if (response == null) {
                _logger.error(_resources.getString("SignatureValidator.signature.verification.no.response", file.getName()));
                return false;
            }

            // verify http response code
            int responseCode = response.getStatusCode();
            if (HttpStatus.SC_OK != responseCode) {
                _logger.error(_resources.getString("SignatureValidator.signature.verification.bad.status", file.getName(), responseCode));
                return false;
            }

            // verify response content
            if (!Boolean.TRUE.toString().equalsIgnoreCase(response.getContent())) {
                _logger.error(_resources.getString("SignatureValidator.signature.verification.failed", file.getName()));
                return false;
            }
        } catch (UnsupportedEncodingException | InterruptedException | URISyntaxException e) {
            _logger.error(_resources.getString("SignatureValidator.signature.verification.error"), e);
            return false;
        }

        _logger.info(_resources.getString("SignatureValidator.signature.verification.success", file.getName()));
        return true;
    }
    
    /**
     * Verifies that a property exists, is not empty, and matches the regular expression provided
     * 
     * @param props the entire properties file to check
     * @param propertyKey the specific key to find
     * @param pattern regular expression to match
     * @return true if property passes all tests, otherwise false
     */
    private boolean validateRequiredProperty(Properties props, String propertyKey, String pattern) {
        
        String prop = props.getProperty(propertyKey);
        if (prop == null) {
            _logger.error(_resources.getString("SignatureValidator.signature.property.missing", propertyKey));
            return false;
        }

        // A value made only of whitespace is not empty here, so it passes.
        if (prop.isEmpty()) {
            _logger.error(_resources.getString("SignatureValidator.signature.property.empty", propertyKey));
            return false;
        }

        // A null or empty pattern skips the format check, so only presence and non-emptiness are
        // required.
        if ((pattern != null && !pattern.isEmpty()) && (!Pattern.matches(pattern, prop))) {
            _logger.error(_resources.getString("SignatureValidator.signature.property.invalid", propertyKey, pattern));
            return false;
        }
        return true;
    }
    
    /**
     * Load the signature properties file and return the contents as a properties file.
     * The signature file is deleted afterwards.
     * @param file signature file to be read
     * @return the signature properties, or null if the file could not be read
     */
    private Properties loadSignatureFile(File file) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Loading signature file " + file.getName());
        }
        
        Properties props = new Properties();
        // Any read failure yields null, and the caller treats null as an invalid signature.
        try (InputStream inStream = new FileInputStream(file)) {
            props.load(inStream);
        } catch (Exception e) {
            _logger.error(_resources.getString("SignatureValidator.signature.read.error", file.getName()), e);
            return null;
        } finally {
            // delete file if it exists
            if (file.exists()) {
                _logger.debug("Finished reading signature file " + file.getName() + ". Deleting.");
                InstallerUtils.deleteFile(file.toPath());
            }
        }
        
        return props;
    }
    
    /**
     * Create a secure hash using SHA for the contents of the file
     * @param file file to be processed
     * @return the secure hash as a Base64 string or null
     */
    private String createSHA(File file) {
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("Generating secure hash for " + file.getName());
        }
        
        byte[] buffer = new byte[4096];
        int byteRead = 0;
        try (InputStream inStream = new FileInputStream(file)) {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // A read of 0 bytes also ends the loop, which is harmless for file streams because
            // they return -1 at the end.
            while ((byteRead = inStream.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, byteRead);
            }
            
            // SHA-256 hash digest
            byte[] digest = messageDigest.digest();
            
            // base64 encoded digest
            byte[] encodedSHA = Base64.encodeBase64(digest);
            
            // The result is Base64 with no line breaks: 32 digest bytes become a 44-character
            // string.
            return new String(encodedSHA);
        } catch (Exception e) {
            _logger.error(_resources.getString("SignatureValidator.create.hash.error", file.getName()), e);
        }
 
        return null;
    }
}
