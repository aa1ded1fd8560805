package com.ge.dspmicro.littleproxy;

import io.netty.handler.codec.http.HttpRequest;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;

import org.littleshoot.proxy.MitmManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link MitmManager} implementation that uses a client {@link SSLContext} for connections from the proxy to upstream
 * servers and a server {@link SSLContext} for connections from clients to the proxy.
 *
 */
public class MachineMitmManager implements MitmManager {
	
    private static Logger _logger = LoggerFactory.getLogger(MachineMitmManager.class);
    private static LittleProxyResources _resources = LittleProxyResources.getInstance();
	
	private SSLContext clientSslContext;
	private SSLContext serverSslContext;

	/**
	 * Neither context is checked for null here; a null one fails only when its engine is first
	 * requested.
	 */
	public MachineMitmManager(SSLContext clientSslContext, SSLContext serverSslContext) {
		this.clientSslContext = clientSslContext;
		this.serverSslContext = serverSslContext;
	}
	
	/* (non-Javadoc)
	 * @see org.littleshoot.proxy.MitmManager#serverSslEngine(java.lang.String, int)
	 */
	@Override
	public SSLEngine serverSslEngine( String peerHost, int peerPort ) {		
	    if( _logger.isDebugEnabled() ) {
	    	_logger.debug(_resources.getString("MachineMitmManager.create-server-sslengine.withpeerinfo", peerHost, peerPort));
	    }
		// Upstream engine for the proxy's own outbound connection, so it comes from the client
		// context; host and port give the engine its peer, which session resumption and host
		// checks can use.
		return clientSslContext.createSSLEngine(peerHost, peerPort);
	}

	/* (non-Javadoc)
	 * @see org.littleshoot.proxy.MitmManager#serverSslEngine()
	 */
	@Override
	public SSLEngine serverSslEngine() {
	    if( _logger.isDebugEnabled() ) {
	    	_logger.debug(_resources.getString("MachineMitmManager.create-server-sslengine"));
	    }
		// Engine built without peer host or port, so it carries no peer information.
		return clientSslContext.createSSLEngine();
	}

	/* (non-Javadoc)
	 * @see org.littleshoot.proxy.MitmManager#clientSslEngineFor(io.netty.handler.codec.http.HttpRequest, javax.net.ssl.SSLSession)
	 */
	@Override
	public SSLEngine clientSslEngineFor( HttpRequest httpRequest, SSLSession serverSslSession ) {
		if( _logger.isDebugEnabled() ) {
	    	_logger.debug(_resources.getString("MachineMitmManager.create-client-sslengine"));
		} 
		// Engine for the client-to-proxy leg, where the proxy plays server, so it comes from the
		// server context; the request and upstream session are not used, so every client sees the
		// same certificate.
		return serverSslContext.createSSLEngine();
	}
}
