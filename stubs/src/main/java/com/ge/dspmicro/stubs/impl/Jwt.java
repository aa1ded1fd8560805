/*
 * Part of the stand-ins for the platform and the cloud: a JSON Web Token signed with HMAC-SHA256,
 * made by the client identity stand-in and checked by the cloud stand-in.
 */
package com.ge.dspmicro.stubs.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.map.ObjectMapper;

class Jwt {
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final String HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";

	static String sign(Map<String, Object> claims, String secret) throws Exception {
		String unsigned = encode(HEADER.getBytes(StandardCharsets.UTF_8)) + "." + encode(mapper.writeValueAsBytes(claims));
		return unsigned + "." + encode(mac(unsigned, secret));
	}

	/**
	 * @return the claims when the signature matches the secret, else null
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> verify(String token, String secret) {
		try {
			int last = token.lastIndexOf('.');
			byte[] signature = Base64.getUrlDecoder().decode(token.substring(last + 1));
			if (last < 0 || !MessageDigest.isEqual(signature, mac(token.substring(0, last), secret))) {
				return null;
			}
			String payload = token.substring(token.indexOf('.') + 1, last);
			return mapper.readValue(Base64.getUrlDecoder().decode(payload), Map.class);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] mac(String data, String secret) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static String encode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
