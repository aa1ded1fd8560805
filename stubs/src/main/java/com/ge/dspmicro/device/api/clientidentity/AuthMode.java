/*
 * Stand-in for the platform's client identity API, which the real machine hands in.
 */
package com.ge.dspmicro.device.api.clientidentity;

public enum AuthMode {
	JWT, CLIENT_CREDENTIALS
}
