/*
 * Stand-in for the platform's security utilities API, which the real machine hands in.
 */
package com.ge.dspmicro.security.admin.api;

public interface ISecurityUtils {

	public void bindConfigurationToBundle(String pid, String bundleLocation);

	public void encryptConfigProperty(String pid, String propertyKey);
}
