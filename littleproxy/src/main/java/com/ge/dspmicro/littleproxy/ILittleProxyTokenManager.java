/*
 * Supplies the bearer token that the filters attach to outgoing requests.
 */
package com.ge.dspmicro.littleproxy;

import org.apache.http.HttpException;

public interface ILittleProxyTokenManager {

	public String getToken() throws HttpException;
	
}
