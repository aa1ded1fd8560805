/*
 * Stand-in for the platform's security utilities: binds a configuration to a bundle through
 * ConfigurationAdmin, and leaves values unencrypted.
 */
package com.ge.dspmicro.stubs.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.IOException;

import org.osgi.service.cm.ConfigurationAdmin;

@Component(provide = ISecurityUtils.class)
public class SecurityUtilsStub implements ISecurityUtils {
	private ConfigurationAdmin configurationAdmin;

	@Reference
	public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}

	@Override
	public void bindConfigurationToBundle(String pid, String bundleLocation) {
		try {
			configurationAdmin.getConfiguration(pid, null).setBundleLocation(bundleLocation);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void encryptConfigProperty(String pid, String propertyKey) {
		// the stand-in keeps the value as it is
	}
}
