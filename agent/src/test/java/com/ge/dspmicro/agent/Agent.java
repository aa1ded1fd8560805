package com.ge.dspmicro.agent;

import com.ge.dspmicro.agent.appmgmt.impl.resin.ResinAppManager;
import com.ge.dspmicro.agent.installer.api.InstallerConstants;
import com.ge.dspmicro.agent.installer.api.InstallerUtils;
import com.ge.dspmicro.agent.installer.impl.InstallerService;
import com.ge.dspmicro.httpclient.impl.Machine;
import com.ge.dspmicro.stubs.impl.SupervisorStub;
import com.ge.dspmicro.stubs.testing.Osgi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The agent bundle's components joined as the container joins them, with the supervisor that the
 * surefire settings name, started once for all the tests.
 */
public class Agent {
	/**
	 * One instance per test JVM, shared by every test class, so the data root and the supervisor
	 * port are set up only once.
	 */
	private static Agent agent;

	public final File root = new File(InstallerConstants.PREDIX_MACHINE_DATA_ROOT);
	public final Machine machine;
	public final SupervisorStub supervisor = new SupervisorStub();
	public final ResinAppManager apps = new ResinAppManager();
	public final InstallerService installer = new InstallerService();
	public final Osgi installerOsgi = new Osgi();

	/**
	 * Synchronized so two test classes starting together cannot build two agents on the same port.
	 * If the constructor throws, agent stays null and the next call tries again.
	 */
	public static synchronized Agent get() throws Exception {
		if (agent == null) {
			agent = new Agent();
		}
		return agent;
	}

	private Agent() throws Exception {
		// Wiping the root first means files left by an earlier run never reach the installer's
		// watcher.
		InstallerUtils.deleteDirectory(root);
		for (String dir : new String[] { "installations", "appdata/installer", "appdata/airsync", "staging" }) {
			new File(root, dir).mkdirs();
		}
		machine = new Machine(new File(root, "staging"), "CLIENT_CREDENTIALS");
		// Port 48584 and test-key must match the URL in containers() and the reactivation in
		// ResinAppManagerTest.
		supervisor.activate(Machine.map("port", 48584, "apiKey", "test-key"));
		apps.setHttpClientFactory(machine.httpClient);
		// init runs after the supervisor is up; ResinAppManagerTest covers the other path, with
		// the supervisor down during init.
		apps.init();
		// the machine's own container, which runs before the agent does
		apps.installAndStart("machine", image("machine", "predixmachine-agent:1.0"));
		apps.savePredixMachineInfo();
		installer.setSecurityUtils(Machine.SECURITY);
		installer.setClientIdentity(machine.identity);
		installer.setHttpClient(machine.httpClient);
		installer.setAppManager(apps);
		// Activated last, once every service it uses is set.
		installer.activate(installerOsgi.context());
		Thread.sleep(1000); // the watcher registers its folder on its own thread
	}

	/** The id of the machine's own container, as ResinAppManager finds it. */
	public String machineContainer() throws Exception {
		for (Map<String, Object> c : containers()) {
			// The first container whose image contains predixmachine- is taken; null when none
			// matches.
			if (c.get("Image").toString().contains("predixmachine-")) {
				return (String) c.get("Id");
			}
		}
		return null;
	}

	/** The supervisor's containers, as it lists them. */
	@SuppressWarnings("unchecked")
	public Map<String, Object>[] containers() throws Exception {
		// all=1 makes the list include stopped containers, which the tests expect to see as
		// Exited.
		return new ObjectMapper().readValue(new java.net.URL("http://127.0.0.1:48584/v1/containers?all=1&apikey=test-key"),
				Map[].class);
	}

	/** A saved image archive whose manifest.json names the repo tag, or with no manifest when null. */
	public File image(String name, String repoTag) throws IOException {
		File file = new File(root, "staging/" + name + ".tar.gz");
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			// For web:1.0 the manifest is
			// [{"Config":"c.json","RepoTags":["web:1.0"],"Layers":[]}].
			String manifest = "[{\"Config\":\"c.json\",\"RepoTags\":[\"" + repoTag + "\"],\"Layers\":[]}]";
			byte[] data = (repoTag == null ? "{}" : manifest).getBytes(StandardCharsets.UTF_8);
			// With a null tag the single entry is c.json holding {}, so the archive has no
			// manifest.json.
			TarArchiveEntry entry = new TarArchiveEntry(repoTag == null ? "c.json" : "manifest.json");
			// The size must be set before the entry is put, since the tar header carries it.
			entry.setSize(data.length);
			tar.putArchiveEntry(entry);
			tar.write(data);
			tar.closeArchiveEntry();
		}
		return file;
	}

	/** Approves the package at the cloud stand-in with the line "KIND NAME VERSION HASH EXTRA". */
	public void approve(String kind, String name, String version, File file, String extra) throws Exception {
		// The hash is the Base64 of the SHA-256 digest, 44 characters. With extra "device-7 r3"
		// the line ends in HASH device-7 r3.
		String line = kind + " " + name + " " + version + " " + hash(file) + (extra == null ? "" : " " + extra) + "\n";
		// APPEND without CREATE needs the approved file to exist already. Every call adds a line
		// and earlier approvals stay.
		Files.write(machine.approved.toPath(), line.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
	}

	public static String hash(File file) throws Exception {
		return java.util.Base64.getEncoder().encodeToString(
				java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
	}

	/**
	 * Replaces any earlier content of the file.
	 */
	public static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
