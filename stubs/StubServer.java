// Stand-in for the outside HTTP servers that the app calls, on this machine:
// - a lyric site: /site/<page> serves the pages in stubs/site/ (404 for any other).
// Run alone from the project's root with `java stubs/StubServer.java <port>`; tests start it
// in-process on a free port.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StubServer {
	private static final Path ROOT = Paths.get("stubs");
	private final HttpServer server;

	public StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/site/", this::site);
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
