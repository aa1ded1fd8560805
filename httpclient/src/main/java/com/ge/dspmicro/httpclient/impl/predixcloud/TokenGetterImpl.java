/*
 * Hands out just the access token string from whichever ITokenRequester the OSGi container binds
 * through setTokenRequester. Each call asks that requester afresh and keeps nothing between calls.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.httpclient.api.ClientConfigurationException;
import com.ge.dspmicro.httpclient.api.ITokenGetter;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;

import java.util.List;

import org.apache.http.HttpException;

/**
 * Implementation of the ITokenGetter interface which can fetch the most recent
 * OAuth2 token.
 */
@Component(immediate = true, configurationPolicy = ConfigurationPolicy.ignore)
public class TokenGetterImpl implements ITokenGetter {
	private ITokenRequester tokenRequester;

	@Override
	public String getAccessToken() throws HttpException, ClientConfigurationException {
		// Passing null asks for a token with no explicit scope list.
		return getAccessToken(null);
	}

	@Override
	public String getAccessToken(List<String> scopes) throws HttpException, ClientConfigurationException {
		OAuthSuccessResponse response = this.tokenRequester.requestAccessToken(scopes);
		// Only the access_token field is returned; expiry and the other response fields are
		// dropped.
		return response.getAccess_token();
	}

	@Reference
	public void setTokenRequester(ITokenRequester service) {
		this.tokenRequester = service;
	}
}
