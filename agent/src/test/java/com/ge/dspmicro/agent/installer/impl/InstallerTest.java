/*
 * Exercises the installer end to end through its watched installations folder. Each test builds a
 * zip or image package in staging, optionally appends its hash to the approval list, writes a .sig
 * beside it and moves the package in. It then waits for the install script's output or for the
 * JSON status file under appdata/airsync. Covered are extraction and script runs, structural and
 * verification failures with their codes, and the configurable signature wait. Container packages
 * going to the app manager, configuration signatures with device and revision, and bindings
 * replaced while active are covered as well.
 */
package com.ge.dspmicro.agent.installer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.agent.Agent;
import com.ge.dspmicro.agent.installer.api.InstallerConstants;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.stubs.impl.ClientIdentityStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class InstallerTest {
	/**
	 * Writes its three arguments, joined by "|", into installed-<third>.txt inside the folder
	 * named first. The first test shows them to be the data root, the extracted folder and the app
	 * name.
	 */
	private static final String INSTALL_SCRIPT = "#!/bin/sh\necho \"$1|$2|$3\" > \"$1/installed-$3.txt\"\n";
	private static Agent agent;

	@BeforeClass
	public static void start() throws Exception {
		agent = Agent.get();
	}

	/** A zip package in the staging folder with the entries, name then content. */
	private static File zip(String name, String... entries) throws Exception {
		// Built in staging, so the package reaches the watched folder only whole, through the move
		// in drop.
		File file = new File(agent.root, "staging/" + name + ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries alternate name and content; an odd count throws
			// ArrayIndexOutOfBoundsException on the missing content.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	private static String sig(String appName, String version, String type) {
		return "appName=" + appName + "\nversion=" + version + "\npackageType=" + type + "\n";
	}

	/** Drops the signature file, when given, then moves the package into the watched folder. */
	private static void drop(File pkg, String sig) throws Exception {
		File watched = InstallerConstants.PM_PATH_INSTALLATIONS.toFile();
		// The signature is written first so it is already present when the package appears. A null
		// sig checks the missing-signature paths.
		if (sig != null) {
			Agent.write(new File(watched, pkg.getName() + ".sig"), sig);
		}
		Files.move(pkg.toPath(), new File(watched, pkg.getName()).toPath());
	}

	/** Waits for the status file of the package and returns it. */
	private static String status(String name) throws Exception {
		// The status file takes the package name less its last extension. The image cache.tar.gz
		// therefore reports as cache.tar.json, hence status("cache.tar").
		File file = InstallerConstants.PM_PATH_APPDATA_AIRSYNC.resolve(name + ".json").toFile();
		// Polls up to 300 times at 100 ms, about thirty seconds.
		for (int i = 0; i < 300 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		// A short pause after the file appears so its content is complete before reading.
		Thread.sleep(100);
		String status = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Removed so a later package of the same name cannot match a stale status.
		file.delete();
		// Whitespace is collapsed, so the expected JSON needn't match the writer's line breaks and
		// indentation.
		return status.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Also pins each status's numeric code, so for example INVALID_STRUCTURE must stay 24.
	 */
	private static String failure(int code, InstallerStatus status) {
		assertEquals(code, status.getStatusCode());
		return "{ \"status\" : \"failure\", \"errorcode\" : " + code + ", \"message\" : \"" + status.getStatusMessage() + "\" }";
	}

	@Test
	public void zipPackageIsExtractedInstalledAndRemoved() throws Exception {
		File pkg = zip("app1", "app1/install/install.sh", INSTALL_SCRIPT, "app1/readme.txt", "hello");
		agent.approve("app", "app1", "1.0.0", pkg, null);
		drop(pkg, sig("app1", "1.0.0", "application"));
		File installed = new File(agent.root, "installed-app1.txt");
		for (int i = 0; i < 300 && !installed.exists(); i++) {
			Thread.sleep(100);
		}
		String root = agent.root.getPath();
		// For the root /r, the script got /r, /r/appdata/installer/app1 and app1.
		assertEquals(root + "|" + root + "/appdata/installer/app1|app1\n",
				new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8));
		// Waits up to five seconds for the extracted folder to be cleaned up after the install.
		for (int i = 0; i < 50 && InstallerConstants.PM_PATH_APPDATA_INSTALLER.resolve("app1").toFile().exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(!InstallerConstants.PM_PATH_APPDATA_INSTALLER.resolve("app1").toFile().exists());
		assertTrue(!InstallerConstants.PM_PATH_INSTALLATIONS.resolve("app1.zip").toFile().exists());
	}

	@Test
	public void failingZipPackagesGetTheirStatus() throws Exception {
		String invalid = failure(24, InstallerStatus.INVALID_STRUCTURE);
		// There is no install/install.sh in the package, so its structure is invalid (24).
		drop(zip("noscript", "noscript/run.sh", INSTALL_SCRIPT), null);
		assertEquals(invalid, status("noscript"));
		// A zip package named machine is refused as invalid, even with a proper script.
		drop(zip("machine", "machine/install/install.sh", INSTALL_SCRIPT), null);
		assertEquals(invalid, status("machine"));
		// The entry ../../escaped.sh resolves outside the extraction folder, so unzipping stops
		// and the package fails with 24.
		drop(zip("escape", "escape/install/install.sh", INSTALL_SCRIPT, "../../escaped.sh", "x"), null);
		assertEquals(invalid, status("escape"));

		String unverified = failure(22, InstallerStatus.VERIFICATION_FAILED);
		File pkg = zip("noversion", "noversion/install/install.sh", INSTALL_SCRIPT);
		agent.approve("app", "noversion", "1.0.0", pkg, null);
		// The signature lacks a version, so verification fails (22) even though the package is
		// approved.
		drop(pkg, "appName=noversion\npackageType=application\n");
		assertEquals(unverified, status("noversion"));
		pkg = zip("badversion", "badversion/install/install.sh", INSTALL_SCRIPT);
		// A two-part version fails verification even when approval and signature agree on it,
		// while 1.0.0 elsewhere passes.
		agent.approve("app", "badversion", "1.0", pkg, null);
		drop(pkg, sig("badversion", "1.0", "application"));
		assertEquals(unverified, status("badversion"));
		// Signed but never approved.
		drop(zip("unapproved", "unapproved/install/install.sh", INSTALL_SCRIPT), sig("unapproved", "1.0.0", "application"));
		assertEquals(unverified, status("unapproved"));
		pkg = zip("notype", "notype/install/install.sh", INSTALL_SCRIPT);
		agent.approve("app", "notype", "1.0.0", pkg, null);
		// The signature lacks a packageType.
		drop(pkg, "appName=notype\nversion=1.0.0\n");
		assertEquals(unverified, status("notype"));

		// The script exits with 3, so execution fails (51).
		pkg = zip("fails", "fails/install/install.sh", "#!/bin/sh\nexit 3\n");
		agent.approve("app", "fails", "1.0.0", pkg, null);
		drop(pkg, sig("fails", "1.0.0", "application"));
		assertEquals(failure(51, InstallerStatus.EXECUTION_FAILED), status("fails"));
	}

	@Test
	public void theWaitSettingBoundsTheWaitForTheSignature() throws Exception {
		// The value is taken as seconds, as the two-second lower bound below shows.
		agent.installerOsgi.properties.put(InstallerService.PROPKEY_SIGNATURE_FILE_WAIT_DURATION, "2");
		agent.installer.modified(agent.installerOsgi.context());
		try {
			long start = System.currentTimeMillis();
			drop(zip("nosig", "nosig/install/install.sh", INSTALL_SCRIPT), null);
			assertEquals(failure(21, InstallerStatus.NO_SIGNATURE), status("nosig"));
			long waited = System.currentTimeMillis() - start;
			// The lower bound proves the installer waited the full setting; the upper bound proves
			// it did not wait on past it.
			assertTrue(waited + " ms", waited >= 2000 && waited < 10000);
		} finally {
			// Removing the key and calling modified again restores the default wait for later
			// tests.
			agent.installerOsgi.properties.remove(InstallerService.PROPKEY_SIGNATURE_FILE_WAIT_DURATION);
			agent.installer.modified(agent.installerOsgi.context());
		}
	}

	@Test
	public void containerPackagesAreHandedToTheAppManager() throws Exception {
		// A saved image signed as container goes to the app manager and reports success with code
		// 0.
		File pkg = agent.image("cache", "cache:1.0");
		agent.approve("app", "cache", "1.0.0", pkg, null);
		drop(pkg, sig("cache", "1.0.0", "container"));
		assertEquals("{ \"status\" : \"success\", \"errorcode\" : 0, \"message\" : \""
				+ InstallerStatus.SUCCESS.getStatusMessage() + "\" }", status("cache.tar"));
		boolean running = false;
		for (Map<String, Object> c : agent.containers()) {
			// Strips the brackets of the names list, so ["/cache"] compares as /cache.
			running |= "/cache".equals(c.get("Names").toString().replaceAll("[\\[\\]]", "")) && c.get("Status").toString().startsWith("Up");
		}
		assertTrue(running);

		// Records the machine's own container, so the installer's app manager treats the update
		// below as the machine's.
		agent.apps.savePredixMachineInfo();
		pkg = agent.image("machine2", "predixmachine-agent:2.0");
		agent.approve("app", "machine", "2.0.0", pkg, null);
		drop(pkg, sig("machine", "2.0.0", "container"));
		// The machine's own image reports delivered with code 1 rather than success, since its
		// update completes later.
		assertEquals("{ \"status\" : \"delivered\", \"errorcode\" : 1, \"message\" : \""
				+ InstallerStatus.DELIVERED.getStatusMessage() + "\" }", status("machine2.tar"));
		// Polls up to ten seconds, so later tests see the machine container already on 2.0.
		for (int i = 0; i < 100 && !Arrays.toString(agent.containers()).contains("Image=predixmachine-agent:2.0"); i++) {
			Thread.sleep(100); // the update runs apart, after two seconds
		}

		// An image archive without manifest.json fails extraction (23).
		pkg = agent.image("broken", null);
		agent.approve("app", "broken", "1.0.0", pkg, null);
		drop(pkg, sig("broken", "1.0.0", "container"));
		assertEquals(failure(23, InstallerStatus.EXTRACTION_FAILED), status("broken.tar"));
	}

	@Test
	public void configurationPackagesAreVerifiedWithDeviceAndRevision() throws Exception {
		// Calls the validator directly, outside the watcher, to vary only the signature content.
		SignatureValidator validator = new SignatureValidator();
		validator.setVerificationUrl(agent.machine.identity.getYetiSignatureURL());
		validator.setHttpClient(agent.machine.httpClient);
		File pkg = zip("settings", "settings/install/install.sh", INSTALL_SCRIPT);
		// The extra words add the device id and the revision to the approval line.
		agent.approve("config", "settings", "1.2.3", pkg, "device-7 r3");
		File sig = new File(agent.root, "staging/settings.zip.sig");
		String config = sig("settings", "1.2.3", "configuration") + "deviceId=device-7\n";
		Agent.write(sig, config + "revision=r3\n");
		// Validation succeeds only when deviceId and revision both match the approval. A wrong
		// revision, no revision or no deviceId each yields null below.
		assertNotNull(validator.validate(pkg, sig));
		Agent.write(sig, config + "revision=r4\n");
		assertNull(validator.validate(pkg, sig));
		Agent.write(sig, config);
		assertNull(validator.validate(pkg, sig));
		Agent.write(sig, sig("settings", "1.2.3", "configuration") + "revision=r3\n");
		assertNull(validator.validate(pkg, sig));
	}

	@Test
	public void replacedIdentityAndHttpClientStayBound() throws Exception {
		ClientIdentityStub identity = new ClientIdentityStub();
		identity.activate(agent.machine.identity("CLIENT_CREDENTIALS", true));
		IHttpClient client = agent.machine.httpClient.createHttpClient();
		// Declarative Services binds a replacement before it unbinds the service replaced
		agent.installer.setClientIdentity(identity);
		// After this bind-then-unbind order, the installer must keep the new service and not clear
		// it on the old one's unbind. The package still reaching code 51 shows verification and
		// the script ran with the replacements.
		agent.installer.unsetClientIdentity(agent.machine.identity);
		agent.installer.setHttpClient(client);
		agent.installer.unsetHttpClient(agent.machine.httpClient);
		try {
			File pkg = zip("replaced", "replaced/install/install.sh", "#!/bin/sh\nexit 3\n");
			agent.approve("app", "replaced", "1.0.0", pkg, null);
			drop(pkg, sig("replaced", "1.0.0", "application"));
			assertEquals(failure(51, InstallerStatus.EXECUTION_FAILED), status("replaced"));
		} finally {
			// Restores the original identity and client in the same bind-then-unbind order for the
			// other tests.
			agent.installer.setClientIdentity(agent.machine.identity);
			agent.installer.unsetClientIdentity(identity);
			agent.installer.setHttpClient(agent.machine.httpClient);
			agent.installer.unsetHttpClient(client);
		}
	}
}
