/*
 * Drives the shared ResinAppManager from Agent.get() against the supervisor on port 48584, and
 * checks each outcome by reading the supervisor's container list back. Installs replace the
 * container of the same repository, while start, stop and delete go by id. The machine's own
 * container is shielded and updated apart, and refused calls raise AppManagerException. All tests
 * share one agent and supervisor, so containers left by one test remain in the list the others
 * read.
 */
package com.ge.dspmicro.agent.appmgmt.impl.resin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.agent.Agent;
import com.ge.dspmicro.agent.appmgmt.api.AppManagerException;
import com.ge.dspmicro.httpclient.impl.Machine;

import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResinAppManagerTest {
	private static Agent agent;
	private static ResinAppManager apps;

	@BeforeClass
	public static void start() throws Exception {
		agent = Agent.get();
		apps = agent.apps;
	}

	/**
	 * Finds a container by id in the supervisor's current list. Null means it no longer exists,
	 * which the replace and delete checks rely on.
	 */
	private static Map<String, Object> container(String id) throws Exception {
		for (Map<String, Object> c : agent.containers()) {
			if (c.get("Id").equals(id)) {
				return c;
			}
		}
		return null;
	}

	@Test
	public void installAndStartCreatesOrReplacesTheRepositorysContainer() throws Exception {
		// A first install of web:1.0 gives a running container named /web with host networking and
		// an unless-stopped restart policy.
		String id = apps.installAndStart("web", agent.image("web1", "web:1.0"));
		Map<String, Object> created = container(id);
		assertEquals("web:1.0", created.get("Image"));
		assertTrue(created.get("Status").toString().startsWith("Up"));
		assertEquals("[/web]", created.get("Names").toString());
		assertEquals("{NetworkMode=host, RestartPolicy={name=unless-stopped, MaximumRetryCount=0}}",
				created.get("HostConfig").toString());

		// The name argument is not used here. web:2.0 shares the repository web with the running
		// container, so that one is removed and the new one takes over the name /web.
		String newId = apps.installAndStart("ignored", agent.image("web2", "web:2.0"));
		assertNotEquals(id, newId);
		assertNull(container(id));
		assertEquals("web:2.0", container(newId).get("Image"));
		assertEquals("[/web]", container(newId).get("Names").toString());

		// Repo tags with a registry host and port, whose first colon belongs to the port, still
		// install and run under their full image names.
		String other = apps.installAndStart("other", agent.image("other1", "localhost:5000/other:1.0"));
		String web = apps.installAndStart("registryweb", agent.image("web3", "localhost:5000/web:1.0"));
		assertEquals("localhost:5000/other:1.0", container(other).get("Image"));
		assertEquals("localhost:5000/web:1.0", container(web).get("Image"));
	}

	@Test
	public void theMachinesOwnContainerIsUpdatedApartWhenNotFoundAtStart() throws Exception {
		// A second manager whose init runs while the supervisor is down, so at start it never
		// learns which container is the machine's own.
		ResinAppManager late = new ResinAppManager();
		late.setHttpClientFactory(agent.machine.httpClient);
		agent.supervisor.deactivate();
		try {
			late.init(); // the supervisor is not up yet
		} finally {
			// Restarted in finally, so later tests find the supervisor even if init throws.
			agent.supervisor.activate(Machine.map("port", 48584, "apiKey", "test-key"));
		}
		// The empty id shows the machine's update was handed off. The loop then polls up to 100
		// times at 100 ms, about ten seconds, for the new image.
		assertEquals("", late.installAndStart("machine", agent.image("machine3", "predixmachine-agent:3.0")));
		for (int i = 0; i < 100 && !"predixmachine-agent:3.0".equals(container(agent.machineContainer()).get("Image")); i++) {
			Thread.sleep(100);
		}
		assertEquals("predixmachine-agent:3.0", container(agent.machineContainer()).get("Image"));
	}

	@Test
	public void containersAreStartedStoppedAndDeletedById() throws Exception {
		String id = apps.installAndStart("db", agent.image("db1", "other/db:1.0"));
		apps.stopContainer(id);
		assertTrue(container(id).get("Status").toString().startsWith("Exited"));
		// A stop of an already stopped container must pass without an exception.
		apps.stopContainer(id); // the supervisor would answer 304 to a second stop
		apps.startContainer(id);
		assertTrue(container(id).get("Status").toString().startsWith("Up"));
		apps.deleteContainer(id); // the supervisor refuses to delete a running container
		assertNull(container(id));
		// Stop and delete of an unknown id are expected to pass quietly, unlike start of one,
		// which refusedCallsThrowWithStatusAndBody expects to throw.
		apps.stopContainer("unknown");
		apps.deleteContainer("unknown");
		apps.deleteImage("other/db:1.0");
	}

	@Test
	public void theMachinesOwnContainerIsNeitherStoppedNorDeleted() throws Exception {
		// Records the machine's own container before the protected calls are tried.
		apps.savePredixMachineInfo();
		String id = agent.machineContainer();
		try {
			apps.stopContainer(id);
			fail("the machine container was stopped");
		} catch (AppManagerException expected) {
		}
		try {
			apps.deleteContainer(id);
			fail("the machine container was deleted");
		} catch (AppManagerException expected) {
		}
		// Both refusals must leave the machine's container running.
		assertTrue(container(id).get("Status").toString().startsWith("Up"));
	}

	@Test
	public void containerInfoIsSentWithRunningOrStopped() throws Exception {
		// The sent list reports the stopped container as Stopped and the running machine container
		// as Running, rather than the supervisor's Exited and Up.
		String id = apps.installAndStart("info", agent.image("info1", "info:1.0"));
		apps.stopContainer(id);
		String info = apps.getContainerInfo(new URL(agent.machine.cloudUrl + "/containers"));
		assertTrue(info, info.contains("{\"Id\":\"" + id + "\",\"Image\":\"info:1.0\",\"Status\":\"Stopped\",\"Names\":[\"/info\"]}"));
		assertTrue(info, info.contains("\"Status\":\"Running\""));
		// Reading the URL back shows the receiver kept exactly the JSON that getContainerInfo
		// returned.
		try (Scanner kept = new Scanner(new URL(agent.machine.cloudUrl + "/containers").openStream(), "UTF-8")) {
			assertEquals(info, kept.useDelimiter("\\A").next());
		}
		// A URL that refuses the list makes getContainerInfo return null instead of throwing.
		assertNull(apps.getContainerInfo(new URL(agent.machine.cloudUrl + "/nowhere")));
	}

	@Test
	public void refusedCallsThrowWithStatusAndBody() throws Exception {
		// The exception message must carry both the HTTP status and the reply body, here 404 and
		// "Not found".
		try {
			apps.startContainer("unknown");
			fail("an unknown container was started");
		} catch (AppManagerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404") && e.getMessage().contains("Not found"));
		}
		try {
			apps.deleteImage("never:loaded");
			fail("an unknown image was deleted");
		} catch (AppManagerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
		try {
			// The image archive holds only c.json, so there is no repo tag to install.
			apps.installAndStart("none", agent.image("none", null));
			fail("an archive without manifest.json was installed");
		} catch (AppManagerException expected) {
		}
	}
}
