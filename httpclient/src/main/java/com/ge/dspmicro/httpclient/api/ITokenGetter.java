package com.ge.dspmicro.httpclient.api;

import java.util.List;

import org.apache.http.HttpException;

/**
 * This service allows the submission of an OAuth request with a list of scopes and a known user name and password. 
 * It will return with a String containing a raw oauth2 token.
 *
 * @deprecated Use {@link ITokenRequester} instead.
 */
@Deprecated
public interface ITokenGetter {
    /**
     * Get an Access Token from the ITokenGetter. The scope and credentials in the tokenServiceConfiguration will be used for this request.
     * @return The access token as a String. If the ITokenGetter is not configured this will be null.
     * @throws HttpException If the call to the server is unsuccessfully the HttpException will be thrown
     */
	public String getAccessToken() throws HttpException, ClientConfigurationException;
    /**
     * Get an Access Token from the ITokenGetter. The Token will be generated using the credentials from the tokenServiceConfiguration and the provided scopes.
     * @param scopes A list of Scopes that needs to be associated with the token
     * @return The access token as a String. If the ITokenGetter is not configured this will be null.
     * @throws HttpException If the call to the server is unsuccessfully the HttpException will be thrown
     */
	public String getAccessToken(List<String> scopes) throws HttpException, ClientConfigurationException;
}
