/*
 * Obtains tokens with the client_credentials grant. The client id and secret from the bound client
 * identity are sent in an HTTP Basic Authorization header along with
 * grant_type=client_credentials, and AbstractTokenRequester performs the POST, the scope handling
 * and the parsing. The token URL is read from the identity service once, at construction.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud.oauth2;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.OAuth2Exception;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;
import com.zalnoren.util.encode.Base64;

import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;

/**
 * Request / Obtain a token from UAA using the client credentials grant type.
 */
public class ClientCredentialsTokenRequester extends AbstractTokenRequester {
	private IClientIdentity clientIdentityService;

    public ClientCredentialsTokenRequester(IClientIdentity clientIdentityService,
            SSLContext sslContext,
            HttpClientBuilderFactory httpClientBuilderFactory) {
        super(clientIdentityService.getOAuthTokenURL(),
                sslContext,
                httpClientBuilderFactory);
        this.clientIdentityService = clientIdentityService;
    }

    @Override
    public OAuthSuccessResponse requestAccessToken(Collection<String> scopes) throws OAuth2Exception, HttpException {
        // Content-Type: application/x-www-form-urlencoded
        // Authorization: Basic Base64(clientId:clientSecret)
        //
        // grant_type=client_credentials

        StringBuilder sb = new StringBuilder();
        // User:password
        char[] clientSecret = this.clientIdentityService.getClientSecret();
        String clientId = this.clientIdentityService.getClientId();
        // Credentials are joined as id:secret; for id "abc" and secret "xyz" this gives "abc:xyz",
        // which encodes to "YWJjOnh5eg==". The secret is read fresh on every request.
        sb.append(clientId).append(':').append(new String(clientSecret));

        byte[] credentials = sb.toString().getBytes();
        // trim removes any leading or trailing whitespace from the encoded text before it goes
        // into the header.
        String base64ClientCredentials = new String(Base64.encode(credentials, -1)).trim();

        BasicHeader header = new BasicHeader("Authorization", "Basic " + base64ClientCredentials);

        BasicNameValuePair pair = new BasicNameValuePair("grant_type", "client_credentials");

        // Exactly one header and one form field are passed; any scopes are appended by the base
        // class.
        return requestToken(Collections.singletonList(header),
                Collections.singletonList(pair), scopes);
    }
    
    @Override
    public OAuthSuccessResponse requestAccessToken() throws OAuth2Exception, HttpException {
    	// The no-argument form sends no scope field.
    	return this.requestAccessToken(null);
    }
}
