/*
 * Drives a real loopback TCP connection through TinaPeer and SocketTaskFactory, with a session
 * subclass that turns each callback into a string in a blocking queue so the tests read events in
 * the order they happened. Each test opens a ServerSocket as the far end, lets the connecting task
 * run on the Scheduler, and checks writes, reads, close and the error path. Restarts are forced by
 * submitting a ReconnectTask and calling update with the current time. A restart that must not
 * happen is shown by the server's accept timing out. The Scheduler is stopped after every test.
 */
package base.tina.external.io.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import base.tina.core.task.api.Job;
import base.tina.external.io.BaseSession;
import base.tina.external.io.LineCodec;
import base.tina.external.io.TaskType;
import base.tina.external.io.TinaChannel;
import base.tina.external.io.TinaPeer;
import base.tina.external.io.net.tcp.TinaSessionBase;
import base.tina.task.Scheduler;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class SocketIoTest {

	final Scheduler scheduler = new Scheduler();
	final TinaPeer peer = new TinaPeer(scheduler);
	/**
	 * Built with a null url for the first test, which connects through connect(port); the second
	 * test replaces it with one that carries a url so client.connect can be used.
	 */
	Client client = new Client(null);

	/** records what the session hears */
	class Client extends TinaSessionBase {
		/**
		 * Every callback adds one string here, and next() takes them in arrival order, so the
		 * assertions check order as well as content.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * Holds the session that reported the error so the test can hand it to restart; volatile
		 * so the test thread sees the value the callback wrote.
		 */
		volatile BaseSession failed;

		Client(String url) {
			super(url, peer);
		}

		/**
		 * The job is cast to LineCodec.Line, so any other job type would throw ClassCastException
		 * here; the text is recorded as "message <text>".
		 */
		@Override
		public boolean handleMessage(Job job, Scheduler scheduler) {
			return events.add("message " + ((LineCodec.Line) job).text);
		}

		@Override
		public void onOpen(TinaChannel ss) {
			events.add("open");
		}

		/**
		 * Records the simple class name of the session's error, which lets the failed-connect test
		 * match "error ConnectException".
		 */
		@Override
		public void onError(BaseSession has) {
			failed = has;
			events.add("error " + has.getError().getClass().getSimpleName());
		}

		@Override
		public void onClose(TinaChannel ss) {
			events.add("close");
		}

		/**
		 * Waits at most five seconds and returns null on timeout, so a missing event fails the
		 * assertEquals instead of hanging the test.
		 */
		String next() throws InterruptedException {
			return events.poll(5, TimeUnit.SECONDS);
		}
	}

	@After
	public void tearDown() {
		scheduler.stop();
	}

	/**
	 * Submits a CONNECT task for a loopback socket url with a LineCodec, addressed to the client's
	 * id so the client hears its events; the returned BaseSession is the connecting task that
	 * restart runs again later.
	 */
	BaseSession connect(int port) {
		return peer.submitByName(SocketTaskFactory.getInstance(), "socket://127.0.0.1:" + port,
				new LineCodec(), TaskType.CONNECT, client.getId());
	}

	static String read(InputStream in, int length) throws Exception {
		byte[] bytes = new byte[length];
		// InputStream.read may return fewer bytes than asked for, so the loop adds each count
		// until all length bytes are in.
		for (int n = 0; n < length; n += in.read(bytes, n, length - n)) {
		}
		return new String(bytes, "UTF-8");
	}

	@Test
	public void aChannelWritesThroughItsChainReadsJobsBackClosesAndReconnectsAfterTheFarEndDrops()
			throws Exception {
		// Port 0 lets the system choose a free port, and the five-second accept timeout keeps a
		// connect that never comes from hanging the test.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		BaseSession connecting = connect(server.getLocalPort());
		Socket far = server.accept();
		far.setSoTimeout(5000);
		assertEquals("open", client.next());
		assertTrue(client.isConnected());

		// The two writes reach the far end as one stream of 5 + 6 bytes, so reading exactly 11
		// bytes checks that both went out, in order.
		client.sendMessage(client.session, "hello");
		client.sendMessage(client.session, " world");
		assertEquals("hello world", read(far.getInputStream(), 11));
		// The test expects these four bytes, sent with no line end, to reach handleMessage as one
		// Line.
		far.getOutputStream().write("news".getBytes("UTF-8"));
		assertEquals("message news", client.next());
		String longer = "x".repeat(10240); // longer than the channel's buffer
		// All 10240 bytes must be read back, so a write larger than the buffer has to go out in
		// several parts with nothing lost.
		client.sendMessage(client.session, longer);
		assertEquals(longer, read(far.getInputStream(), 10240));

		// the far end drops: the session hears it, and the ReconnectTask runs the connecting task again
		far.close();
		assertEquals("close", client.next());
		// The reconnect is forced rather than waited for, and the server must accept the new
		// connection before open is heard.
		restart(connecting);
		far = server.accept();
		assertEquals("open", client.next());

		TinaChannel channel = client.session;
		// An explicit CLOSE for the live channel; the far end then sees either end of stream or a
		// reset.
		peer.submit(SocketTaskFactory.getInstance(), channel, TaskType.CLOSE);
		try {
			assertEquals(-1, far.getInputStream().read());
		} catch (SocketException reset) {
			// the zero linger resets the connection
		}
		assertEquals("close", client.next());
		assertFalse(client.isConnected());
		// a channel closed on purpose stays closed
		assertNotRestarted(connecting, server);
	}

	@Test
	public void aFailedConnectReachesTheSessionAsAnErrorAndIsRestartedUntilTheSessionIsDisposed() throws Exception {
		// A port that was just bound and then closed has no listener, so the connect is refused.
		ServerSocket closed = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		closed.close();
		client = new Client("socket://127.0.0.1:" + closed.getLocalPort());
		// connect returns true for the submitted attempt even though it fails later; the failure
		// arrives only as the onError event.
		assertTrue(client.connect(new LineCodec()));
		assertEquals("error ConnectException", client.next());
		assertFalse(client.isConnected());

		restart(client.failed);
		assertEquals("error ConnectException", client.next());
		// After dispose, the same restart must not reach a new server bound to that port.
		client.dispose();
		assertNotRestarted(client.failed, new ServerSocket(closed.getLocalPort(), 5, InetAddress.getByName("127.0.0.1")));
	}

	void restart(BaseSession connecting) {
		// The cast requires the connecting session to be a SocketTask.
		ReconnectTask reconnect = new ReconnectTask((SocketTask) connecting);
		// Submitted with listener id 0, then updated with the current time so the scheduler takes
		// the task up at once.
		scheduler.submit(reconnect, false, 0);
		scheduler.update(System.currentTimeMillis(), null, reconnect);
	}

	void assertNotRestarted(BaseSession connecting, ServerSocket server) throws Exception {
		restart(connecting);
		// One second is the window in which a restarted connect would arrive; the timeout is the
		// pass, and the server is closed either way.
		server.setSoTimeout(1000);
		try {
			server.accept();
			fail("restarted");
		} catch (SocketTimeoutException expected) {
		} finally {
			server.close();
		}
	}
}
