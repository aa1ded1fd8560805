/*
 * Per-request LittleProxy filter that logs the request and response at each of the four stages
 * when debug logging is on. Before forwarding to the server, it replaces any Authorization header
 * with a Bearer token from the shared token manager. The request hooks return null so processing
 * continues, and the response hooks return the object unchanged.
 */
package com.ge.dspmicro.littleproxy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.util.Map;

import org.apache.http.HttpException;
import org.littleshoot.proxy.HttpFiltersAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MachineHttpFiltersAdapter extends HttpFiltersAdapter {
	private static Logger _logger = LoggerFactory.getLogger(MachineHttpFiltersAdapter.class);
	private static LittleProxyResources _resources = LittleProxyResources.getInstance();
	
	private static final String AUTHORIZATION_HEADER_VALUE = "Bearer ";
	
	private ILittleProxyTokenManager tokenManager;
    
	/**
	 * tokenManager is the filters source itself, shared by every filter it creates.
	 */
	public MachineHttpFiltersAdapter(HttpRequest originalRequest, ChannelHandlerContext ctx, ILittleProxyTokenManager tokenManager) {
		super(originalRequest, ctx);
		this.tokenManager = tokenManager;
	}
	
	@Override
	public HttpResponse clientToProxyRequest(HttpObject httpObject) {
		if(_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("MachineHttpFiltersAdapter.request-from-client", originalRequest.method()));
			if (httpObject instanceof HttpRequest) {
				HttpHeaders headers = ((HttpRequest) httpObject).headers();
				printHeaders(headers);
			}
		}
		return null;
	}
	
	@Override
    public HttpResponse proxyToServerRequest(HttpObject httpObject) {
		if(_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("MachineHttpFiltersAdapter.request-to-server", originalRequest.method()));
		}
		// Only the message carrying headers gets the token; content chunks pass through untouched.
		if (httpObject instanceof HttpRequest) {
			HttpHeaders headers = ((HttpRequest) httpObject).headers();
			addAuthorizationHeader(headers);
			if(_logger.isDebugEnabled())printHeaders(headers);
		}
	        return null;
	}

    @Override
    public HttpObject serverToProxyResponse(HttpObject httpObject) {
    	if(_logger.isDebugEnabled()) {
    		_logger.debug(_resources.getString("MachineHttpFiltersAdapter.response-from-server", originalRequest.method()));
    		if (httpObject instanceof HttpResponse) {
    			HttpHeaders headers = ((HttpResponse) httpObject).headers();
    			printHeaders(headers);
    		}
    	}
    		
        return httpObject;
    }

    @Override
    public HttpObject proxyToClientResponse(HttpObject httpObject) {
    	if(_logger.isDebugEnabled()) {
    		_logger.debug(_resources.getString("MachineHttpFiltersAdapter.response-to-client", originalRequest.method()));
    		if (httpObject instanceof HttpResponse) {
    			HttpHeaders headers = ((HttpResponse) httpObject).headers();
    			printHeaders(headers);
    		}
    	}
    		
        return httpObject;
    }
	
	  private void addAuthorizationHeader(HttpHeaders headers) {
		  String token = "";
		  try {
			  // On failure the error is logged and the header is left as the client sent it, so
			  // the request still goes out.
			  token = tokenManager.getToken();
		  } catch (HttpException e) {
			  _logger.error(_resources.getString("MachineHttpFiltersAdapter.error.getting-token", e.getMessage()));
			  return;
		  }
		  // Removing first ensures only one Authorization header is sent, replacing whatever the
		  // client supplied.
		  headers.remove(HttpHeaders.Names.AUTHORIZATION); 
		  headers.add(HttpHeaders.Names.AUTHORIZATION, AUTHORIZATION_HEADER_VALUE + token);
		  if(_logger.isDebugEnabled()) {
			  _logger.debug(_resources.getString("MachineHttpFiltersAdapter.authorization.header.added"));
		  }
	  }
	  
	  private void printHeaders(HttpHeaders headers) {
		  if(_logger.isDebugEnabled()) {
    			for (Map.Entry<String, String> header : headers) {
    				String headerKey = header.getKey();
    				String headerValue = header.getValue();
    				// Hides the token and any client credentials in debug output.
    				if(headerKey.equalsIgnoreCase(HttpHeaders.Names.AUTHORIZATION)) headerValue = "******";
    				_logger.debug(_resources.getString("MachineHttpFiltersAdapter.request.header", headerKey, headerValue));
    			}
    		}
	  }
}
