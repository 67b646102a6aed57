// Stand-in for LG's check server (csmg.lgmobile.com:9002), which can't be reached here: answers
// GET /svc/popup/model_check.jsp?esn=... by looking the esn up in stubs/phones.csv, on loopback,
// and points the JVM's HTTP proxy settings at itself so that the app's URL stays as written.
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CheckServer {
	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/svc/popup/model_check.jsp", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String esn = query != null && query.startsWith("esn=") ? query.substring(4) : "";
			byte[] body = answer(esn).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Without a proxy the app would reach its host directly; these properties instead send
		// every plain http URL of this JVM here, where paths other than this context get a 404 and
		// https is not redirected.
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	private static String answer(String esn) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/phones.csv"))) {
			String[] phone = line.split(",", -1);
			if (phone.length == 4 && phone[0].equals(esn)) {
				return "<response><auth><esn>" + phone[0] + "</esn><esndate>" + phone[1] + "</esndate><msn>"
						+ phone[2] + "</msn><model>" + phone[3] + "</model></auth></response>";
			}
		}
		return "<response></response>";
	}
}
