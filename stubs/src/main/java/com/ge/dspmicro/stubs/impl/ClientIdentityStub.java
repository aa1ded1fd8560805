/*
 * Stand-in for the platform's client identity service: every value comes from the configuration
 * com.ge.dspmicro.stubs.clientidentity. A change of "enrolled" posts the ENROLLED or UNENROLLED
 * event that the real service posts.
 */
package com.ge.dspmicro.stubs.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component(name = ClientIdentityStub.PID, configurationPolicy = ConfigurationPolicy.require, provide = IClientIdentity.class)
public class ClientIdentityStub implements IClientIdentity {
	static final String PID = "com.ge.dspmicro.stubs.clientidentity";
	static final String TOPIC = "com/ge/dspmicro/device/ClientIdentity/";

	interface Config {
		String oauthTokenURL();

		String signatureURL();

		String clientId();

		String clientSecret();

		@Meta.AD(deflt = "CLIENT_CREDENTIALS", required = false)
		String authMode();

		@Meta.AD(deflt = "true", required = false)
		boolean enrolled();

		String asdid();
	}

	private volatile Config config;
	private EventAdmin eventAdmin;

	@Activate
	public void activate(Map<String, Object> properties) {
		config = Configurable.createConfigurable(Config.class, properties);
	}

	@Modified
	public void modified(Map<String, Object> properties) {
		boolean wasEnrolled = config.enrolled();
		activate(properties);
		if (wasEnrolled != config.enrolled()) {
			eventAdmin.postEvent(new Event(TOPIC + (config.enrolled() ? "ENROLLED" : "UNENROLLED"), (Map<String, ?>) null));
		}
	}

	@Reference
	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	@Override
	public URL getOAuthTokenURL() {
		return url(config.oauthTokenURL());
	}

	@Override
	public URL getYetiSignatureURL() {
		return url(config.signatureURL());
	}

	private static URL url(String value) {
		try {
			return value == null ? null : new URL(value);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public String getClientId() {
		return config.clientId();
	}

	@Override
	public char[] getClientSecret() {
		return config.clientSecret().toCharArray();
	}

	/**
	 * A token of five minutes, issued by the client id and signed with the client secret.
	 */
	@Override
	public String constructJWTBearerToken() {
		long now = System.currentTimeMillis() / 1000;
		Map<String, Object> claims = new HashMap<>();
		claims.put("iss", config.clientId());
		claims.put("sub", config.clientId());
		claims.put("iat", now);
		claims.put("exp", now + 300);
		try {
			return Jwt.sign(claims, config.clientSecret());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean isEnrolled() {
		return config.enrolled();
	}

	@Override
	public AuthMode getAuthMode() {
		return AuthMode.valueOf(config.authMode());
	}

	@Override
	public String getAsdid() {
		return config.asdid();
	}
}
