/*
 * A daemon thread, started by the first submit, dispatches pending jobs and takes the next task
 * from the deadline-ordered TaskQueue. It runs the task inline, or on an unbounded cached pool
 * when the task is blocking. runTask records a thrown exception as the task's error. A task that
 * erred or finished is marked finished and offered to jobs once, and any other non-cycle task is
 * queued again. dispatch hands each job to its listener and resubmits tasks that come back
 * unfinished.
 */
package base.tina.task;

import base.tina.log.Log;
import base.tina.core.task.api.Identifiable;
import base.tina.core.task.api.Job;
import base.tina.core.task.api.TaskHandle;

import java.util.Comparator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on its own thread in deadline order. Blocking tasks run on threads of their own.
 * Results that tasks post, and the tasks that finish, go on this thread to the
 * {@link Identifiable} registered under the job's listener id, or to the default listener.
 */
public class Scheduler implements Runnable {

	/**
	 * Deadline first, then sequence, then identity hash; it returns 0 only for the same object, so
	 * tasks with equal deadlines are still kept apart.
	 */
	static final Comparator<Task> ORDER = new Comparator<Task>() {
		@Override
		public int compare(Task a, Task b) {
			if (a == b) {
				return 0;
			}
			if (a.deadline != b.deadline) {
				return a.deadline < b.deadline ? -1 : 1;
			}
			if (a.sequence != b.sequence) {
				return a.sequence < b.sequence ? -1 : 1;
			}
			return System.identityHashCode(a) < System.identityHashCode(b) ? -1 : 1;
		}
	};

	final TaskQueue queue = new TaskQueue(ORDER, this);
	/** results and tasks handed back to this scheduler by {@link Task#post(Job)} */
	public final Queue<Job> jobs = new ConcurrentLinkedQueue<Job>();
	private final Map<Integer, Identifiable> listeners = new ConcurrentHashMap<Integer, Identifiable>();
	private volatile Identifiable defaultListener;
	/**
	 * With no core threads and a SynchronousQueue, each blocking task gets an idle pool thread or
	 * a new one; threads idle for 60 s are removed.
	 */
	private final ThreadPoolExecutor blocking = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60,
			TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
	private Thread thread;
	private volatile boolean stopped;

	/**
	 * Queues a task; it runs once due, on a thread of its own when sync is set or the task is
	 * blocking. A non-zero listenerId names the listener of its results.
	 */
	public boolean submit(Task task, boolean sync, int listenerId) {
		if (task == null || stopped) {
			return false;
		}
		// 0 keeps whatever listener id the task already has.
		if (listenerId != 0) {
			task.setListenerId(listenerId);
		}
		task.scheduler = this;
		// initTask runs before sync is or-ed in, so a task that marks itself blocking stays
		// blocking, and sync can only add to that.
		task.initTask();
		task.isBlocking |= sync;
		task.markScheduled();
		// Starts the thread lazily on the first submit.
		start();
		return queue.offer(task);
	}

	public final boolean addListener(Identifiable listener) {
		if (listener == null) {
			return false;
		}
		listeners.put(listener.getId(), listener);
		return true;
	}

	/** the listener of jobs whose listener id names none */
	public final void setListener(Identifiable listener) {
		defaultListener = listener;
	}

	public final void setLimit(int capacity) {
		if (capacity > 0) {
			// Non-positive capacities are ignored; with no core threads any positive maximum is
			// accepted.
			blocking.setMaximumPoolSize(capacity);
		}
	}

	/** moves a task to a new deadline */
	public TaskHandle update(long deadline, TaskHandle handle, Task task) {
		// Under the queue's lock, the removal, the deadline change and the re-offer form one step
		// for the taking thread.
		queue.lock.lock();
		try {
			// A task that is not queued, such as one running now, only gets its new deadline.
			boolean queued = queue.queue.remove(task);
			task.deadline = deadline;
			if (queued) {
				task.clearQueued();
				queue.offer(task);
			}
		} finally {
			queue.lock.unlock();
		}
		return handle;
	}

	public final void wakeUp() {
		queue.lock.lock();
		try {
			// Blocking tasks call this when they end, so the scheduler thread waiting on notEmpty
			// can dispatch their results.
			queue.notEmpty.signalAll();
		} finally {
			queue.lock.unlock();
		}
	}

	/** called by the queue before it waits with nothing queued */
	protected void onIdle() {
		dispatch();
	}

	/** called by the queue before it waits for the head task's deadline */
	protected void onWait(long deadline) {
		dispatch();
	}

	public void stop() {
		stopped = true;
		if (thread != null) {
			// The interrupt ends a wait in take, and the catch leaves the loop.
			thread.interrupt();
		}
		// shutdownNow also interrupts blocking tasks that are running.
		blocking.shutdownNow();
	}

	public final boolean isStopped() {
		return stopped;
	}

	private synchronized void start() {
		if (thread == null) {
			thread = new Thread(this, getClass().getSimpleName());
			// A daemon thread does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	@Override
	public final void run() {
		while (!stopped) {
			// Runs before every take, so results posted since the last task are delivered first.
			dispatch();
			final Task task;
			try {
				task = queue.take();
			} catch (InterruptedException e) {
				break;
			}
			// A cancelled task taken from the queue is dropped without finish or dispatch.
			if (task.isCancelled()) {
				continue;
			}
			if (!task.isBlocking) {
				runTask(task);
				continue;
			}
			try {
				blocking.execute(new Runnable() {
					@Override
					public void run() {
						// A cycle task keeps its pool thread: runTask does not requeue it, so this
						// loop calls it again; NioManager runs this way.
						do {
							runTask(task);
						} while (task.isCycle && !task.isCancelled() && !task.hasError() && !stopped);
						// Wakes the scheduler thread once the task leaves the pool thread, so its
						// results are dispatched.
						wakeUp();
					}
				});
			} catch (RuntimeException e) {
				// execute can throw RejectedExecutionException, for example after stop's
				// shutdownNow; the task then finishes with that error.
				task.setError(e);
				finish(task);
			}
		}
	}

	final void runTask(Task task) {
		task.startRunning();
		try {
			task.run();
			// refreshState runs only when run returned normally.
			task.refreshState();
		} catch (Throwable e) {
			Log.warn(null, task.getClass().getSimpleName() + " failed: " + e);
			// Throwables that are not Exceptions, such as an Error, are wrapped so that setError
			// accepts them.
			task.setError(e instanceof Exception ? (Exception) e : new Exception(e));
		}
		task.running = false;
		if (task.hasError() || task.isFinished()) {
			finish(task);
		} else if (!task.isCycle && !task.isCancelled()) {
			queue.offer(task);
		}
	}

	private void finish(Task task) {
		task.markFinished();
		// The active flag keeps a task from being offered to jobs twice; dispatch clears it with
		// deactivate when it takes the task off.
		if (!task.isActive()) {
			task.activate();
			jobs.offer(task);
		}
	}

	/** hands posted jobs to their listeners, and queues again the tasks posted for another run */
	final void dispatch() {
		Job job;
		while ((job = jobs.poll()) != null) {
			job.deactivate();
			// A task posted back unfinished is resubmitted, which runs initTask again, and is not
			// shown to any listener.
			if (job instanceof Task && !((Task) job).isFinished()) {
				submit((Task) job, false, 0);
				continue;
			}
			// An id with no registered listener falls back to the default listener; with neither,
			// the job reaches no one.
			Identifiable listener = listeners.get(job.getListenerId());
			if (listener == null) {
				listener = defaultListener;
			}
			try {
				if (listener != null && listener.isEnabled()) {
					if (job.hasError()) {
						listener.onError(job, this);
					} else {
						listener.onResult(job, this);
					}
				}
			} catch (RuntimeException e) {
				Log.warn(null, "listener failed: " + e);
			}
			// Runs after the listener call, whether or not a listener was found.
			if (job instanceof Task) {
				((Task) job).execute();
			}
		}
	}
}
