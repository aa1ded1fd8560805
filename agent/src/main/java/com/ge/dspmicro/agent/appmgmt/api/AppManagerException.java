/*
 * Checked failure of the app manager, carrying only a message.
 */
package com.ge.dspmicro.agent.appmgmt.api;

public class AppManagerException extends Exception {
	private static final long serialVersionUID = 1L;

	public AppManagerException(String message) {
		super(message);
	}
}
