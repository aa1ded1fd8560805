/*
 * Stand-in for the platform's client identity API, which the real machine hands in.
 * Only the members that the bundles call.
 */
package com.ge.dspmicro.device.api.clientidentity;

import java.net.URL;

public interface IClientIdentity {

	public URL getOAuthTokenURL();

	public URL getYetiSignatureURL();

	public String getClientId();

	public char[] getClientSecret();

	public String constructJWTBearerToken();

	public boolean isEnrolled();

	public AuthMode getAuthMode();

	public String getAsdid();
}
