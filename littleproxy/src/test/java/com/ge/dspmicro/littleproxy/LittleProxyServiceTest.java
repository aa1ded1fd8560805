package com.ge.dspmicro.littleproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;
import com.ge.dspmicro.stubs.impl.SslContextStub;
import com.ge.dspmicro.stubs.testing.Echo;
import com.ge.dspmicro.stubs.testing.Osgi;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.osgi.services.ProxyConfiguration;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LittleProxyServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final SslContextStub ssl = new SslContextStub();
	private final LittleProxyService proxy = new LittleProxyService();
	private final Osgi osgi = new Osgi();
	private int port;
	private Upstream upstream = new Upstream(false, 0);
	/** The scopes of each token request, null for the default ones. */
	private final List<Collection<String>> requested = new ArrayList<>();
	private int expiresIn = 3600;

	/** The ProxyConfiguration service of httpclient-osgi, with user "u" and password "p". */
	static class Upstream implements ProxyConfiguration {
		final boolean enabled;
		final int port;

		Upstream(boolean enabled, int port) {
			this.enabled = enabled;
			this.port = port;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public String getHostname() {
			return "127.0.0.1";
		}

		public int getPort() {
			return port;
		}

		public String getUsername() {
			return "u";
		}

		public String getPassword() {
			return "p";
		}

		public String[] getProxyExceptions() {
			return new String[0];
		}
	}

	@Before
	public void keystore() throws Exception {
		Map<String, Object> config = new HashMap<>();
		config.put("keystore", Osgi.keystore(folder.getRoot()).getPath());
		config.put("password", "changeit");
		ssl.activate(config);
	}

	/** Activates the proxy as the container does, and waits until it listens. */
	private void start(String scopes) throws Exception {
		port = Osgi.freePort();
		osgi.properties.put(LittleProxyService.PROXY_PORT, String.valueOf(port));
		if (scopes != null) {
			osgi.properties.put(LittleProxyService.SCOPES, scopes);
		}
		proxy.setSSLContext(ssl);
		proxy.setSecurityUtils(new com.ge.dspmicro.security.admin.api.ISecurityUtils() {
			public void bindConfigurationToBundle(String pid, String bundleLocation) {
			}

			public void encryptConfigProperty(String pid, String propertyKey) {
			}
		});
		proxy.setProxyConfigurationService(upstream);
		proxy.activate(osgi.context());
		proxy.setTokenRequester(new ITokenRequester() {
			public synchronized OAuthSuccessResponse requestAccessToken(Collection<String> scopes) throws org.apache.http.HttpException {
				requested.add(scopes);
				try {
					return new ObjectMapper().readValue("{\"access_token\":\"token-" + requested.size() + "\",\"expires_in\":" + expiresIn + "}",
							OAuthSuccessResponse.class);
				} catch (java.io.IOException e) {
					throw new org.apache.http.HttpException("", e);
				}
			}

			public OAuthSuccessResponse requestAccessToken() throws org.apache.http.HttpException {
				return requestAccessToken(null);
			}
		});
		for (int i = 0; i < 100 && !listening(); i++) {
			Thread.sleep(100);
		}
	}

	private boolean listening() throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (ConnectException e) {
			return false;
		}
	}

	@After
	public void stop() {
		proxy.deactivate(osgi.context());
	}

	private String get(String url) throws Exception {
		try (CloseableHttpClient client = HttpClientBuilder.create().setProxy(new HttpHost("127.0.0.1", port))
				.setSSLContext(ssl.createClientSSLContext()).build()) {
			HttpGet request = new HttpGet(url);
			request.setHeader("Authorization", "Basic Y2xpZW50OnNlY3JldA==");
			return EntityUtils.toString(client.execute(request).getEntity()).toLowerCase();
		}
	}

	@Test
	public void forwardsWithTheTokenInPlaceOfTheClientsAuthorization() throws Exception {
		start(null);
		try (Echo server = new Echo(null)) {
			String first = get(server.url("/a"));
			assertTrue(first, first.contains("\nauthorization: bearer token-1\n"));
			assertTrue(first, !first.contains("basic"));
			assertTrue(get(server.url("/b")).contains("\nauthorization: bearer token-1\n"));
			assertEquals(2, server.requests);
		}
		assertEquals(1, requested.size());
		assertEquals(null, requested.get(0));
	}

	@Test
	public void configuredScopesAreRequestedAndTokensRenewed30sBeforeExpiry() throws Exception {
		expiresIn = 29;
		start("scope.a,scope.b");
		try (Echo server = new Echo(null)) {
			assertTrue(get(server.url("/a")).contains("\nauthorization: bearer token-1\n"));
			assertTrue(get(server.url("/a")).contains("\nauthorization: bearer token-2\n"));
		}
		assertEquals("[scope.a, scope.b]", requested.get(1).toString());
	}

	@Test
	public void enabledUpstreamProxyGetsTheRequestsWithItsCredentials() throws Exception {
		try (Echo upstreamProxy = new Echo(null)) {
			upstream = new Upstream(true, upstreamProxy.port());
			start(null);
			String seen = get("http://127.0.0.1:1/x");
			assertTrue(seen, seen.startsWith("get http://127.0.0.1:1/x\n"));
			assertTrue(seen, seen.contains("\nproxy-authorization: basic dtpw\n"));
			assertTrue(seen, seen.contains("\nauthorization: bearer token-1\n"));
		}
	}

	@Test
	public void httpsIsOpenedWithTheMachinesContextsAndCarriesTheToken() throws Exception {
		start(null);
		try (Echo server = new Echo(ssl.createServerSSLContext())) {
			String seen = get(server.url("/secure"));
			assertTrue(seen, seen.startsWith("get /secure\n"));
			assertTrue(seen, seen.contains("\nauthorization: bearer token-1\n"));
		}
	}

	@Test
	public void deactivationStopsListening() throws Exception {
		start(null);
		assertTrue(listening());
		proxy.deactivate(osgi.context());
		for (int i = 0; i < 50 && listening(); i++) {
			Thread.sleep(100);
		}
		if (listening()) {
			fail("the proxy still listens");
		}
	}
}
