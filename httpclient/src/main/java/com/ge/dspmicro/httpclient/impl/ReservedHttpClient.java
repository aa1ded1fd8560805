package com.ge.dspmicro.httpclient.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An IHttpClient over a pooled CloseableHttpClient built from the settings of a HttpClientConfig.
 */
public class ReservedHttpClient implements IHttpClient {
	private static final Logger _logger = LoggerFactory.getLogger(ReservedHttpClient.class);
	private static final HttpClientResources _resources = HttpClientResources.getInstance();
	private static final String[] TLS_PROTOCOLS = { "TLSv1.2", "TLSv1.3" };

	private HttpClientConfig config;
	private final SSLContext sslContext;
	private final HttpRequestInterceptor interceptor;
	private final HttpClientBuilderFactory builderFactory;
	private SSLConnectionSocketFactory sslSocketFactory;
	/**
	 * Volatile so threads sending requests see the client that the latest rebuild published.
	 */
	private volatile CloseableHttpClient client;
	private volatile RequestConfig defaultRequestConfig;
	private ExecutorService executor;

	public ReservedHttpClient(HttpClientConfig config, SSLContext sslContext, HttpRequestInterceptor interceptor,
			HttpClientBuilderFactory builderFactory) {
		this.config = config;
		this.sslContext = sslContext;
		this.interceptor = interceptor;
		this.builderFactory = builderFactory;
		rebuild();
	}

	/**
	 * Builds a new client from the current settings and closes the one it replaces.
	 */
	private synchronized void rebuild() {
		// Built first so the client and getDefaultRequestConfig hand out the same timeouts.
		defaultRequestConfig = RequestConfig.custom().setConnectTimeout(config.getConnTimeout())
				.setSocketTimeout(config.getSocketTimeout()).build();
		HttpClientBuilder builder = builderFactory.newBuilder().setSSLContext(sslContext)
				.setMaxConnTotal(config.getConnMaxTotal()).setMaxConnPerRoute(config.getConnMaxPerRoute())
				.setDefaultRequestConfig(defaultRequestConfig)
				.evictIdleConnections(config.getConnIdleTimeout(), TimeUnit.SECONDS);
		// A factory set through setAllowSSL is used in place of the plain SSL context set above.
		if (sslSocketFactory != null) {
			builder.setSSLSocketFactory(sslSocketFactory);
		}
		if (config.isPredixCloudAuthEnabled() && interceptor != null) {
			builder.addInterceptorLast(interceptor);
		}
		// The new client is published before the old one is closed, so a caller reading client
		// afterwards never gets the closed one; requests still running on the old client can fail.
		CloseableHttpClient old = client;
		client = builder.build();
		closeQuietly(old);
	}

	/**
	 * Applies the settings that the manager holds now; whether the token interceptor is used stays
	 * as it was.
	 */
	public void modified(ConfigManager configManager) {
		HttpClientConfig newConfig = new HttpClientConfig(configManager.getHttpClientConfig());
		// The interceptor was fixed at construction, so the new settings keep the flag from the
		// current ones.
		newConfig.setPredixCloudAuthEnabled(config.isPredixCloudAuthEnabled());
		config = newConfig;
		rebuild();
	}

	public synchronized void close() {
		closeQuietly(client);
		// Clearing the executor lets a later sendRequestAsync start a new pool; the client stays
		// closed.
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	private static void closeQuietly(CloseableHttpClient httpClient) {
		if (httpClient != null) {
			try {
				httpClient.close();
			} catch (IOException e) {
				_logger.warn(_resources.getString("ReservedHttpClient.close_failed"), e);
			}
		}
	}

	@Override
	public HttpResponseWrapper get(URI uri) throws InterruptedException {
		return get(uri, null, null);
	}

	@Override
	public HttpResponseWrapper get(URI uri, Header[] headers) throws InterruptedException {
		return get(uri, headers, null);
	}

	@Override
	public HttpResponseWrapper get(URI uri, HttpClientContext localContext) throws InterruptedException {
		return get(uri, null, localContext);
	}

	@Override
	public HttpResponseWrapper get(URI uri, Header[] headers, HttpClientContext localContext) throws InterruptedException {
		HttpGet request = new HttpGet(uri);
		if (headers != null) {
			request.setHeaders(headers);
		}
		return sendRequest(request, localContext);
	}

	@Override
	public HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException {
		return post(uri, entity, null, null);
	}

	@Override
	public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws InterruptedException {
		return post(uri, entity, headers, null);
	}

	@Override
	public HttpResponseWrapper post(URI uri, HttpEntity entity, HttpClientContext localContext) throws InterruptedException {
		return post(uri, entity, null, localContext);
	}

	@Override
	public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers, HttpClientContext localContext)
			throws InterruptedException {
		HttpPost request = new HttpPost(uri);
		if (headers != null) {
			request.setHeaders(headers);
		}
		request.setEntity(entity);
		return sendRequest(request, localContext);
	}

	@Override
	public HttpResponseWrapper sendRequest(HttpUriRequest httpRequest) throws InterruptedException {
		return sendRequest(httpRequest, null);
	}

	/**
	 * @return the response with its body read; when no response arrived, status 0 with the failure
	 *         as reason phrase
	 */
	@Override
	public HttpResponseWrapper sendRequest(HttpUriRequest httpRequest, HttpClientContext localContext)
			throws InterruptedException {
		// Closing the response returns the connection to the pool, so the body is read into a
		// string first, using the charset from its Content-Type.
		try (CloseableHttpResponse response = client.execute(httpRequest, localContext)) {
			HttpEntity entity = response.getEntity();
			return new HttpResponseWrapper(response.getStatusLine().getStatusCode(),
					response.getStatusLine().getReasonPhrase(), entity == null ? null : EntityUtils.toString(entity));
		} catch (IOException e) {
			// Thread.interrupted also clears the flag, so an interrupted caller gets
			// InterruptedException instead of a status 0 reply.
			if (Thread.interrupted()) {
				throw new InterruptedException(e.getMessage());
			}
			_logger.error(_resources.getString("ReservedHttpClient.request_failed", httpRequest.getRequestLine()), e);
			return new HttpResponseWrapper(0, e.toString(), null);
		}
	}

	@Override
	public synchronized Future<HttpResponse> sendRequestAsync(final HttpUriRequest httpRequest) {
		if (executor == null) {
			// Created on first use; the cached pool adds a thread for each concurrent request when
			// none is idle.
			executor = Executors.newCachedThreadPool();
		}
		return executor.submit(new Callable<HttpResponse>() {
			@Override
			public HttpResponse call() throws IOException {
				// The response is closed when call returns, so its entity is buffered first and
				// stays readable from memory.
				try (CloseableHttpResponse response = client.execute(httpRequest)) {
					if (response.getEntity() != null) {
						response.setEntity(new BufferedHttpEntity(response.getEntity()));
					}
					return response;
				}
			}
		});
	}

	@Override
	public HttpClient getHttpClient() {
		return client;
	}

	@Override
	public RequestConfig getDefaultRequestConfig() {
		return defaultRequestConfig;
	}

	@Override
	public void setAllowSSL(sslType sslType, X509HostnameVerifier hostnameVerifier) {
		// TLS limits the handshake to TLSv1.2 and TLSv1.3; any other type passes null, which
		// leaves the protocols to the context's defaults.
		sslSocketFactory = new SSLConnectionSocketFactory(sslContext, sslType == IHttpClient.sslType.TLS ? TLS_PROTOCOLS : null, null,
				hostnameVerifier);
		rebuild();
	}
}
