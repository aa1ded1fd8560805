package com.ge.dspmicro.httpclient.impl.predixcloud.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuth2Exception;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;
import com.ge.dspmicro.httpclient.impl.Machine;
import com.ge.dspmicro.stubs.impl.ClientIdentityStub;
import com.ge.dspmicro.stubs.testing.Echo;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TokenRequesterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Machine machine;
	private volatile String sent;

	/** Builds clients that keep the last request line and body in "sent". */
	private final HttpClientBuilderFactory capturing = new HttpClientBuilderFactory() {
		@Override
		public HttpClientBuilder newBuilder() {
			return HttpClientBuilder.create().addInterceptorLast(new HttpRequestInterceptor() {
				@Override
				public void process(HttpRequest request, HttpContext context) throws java.io.IOException {
					sent = request.getFirstHeader("Authorization") + "\n"
							+ EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity());
				}
			});
		}
	};

	@Before
	public void start() throws Exception {
		machine = new Machine(folder.getRoot(), "CLIENT_CREDENTIALS");
	}

	@After
	public void stop() {
		machine.close();
	}

	@Test
	public void requesterOfTheIdentitysAuthModeGetsTokens() throws Exception {
		for (String mode : new String[] { "CLIENT_CREDENTIALS", "JWT" }) {
			machine.registration.deactivate();
			machine.identity.activate(machine.identity(mode, true));
			machine.registration.setHttpClientBuilderFactory(capturing);
			machine.registration.activate(machine.osgi.context());
			Map<ITokenRequester, Dictionary<?, ?>> registered = machine.osgi.registered(ITokenRequester.class);
			assertEquals(1, registered.size());
			assertEquals(mode, registered.values().iterator().next().get(ITokenRequester.AUTHMODE_KEY));
			ITokenRequester requester = registered.keySet().iterator().next();

			OAuthSuccessResponse token = requester.requestAccessToken(Arrays.asList("scope.a", "scope.b"));
			assertTrue(token.getAccess_token().length() > 0);
			assertEquals(3600, token.getExpires_in());
			assertTrue(sent, sent.endsWith("&scope=scope.a+scope.b"));
			if (mode.equals("JWT")) {
				assertTrue(sent, sent.startsWith("null\ngrant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer&assertion="));
			} else {
				assertTrue(sent, sent.startsWith("Authorization: Basic bWFjaGluZS1jbGllbnQ6bWFjaGluZS1zZWNyZXQ=\ngrant_type=client_credentials"));
			}
		}
	}

	@Test
	public void refusedCredentialsThrowTheParsedOAuthError() throws Exception {
		for (String mode : new String[] { "CLIENT_CREDENTIALS", "JWT" }) {
			Map<String, Object> config = machine.identity(mode, true);
			config.put("clientSecret", "wrong");
			ClientIdentityStub identity = new ClientIdentityStub();
			identity.activate(config);
			ITokenRequester requester = mode.equals("JWT") ? new JwtBearerTokenRequester(identity, null, Machine.BUILDERS)
					: new ClientCredentialsTokenRequester(identity, null, Machine.BUILDERS);
			try {
				requester.requestAccessToken();
				fail(mode + " got a token with a wrong secret");
			} catch (OAuth2Exception e) {
				assertEquals("invalid_client", e.getErrorResponse().getError());
				assertEquals("Bad credentials", e.getErrorResponse().getError_description());
			}
		}
	}

	@Test
	public void otherStatusesThrowTheirStatus() throws Exception {
		try (Echo echo = new Echo(null)) {
			Map<String, Object> config = machine.identity("CLIENT_CREDENTIALS", true);
			config.put("oauthTokenURL", echo.url("/status/503"));
			ClientIdentityStub identity = new ClientIdentityStub();
			identity.activate(config);
			new ClientCredentialsTokenRequester(identity, null, Machine.BUILDERS).requestAccessToken();
			fail("a 503 gave a token");
		} catch (HttpWithStatusCodeException e) {
			assertEquals(503, e.getStatusCode());
		}
	}
}
