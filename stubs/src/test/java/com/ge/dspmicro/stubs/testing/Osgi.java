/*
 * Dynamic proxies answer for the component context, bundle context and bundle through one handler
 * that returns the shared properties and records each registered service with its properties;
 * static helpers find a free port and make a keystore.
 */
package com.ge.dspmicro.stubs.testing;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * The parts of the framework that a component sees, for tests: its properties, and a bundle
 * context that keeps the services registered through it.
 */
public class Osgi implements InvocationHandler {
	public final Hashtable<String, Object> properties = new Hashtable<>();
	public final Map<Object, Dictionary<?, ?>> registered = Collections.synchronizedMap(new LinkedHashMap<Object, Dictionary<?, ?>>());

	public ComponentContext context() {
		return proxy(ComponentContext.class, this);
	}

	/** The services registered under the type, with their properties. */
	public <T> Map<T, Dictionary<?, ?>> registered(Class<T> type) {
		Map<T, Dictionary<?, ?>> found = new LinkedHashMap<>();
		synchronized (registered) {
			for (Map.Entry<Object, Dictionary<?, ?>> e : registered.entrySet()) {
				if (type.isInstance(e.getKey())) {
					found.put(type.cast(e.getKey()), e.getValue());
				}
			}
		}
		return found;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "getProperties":
			return properties;
		case "getBundleContext":
			return proxy(BundleContext.class, this);
		case "getBundle":
			return proxy(Bundle.class, this);
		// Location and symbolic name are fixed as "test" here, whereas a real bundle reports its
		// own.
		case "getLocation":
		case "getSymbolicName":
			return "test";
		case "registerService":
			final Object service = args[1];
			registered.put(service, args[2] == null ? new Hashtable<String, Object>() : (Dictionary<?, ?>) args[2]);
			return proxy(ServiceRegistration.class, new InvocationHandler() {
				@Override
				public Object invoke(Object p, Method m, Object[] a) {
					if ("unregister".equals(m.getName()) && registered.remove(service) == null) {
						throw new IllegalStateException("already unregistered");
					}
					return null;
				}
			});
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		default:
			return null;
		}
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(Osgi.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Makes a keystore with a key for localhost, as container/start.sh does. */
	public static File keystore(File dir) throws Exception {
		File keystore = new File(dir, "keystore.p12");
		if (!keystore.exists()) {
			dir.mkdirs();
			Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "machine", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
					"-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
		}
		return keystore;
	}
}
