/*
 * Tests the pinger against an in-process HTTP server that queues the path of each request under
 * /ping/, so each test sends pings and then takes the paths from that queue in arrival order. A
 * recording subclass logs the endpoints turned into URLs and counts down a latch when its error
 * hook runs. This lets tests check that snapshot versions send nothing and that one failure drops
 * later pings.
 */
package com.appspot.usageping;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;

public class UsagePingerTest {

	/**
	 * The server's handler thread fills this queue and next() drains it, so the test waits for a
	 * ping instead of racing the server.
	 */
	private final BlockingQueue<String> pings = new LinkedBlockingQueue<>();
	private HttpServer server;
	private String host;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and host is built from the port that was
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/ping/", exchange -> {
			pings.add(exchange.getRequestURI().getPath());
			// A length of -1 sends no body, and closing ends the exchange so the client's request
			// completes.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		host = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void end() {
		server.stop(0);
	}

	// The next path the server gets, or null after five seconds.
	private String next() throws InterruptedException {
		return pings.poll(5, TimeUnit.SECONDS);
	}

	// Records the endpoints asked for and tells of an error.
	private static class Recorder extends UsagePinger {
		final List<String> asked = new ArrayList<>();
		final CountDownLatch failed = new CountDownLatch(1);
		Recorder(String host, String version) {
			super(host, "app", version);
		}
		protected String getURL(String endpoint) {
			asked.add(endpoint);
			return super.getURL(endpoint);
		}
		protected void error() {
			super.error();
			failed.countDown();
		}
	}

	@Test
	public void pingSendsApplicationAndVersion() throws Exception {
		new UsagePinger(host, "app", "1.0").ping();
		assertEquals("/ping/app/1.0", next());
		// Even with a trailing slash on the host, the path must come out with single slashes.
		new UsagePinger(host + "/", "app", "2.0").ping();
		assertEquals("/ping/app/2.0", next());
	}

	@Test
	public void pingSendsEndpoint() throws Exception {
		new UsagePinger(host, "app", "1.0").ping("feature");
		assertEquals("/ping/app/1.0/feature", next());
	}

	@Test
	public void stopSendsPingsAskedBefore() throws Exception {
		UsagePinger pinger = new UsagePinger(host, "app", "1.0");
		pinger.ping("a");
		pinger.ping("b");
		pinger.stop();
		pinger.ping("c");
		assertEquals("/ping/app/1.0/a", next());
		assertEquals("/ping/app/1.0/b", next());
	}

	@Test
	public void defaultHost() {
		UsagePinger pinger = new UsagePinger("app", "1.0");
		String url = "http://ping-service.example/ping/app/1.0";
		assertEquals(url, pinger.getURL(null));
		assertEquals(url + "/feature", pinger.getURL("feature"));
	}

	@Test
	public void snapshotNeverPings() {
		Recorder pinger = new Recorder(host, "1.0-SNAPSHOT");
		pinger.ping();
		pinger.ping("feature");
		assertEquals(List.of(), pinger.asked);
	}

	@Test
	public void failedPingTurnsPingerOff() throws Exception {
		int closed;
		// The socket is bound to a free port and closed at once, so that port most likely has no
		// listener and serves as the unreachable host.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// a 404 answer, an unreachable host, a malformed URL
		for (String bad : new String[] { host + "/other",
				"http://localhost:" + closed, "localhost" }) {
			Recorder pinger = new Recorder(bad, "1.0");
			pinger.ping("a");
			assertTrue(bad, pinger.failed.await(5, TimeUnit.SECONDS));
			pinger.ping("b");
			// Only "a" reached getURL, because after the error hook ran, "b" was dropped before
			// any URL was built.
			assertEquals(List.of("a"), pinger.asked);
		}
	}

	@Test
	public void subclassChoosesURL() throws Exception {
		new UsagePinger(host, "app", "1.0") {
			protected String getURL(String endpoint) {
				return host + "/ping/chosen";
			}
		}.ping();
		assertEquals("/ping/chosen", next());
	}
}
