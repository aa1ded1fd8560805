/*
 * Stand-in for the cloud, on the loopback port of the configuration com.ge.dspmicro.stubs.cloud:
 * - POST /oauth/token: the OAuth2 token endpoint, for the client_credentials grant (Basic
 *   credentials) and the jwt-bearer grant (an assertion signed with the client secret);
 * - POST /app/verify and /config/verify: package verification, "true" only when a line of the
 *   approved-packages file is "app NAME VERSION HASH" or "config NAME VERSION HASH DEVICEID REVISION";
 * - PUT /containers: keeps the container info it is sent, and GET /containers returns it.
 */
package com.ge.dspmicro.stubs.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

@Component(name = "com.ge.dspmicro.stubs.cloud", configurationPolicy = ConfigurationPolicy.require, provide = {})
public class CloudStub extends StubServer {
	static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";

	interface Config {
		int port();

		String clientId();

		String clientSecret();

		@Meta.AD(deflt = "3600", required = false)
		int expiresIn();

		String approvedPackages();
	}

	private Config config;
	private volatile String containerInfo = "";

	@Activate
	public void activate(Map<String, Object> properties) throws Exception {
		config = Configurable.createConfigurable(Config.class, properties);
		start(config.port());
	}

	@Deactivate
	public void deactivate() {
		stop();
	}

	@Override
	void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if ("/oauth/token".equals(path) && "POST".equals(method)) {
			token(exchange);
		} else if (path.endsWith("/verify") && "POST".equals(method)) {
			send(exchange, 200, String.valueOf(approved(path, form(new String(body(exchange), StandardCharsets.UTF_8)))));
		} else if ("/containers".equals(path) && "PUT".equals(method)) {
			containerInfo = new String(body(exchange), StandardCharsets.UTF_8);
			send(exchange, 204, "");
		} else if ("/containers".equals(path) && "GET".equals(method)) {
			send(exchange, 200, containerInfo);
		} else {
			send(exchange, 404, "");
		}
	}

	private void token(HttpExchange exchange) throws Exception {
		Map<String, String> form = form(new String(body(exchange), StandardCharsets.UTF_8));
		String grantType = form.get("grant_type");
		boolean valid;
		if ("client_credentials".equals(grantType)) {
			String expected = "Basic " + Base64.getEncoder()
					.encodeToString((config.clientId() + ":" + config.clientSecret()).getBytes(StandardCharsets.UTF_8));
			valid = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
		} else if (JWT_BEARER.equals(grantType)) {
			Map<String, Object> claims = form.get("assertion") == null ? null : Jwt.verify(form.get("assertion"), config.clientSecret());
			valid = claims != null && config.clientId().equals(claims.get("iss"))
					&& ((Number) claims.get("exp")).longValue() > System.currentTimeMillis() / 1000;
		} else {
			Map<String, Object> error = new LinkedHashMap<>();
			error.put("error", "unsupported_grant_type");
			sendJson(exchange, 400, error);
			return;
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		if (!valid) {
			reply.put("error", "invalid_client");
			reply.put("error_description", "Bad credentials");
			sendJson(exchange, 400, reply);
			return;
		}
		reply.put("access_token", UUID.randomUUID().toString());
		reply.put("token_type", "bearer");
		reply.put("expires_in", config.expiresIn());
		if (form.get("scope") != null) {
			reply.put("scope", form.get("scope"));
		}
		sendJson(exchange, 200, reply);
	}

	private boolean approved(String path, Map<String, String> form) throws Exception {
		StringBuilder line = new StringBuilder(path.startsWith("/config/") ? "config" : "app");
		String[] fields = path.startsWith("/config/") ? new String[] { "name", "version", "hash", "deviceId", "revision" }
				: new String[] { "name", "version", "hash" };
		for (String field : fields) {
			line.append(' ').append(form.get(field));
		}
		for (String approved : Files.readAllLines(Paths.get(config.approvedPackages()), StandardCharsets.UTF_8)) {
			if (approved.trim().equals(line.toString())) {
				return true;
			}
		}
		return false;
	}
}
