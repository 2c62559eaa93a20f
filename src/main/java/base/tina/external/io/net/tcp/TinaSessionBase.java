/*
 * Every IO task is submitted under this session's getId(), so the scheduler hands their outcomes
 * back to onResult and onError here. onResult adopts a newly connected channel as session and
 * calls onOpen. It swallows the IO tasks' own results and passes other jobs to handleMessage.
 * onError turns channel and read failures into one close of the current channel, and other IO task
 * failures into onError(BaseSession).
 */
package base.tina.external.io.net.tcp;

import base.tina.core.task.api.Job;
import base.tina.external.io.BaseSession;
import base.tina.external.io.Handler;
import base.tina.external.io.TaskType;
import base.tina.external.io.TinaChannel;
import base.tina.external.io.TinaPeer;
import base.tina.external.io.callback.TaskCallback;
import base.tina.external.io.socket.ReadTask;
import base.tina.external.io.socket.SocketTask;
import base.tina.external.io.socket.SocketTaskFactory;
import base.tina.task.IdentifiedBase;
import base.tina.task.Scheduler;

import java.io.IOException;

/**
 * A client session over one TinaChannel at a time: it connects through its peer with the
 * SocketTaskFactory, sends objects down the channel's chain, and as the listener of its tasks
 * hears onOpen (connected), onClose (disconnected), onError (connect or write failed) and
 * the decoded jobs (handleMessage).
 */
public abstract class TinaSessionBase extends IdentifiedBase implements TaskCallback {
	protected final TinaPeer taskManager;
	public final String url;
	/** the connected channel, null while disconnected */
	public volatile TinaChannel session;
	/** the last connect's task, the network check and then its socket task; dispose() cancels it */
	protected volatile BaseSession connector;
	/** false once a connect fails or the channel closes, until a channel opens */
	private volatile boolean alive = true;

	public TinaSessionBase(String url, TinaPeer peer) {
		this.url = url;
		this.taskManager = peer;
		// Hands itself to the peer at construction, before any task is submitted under its id.
		peer.offer(this);
	}

	/** connects to url; the channel runs the given handler chain */
	public final boolean connect(Handler chain) {
		// Keeps the submitted task so dispose can cancel it; a null return from the peer makes
		// connect false and leaves connector null.
		return (connector = taskManager.submitByName(SocketTaskFactory.getInstance(), url, chain,
				TaskType.CONNECT, getId())) != null;
	}

	/** sends obj down the channel's chain */
	public final boolean sendMessage(TinaChannel channel, Object obj) {
		// A null channel returns false without asking the peer.
		return channel != null && taskManager.write(SocketTaskFactory.getInstance(), channel, obj,
				false, getId()) != null;
	}

	public final boolean isConnected() {
		TinaChannel channel = session;
		// Reads the volatile field once, so the null check and the closed check see the same
		// channel.
		return channel != null && !channel.closed.get();
	}

	/** not disposed, and neither failed nor closed since its last connect */
	public final boolean isAlive() {
		return alive && enabled;
	}

	/** stops hearing the tasks, stops its connect and closes the channel */
	public void dispose() {
		enabled = false;
		if (connector != null) {
			connector.cancel();
		}
		TinaChannel channel = session;
		if (channel != null) {
			// The close is submitted to the peer as a CLOSE task rather than done here.
			taskManager.submit(SocketTaskFactory.getInstance(), channel, TaskType.CLOSE);
		}
	}

	/** a decoded job from the channel; @return true when handled */
	public abstract boolean handleMessage(Job job, Scheduler scheduler);

	@Override
	public final boolean onResult(Job job, Scheduler scheduler) {
		if (job instanceof SocketTask) {
			SocketTask task = (SocketTask) job;
			// A write's result, or a connect's once its channel is open
			if (task.connected && task.session != session) {
				session = task.session;
				alive = true;
				onOpen(task.session);
			}
		}
		// the IO tasks' own results end here; the rest are decoded jobs
		if (job instanceof BaseSession) {
			return true;
		}
		return handleMessage(job, scheduler);
	}

	@Override
	public final boolean onError(Job job, Scheduler scheduler) {
		if (job instanceof TinaChannel) {
			closed((TinaChannel) job);
		} else if (job instanceof ReadTask) {
			closed(((ReadTask) job).session);
		} else if (job instanceof BaseSession) {
			alive = false;
			onError((BaseSession) job);
		} else {
			// False reports the error as unhandled; Scheduler.dispatch does not look at the return
			// value.
			return false;
		}
		return true;
	}

	private void closed(TinaChannel channel) {
		// A channel other than the current one is ignored, so a late error from a replaced channel
		// leaves the live session alone. A second report for the same channel finds session
		// already null and does nothing.
		if (channel == null || channel != session) {
			return;
		}
		// Clearing session before onClose means isConnected() is already false inside the
		// callback.
		session = null;
		alive = false;
		// A failed disconnect is ignored so that onClose and close still run.
		try {
			channel.disconnect();
		} catch (IOException ignored) {
		}
		onClose(channel);
		channel.close();
	}
}
