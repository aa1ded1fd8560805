package com.ge.dspmicro.httpclient.api;

import java.util.Collection;

import org.apache.http.HttpException;

/**
 * Token source for the Predix Cloud client factory; this component only registers that factory
 * while a requester is bound, and each interceptor built from it asks for a fresh access token.
 */
public interface ITokenRequester {
	/**
	 * Key name shared by implementations; nothing in the code shown reads or writes it.
	 */
	public static final String AUTHMODE_KEY = "authmode";
	
	/**
	 * Requests a Successful OAuth Response. This call will authenticate as 
	 * the enrolled gateway, requesting the static scopes defined by
	 * enrollment plus any additional scopes specified in the input set.
	 * If the request succeeds, the OAuthSuccessResponse containing a jwt
	 * access_token will be returned
	 * 
	 * @param additionalScopes A set of String values representing additional 
	 * scopes to request for the access token. Note that the oauth-annotated
	 * scopes are already included as scopes for the access_token
	 * 
	 * @return OAuthSuccessResponse with the access_token
	 * @throws OAuth2Exception If the OAuth request returns an error response
	 * @throws HttpException if the OAuth request is unsuccessful
	 * @throws NullPointerException if the additionalScopes set is null
	 */
	public OAuthSuccessResponse requestAccessToken(
			Collection<String> additionalScopes)
	throws OAuth2Exception, HttpException;
	
	/**
	 * Requests a Successful OAuth Response. This call will authenticate as 
	 * the enrolled gateway, requesting the static scopes defined by
	 * enrollment. If the request succeeds, the OAuthSuccessResponse
	 * containing a jwt access_token will be returned
	 * 
	 * @return OAuthSuccessResponse with the access_token
	 * @throws OAuth2Exception If the OAuth request returns an error response
	 * @throws HttpException if the OAuth request is unsuccessful
	 */
	public OAuthSuccessResponse requestAccessToken()
	throws OAuth2Exception, HttpException;
	
}
