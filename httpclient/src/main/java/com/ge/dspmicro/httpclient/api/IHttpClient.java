package com.ge.dspmicro.httpclient.api;

import java.net.URI;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * HTTP client service. Each call returns the server's status, reason phrase and body; when no
 * response arrived, status 0 with the failure as reason phrase.
 */
public interface IHttpClient {

	/**
	 * Protocols allowed for HTTPS: SSL allows every protocol of the SSL context, TLS only TLS 1.2 and
	 * later.
	 */
	public enum sslType {
		SSL, TLS
	}

	/**
	 * Every call returns with the body read. InterruptedException means the calling thread was
	 * interrupted while waiting.
	 */
	public HttpResponseWrapper get(URI uri) throws InterruptedException;

	public HttpResponseWrapper get(URI uri, Header[] headers) throws InterruptedException;

	public HttpResponseWrapper get(URI uri, HttpClientContext localContext) throws InterruptedException;

	public HttpResponseWrapper get(URI uri, Header[] headers, HttpClientContext localContext) throws InterruptedException;

	public HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException;

	public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws InterruptedException;

	public HttpResponseWrapper post(URI uri, HttpEntity entity, HttpClientContext localContext) throws InterruptedException;

	public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers, HttpClientContext localContext)
			throws InterruptedException;

	public HttpResponseWrapper sendRequest(HttpUriRequest httpRequest) throws InterruptedException;

	public HttpResponseWrapper sendRequest(HttpUriRequest httpRequest, HttpClientContext localContext)
			throws InterruptedException;

	/**
	 * Sends the request off the caller's thread; the response's body is read before the Future
	 * completes.
	 */
	public Future<HttpResponse> sendRequestAsync(HttpUriRequest httpRequest);

	/**
	 * HttpClientImpl returns null here while it holds no client, before activate or after
	 * deactivate.
	 */
	public HttpClient getHttpClient();

	public RequestConfig getDefaultRequestConfig();

	/**
	 * On HttpClientImpl this changes the shared client used by every caller of the service.
	 */
	public void setAllowSSL(sslType sslType, X509HostnameVerifier hostnameVerifier);
}
