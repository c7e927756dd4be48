package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad network's server (an ad service, not rebuilt here): a small HTTP server on
 * 127.0.0.1 port 80 that answers what com.ixnotro.AdManager asks under /api/ from the catalog in
 * stubs/catalog.json, serves the apps' icons from stubs/icons/ and counts the views and installs
 * posted for each app id. The host name www.adnetwork.example reaches it through the hosts file
 * stubs/hosts, which the test JVM is given with -Djdk.net.hosts.file.
 */
public class AdNetworkServer implements HttpHandler {
	private final File folder;
	private final HttpServer server;
	private final Map<String, Integer> views = new HashMap<String, Integer>();
	private final Map<String, Integer> installs = new HashMap<String, Integer>();

	/** Starts the server over the catalog and icons in the given folder (stubs/). */
	public AdNetworkServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized int viewCount(int appId) {
		return count(views, String.valueOf(appId), 0);
	}

	public synchronized int installCount(int appId) {
		return count(installs, String.valueOf(appId), 0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File catalog = new File(folder, "catalog.json");
		byte[] body = null;
		if (path.equals("/api/lastUpdate")) {
			// When the catalog last changed, in seconds.
			body = String.valueOf(catalog.lastModified() / 1000).getBytes();
		} else if (path.equals("/api/profileData")) {
			body = Files.readAllBytes(catalog.toPath());
		} else if (path.equals("/api/viewapp") || path.equals("/api/installapp")) {
			String appId = formField(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "app_id");
			synchronized (this) {
				Map<String, Integer> counts = path.equals("/api/viewapp") ? views : installs;
				count(counts, appId, 1);
			}
			body = "OK".getBytes();
		} else if (path.startsWith("/icons/") && new File(folder, path).isFile()) {
			body = Files.readAllBytes(new File(folder, path).toPath());
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static int count(Map<String, Integer> counts, String appId, int add) {
		Integer old = counts.get(appId);
		int now = (old == null ? 0 : old) + add;
		counts.put(appId, now);
		return now;
	}

	private static String formField(String form, String name) throws IOException {
		for (String pair : form.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2 && URLDecoder.decode(parts[0], "UTF-8").equals(name)) {
				return URLDecoder.decode(parts[1], "UTF-8");
			}
		}
		return null;
	}
}
