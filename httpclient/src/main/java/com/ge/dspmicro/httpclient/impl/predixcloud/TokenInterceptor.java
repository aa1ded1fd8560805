package com.ge.dspmicro.httpclient.impl.predixcloud;

import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuth2Exception;
import com.ge.dspmicro.httpclient.api.OAuthErrorResponse;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;
import com.ge.dspmicro.httpclient.impl.HttpClientResources;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor that requests an OAuth2 token for each HTTP Request. This class
 * caches the last OAuth2 token and reuses it if it hasn't expired.
 * 
 * The interceptor doesn't differentiate between the different OAuth2 flows that
 * can be used. It delegates to either the client_credentials or the jwt-bearer
 * flow depending on how it is registered in the OSGi container. For more, see
 * com.ge.dspmicro.httpclient.impl.predixcloud.oauth2.TokenRequesterRegistration
 */
public class TokenInterceptor implements HttpRequestInterceptor {
	protected String oAuth2Token;
	protected Date expirationDate = new Date();
	private ITokenRequester tokenService;
	private String asdid;

	private static final ObjectMapper _mapper = new ObjectMapper();

	private final static HttpClientResources _resources = HttpClientResources.getInstance();
	private static Logger _logger = LoggerFactory.getLogger(TokenInterceptor.class);

	private static final String MACHINE_PIN_HEADER = "Predix-Machine-Id";
	
	public TokenInterceptor(ITokenRequester tokenRequester, String asdid) {
		this.tokenService = tokenRequester;
		this.asdid = asdid;
	}

	private void requestToken() throws OAuth2Exception, HttpException {
		OAuthSuccessResponse oauth2Response = tokenService.requestAccessToken();
		extractToken(oauth2Response);
	}

	private void extractToken(OAuthSuccessResponse tokenResponse) {
		oAuth2Token = tokenResponse.getAccess_token();
		int expiration = tokenResponse.getExpires_in();
		// expires_in is in seconds, so it is scaled to milliseconds; for example 3600 gives an
		// expiry one hour from now.
		expirationDate.setTime(System.currentTimeMillis() + expiration * 1000L);
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("Received new token. It expires in " + expiration + " seconds");
		}
	}
	
	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		try {
			// The initial expirationDate is the construction time, so the first request always
			// fetches a token.
			if (expirationDate.getTime() <= System.currentTimeMillis()) {
				requestToken();
			}
			
			// setHeader replaces any existing Authorization header so a retried request does not
			// carry two tokens.
			request.setHeader("Authorization", "Bearer " + oAuth2Token);
			// addHeader appends, so a request that passes through this interceptor twice carries
			// the machine id header twice.
			request.addHeader(MACHINE_PIN_HEADER, this.asdid);
			
		} catch (OAuth2Exception ee) {
			if (_logger.isDebugEnabled()) {
				OAuthErrorResponse oauthError = ee.getErrorResponse();
				// Serializing the error body is only done when debug logging is on, so normal runs
				// skip the cost.
				String prettyError = _mapper.writerWithDefaultPrettyPrinter().writeValueAsString(oauthError);
				_logger.debug("Contents:\n" + prettyError);
			}

			// OAuth2Exception is wrapped because process may only throw HttpException or
			// IOException.
			throw new HttpException(_resources.getString("TokenRequester.error_fetching"), ee);
		}
	}
}
