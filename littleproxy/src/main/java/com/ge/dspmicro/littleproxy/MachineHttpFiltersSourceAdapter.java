/*
 * Creates a filter for each proxied request and acts as the token manager those filters share.
 * getToken caches the last OAuth response and requests a new one only when the cached token has
 * less than 30 seconds left. It uses configured scopes, or default scopes when none are set.
 * filterRequest also tracks the CONNECT target on the channel so debug logs of later tunneled
 * requests can show the full URL.
 */
package com.ge.dspmicro.littleproxy;

import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.AttributeKey;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpException;
import org.littleshoot.proxy.HttpFilters;
import org.littleshoot.proxy.HttpFiltersSourceAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MachineHttpFiltersSourceAdapter extends HttpFiltersSourceAdapter implements ILittleProxyTokenManager {
	private static Logger _logger = LoggerFactory.getLogger(MachineHttpFiltersSourceAdapter.class);
	private static LittleProxyResources _resources = LittleProxyResources.getInstance();

	private static final AttributeKey<String> CONNECTED_URL = AttributeKey.valueOf("connected_url");
	/**
	 * A token is renewed this long before it expires, so requests do not go out with a token about
	 * to lapse.
	 */
	private static final long BUFFER_TIME = 30*1000L; // 30 seconds in ms

	private long expirationTime;
	private OAuthSuccessResponse lastSuccessResponse;
	private ITokenRequester tokenRequester;
	private LittleProxyService.Configuration configs;

	public MachineHttpFiltersSourceAdapter(ITokenRequester tokenRequester, LittleProxyService.Configuration littleProxyConfigs) {
		this.tokenRequester = tokenRequester;
		// Starting at now makes the first getToken call fetch a token.
		this.expirationTime = (new Date()).getTime();
		this.configs = littleProxyConfigs;
	}

	@Override
	public synchronized String getToken() throws HttpException {
		long currentTime = (new Date()).getTime();
		// Example: a token fetched at t with expires_in 3600 sets expiry to t+3,600,000 ms and is
		// renewed once the time passes t+3,570,000.
		if((expirationTime - currentTime) < BUFFER_TIME) {
			String[] scopes = configs.scopes();
			// Covers an empty array and the configured default of a single empty string.
			if(scopes.length == 0 || (scopes.length == 1 && scopes[0].isEmpty())) {
				if(_logger.isDebugEnabled()) _logger.debug(_resources.getString("MachineHttpFiltersSourceAdapter.requesting-token.default-scopes"));
				lastSuccessResponse = tokenRequester.requestAccessToken();
			} else {
				if(_logger.isDebugEnabled()) _logger.debug(_resources.getString("MachineHttpFiltersSourceAdapter.requesting-token.with-scopes", Arrays.toString(scopes)));
				List<String> scopeList = Arrays.asList(scopes);
				lastSuccessResponse = tokenRequester.requestAccessToken(scopeList);
			}
			// If the request throws, this is never reached, so the old expiry remains and the next
			// call tries again.
			expirationTime = currentTime + (lastSuccessResponse.getExpires_in() * 1000L); // adding the expires time in seconds to ms
			if(_logger.isDebugEnabled()) _logger.debug(_resources.getString("MachineHttpFiltersSourceAdapter.new-token", lastSuccessResponse.getExpires_in()));
		}
		return lastSuccessResponse.getAccess_token();
	}

	@Override
	public HttpFilters filterRequest(HttpRequest originalRequest,
			ChannelHandlerContext ctx) {
		if(_logger.isDebugEnabled()) {
			String uri = originalRequest.uri();
			// Records the CONNECT target on the channel so later requests on the same tunnel can
			// log target plus path; this happens only at debug level.
			if(originalRequest.method() == HttpMethod.CONNECT) {
				if(ctx != null) {
					ctx.channel().attr(CONNECTED_URL).set(uri);
					_logger.debug(_resources.getString("MachineHttpFiltersSourceAdapter.new-connection", uri));
				}
			} else {
				Object connectedUrl = ctx.channel().attr(CONNECTED_URL).get();
				if((connectedUrl == null) || connectedUrl.equals("/") || uri.equals("/")) _logger.debug(_resources.getString("MachineHttpFiltersSourceAdapter.new-request"));
				else _logger.debug(_resources.getString("MachineHttpFiltersSourceAdapter.new-request-from", connectedUrl+uri));
			}
		}

		// Passes itself so every filter shares one token cache.
		return new MachineHttpFiltersAdapter(originalRequest, ctx, this);
	}

}
