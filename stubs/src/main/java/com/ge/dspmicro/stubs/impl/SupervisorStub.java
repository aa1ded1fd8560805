/*
 * Stand-in for the container supervisor's HTTP API, on the loopback port of the configuration
 * com.ge.dspmicro.stubs.supervisor. Every call must carry ?apikey= with the configured key. Images
 * and containers are kept in memory; no container runs. Starting a running container or stopping a
 * stopped one answers 304, and deleting a running container 409, as the Docker Engine API does.
 */
package com.ge.dspmicro.stubs.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.metatype.Configurable;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

@Component(name = "com.ge.dspmicro.stubs.supervisor", configurationPolicy = ConfigurationPolicy.require, provide = {})
public class SupervisorStub extends StubServer {
	static final String RUNNING = "Up Less than a second";
	static final String EXITED = "Exited (0) Less than a second ago";

	interface Config {
		int port();

		String apiKey();
	}

	private Config config;
	private final Set<String> images = Collections.synchronizedSet(new HashSet<String>());
	/** Id to {Id, Image, Status, Names}, as the supervisor lists them. */
	private final Map<String, Map<String, Object>> containers = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());

	@Activate
	public void activate(Map<String, Object> properties) throws Exception {
		config = Configurable.createConfigurable(Config.class, properties);
		start(config.port());
	}

	@Deactivate
	public void deactivate() {
		stop();
	}

	@Override
	void serve(HttpExchange exchange) throws Exception {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		if (!config.apiKey().equals(query.get("apikey"))) {
			send(exchange, 401, "Unauthorized");
			return;
		}
		String[] path = exchange.getRequestURI().getPath().split("/");
		String call = exchange.getRequestMethod() + " " + (path.length > 3 ? path[2] + "/" + path[3] : path[path.length - 1]);
		String last = path[path.length - 1];
		Map<String, Object> container = path.length > 3 ? containers.get(path[3]) : null;
		if ("GET containers".equals(call)) {
			List<Map<String, Object>> list = new ArrayList<>();
			synchronized (containers) {
				for (Map<String, Object> c : containers.values()) {
					if ("1".equals(query.get("all")) || RUNNING.equals(c.get("Status"))) {
						list.add(c);
					}
				}
			}
			sendJson(exchange, 200, list);
		} else if ("POST images/load".equals(call)) {
			List<String> loaded = load(body(exchange));
			images.addAll(loaded);
			sendJson(exchange, 200, Collections.singletonMap("loaded", loaded));
		} else if ("POST containers/create".equals(call) || "POST containers/update".equals(call)) {
			Map<?, ?> request = mapper.readValue(body(exchange), Map.class);
			Map<String, Object> old = containers.get(query.get("oldContainerId"));
			if (!images.contains(request.get("Image")) || (call.endsWith("update") && old == null)) {
				send(exchange, 404, "No such image or container");
				return;
			}
			Map<String, Object> created = new LinkedHashMap<>();
			created.put("Id", UUID.randomUUID().toString().replace("-", ""));
			created.put("Image", request.get("Image"));
			created.put("Status", call.endsWith("update") ? RUNNING : "Created");
			created.put("Names", Collections.singletonList("/" + (request.get("Name") == null ? created.get("Id") : request.get("Name"))));
			created.put("HostConfig", request.get("HostConfig"));
			if (old != null) {
				containers.remove(old.get("Id"));
			}
			containers.put((String) created.get("Id"), created);
			sendJson(exchange, 200, Collections.singletonMap("Id", created.get("Id")));
		} else if (container != null && "POST".equals(exchange.getRequestMethod()) && ("start".equals(last) || "stop".equals(last))) {
			if ("start".equals(last) == RUNNING.equals(container.get("Status"))) {
				send(exchange, 304, "");
				return;
			}
			container.put("Status", "start".equals(last) ? RUNNING : EXITED);
			send(exchange, 200, "OK");
		} else if (container != null && "DELETE".equals(exchange.getRequestMethod()) && path[2].equals("containers")) {
			if (RUNNING.equals(container.get("Status"))) {
				send(exchange, 409, "Container is running");
				return;
			}
			containers.remove(path[3]);
			send(exchange, 200, "OK");
		} else if ("DELETE".equals(exchange.getRequestMethod()) && path.length > 3 && path[2].equals("images")) {
			send(exchange, images.remove(exchange.getRequestURI().getPath().substring("/v1/images/".length())) ? 200 : 404, "");
		} else {
			send(exchange, 404, "Not found");
		}
	}

	/** The repo tags of the manifest.json inside a saved image archive. */
	private static List<String> load(byte[] archive) throws Exception {
		List<String> tags = new ArrayList<>();
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(archive)))) {
			for (TarArchiveEntry entry; (entry = tar.getNextTarEntry()) != null;) {
				if ("manifest.json".equals(entry.getName())) {
					for (Map<?, ?> image : mapper.readValue(tar, Map[].class)) {
						for (Object tag : (List<?>) image.get("RepoTags")) {
							tags.add((String) tag);
						}
					}
					break;
				}
			}
		}
		return tags;
	}
}
