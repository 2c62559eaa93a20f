/*
 * Runs HttpTask subclasses against an HttpServer on a free local port. Echo records the response
 * body and marks success. Listener collects results and errors and counts each callback on a
 * semaphore, so a test can wait for a given number of them. The tests cover a POST with data, a
 * GET without, a refused connection, a 500 status and a parse failure. They check which callback
 * each request reaches and what the error holds.
 */
package base.tina.external.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import base.tina.core.task.api.Job;
import base.tina.task.IdentifiedBase;
import base.tina.task.Scheduler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpTaskTest {

	/** answers "ok METHOD query body" on /api, 500 on /fail, "bad" on /bad */
	HttpServer server;
	String base;
	final Scheduler scheduler = new Scheduler();
	final Listener listener = new Listener();

	static class Echo extends HttpTask {
		String body;

		Echo(String url, String data) {
			super(url);
			// Without request data the task sends a GET, as the second request in the first test
			// shows.
			if (data != null) {
				setRequestData(data.getBytes());
			}
		}

		@Override
		public boolean parseResponse(byte[] data) {
			body = new String(data);
			if (body.equals("bad")) {
				// The exception reaches onError as an HttpError whose error is this
				// IllegalArgumentException.
				throw new IllegalArgumentException(body);
			}
			// success depends only on the body, but true is returned either way, so a parsed body
			// always reaches onResult.
			success = body.startsWith("ok ");
			return true;
		}

		@Override
		public int getType() {
			return -9;
		}
	}

	static class Listener extends IdentifiedBase {
		final List<Job> results = new CopyOnWriteArrayList<Job>();
		final List<HttpError> errors = new CopyOnWriteArrayList<HttpError>();
		/**
		 * Starts with no permits; each callback adds one, and await fails the test unless count
		 * arrive within five seconds.
		 */
		final Semaphore calls = new Semaphore(0);

		@Override
		public boolean onResult(Job job, Scheduler scheduler) {
			results.add(job);
			calls.release();
			return true;
		}

		@Override
		public boolean onError(Job job, Scheduler scheduler) {
			errors.add((HttpError) job);
			calls.release();
			return true;
		}

		void await(int count) throws InterruptedException {
			assertTrue(calls.tryAcquire(count, 5, TimeUnit.SECONDS));
		}
	}

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				InputStream in = exchange.getRequestBody();
				StringBuilder request = new StringBuilder();
				for (int c; (c = in.read()) != -1;) {
					request.append((char) c);
				}
				byte[] answer = (path.equals("/bad") ? "bad" : "ok " + exchange.getRequestMethod() + " "
						+ exchange.getRequestURI().getQuery() + " " + request).getBytes();
				exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Requests are submitted with the listener's id, which reaches it only once it is
		// registered here.
		scheduler.addListener(listener);
	}

	@After
	public void tearDown() {
		scheduler.stop();
		server.stop(0);
	}

	@Test
	public void postsDataOrGetsAndResultReachesOnResult() throws Exception {
		Echo post = new Echo(base + "/api", "{\"action\":\"tagset\"}");
		Echo get = new Echo(base + "/api?cid=7&row=10", null);
		scheduler.submit(post, false, listener.getId());
		scheduler.submit(get, false, listener.getId());
		listener.await(2);
		assertTrue(listener.errors.isEmpty());
		// contains is used because the two results may arrive in either order.
		assertTrue(listener.results.contains(post) && listener.results.contains(get));
		assertTrue(post.success && get.success);
		assertEquals("ok POST null {\"action\":\"tagset\"}", post.body);
		// The trailing space is the empty request body of the GET.
		assertEquals("ok GET cid=7&row=10 ", get.body);
	}

	@Test
	public void refusedConnectionReachesOnErrorOnly() throws Exception {
		// Binding and closing a socket yields a port that nothing listens on, so the connect is
		// refused.
		ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
		closed.close();
		Echo refused = new Echo("http://127.0.0.1:" + closed.getLocalPort() + "/api", "x");
		scheduler.submit(refused, false, listener.getId());
		listener.await(1);
		// HttpError.task points back at the request that failed.
		assertSame(refused, listener.errors.get(0).task);
		assertTrue(listener.errors.get(0).getError() instanceof ConnectException);

		// a later request's result comes after anything the failed one could have posted
		Echo next = new Echo(base + "/api", null);
		scheduler.submit(next, false, listener.getId());
		listener.await(1);
		// Exactly one result, the later request's, shows the refused request reached onResult
		// neither before nor after its error.
		assertEquals(1, listener.results.size());
		assertSame(next, listener.results.get(0));
	}

	@Test
	public void errorStatusAndParseFailureReachOnError() throws Exception {
		Echo status = new Echo(base + "/fail", "x");
		Echo parse = new Echo(base + "/bad", null);
		scheduler.submit(status, false, listener.getId());
		scheduler.submit(parse, false, listener.getId());
		listener.await(2);
		assertTrue(listener.results.isEmpty());
		for (HttpError error : listener.errors) {
			if (error.task == status) {
				// The message is also the assertion text, so a failure shows what came back.
				assertTrue(error.getError().getMessage(), error.getError().getMessage().startsWith("HTTP 500"));
			} else {
				assertSame(parse, error.task);
				assertTrue(error.getError() instanceof IllegalArgumentException);
			}
		}
		// Checked after the loop, so both requests failed once each and neither was reported
		// twice.
		assertEquals(2, listener.errors.size());
	}
}
