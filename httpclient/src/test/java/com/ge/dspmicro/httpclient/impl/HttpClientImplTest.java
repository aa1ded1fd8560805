package com.ge.dspmicro.httpclient.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;
import com.ge.dspmicro.httpclient.impl.predixcloud.TokenGetterImpl;
import com.ge.dspmicro.stubs.testing.Echo;
import com.ge.dspmicro.stubs.testing.Osgi;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.cm.ConfigurationException;

public class HttpClientImplTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Machine machine;
	private Echo echo;

	@Before
	public void start() throws Exception {
		machine = new Machine(folder.getRoot(), "CLIENT_CREDENTIALS");
		echo = new Echo(null);
	}

	@After
	public void stop() {
		echo.close();
		machine.close();
	}

	@Test
	public void serviceClientSendsRequestsAndAppliesItsSettings() throws Exception {
		HttpClientImpl client = machine.httpClient;
		HttpResponseWrapper response = client.get(new URI(echo.url("/a")));
		assertEquals(200, response.getStatusCode());
		assertEquals("OK", response.getReasonPhrase());
		assertTrue(response.getContent().startsWith("GET /a"));
		assertTrue(client.post(new URI(echo.url("/b")), new StringEntity("hello")).getContent().endsWith("\nhello"));
		response = client.sendRequest(new HttpGet(echo.url("/status/404")));
		assertEquals(404, response.getStatusCode());
		assertEquals("Not Found", response.getReasonPhrase());
		HttpResponse async = client.sendRequestAsync(new HttpGet(echo.url("/c"))).get();
		assertTrue(EntityUtils.toString(async.getEntity()).startsWith("GET /c"));

		assertEquals(30000, client.getDefaultRequestConfig().getSocketTimeout());
		machine.osgi.properties.put("com.ge.dspmicro.httpclient.socket.timeout", "1234");
		machine.osgi.properties.put("com.ge.dspmicro.httpclient.connection.timeout", "4321");
		client.modified(machine.osgi.context());
		assertEquals(1234, client.getDefaultRequestConfig().getSocketTimeout());
		assertEquals(4321, client.getDefaultRequestConfig().getConnectTimeout());
		assertEquals(200, client.get(new URI(echo.url("/d"))).getStatusCode());
	}

	@Test
	public void unusableSettingsAreRefusedAndTheOldOnesKept() throws Exception {
		ConfigManager manager = new ConfigManager();
		for (String[] bad : new String[][] { { "com.ge.dspmicro.httpclient.socket.timeout", "soon" },
				{ "com.ge.dspmicro.httpclient.connection.maxTotal", "0" } }) {
			Hashtable<String, Object> properties = new Hashtable<>();
			properties.put(bad[0], bad[1]);
			try {
				manager.updateHttpClientConfig(properties);
				fail(bad[0] + "=" + bad[1] + " was taken");
			} catch (ConfigurationException expected) {
				assertEquals(30000, manager.getHttpClientConfig().getSocketTimeout());
				assertEquals(20, manager.getHttpClientConfig().getConnMaxTotal());
			}
		}
	}

	@Test
	public void factoryClientsAreSeparateAndDeletable() throws Exception {
		IHttpClient created = machine.httpClient.createHttpClient();
		assertEquals(200, created.get(new URI(echo.url("/e"))).getStatusCode());
		assertTrue(!created.get(new URI(echo.url("/e"))).getContent().toLowerCase().contains("authorization"));
		machine.httpClient.deleteHttpClient(created);
		try {
			created.get(new URI(echo.url("/e")));
			fail("a deleted client still sends");
		} catch (IllegalStateException expected) {
		}
		try {
			machine.httpClient.deleteHttpClient(machine.httpClient);
			fail("the service's own client was deleted");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(200, machine.httpClient.get(new URI(echo.url("/e"))).getStatusCode());
	}

	@Test
	public void cloudClientsCarryTheTokenAndFollowEnrollment() throws Exception {
		final ITokenRequester requester = machine.requester();
		final AtomicInteger fetched = new AtomicInteger();
		machine.httpClient.setTokenRequester(machine.bound = new ITokenRequester() {
			@Override
			public OAuthSuccessResponse requestAccessToken(Collection<String> scopes) throws HttpException {
				fetched.incrementAndGet();
				return requester.requestAccessToken(scopes);
			}

			@Override
			public OAuthSuccessResponse requestAccessToken() throws HttpException {
				return requestAccessToken(null);
			}
		});
		machine.httpClient.unsetTokenRequester(requester); // replaced: the old one is unbound after the new is bound
		assertEquals(1, machine.osgi.registered(IPredixCloudHttpClientFactory.class).size());
		IHttpClient cloudClient = machine.httpClient.createPredixCloudHttpClient();
		String first = cloudClient.get(new URI(echo.url("/f"))).getContent().toLowerCase();
		String second = cloudClient.get(new URI(echo.url("/f"))).getContent().toLowerCase();
		assertTrue(first, first.matches("(?s).*\nauthorization: bearer [0-9a-f-]{36}\n.*"));
		assertTrue(first, first.contains("\npredix-machine-id: machine-0001\n"));
		assertEquals(first, second);
		assertEquals(1, fetched.get());

		machine.identity.modified(machine.identity("CLIENT_CREDENTIALS", false));
		assertTrue(machine.osgi.registered(IPredixCloudHttpClientFactory.class).isEmpty());
		assertTrue(machine.osgi.registered(ITokenRequester.class).isEmpty());
		machine.identity.modified(machine.identity("CLIENT_CREDENTIALS", true));
		assertEquals(1, machine.osgi.registered(IPredixCloudHttpClientFactory.class).size());
	}

	@Test
	public void cloudFactoryWaitsForATokenRequester() throws Exception {
		HttpClientImpl client = new HttpClientImpl();
		client.setSecurityUtils(Machine.SECURITY);
		client.setSSLContext(machine.ssl);
		client.setHttpClientBuilderFactory(Machine.BUILDERS);
		client.setClientIdentityService(machine.identity);
		Osgi osgi = new Osgi();
		client.activate(osgi.context());
		assertTrue(osgi.registered(IPredixCloudHttpClientFactory.class).isEmpty());
		client.setTokenRequester(machine.requester());
		assertEquals(1, osgi.registered(IPredixCloudHttpClientFactory.class).size());
		client.deactivate(null);
	}

	@Test
	public void tokenGetterReturnsTokens() throws Exception {
		TokenGetterImpl getter = new TokenGetterImpl();
		getter.setTokenRequester(machine.requester());
		assertNotNull(getter.getAccessToken());
		assertNotNull(getter.getAccessToken(Arrays.asList("scope.a", "scope.b")));
	}
}
