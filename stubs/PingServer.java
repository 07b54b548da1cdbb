// Stand-in for the usage ping service that UsagePinger calls: answers
// GET /ping/<application>/<version>[/<endpoint>] with 200 and prints each.
// Started as: java stubs/PingServer.java PORT
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class PingServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(
			new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/ping/", exchange -> {
			String[] parts = exchange.getRequestURI().getPath().split("/");
			boolean ping = exchange.getRequestMethod().equals("GET")
				&& (parts.length == 4 || parts.length == 5);
			if (ping) {
				System.out.println("ping: application " + parts[2]
					+ ", version " + parts[3]
					+ (parts.length == 5 ? ", endpoint " + parts[4] : ""));
			}
			exchange.sendResponseHeaders(ping ? 200 : 404, -1);
			exchange.close();
		});
		server.start();
	}
}
