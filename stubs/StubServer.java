// Stand-in for the outside HTTP servers that the app calls, on this machine:
// - a lyric site: /site/<page> serves the pages in stubs/site/ (404 for any other);
// - MusicBrainz: /ws/2/recording/?query="title" AND artist:"artist"&limit=N looks the recording
//   up in stubs/recordings.tsv (title, artist, length in ms) and answers its XML recording list;
// - the template update server: /<folder>/currentsearch.php answers "<version> config.xml <url>",
//   where the version is the Updated value of stubs/<folder>/config.xml (a whole config file) and
//   the url serves that file; a folder without one answers ERROR.
// Run alone from the project's root with `java stubs/StubServer.java <port>`; tests start it
// in-process on a free port.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	private static final Path ROOT = Paths.get("stubs");
	private final HttpServer server;

	public StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/site/", this::site);
		server.createContext("/ws/2/recording/", this::recording);
		server.createContext("/", this::update);
		server.start();
	}

	/** The address of a path on this server, as the app would call it. */
	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void site(HttpExchange ex) throws IOException {
		Path page = ROOT.resolve("site").resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
		if (Files.isRegularFile(page)) {
			send(ex, 200, "text/html", Files.readAllBytes(page));
		} else {
			send(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static final Pattern UPDATED = Pattern.compile("<Updated>\\s*(\\d+)\\s*</Updated>");

	private void update(HttpExchange ex) throws IOException {
		Path path = Paths.get(ex.getRequestURI().getPath());
		Path folder = path.getParent();
		String name = String.valueOf(path.getFileName());
		Path config = ROOT.resolve(String.valueOf(folder == null ? null : folder.getFileName())).resolve("config.xml");
		boolean have = Files.isRegularFile(config);
		if (name.equals("currentsearch.php")) {
			String reply = "ERROR: no templates here";
			Matcher m = have ? UPDATED.matcher(new String(Files.readAllBytes(config), StandardCharsets.UTF_8)) : null;
			if (m != null && m.find()) {
				reply = m.group(1) + " config.xml " + url(folder + "/config.xml");
			}
			send(ex, 200, "text/plain", reply.getBytes(StandardCharsets.UTF_8));
		} else if (have && name.equals("config.xml")) {
			send(ex, 200, "application/xml", Files.readAllBytes(config));
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static final Pattern QUERY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"(?: AND artist:\"((?:[^\"\\\\]|\\\\.)*)\")?");

	private void recording(HttpExchange ex) throws IOException {
		String query = "";
		int limit = 25;
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			String[] kv = pair.split("=", 2);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			if (kv[0].equals("query")) {
				query = value;
			} else if (kv[0].equals("limit")) {
				limit = Integer.parseInt(value);
			}
		}
		Matcher m = QUERY.matcher(query.trim());
		StringBuilder list = new StringBuilder();
		int count = 0;
		if (m.matches()) {
			for (String line : Files.readAllLines(ROOT.resolve("recordings.tsv"), StandardCharsets.UTF_8)) {
				String[] rec = line.split("\t");
				if (count < limit && rec.length == 3 && rec[0].equalsIgnoreCase(unescape(m.group(1)))
						&& (m.group(2) == null || rec[1].equalsIgnoreCase(unescape(m.group(2))))) {
					count++;
					list.append("<recording><title>").append(xml(rec[0])).append("</title><length>").append(rec[2])
							.append("</length><artist-credit><name-credit><artist><name>").append(xml(rec[1]))
							.append("</name></artist></name-credit></artist-credit></recording>");
				}
			}
		}
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><metadata><recording-list count=\"" + count
				+ "\" offset=\"0\">" + list + "</recording-list></metadata>";
		send(ex, 200, "application/xml", body.getBytes(StandardCharsets.UTF_8));
	}

	/** A phrase's \" and \\ stand for " and \. */
	private static String unescape(String s) {
		return s.replaceAll("\\\\(.)", "$1");
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(Integer.parseInt(args[0]));
		System.out.println("Stand-in server at " + s.url("/"));
	}
}
