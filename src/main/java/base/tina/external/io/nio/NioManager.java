/*
 * Each manager is one long-lived blocking task that loops on its own selector. Every round it
 * registers the channels handed over by wakeUp for reading and writes all queued ConnectTasks
 * through each channel's forward chain. When notifyClosed asked for it, it drops the keys of
 * closed channels, then blocks in select and decodes whatever became readable. next() spreads
 * channels over the managers in turn. Decoded jobs and channel failures are committed with WAKE_UP
 * under the channel's listener id.
 */
package base.tina.external.io.nio;

import base.tina.core.task.api.Job;
import base.tina.core.task.api.WakeUpMode;
import base.tina.external.io.TinaChannel;
import base.tina.task.Scheduler;
import base.tina.task.Task;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Serves the channels that NioConnector and NioAcceptor attach: decodes what they read into jobs
 * for the channel's listener, and writes the ConnectTasks queued for them in TimedTaskComparator
 * order. Each manager runs as a blocking cycle task of the scheduler given to init.
 */
public final class NioManager extends Task implements SelectorSource {
	/**
	 * Replaced as a whole by init; next() needs init to have run, since with the empty array the
	 * modulo divides by zero.
	 */
	private static NioManager[] managers = new NioManager[0];
	/**
	 * Index of the manager handed out last; guarded by next()'s class lock.
	 */
	private static int next;

	final PriorityBlockingQueue<ConnectTask> queue = new PriorityBlockingQueue<ConnectTask>(11,
			new TimedTaskComparator(this));
	private final Queue<TinaChannel> attached = new ConcurrentLinkedQueue<TinaChannel>();
	/**
	 * One read buffer per manager, reused every round; a single read takes at most 1460 bytes.
	 */
	private final ByteBuffer readBuffer = ByteBuffer.allocate(1460);
	private volatile Selector selector;
	private volatile boolean closedChannels;

	private NioManager() {
		super(0);
	}

	/** starts count managers, at least one, on the scheduler */
	public static void init(int count, Scheduler scheduler) {
		// A count of 0 or less still starts one manager.
		NioManager[] started = new NioManager[Math.max(count, 1)];
		for (int i = 0; i < started.length; i++) {
			started[i] = new NioManager();
			// sync true runs each manager on a pool thread; listener id 0 leaves the task's own id
			// unset.
			scheduler.submit(started[i], true, 0);
		}
		managers = started;
	}

	/** the managers take new channels in turn */
	static synchronized NioManager next() {
		// With 3 managers and next = 0, successive calls return managers[1], [2], [0], [1], and so
		// on.
		next = (next + 1) % managers.length;
		return managers[next];
	}

	/** hands a newly attached channel to its manager and wakes that manager */
	static void wakeUp(TinaChannel channel) {
		// The channel must already carry its manager as an attribute under this class's name.
		NioManager manager = (NioManager) channel.getAttribute(NioManager.class.getName());
		manager.attached.offer(channel);
		// Wakes select() so the channel is registered on the next round rather than after some
		// other read.
		manager.wakeup();
	}

	public final void wakeup() {
		Selector selector = this.selector;
		// Null until run has opened the selector; channels queued before that are registered on
		// the first round.
		if (selector != null) {
			selector.wakeup();
		}
	}

	/** a closed channel was met: the keys of closed channels are dropped on the next round */
	final void notifyClosed() {
		closedChannels = true;
	}

	@Override
	public final Selector getSelector() {
		return selector;
	}

	@Override
	public final int getType() {
		return -4093;
	}

	@Override
	public final void initTask() {
		// It waits in select() off the scheduler's thread, so its results wake the scheduler.
		isBlocking = isCycle = sticky = paused = true;
		super.initTask();
	}

	@Override
	public final void run() throws IOException {
		if (selector == null) {
			selector = Selector.open();
		}
		TinaChannel channel;
		// Registration happens on this thread between selects, because registering while another
		// thread sits in select() blocks.
		while ((channel = attached.poll()) != null) {
			((NioSession) channel.getHandle()).channel.register(selector, SelectionKey.OP_READ, channel);
		}
		ConnectTask task;
		while ((task = queue.poll()) != null) {
			// processForward turns the payload into bytes to send; a null result sends nothing.
			write(task.session, task.session.head.processForward(task.session, task.payload));
		}
		if (closedChannels) {
			closedChannels = false;
			// Keys are cancelled on the selecting thread and leave the selector at the next
			// select.
			for (SelectionKey key : selector.keys()) {
				if (((TinaChannel) key.attachment()).closed.get()) {
					key.cancel();
				}
			}
		}
		// Blocks until a registered channel is readable or wakeup() is called.
		selector.select();
		Iterator<SelectionKey> it = selector.selectedKeys().iterator();
		while (it.hasNext()) {
			SelectionKey key = it.next();
			// The selector never clears selectedKeys itself; without remove, a key would be
			// handled again next round.
			it.remove();
			if (key.isValid() && key.isReadable()) {
				read((TinaChannel) key.attachment(), (SocketChannel) key.channel());
			}
		}
	}

	private void write(TinaChannel channel, Object data) {
		if (data == null) {
			return;
		}
		ByteBuffer buffer = data instanceof byte[] ? ByteBuffer.wrap((byte[]) data) : (ByteBuffer) data;
		try {
			SocketChannel socket = ((NioSession) channel.getHandle()).channel;
			// A non-blocking write may take only part of the buffer, so it loops until everything
			// is sent.
			while (buffer.hasRemaining()) {
				socket.write(buffer);
			}
		} catch (IOException e) {
			fail(channel, e);
		}
	}

	private void read(TinaChannel channel, SocketChannel socket) {
		readBuffer.clear();
		try {
			// -1 means the peer closed; it is turned into an exception so both paths end in fail.
			if (socket.read(readBuffer) < 0) {
				throw new EOFException("NioSession read EOF!");
			}
		} catch (IOException e) {
			fail(channel, e);
			return;
		}
		readBuffer.flip();
		// As in ReadTask, the chain must consume bytes on each call.
		while (readBuffer.hasRemaining()) {
			// Each call consumes bytes from the buffer's position; results that are not Jobs are
			// dropped.
			Object res = channel.tail.processBackward(channel, readBuffer);
			if (res instanceof Job) {
				commit(channel, (Job) res);
			}
		}
	}

	/** ends the channel's connection and hands the channel, with its error, to its listener */
	private void fail(TinaChannel channel, IOException e) {
		// The channel itself is committed as a job carrying this error, so the listener's onError
		// is called; TinaSessionBase then closes the channel there.
		channel.setError(e);
		try {
			channel.disconnect();
		} catch (IOException ignored) {
		}
		commit(channel, channel);
	}

	private void commit(TinaChannel channel, Job job) {
		// Every committed job takes the channel's listener id, so dispatch finds the session that
		// owns the channel.
		job.setListenerId(channel.getListenerId());
		commitResult(job, WakeUpMode.WAKE_UP);
	}
}
