/*
 * Sends an OAuth2 token request as a form-encoded POST to a fixed token URL and turns the reply
 * into an OAuthSuccessResponse or an exception. Subclasses supply the grant-specific headers and
 * form fields to requestToken. This class adds any scope parameter, runs the call with its own
 * security privileges, and parses the status and the JSON body. One HTTP client, capped at a
 * single connection, is built lazily and shared across calls; after a failed execution it is
 * closed and dropped, so the next request builds a new one.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud.oauth2;

import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuth2Exception;
import com.ge.dspmicro.httpclient.api.OAuthErrorResponse;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;
import com.ge.dspmicro.httpclient.impl.HttpClientResources;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class providing a templated implementation of the ITokenRequester. This class requests
 * tokens against the configured OAuth endpoint, parsing the results and returning them. This class
 * delegates to concrete subclasses for the preparation of headers and the request body that is 
 * sent to the OAuth server.
 */
public abstract class AbstractTokenRequester implements ITokenRequester {
	/**
	 * Token endpoint given at construction; when it is null, every requestToken call fails before
	 * any network work.
	 */
	private URL oauthTokenURL;
    private SSLContext sslContext;
    private HttpClientBuilderFactory httpClientBuilderFactory;
    /**
     * Created lazily by getHttpClient and reset by clearHttpClient; both are synchronized, so all
     * threads see one instance.
     */
    private CloseableHttpClient client;
    
    private final static HttpClientResources _resources = HttpClientResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(AbstractTokenRequester.class);
   
	private static final ObjectMapper _mapper = new ObjectMapper();

    public AbstractTokenRequester(URL oauthTokenURL, SSLContext sslContext,
            HttpClientBuilderFactory httpClientBuilderFactory) {
        this.oauthTokenURL = oauthTokenURL;
        this.sslContext = sslContext;
        this.httpClientBuilderFactory = httpClientBuilderFactory;
    }

    /**
     * Utility method to perform an HTTP POST with the supplied headers and
     * name/value pairs. The HTTP request is synchronous.
     * 
     * @param headers
     *            Headers to include in the request
     * @param params
     *            Name/value pairs
     * @param scopes
     *            optional scopes to request
     * @return the parsed token response
     * @throws OAuth2Exception
     * @throws HttpException
     */
    protected OAuthSuccessResponse requestToken(Collection<Header> headers, Collection<NameValuePair> params,
            Collection<String> scopes)
            throws OAuth2Exception, HttpException {

        if (oauthTokenURL == null) {
            throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_url_not_configured"));
        }

        HttpPost postRequest = new HttpPost(oauthTokenURL.toString());
        if (headers != null) {
            postRequest.setHeaders(headers.toArray(new Header[headers.size()]));
        }

        EntityBuilder entityBuilder = EntityBuilder.create();
        // The caller's collection is copied so that adding the scope pair never alters it; null
        // params become an empty list.
        List<NameValuePair> paramsWithScope = params == null ? new ArrayList<NameValuePair>() : new ArrayList<NameValuePair>(
                params);
        // An empty scope collection is treated like null, so no scope field is sent; this also
        // keeps createScopeString from running on an empty list.
        if (scopes != null && !scopes.isEmpty()) {
            String scopeString = createScopeString(scopes);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Requesting access token with scopes: " + scopeString);
            }
            paramsWithScope.add(new BasicNameValuePair("scope", scopeString));
        }
        entityBuilder.setParameters(paramsWithScope);

        postRequest.addHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());

        HttpEntity body = entityBuilder.build();
        postRequest.setEntity(body);

        CloseableHttpClient httpClient = getHttpClient();

        OAuthSuccessResponse tokenResponse = null;
        try{
	        // doPrivileged runs the execute call under this class's permissions rather than the
	        // caller's, and any exception thrown inside comes back wrapped in
	        // PrivilegedActionException. The try-with-resources closes the response after parsing.
	        try (CloseableHttpResponse response = AccessController
	                .doPrivileged(new PrivilegedExceptionAction<CloseableHttpResponse>() {
	                    @Override
	                    public CloseableHttpResponse run() throws Exception {
	                        return httpClient.execute(postRequest);
	                    }
	                })) {
	            tokenResponse = parseStringResponse(response);
	        } 
        } catch (PrivilegedActionException pae) {
            // Dropping the cached client makes the next request build a new one instead of reusing
            // this one.
            clearHttpClient();
            // The wrapped cause is preferred; the outer exception is used only when no cause was
            // recorded.
            Exception exToUse = ((pae.getException()) == null ? pae : pae.getException());
            throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_request_error"), exToUse);
        } catch(IOException ioex) {
        	// Reached when closing the response fails; this is only logged.
        	_logger.error("CloseableHttpResponse.close() failed", ioex);
        }
        return tokenResponse;
    }

    /**
     * Joins scopes with single spaces: each scope is appended with a trailing space and the last
     * character is then cut, so ["read", "write"] gives "read write". It needs a non-empty
     * collection, which requestToken ensures.
     */
    private String createScopeString(Collection<String> scopes) {
        StringBuilder scopeString = new StringBuilder();
        for (String scope : scopes) {
            scopeString.append(scope);
            scopeString.append(' ');
        }
        return scopeString.substring(0, scopeString.length() - 1);
    }

    /**
     * Only 200 and 400 are read. A 200 is parsed as a success body, a 400 is parsed as an OAuth
     * error body and raised as OAuth2Exception, and any other code, such as 401, raises
     * HttpWithStatusCodeException carrying that code.
     */
    private OAuthSuccessResponse parseStringResponse(HttpResponse response) throws OAuth2Exception, HttpException {
        int httpStatusCode = response.getStatusLine().getStatusCode();
        if (httpStatusCode != HttpURLConnection.HTTP_OK && httpStatusCode != HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new HttpWithStatusCodeException(
                _resources.getString("OAuth2TokenInterceptor.authentication_failed", httpStatusCode),
                httpStatusCode);
        }

        OAuthSuccessResponse successResponse = null;

        try (InputStream contentStream = response.getEntity().getContent()) {
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                successResponse = _mapper.readValue(contentStream, OAuthSuccessResponse.class);
            } else if (httpStatusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                OAuthErrorResponse errorJson = _mapper.readValue(contentStream, OAuthErrorResponse.class);
                
                if (_logger.isDebugEnabled()) {
                    String prettyError = _mapper.writerWithDefaultPrettyPrinter().writeValueAsString(errorJson);
                    _logger.debug("Error response received from OAuth server. Contents:\n" + prettyError);
                }
                
                throw new OAuth2Exception(errorJson);
            }
        } catch (IOException ie) {
            // A body that cannot be read or mapped to the expected JSON class becomes an
            // HttpException.
            throw new HttpException(_resources.getString("OAuth2TokenInterceptor.bad_token_response"), ie);
        }

        return successResponse;
    }
    
    protected synchronized CloseableHttpClient getHttpClient() {
        if (client == null) {
            // Built with the supplied SSL context, the default hostname verifier and at most one
            // connection in total, so requests through this instance use that single connection
            // one at a time.
            client = httpClientBuilderFactory.newBuilder()
                                             .setSSLContext(sslContext)
                                             .setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier())
                                             .setMaxConnTotal(1)
                                             .build();
        }
        return client;
    }
    
    protected synchronized void clearHttpClient() {
    	try {
	        if (client != null) {
	            client.close();
	        }
    	}catch(IOException ie){
    		//do nothing.
    	}
        // Set to null even when close fails, so getHttpClient always builds a fresh client
        // afterwards.
        client = null;
    }
}
