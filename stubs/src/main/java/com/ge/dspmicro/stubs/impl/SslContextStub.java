/*
 * Stand-in for the platform's SSL context service: both contexts come from the one keystore of the
 * configuration com.ge.dspmicro.stubs.sslcontext. The server context presents its key; the client
 * context trusts its certificate.
 */
package com.ge.dspmicro.stubs.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@Component(name = "com.ge.dspmicro.stubs.sslcontext", configurationPolicy = ConfigurationPolicy.require,
		provide = ISSLContextFactoryService.class)
public class SslContextStub implements ISSLContextFactoryService {

	interface Config {
		String keystore();

		String password();
	}

	private Config config;

	@Activate
	public void activate(Map<String, Object> properties) {
		config = Configurable.createConfigurable(Config.class, properties);
	}

	@Override
	public SSLContext createClientSSLContext() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			return context;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public SSLContext createServerSSLContext() {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore(), config.password().toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private KeyStore keyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(config.keystore())) {
			ks.load(in, config.password().toCharArray());
		}
		return ks;
	}
}
