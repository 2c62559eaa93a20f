/*
 * Runs ConnectTask over a real local socket through NioManager. The anonymous listener sorts
 * connector results and errors into connects and decoded lines into lines. The tests wait on these
 * queues with a timeout. bound() binds on a free port and connects to it, retrying until the
 * acceptor listens. The tests send text both once and in order, connect to a closed port and check
 * TimedTaskComparator's ordering.
 */
package base.tina.external.io.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.tina.core.task.api.Job;
import base.tina.external.io.LineCodec;
import base.tina.external.io.TinaChannel;
import base.tina.task.AbstractJob;
import base.tina.task.IdentifiedBase;
import base.tina.task.Scheduler;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class NioTest {

	final Scheduler scheduler = new Scheduler();
	/** the channel or the error of each NioConnector, and the text of each decoded line */
	final BlockingQueue<Object> connects = new LinkedBlockingQueue<Object>();
	final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	final IdentifiedBase listener = new IdentifiedBase() {
		@Override
		public boolean onResult(Job job, Scheduler scheduler) {
			if (job instanceof NioConnector) {
				// On success a connector's session is the connected channel.
				connects.add(((NioConnector) job).session);
			} else if (job instanceof LineCodec.Line) {
				lines.add(((LineCodec.Line) job).text);
			}
			return true;
		}

		@Override
		public boolean onError(Job job, Scheduler scheduler) {
			// Only connector errors are queued and reported handled, because add returns true.
			return job instanceof NioConnector && connects.add(((AbstractJob) job).getError());
		}
	};

	@After
	public void tearDown() {
		scheduler.stop();
	}

	Object connect(String url) throws InterruptedException {
		scheduler.submit(new ConnectTask(url, new LineCodec()), false, listener.getId());
		// Returns null if nothing arrives within five seconds.
		return connects.poll(5, TimeUnit.SECONDS);
	}

	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		// The socket is closed only to learn a port number that is free at this moment.
		return socket.getLocalPort();
	}

	/** a channel connected to a bound ConnectTask */
	TinaChannel bound() throws Exception {
		scheduler.addListener(listener);
		NioManager.init(1, scheduler);
		String port = ":" + freePort();
		scheduler.submit(new ConnectTask("bind://127.0.0.1" + port, new LineCodec()), false,
				listener.getId());
		Object channel = null;
		// the acceptor binds on a thread of its own: try again until it listens
		for (int i = 0; i < 50 && !(channel instanceof TinaChannel); i++) {
			channel = connect("socket://127.0.0.1" + port);
			Thread.sleep(20);
		}
		assertTrue(channel instanceof TinaChannel);
		return (TinaChannel) channel;
	}

	@Test
	public void aBoundTaskAcceptsAConnectedOneAndBytesPassThroughTheManager() throws Exception {
		// The text is written on the connected channel and comes back as a decoded Line.
		scheduler.submit(new ConnectTask(bound(), "over nio"), false, listener.getId());
		assertEquals("over nio", lines.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void manyWritesOnOneChannelArriveInOrder() throws Exception {
		TinaChannel channel = bound();
		String sent = "", read = "";
		for (int i = 0; i < 30; i++) {
			sent += "w" + i + ",";
			scheduler.submit(new ConnectTask(channel, "w" + i + ","), false, listener.getId());
		}
		// Reads may merge or split the writes, so pieces are joined until the length matches and
		// only the order is compared.
		while (read.length() < sent.length()) {
			read += lines.poll(5, TimeUnit.SECONDS);
		}
		assertEquals(sent, read);
	}

	@Test
	public void aConnectToAClosedPortFailsWithinItsTimeout() throws Exception {
		scheduler.addListener(listener);
		// The connector fails with ConnectException and reaches onError, which puts the exception
		// into connects.
		assertTrue(connect("socket://127.0.0.1:" + freePort()) instanceof ConnectException);
	}

	@Test
	public void pendingTasksRankByStartTimePlusTimeoutWithNullLast() {
		TinaChannel early = new TinaChannel("socket://127.0.0.1:1", new LineCodec());
		TinaChannel late = new TinaChannel("socket://127.0.0.1:1", new LineCodec());
		early.setTimeout(500);
		late.setTimeout(700);
		ConnectTask a = new ConnectTask(early, null);
		ConnectTask b = new ConnectTask(late, null);
		a.startTime = 1000;
		b.startTime = 900;
		TimedTaskComparator order = new TimedTaskComparator(null);
		// a ends at 1000 + 500 = 1500 and b at 900 + 700 = 1600, so a ranks first.
		assertEquals(-1, order.compare(a, b));
		assertEquals(1, order.compare(b, a));
		b.startTime = 800;
		// With b starting at 800 both end at 1500, and the comparator returns 0.
		assertEquals(0, order.compare(a, b));
		// A null task ranks after any real one.
		assertEquals(-1, order.compare(a, null));
		assertEquals(1, order.compare(null, a));
	}
}
