/*
 * Obtains tokens with the JWT bearer grant. Each request fetches an assertion from the client
 * identity service and posts it with the jwt-bearer grant type, leaving the POST, the scopes and
 * the response parsing to AbstractTokenRequester.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud.oauth2;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.OAuth2Exception;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;

/**
 * Request / Obtain a token from UAA using the JWT Bearer grant type.
 */
public class JwtBearerTokenRequester extends AbstractTokenRequester {
    /**
     * Grant type URN for the JWT bearer profile, sent as the grant_type form value.
     */
    private static final String JWT_BEARER_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final String ASSERTION_PARAM = "assertion";

	private IClientIdentity clientIdentityService;

    public JwtBearerTokenRequester(IClientIdentity clientIdentityService,
            SSLContext sslContext,
            HttpClientBuilderFactory httpClientBuilderFactory) {
        super(clientIdentityService.getOAuthTokenURL(),
                sslContext,
                httpClientBuilderFactory);
        this.clientIdentityService = clientIdentityService;
    }

    @Override
    public OAuthSuccessResponse requestAccessToken(Collection<String> scopes) throws OAuth2Exception, HttpException {  	
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", JWT_BEARER_GRANT_TYPE));
        
        // The assertion is requested from the identity service on every call rather than cached.
        String jwtToken = this.clientIdentityService.constructJWTBearerToken();
        
        params.add(new BasicNameValuePair(ASSERTION_PARAM, jwtToken));
        
        // No custom headers are sent; the identity travels only in the assertion form field.
        return requestToken(null, params, scopes);
    }
    
    @Override
    public OAuthSuccessResponse requestAccessToken() throws OAuth2Exception, HttpException {
    	// The no-argument form sends no scope field.
    	return this.requestAccessToken(null);
    }
}
