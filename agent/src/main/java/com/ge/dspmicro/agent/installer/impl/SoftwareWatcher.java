package com.ge.dspmicro.agent.installer.impl;

import com.ge.dspmicro.agent.AgentResources;
import com.ge.dspmicro.agent.appmgmt.api.AppManagerException;
import com.ge.dspmicro.agent.appmgmt.api.IAppManager;
import com.ge.dspmicro.agent.installer.api.InstallerConstants;
import com.ge.dspmicro.agent.installer.api.InstallerUtils;
import com.ge.dspmicro.agent.installer.api.ZipFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file system watch service that monitors incoming software packages.
 * 
 */
public class SoftwareWatcher extends Thread {

	private static Logger _logger = LoggerFactory.getLogger(SoftwareWatcher.class);
	private static AgentResources _resources = AgentResources.getInstance();

	private static Path WATCH_PATH = InstallerConstants.PM_PATH_INSTALLATIONS;
	private static Path APPDATA_INSTALLER_PATH = InstallerConstants.PM_PATH_APPDATA_INSTALLER;
	private static Path APPDATA_AIRSYNC_PATH = InstallerConstants.PM_PATH_APPDATA_AIRSYNC;

	/**
	 * Matches exactly one top folder followed by install/install.sh, for example
	 * "app/install/install.sh"; deeper or shallower paths do not match.
	 */
	private static final String INSTALL_SCRIPT_ZIP_ENTRY_PATTERN = "^[^\\/]+\\/install\\/install\\.sh$";
	/**
	 * Uses the platform separator while zip entry names use "/", so this prefix only matches on
	 * systems where they agree.
	 */
	private static final String PM_INSTALL_PATH = "machine" + File.separator;

	private static final String TAR_GZ_FILE_EXTENSION = ".tar.gz";

	/** Maximum wait time for a package still being copied. */
	private static final long MAX_WAIT_TIME = 5 * 60 * 1000L;

	/** Wait time between checking if files are open. */
	private static final int CYCLE_WAIT_TIME = 200;

	/** Number of cycles to wait between logging a "still-open" message. */
	private static final long LOG_CYCLES = 60 * 1000L / CYCLE_WAIT_TIME;

	/** Service used to watch for newly added packages. */
	private WatchService watcher;
	private SignatureValidator signatureValidator;

	/** Install script path relative to the extracted package root. */
	private String installScriptPathString;

	/** Shutdown flag used to stop the watcher. */
	private volatile boolean isShutdown = false;

	/** Wait duration for a software package signature file. */
	private volatile int signatureFileWaitDuration;

	private IAppManager appManager;

	/**
	 * Constructor for Watcher class -
	 * 
	 * @throws IOException
	 * 
	 */
	public SoftwareWatcher() throws IOException {
		// The watch service is created here, but the folder is registered only when the thread
		// runs.
		watcher = FileSystems.getDefault().newWatchService();
	}

	/**
	 * Stop the watcher.
	 */
	public void shutdown() {
		// Set before closing, so the loop sees it once the close wakes the blocked take.
		isShutdown = true;
		if (watcher != null) {
			if (_logger.isDebugEnabled()) {
				_logger.info("Software watcher shutting down");
			}

			try {
				watcher.close();
			} catch (Exception e) {
				// Ignore close exceptions;
				_logger.debug(_resources.getString("SoftwareWatcher.watcher.close.error", e));
			}

			if (_logger.isDebugEnabled()) {
				_logger.info("Software watcher shutdown complete");
			}
		}
	}

	/**
	 * Whether the watcher is shutting down.
	 */
	public boolean isShutdown() {
		return isShutdown;
	}

	/**
	 * Registers the watch path and processes create events until shutdown.
	 */
	@Override
	public void run() {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Software watcher starts watching " + WATCH_PATH + " for create events.");
		}

		try {
			WATCH_PATH.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);

			this.processWatchEvents();
		} catch (IOException e) {
			_logger.error(_resources.getString("SoftwareWatcher.watcher.register.error", WATCH_PATH), e);
		} catch (ClosedWatchServiceException ce) {
			_logger.info("SoftwareWatcher.watcher.closed", WATCH_PATH);
		}
	}

	/**
	 * Process available WatchEvents
	 * 
	 */
	private void processWatchEvents() {
		while (!isShutdown) {
			try {
				// wait for key to be signaled
				WatchKey watchKey = watcher.take();

				// Poll all the events in the key
				for (WatchEvent<?> event : watchKey.pollEvents()) {
					// On overflow events are lost, and packages created during that window are not
					// processed.
					if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
						_logger.error("SoftwareWatcher.watch.key.overflow.error", event);
					} else if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
						// The event context is relative to the watched folder, so it is resolved
						// to a full path.
						Path packagePath = WATCH_PATH.resolve((Path) event.context());
						processCreateEvent(packagePath);
					}
				}

				// The key must be reset to receive further events; an invalid key means the folder
				// can no longer be watched.
				boolean valid = watchKey.reset();
				if (!valid) {
					_logger.error(_resources.getString("SoftwareWatcher.watch.key.invalid", WATCH_PATH));
					this.shutdown();
					break;
				}
			} catch (InterruptedException | ClosedWatchServiceException e) {
				_logger.info(_resources.getString("SoftwareWatcher.watcher.closed", WATCH_PATH));
			}
		}

		// Cleared so that a later shutdown call skips closing the service again.
		watcher = null;
	}

	/**
	 * Process an ENTRY_CREATE WatchEvent. The steps are: 1) Ignore signature files. 2) Wait for the file to finish
	 * being copied. 3) Validate the package structure and verify its signature. 4) Install the package, either through
	 * the application manager (tar.gz) or by extracting it and running its install script (zip).
	 * 
	 * @param packagePath
	 *            Path of the package file.
	 */
	private void processCreateEvent(Path packagePath) {
		String fileName = packagePath.getFileName().toString();
		if (_logger.isDebugEnabled()) {
			_logger.debug("Processing: " + fileName);
		}

		// Check for signature file.
		if (isSignatureFile(packagePath.toFile())) {
			return;
		}

		File newFile = packagePath.toFile();
		long startTime = new Date().getTime();
		long endTime = new Date().getTime();
		int minCheck = 0;
		// Waits up to MAX_WAIT_TIME, five minutes, polling every CYCLE_WAIT_TIME of 200 ms while
		// another process holds the file open.
		while (!isFileClosed(newFile) && (endTime - startTime) < MAX_WAIT_TIME) {
			if (_logger.isTraceEnabled()) {
				_logger.trace(_resources.getString("SoftwareWatcher.file.still-open", newFile.getName()));
			}
			// LOG_CYCLES is 60000 / 200 = 300 polls, so progress is logged once a minute,
			// including on the first poll.
			if (_logger.isInfoEnabled() && minCheck % LOG_CYCLES == 0L) {
				_logger.info(_resources.getString("SoftwareWatcher.file-copy.time", newFile.getName(),
						(endTime - startTime) / 1000L));
			}
			try {
				this.sleep(CYCLE_WAIT_TIME);
			} catch (InterruptedException e) {
				_logger.error(_resources.getString("SoftwareWatcher.error.waiting"));
				return;
			}
			endTime = new Date().getTime();
			++minCheck;
		}
		// Checked again because the loop may have ended on the timeout with the file still open.
		if (!isFileClosed(newFile)) {
			_logger.error(_resources.getString("SoftwareWatcher.file-copy.failed", newFile.getName()));
			this.writeFailureJson(packagePath, InstallerStatus.EXTRACTION_FAILED);
			this.cleanUp(packagePath);
			return;
		}
		_logger.info(_resources.getString("SoftwareWatcher.file.finished-copying", newFile.getName()));

		boolean isZip = ZipFileUtils.isZipFile(newFile);
		// A tar.gz is recognized by name only, while a zip is recognized by content; a file that
		// is both follows the zip structure check and then the tar branch.
		boolean isTar = packagePath.toString().endsWith(TAR_GZ_FILE_EXTENSION);

		// Ignore files that are neither zip nor tar.gz packages.
		if (!isZip && !isTar) {
			_logger.debug(_resources.getString("SoftwareWatcher.not.package", fileName));

			// Files that are not packages are deleted without writing a status file.
			InstallerUtils.deleteFile(packagePath);

			return;
		}

		if (isZip) {
			// Validate structure of the software package.
			if (!hasValidStructure(packagePath)) {
				this.writeFailureJson(packagePath, InstallerStatus.INVALID_STRUCTURE);
				return;
			}
		}

		// Check for signature file.
		File signatureFile = getSignatureFile(packagePath);
		if (signatureFile == null) {
			_logger.error(_resources.getString("SoftwareWatcher.package.missing.signature", packagePath.getFileName()));

			// The package is deleted before the status is written; the status name comes from the
			// path string, not the file.
			InstallerUtils.deleteFile(packagePath);
			this.writeFailureJson(packagePath, InstallerStatus.NO_SIGNATURE);
			return;
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug("Signature file " + signatureFile.getName() + " found.");
		}

		// Verify the signature before continuing.
		Properties sigFileProps = this.getValidatedSignatureProperties(packagePath.toFile(), signatureFile);
		if (sigFileProps == null) {
			_logger.error(_resources.getString("SoftwareWatcher.package.signature.verification.failed", packagePath.getFileName()));

			InstallerUtils.deleteFile(packagePath);

			this.writeFailureJson(packagePath, InstallerStatus.VERIFICATION_FAILED);
			return;
		}

		// The tar branch skips structure checks and extraction, and hands the verified file to the
		// application manager using the appName property from the signature file.
		if (isTar) {
			String containerId = null;
			try {
				containerId = this.appManager.installAndStart(sigFileProps.getProperty("appName"), packagePath.toFile());
			} catch (AppManagerException e) {
				this.writeFailureJson(packagePath, InstallerStatus.EXTRACTION_FAILED);
			}
			
			// A null id covers both an exception from installAndStart and a null return; on
			// exception a failure status is written twice, the second overwriting the first.
			if (containerId == null) {
				this.writeFailureJson(packagePath, InstallerStatus.EXTRACTION_FAILED);
			} else if( containerId.isEmpty()){
				this.writeDeliveredJson(packagePath, InstallerStatus.DELIVERED);
			} else {
				_logger.info(_resources.getString("SoftwareWatcher.successful.package.install", containerId));
				this.writeSuccessJson(packagePath, InstallerStatus.SUCCESS);
			}

			this.cleanUp(packagePath);

			return;
		}

		// Extract the software package.
		if (!unzipPackage(packagePath)) {
			// unzipPackage already deleted the package on failure; the second delete finds
			// nothing.
			InstallerUtils.deleteFile(packagePath);
			this.writeFailureJson(packagePath, InstallerStatus.EXTRACTION_FAILED);
			return;
		}

		if (!installPackage(packagePath)) {
			// Set an error status.
			InstallerUtils.deleteFile(packagePath);
			this.writeFailureJson(packagePath, InstallerStatus.EXECUTION_FAILED);
			return;
		}

		// Removes both the package file and its extracted folder after a successful install.
		this.cleanUp(packagePath);
	}

	/**
	 * Determine whether the file has finished being written. NOTE: This logic only works for Linux, since Windows does not
	 * have the lsof command.
	 */
	private boolean isFileClosed(File file) {
		Process lsofProcess = null;
		try {
			lsofProcess = new ProcessBuilder("lsof", "|", "grep", file.getAbsolutePath()).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(lsofProcess.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// lsof output lines will contain absolute path
					// if the file is still open, otherwise no lines will be output.
					if (line.contains(file.getAbsolutePath())) {
						reader.close();
						lsofProcess.destroy();
						return false;
					}
				}

				return true;
			}
		}
		catch (Exception ex) {
			_logger.error(_resources.getString("SoftwareWatcher.is-file-open-check.fail", file.getName()));
			// When the check itself fails the file is treated as closed, so processing goes ahead
			// instead of waiting.
			return true;
		}
		finally {
			if (lsofProcess != null) {
				lsofProcess.destroy();
			}
		}
	}

	/**
	 * Ignore signature files.
	 */
	private boolean isSignatureFile(File file) {
		if (file == null || file.isDirectory()) {
			return false;
		}
		return file.getName().toLowerCase().endsWith(".sig");
	}

	/**
	 * Whether the package has a valid structure.
	 * 
	 * @return Whether the package has a valid structure.
	 */
	private boolean hasValidStructure(Path softwarePackage) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Validating structure of " + softwarePackage.getFileName());
		}

		boolean foundInstallScript = false;

		try (ZipFile zipFile = new ZipFile(softwarePackage.toFile())) {
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry entry = zipEntries.nextElement();
				if (_logger.isDebugEnabled()) {
					_logger.debug("\t" + entry.getName());
				}

				// Entries are resolved against WATCH_PATH only to test containment; extraction
				// itself goes to the installer data path.
				Path resolvedPath = WATCH_PATH.resolve(entry.getName()).normalize();
				if (_logger.isDebugEnabled()) {
					_logger.debug("\tResolved path: " + resolvedPath);
				}
				// Ensure resolved path is under above WATCH_PATH. This is to prevent entries like "../../test" which
				// escape the extraction folder.
				if (!resolvedPath.startsWith(WATCH_PATH.normalize())) {
					_logger.error(_resources.getString("SoftwareWatcher.package.entry.illegal", softwarePackage.getFileName(),
							entry.getName()));
					InstallerUtils.deleteFile(softwarePackage);
					return false;
				}

				// Only the first entry matching <folder>/install/install.sh is used as the install script.
				if (!foundInstallScript
						&& entry.getName().toLowerCase().matches(INSTALL_SCRIPT_ZIP_ENTRY_PATTERN)
						&& !entry.isDirectory()) {
					if (_logger.isDebugEnabled()) {
						_logger.debug("Install script found: " + entry);
					}

					// Kept in a field and read by installPackage, so a zip package must pass this
					// validation before it is installed.
					installScriptPathString = entry.getName();
					foundInstallScript = true;

					// A first install script under the "machine/" folder rejects the whole
					// package; the name is lower-cased before both this test and the pattern
					// match.
					if (entry.getName().toLowerCase().startsWith(PM_INSTALL_PATH)) {
						_logger.error(_resources.getString("SoftwareWatcher.package.machine.install.script", softwarePackage.getFileName()));

						InstallerUtils.deleteFile(softwarePackage);
						return false;
					}
				}
			}

			if (!foundInstallScript) {
				_logger.error(_resources.getString("SoftwareWatcher.package.missing.install.script", softwarePackage.getFileName()));

				InstallerUtils.deleteFile(softwarePackage);
				return false;
			}

		} catch (IOException e) {
			_logger.error(_resources.getString("SoftwareWatcher.package.validate.error", softwarePackage), e);
			return false;
		}

		return true;
	}

	/**
	 * Get the signature file associated with this package.
	 * 
	 * @return The signature file, or null if it does not appear within the wait duration.
	 */
	private File getSignatureFile(Path softwarePackage) {
		File signatureFile = new File(softwarePackage.toString() + ".sig");

		if (_logger.isDebugEnabled()) {
			_logger.debug("Looking for signature file " + signatureFile.getName());
		}

		// Hold for the signature file to appear.
		boolean found = signatureFile.exists() && !signatureFile.isDirectory();
		// The duration is in seconds; with 30 the watcher polls about once a second for up to 30
		// seconds.
		long endTime = System.currentTimeMillis() + this.signatureFileWaitDuration * 1000;
		while (System.currentTimeMillis() < endTime && !found) {
			found = signatureFile.exists() && !signatureFile.isDirectory();

			// An interrupt here is logged and the wait continues until the deadline.
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				_logger.error(_resources.getString("SoftwareWatcher.package.signature.check.error", signatureFile.getName(),
						softwarePackage.getFileName()),
						e);
			}
		}

		return found ? signatureFile : null;
	}

	/**
	 * Validate the package against its signature file.
	 * 
	 * @return The signature file properties, or null if no validator is set or validation fails.
	 */
	private Properties getValidatedSignatureProperties(File softwarePackage, File signatureFile) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Validating integrity of " + softwarePackage.getName());
		}

		// Without a validator every package fails verification; nothing is installed unsigned.
		if (this.signatureValidator == null) {
			_logger.error(_resources.getString("SoftwareWatcher.no.validator"));
			return null;
		}

		return this.signatureValidator.validate(softwarePackage, signatureFile);
	}

	/**
	 * Unzip the package.
	 * 
	 * @param softwarePackage
	 *            The zip file to extract.
	 */
	private boolean unzipPackage(Path softwarePackage) {
		String fileName = softwarePackage.getFileName().toString();
		// Assumes a ".zip" suffix of four characters: "app.zip" extracts into
		// APPDATA_INSTALLER_PATH/app, the same root installPackage and cleanUp compute.
		String packageName = fileName.substring(0, fileName.length() - ".zip".length());

		if (_logger.isDebugEnabled()) {
			_logger.debug("Extracting software package " + fileName);
		}

		// Unzip the package.
		if (!ZipFileUtils.unzip(softwarePackage.toFile(), APPDATA_INSTALLER_PATH.resolve(packageName))) {
			_logger.error(_resources.getString("SoftwareWatcher.package.extraction.error", softwarePackage.getFileName()));

			InstallerUtils.deleteFile(softwarePackage);

			return false;
		}

		return true;
	}

	/**
	 * Install the package by running the install script.
	 * 
	 * @param softwarePackage
	 *            The extracted zip file to install.
	 * @return true if the installation script exits with code 0, false if it cannot be started or exits with another code.
	 */
	private boolean installPackage(Path softwarePackage) {
		String packageFileName = softwarePackage.getFileName().toString();
		// Must derive the same root as unzipPackage, or the install script is looked up in the
		// wrong folder.
		String packageName = packageFileName.substring(0, packageFileName.length() - ".zip".length());
		Path extractedRoot = APPDATA_INSTALLER_PATH.resolve(packageName);

		if (_logger.isDebugEnabled()) {
			_logger.debug("Installing software package " + packageName);
		}

		// Mark the installation script as executable.
		Path installScriptPath = extractedRoot.resolve(installScriptPathString);
		// Executable for all users, not only the owner, so the script can start whichever account
		// runs it.
		installScriptPath.toFile().setExecutable(true, false);

		// Run the installation script.
		ProcessBuilder pb = new ProcessBuilder(installScriptPathString, InstallerConstants.PREDIX_MACHINE_DATA_ROOT,
				extractedRoot.toString(), packageName);
		pb.directory(extractedRoot.toFile());
		// Merging stderr into stdout lets one reader drain all output, so the script cannot block
		// on a full error pipe.
		pb.redirectErrorStream(true);

		Process installProcess = null;
		try {
			installProcess = pb.start();
		} catch (Exception e) {
			_logger.error(_resources.getString("SoftwareWatcher.install.error"), e);

			return false;
		}
		try {
			BufferedReader output = new BufferedReader(new InputStreamReader(installProcess.getInputStream()));
			String line = null;
			// Output is read to the end before waitFor, so the process is never left blocked
			// writing to an unread pipe.
			while ((line = output.readLine()) != null) {
				_logger.info("Install log: " + line);
			}
		} catch (IOException e) {
			_logger.warn(_resources.getString("SoftwareWatcher.install.log.error"), e);
		}
		try {
			installProcess.waitFor();
		} catch (InterruptedException e) {
			_logger.error(_resources.getString("SoftwareWatcher.install.error"), e);
		}
		// exitValue throws if the process is still running, which can happen when waitFor was
		// interrupted.
		int exitCode = installProcess.exitValue();
		if (exitCode != 0) {
			_logger.error(_resources.getString("SoftwareWatcher.install.failed", exitCode));

			return false;
		}
		_logger.info(_resources.getString("SoftwareWatcher.install.success"));

		return true;
	}

	/**
	 * Clean up the temporary install files.
	 * 
	 * @param packagePath
	 *            The software package to delete.
	 */
	private void cleanUp(Path packagePath) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Removing temporary files");
		}

		// Delete the package file.
		InstallerUtils.deleteFile(packagePath);

		String fileName = packagePath.getFileName().toString();
		boolean isZipFile = fileName.endsWith(".zip");
		// Delete temporary files.
		String packageName = fileName.substring(0, fileName.length() - (isZipFile ? ".zip".length() : TAR_GZ_FILE_EXTENSION.length()));
		Path extractedRoot = APPDATA_INSTALLER_PATH.resolve(packageName);

		InstallerUtils.deleteDirectory(extractedRoot.toFile());
	}

	/**
	 * Write a success operation.
	 * 
	 * @param packagePath
	 *            File path of the package.
	 * @param status
	 *            Status of the operation.
	 */
	private void writeSuccessJson(Path packagePath, InstallerStatus status) {
		List<String> lines = new ArrayList<String>();
		lines.add("{");
		lines.add("\t\"status\" : \"success\",");
		lines.add("\t\"errorcode\" : " + status.getStatusCode() + ",");
		lines.add("\t\"message\" : \"" + status.getStatusMessage() + "\"");
		lines.add("}");

		this.writeJson(packagePath, status, lines);
	}

	/**
	 * Write a delivered operation.
	 * 
	 * @param packagePath
	 *            File path of the package.
	 * @param status
	 *            Status of the operation.
	 */
	private void writeDeliveredJson(Path packagePath, InstallerStatus status) {
		List<String> lines = new ArrayList<String>();
		lines.add("{");
		lines.add("\t\"status\" : \"delivered\",");
		lines.add("\t\"errorcode\" : " + status.getStatusCode() + ",");
		lines.add("\t\"message\" : \"" + status.getStatusMessage() + "\"");
		lines.add("}");

		this.writeJson(packagePath, status, lines);
	}

	/**
	 * Write a failure operation.
	 * 
	 * @param packagePath
	 *            File path of the package.
	 * @param error
	 *            Status of the operation.
	 */
	private void writeFailureJson(Path packagePath, InstallerStatus error) {
		List<String> lines = new ArrayList<String>();
		lines.add("{");
		lines.add("\t\"status\" : \"failure\",");
		lines.add("\t\"errorcode\" : " + error.getStatusCode() + ",");
		lines.add("\t\"message\" : \"" + error.getStatusMessage() + "\"");
		lines.add("}");

		this.writeJson(packagePath, error, lines);
	}

	/**
	 * Write a JSON operation.
	 * 
	 * @param packagePath
	 *            File path of the package.
	 * @param error
	 *            Status of the operation.
	 * @param lines
	 *            Lines of the JSON object.
	 */
	private void writeJson(Path packagePath, InstallerStatus error, List<String> lines) {
		String packageFileName = packagePath.getFileName().toString();
		boolean isZipFile = packageFileName.endsWith(".zip");
		// Add a *.json to the package name.
		String packageName = packageFileName.substring(0, packageFileName.length() - (isZipFile ? ".zip".length() : 3));
		String statusFileName = packageName + ".json";
		Path statusFilePath = APPDATA_AIRSYNC_PATH.resolve(statusFileName);
		try {
			// Delete any old status file with the same name.
			if (statusFilePath.toFile().exists()) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Removing old status file " + statusFilePath.getFileName());
				}
				statusFilePath.toFile().delete();
			}

			Path parentPath = statusFilePath.getParent();
			// The status folder does not exist. Create it.
			if (!parentPath.toFile().exists()) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Creating folder " + parentPath + " for status file.");
				}
				parentPath.toFile().mkdirs();
			}
			if (_logger.isDebugEnabled()) {
				_logger.debug("Writing status to " + statusFilePath.getFileName());
			}
			// Write failures are only logged; the caller is not told the status was lost.
			Files.write(statusFilePath, lines, Charset.forName("UTF-8"));
		} catch (Exception e) {
			_logger.warn(_resources.getString("SoftwareWatcher.status.file.write.error"), e);
		}
	}

	/**
	 * Set the wait duration for software which is missing a signature file.
	 * 
	 * @param duration
	 *            Wait duration in seconds.
	 */
	public void setSignatureFileWaitDuration(int duration) {
		this.signatureFileWaitDuration = duration;
	}

	/**
	 * Set the software signature validator.
	 * 
	 * @param validator
	 *            Signature validator
	 */
	public void setSignatureValidator(SignatureValidator validator) {
		this.signatureValidator = validator;
	}

	/**
	 * Hooks the application manager into the SoftwareWatcher
	 * 
	 * @param appManager
	 */
	public void setAppManager(IAppManager appManager) {
		this.appManager = appManager;
	}

}
