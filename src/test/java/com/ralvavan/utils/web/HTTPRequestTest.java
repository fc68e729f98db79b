/*
 * Checks HTTPRequest's blocking connect against an HttpServer on a free loopback port, started
 * before and stopped after each test. The handler echoes the method, query and body back, so each
 * assertion sees exactly what the request sent and how the result and error codes are reported.
 * The error test stops the server part way through to get a refused connection.
 */
package com.ralvavan.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Blocking GET and POST through HTTPRequest against a loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HTTPRequestTest {
	private HttpServer server;
	private String base;

	@Before
	public void start() throws Exception {
		// Port 0 makes the system pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers "<method> <query> <body>"; /missing answers 404.
		server.createContext("/", ex -> {
			String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
			// A URL with no query prints as "null", and an empty body leaves a trailing space: GET
			// /api?x=1 gives "GET x=1 ".
			byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " " + body).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void getAndPost() {
		HTTPRequest get = new HTTPRequest(base + "/api?x=1");
		get.connect();
		assertTrue(get.isSuccess());
		assertEquals(200, get.getHttpResponseCode());
		// The trailing space is the empty GET body after the second separator.
		assertEquals("GET x=1 ", get.getResponseResult());

		HashMap<String, String> args = new HashMap<String, String>();
		args.put("data", "abc");
		HTTPRequest post = new HTTPRequest(base + "/api", AsyncHTTPRequest.HTTPRequestMethodType.POST, args);
		post.connect();
		assertTrue(post.isSuccess());
		assertEquals(HTTPRequest.NO_ERROR, post.getError());
		// The POST arrives with the body "&data=abc": the argument is sent with a leading "&". The
		// URL has no query, hence "null".
		assertEquals("POST null &data=abc", post.getResponseResult());
	}

	@Test
	public void errorsAreReported() {
		HTTPRequest notFound = new HTTPRequest(base + "/missing");
		notFound.connect();
		assertFalse(notFound.isSuccess());
		// A 404 counts as failure and maps to ERROR_UNKNOW, while getHttpResponseCode still gives
		// the status.
		assertEquals(HTTPRequest.ERROR_UNKNOW, notFound.getError());
		assertEquals(404, notFound.getHttpResponseCode());

		HTTPRequest malformed = new HTTPRequest("nohost");
		malformed.connect();
		assertEquals(HTTPRequest.ERROR_MALFORMED_URL, malformed.getError());

		// Stopping the server before the last request makes its port refuse the connection, which
		// must map to ERROR_CONNECTION.
		server.stop(0);
		HTTPRequest refused = new HTTPRequest(base + "/api");
		refused.connect();
		assertEquals(HTTPRequest.ERROR_CONNECTION, refused.getError());
	}
}
