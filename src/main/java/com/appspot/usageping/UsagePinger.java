package com.appspot.usageping;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsagePinger {

	private static final String HOST = "http://ping-service.example";
	private volatile boolean active = true;
	private final String host;
	private final String application;
	private final String version;
	private ExecutorService executor = Executors.newSingleThreadExecutor(); 

	/**
	 * Default constructor. UsagePinger will ping the default host.
	 * Usage:
	 *   UsagePinger pinger = new UsagePinger("myApp", "1.0.0");
	 *   ...
	 *   pinger.ping();
	 * If the version ends with -SNAPSHOT, this usage pinger will not be
	 * active.
	 */
	public UsagePinger(String application, String version) {
		this(HOST, application, version);
	}

	/**
	 * Constructor for a usage pinger that will ping the host provided.
	 * If the version ends with -SNAPSHOT, this usage pinger will not be
	 * active.
	 */
	public UsagePinger(String host, String application, String version) {
		this.host = host;
		this.application = application;
		this.version = version;
		// A null version throws NullPointerException here.
		if (version.endsWith("-SNAPSHOT")) {
			active = false;
			executor.shutdown();
		}
	}

	/**
	 * Tells the usage pinger to send a ping to the host.
	 * If an error occurs, no further pings will ever be performed.
	 */
	public void ping() {
		if (active) {
			// The active check keeps ping() from submitting to a shut-down executor, which would
			// throw RejectedExecutionException.
			executor.submit(new Ping(getURL(null)));
		}
	}

	/**
	 * Tells the usage pinger to send a ping to the host to the feature
	 * specified. 
	 * If an error occurs, no further pings will ever be performed, even
	 * for other endpoints.
	 */
	public void ping(String endpoint) {
		if (active) {
			executor.submit(new Ping(getURL(endpoint)));
		}
	}

	/**
	 * Shuts down the usage pinger, preventing future Pings from being
	 * successful.
	 */
	public void stop() {
		active = false;
		// Pings already queued still run, but new submissions are refused.
		executor.shutdown();
	}

	/**
	 * Disable the usage pinger. To be called after an error
	 */
	protected void error() {
		active = false;
		// Unlike stop(), shutdownNow() drops pings still queued and interrupts the one running, so
		// a failure stops all traffic at once.
		executor.shutdownNow();
	}

	/**
	 * Return the URL to call.
	 * Can be overriden if needed.
	 */
	protected String getURL(String endpoint) {
		StringBuilder s = new StringBuilder();
		s.append(host);
		if (!host.endsWith("/")) {
			s.append("/");
		}
		s.append("ping/");
		s.append(application);
		if (version != null) {
			s.append("/");
			s.append(version);
		}
		if (endpoint != null) {
			s.append("/");
			s.append(endpoint);
		}
		return s.toString();
	}

	// A single ping request; any failure disables the pinger.
	private class Ping implements Runnable {
		String url;
		Ping(String url) {
			this.url = url;
		}
		public void run() {
			try {
				HttpURLConnection connection =
					(HttpURLConnection) new URL(url).openConnection();
				// getResponseCode() sends the request; any status other than 200, even another
				// 2xx, disables the pinger.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {				
					error();
				}
			} catch (MalformedURLException mue) {
				error();
			} catch (IOException e) {
				error();
			}
		}
	}
}
