package com.ge.dspmicro.agent.installer.api;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Folders of the installer under the machine's data root, which the start gives in the system
 * property predix.machine.data.root (the working folder when it is not set).
 */
public class InstallerConstants {

	/**
	 * Resolved once when the class loads, so a later change to the property has no effect; a
	 * relative value is taken against the working folder.
	 */
	public static final String PREDIX_MACHINE_DATA_ROOT = Paths.get(System.getProperty("predix.machine.data.root", "."))
			.toAbsolutePath().normalize().toString();

	/** Watched for new packages. */
	public static final Path PM_PATH_INSTALLATIONS = Paths.get(PREDIX_MACHINE_DATA_ROOT, "installations");

	/** Where zip packages are extracted. */
	public static final Path PM_PATH_APPDATA_INSTALLER = Paths.get(PREDIX_MACHINE_DATA_ROOT, "appdata", "installer");

	/** Where the status file of each package is written. */
	public static final Path PM_PATH_APPDATA_AIRSYNC = Paths.get(PREDIX_MACHINE_DATA_ROOT, "appdata", "airsync");
}
