/*
 * Stand-in for the platform's SSL context API, which the real machine hands in.
 */
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

public interface ISSLContextFactoryService {

	public SSLContext createClientSSLContext();

	public SSLContext createServerSSLContext();
}
