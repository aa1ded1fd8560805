package com.ge.dspmicro.httpclient.impl;

import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.impl.predixcloud.oauth2.TokenRequesterRegistration;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.stubs.impl.ClientIdentityStub;
import com.ge.dspmicro.stubs.impl.CloudStub;
import com.ge.dspmicro.stubs.impl.SslContextStub;
import com.ge.dspmicro.stubs.testing.Osgi;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The httpclient bundle's components joined as the container joins them, with the cloud, identity
 * and SSL stand-ins, for tests. Events are delivered at once, and the token requester is bound to
 * HttpClientImpl whenever it is registered or unregistered, as Declarative Services does.
 */
public class Machine implements AutoCloseable {
	public static final HttpClientBuilderFactory BUILDERS = HttpClientBuilder::create;
	public static final ISecurityUtils SECURITY = new ISecurityUtils() {
		@Override
		public void bindConfigurationToBundle(String pid, String bundleLocation) {
		}

		@Override
		public void encryptConfigProperty(String pid, String propertyKey) {
		}
	};

	public final Osgi osgi = new Osgi();
	public final CloudStub cloud = new CloudStub();
	public final ClientIdentityStub identity = new ClientIdentityStub();
	public final SslContextStub ssl = new SslContextStub();
	public final TokenRequesterRegistration registration = new TokenRequesterRegistration();
	public final HttpClientImpl httpClient = new HttpClientImpl();
	public final File approved;
	public final String cloudUrl;
	/** The token requester last bound to httpClient. */
	public ITokenRequester bound;

	public Machine(File dir, String authMode) throws Exception {
		int port = Osgi.freePort();
		cloudUrl = "http://127.0.0.1:" + port;
		approved = new File(dir, "approved-packages.txt");
		approved.createNewFile();
		cloud.activate(map("port", port, "clientId", "machine-client", "clientSecret", "machine-secret", "approvedPackages",
				approved.getPath()));
		ssl.activate(map("keystore", Osgi.keystore(dir).getPath(), "password", "changeit"));
		identity.activate(identity(authMode, true));
		identity.setEventAdmin(new EventAdmin() {
			@Override
			public void postEvent(Event event) {
				registration.handleEvent(event);
				ITokenRequester requester = requester();
				if (requester == null) {
					httpClient.unsetTokenRequester(bound);
				} else {
					httpClient.setTokenRequester(requester);
				}
				bound = requester;
				httpClient.handleEvent(event);
			}

			@Override
			public void sendEvent(Event event) {
				postEvent(event);
			}
		});
		registration.setClientIdentityService(identity);
		registration.setSslContextFactory(ssl);
		registration.setHttpClientBuilderFactory(BUILDERS);
		registration.activate(osgi.context());
		httpClient.setSecurityUtils(SECURITY);
		httpClient.setSSLContext(ssl);
		httpClient.setHttpClientBuilderFactory(BUILDERS);
		httpClient.setClientIdentityService(identity);
		httpClient.setTokenRequester(bound = requester());
		httpClient.activate(osgi.context());
	}

	public Map<String, Object> identity(String authMode, boolean enrolled) {
		return map("oauthTokenURL", cloudUrl + "/oauth/token", "signatureURL", cloudUrl + "/app/verify", "clientId", "machine-client",
				"clientSecret", "machine-secret", "authMode", authMode, "enrolled", enrolled, "asdid", "machine-0001");
	}

	/** The registered token requester, or null. */
	public ITokenRequester requester() {
		Iterator<ITokenRequester> requesters = osgi.registered(ITokenRequester.class).keySet().iterator();
		return requesters.hasNext() ? requesters.next() : null;
	}

	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Override
	public void close() {
		httpClient.deactivate(null);
		registration.deactivate();
		cloud.deactivate();
	}
}
