package com.ge.dspmicro.stubs.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * A loopback HTTP(S) server for tests that answers every request with 200 and a body that reports
 * the request: its method and URI, one line a header, and its body. A path /status/N answers N.
 */
public class Echo implements HttpHandler, AutoCloseable {
	private final HttpServer server;
	public volatile int requests;

	public Echo(SSLContext sslContext) throws IOException {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		if (sslContext == null) {
			server = HttpServer.create(address, 0);
		} else {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			server = https;
		}
		server.createContext("/", this);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return (server instanceof HttpsServer ? "https://localhost:" : "http://127.0.0.1:") + port() + path;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		requests++;
		StringBuilder report = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			for (String value : header.getValue()) {
				report.append(header.getKey()).append(": ").append(value).append('\n');
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		for (int b; (b = in.read()) >= 0;) {
			body.write(b);
		}
		report.append('\n').append(body.toString("UTF-8"));
		String path = exchange.getRequestURI().getPath();
		byte[] bytes = report.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
