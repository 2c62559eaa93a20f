/*
 * Abstract schedulable task built on AbstractJob, holding the run-state flags the scheduler reads,
 * a deadline in epoch milliseconds with a pending extra delay, and a packed state word used by
 * TaskQueue. schedule sets or pushes back the deadline, TaskQueue calls markQueued and clearQueued
 * around queueing, and getState reports whether the deadline is still ahead. post does nothing
 * while scheduler is null; release frees the resource and handle and clears those references.
 */
package base.tina.task;

import base.tina.log.Log;
import base.tina.core.task.api.Job;
import base.tina.core.task.api.Releasable;
import base.tina.core.task.api.Schedulable;
import base.tina.core.task.api.TaskConstants;
import base.tina.core.task.api.TaskHandle;
import base.tina.core.task.api.WakeUpMode;
import base.tina.external.io.callback.TaskCallback;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Task extends AbstractJob implements Schedulable {

	protected volatile boolean finished;
	protected volatile boolean cancelled;
	protected volatile boolean paused;
	protected volatile boolean pending;
	protected volatile boolean running;
	protected volatile boolean blocked;
	protected volatile boolean sticky;
	protected volatile boolean scheduled;
	protected volatile boolean expired;
	protected volatile boolean dirty;
	protected volatile long deadline;
	protected volatile long delay;
	
	private byte flags;
	/**
	 * Stamped by TaskQueue.offer from a counter that grows with each offer and restarts at 0 when
	 * the queue drains.
	 */
	volatile int sequence;
	
	private long timestamp;
	public volatile int priority2;
	public volatile int weight;
	public volatile int level;
	public volatile int slot;

	public Object attachment;
	public Releasable resource;

	protected transient Scheduler scheduler;
	protected final transient  ReentrantLock lock;
	protected final transient  Condition condition;

	protected Thread thread;
	public TaskHandle handle;

	protected volatile  boolean updated;
	/**
	 * The low 24 bits count queueings and bit 0x02000000 marks the task as queued; getState ORs a
	 * sign bit on top.
	 */
	private volatile int state;
	
	protected TaskCallback callback;

	/** set by initTask: run on a thread of its own, and again after each run while isCycle */
	protected boolean isBlocking;
	protected boolean isCycle;

	public Task(final int priority) {
		this(priority, null);
	}
	
	private Task(final int priority, TaskCallback callback) {
		// The constructor's priority goes to level; getPriority stays 0 until setPriority is
		// called.
		this.level = priority;
		this.callback = null;
		lock = new ReentrantLock();
		condition = lock.newCondition();
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final void reschedule(long deadline) {
		if (!scheduled) {
			return;
		}
		 handle = scheduler.update(deadline, this.handle, this);
		 updated = true;
	}
	
	public final void clearFlags(int flag) {
		flags &= ~flag;
	}

	public void interruptThread() {
		// Read once into a local so a concurrent release that nulls the field cannot slip between
		// the check and the interrupt.
		Thread thread = this.thread;
		if (thread != null && thread.isAlive() && !thread.isInterrupted()) {
			try {
				thread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onExecute() {
	}

	/** the task's body, run by the scheduler when due */
	public abstract void run() throws Exception;

	/** called by the scheduler when the task is submitted */
	public void initTask() {
	}

	@Override
	public final boolean isDue() {
		return getDelay(TimeUnit.MILLISECONDS) <= 0;
	}

	/** hands a result to this task's listener */
	public final void commitResult(Job job, WakeUpMode mode) {
		// A job without a listener inherits this task's, so its result reaches the same listener.
		if (job.getListenerId() == 0) {
			job.setListenerId(getListenerId());
		}
		post(job, mode);
	}

	public final void commitResult(Job job) {
		commitResult(job, WakeUpMode.NOWAKE_UP);
	}

	/** makes a finished or failed task ready to be submitted again */
	public final void reset() {
		finished = false;
		cancelled = false;
		running = false;
		setError(null);
	}

	public void close() {
		release();
	}

	public void dispose() {
		close();
	}

	@Override
	public final boolean isUpdated() {
		return updated;
	}

	/** Negative while the deadline is still ahead. */
	final int getState() {
		
		return state | (getDelay(TimeUnit.MILLISECONDS) > 0 ? 0x80000000 : 0x40000000);
	}

	final void markQueued() {
		// Example: a counter at 0xFFFFFF adds 2, the mask below drops the carry and the counter
		// restarts at 1, so after the first queueing it never reads 0.
		state += ((state & 0x00FFFFFF)  == 0xFFFFFF ? 2 : 1);
		state |= 0x02000000;
		state &= 0x02FFFFFF;
	}

	final void clearQueued() {
		state &= 0x00FFFFFF;
	}
	
	private boolean isQueued() {
		return (state & 0x02000000) != 0 ? true :false ;
	}

	protected final void schedule(long delay, TimeUnit unit) {
		if (delay <= 0) {
			return;
		}
		
		if (isQueued()) {
			// While queued, deadline is left as it is and the push-back is kept in delay, since
			// moving a field the TreeSet's comparator may read would misplace the task; take adds
			// delay to deadline when it pops the dirty head. Example: deadline 1000, now 900, 500
			// ms asked gives delay 400, so the new deadline becomes 1400.
			this.delay = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(delay, unit)
					- this.deadline;
			this.dirty |= isQueued();
			Log.debug(null,"old offime :" +this.delay);
		} else {
			this.deadline = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(delay, unit);
			Log.debug(null,"new dotime :" +this.deadline);
		}
		
	}

	public final long getDelay(TimeUnit unit) {
		return unit.convert(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		
	}

	public final void markFinished() {
		finished = true;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	@Override
	public void release() {

		if (this.resource != null && this.resource.canRelease()) {
			this.resource.release();
		}

		this.resource = null;
		this.attachment = null;
		this.thread = null;
		this.callback = null;
		this.thread = null;
		this.scheduler = null;
		// The handle is disposed only while valid; the reference is dropped either way.
		if(this.handle != null && this.handle.isValid()) {
			this.handle.dispose();
		}
		this.handle = null;
		super.release();
	}
	
	
	public void markScheduled() {
		scheduled = true;
	}
	
	protected final void startRunning() {
		// Recorded so interruptThread can reach the thread running this task.
		thread = Thread.currentThread();
		running = true;
	}

	public final void post(Job job, WakeUpMode mode) {
		post(job, mode, getPriority());
	}

	public final void post(Job job) {
		post(job, WakeUpMode.NOWAKE_UP);
	}

	/**
	 * Hands a job to the scheduler's queue, giving it the priority if it has none,
	 * and wakes the scheduler when this task is paused and a wake-up is asked for.
	 */
	public final void post(Job job, WakeUpMode mode, int priority) {
		if (this.scheduler == null) {
			return;
		}
		// A job with priority 0 takes this task's priority, which is itself 0 unless setPriority
		// was called.
		if (job.getPriority() == 0) {
			job.setPriority(priority);
		}
		Scheduler scheduler = this.scheduler;
		boolean offered;
		if (job == null) {
			offered = false;
		} else if (job.isActive()) {
			offered = false;
		} else {
			job.activate();
			offered = scheduler.jobs.offer(job);
			if (!offered) {
				job.deactivate();
			}
		}
		if (offered && paused && WakeUpMode.WAKE_UP.equals(mode)) {
			this.scheduler.wakeUp();
		}
	}

	public final void cancel() {
		cancelled = true;
	}
	
	protected final void refreshState() {
		// Not sticky, pending or blocked means done. Otherwise an unfinished task that is blocked,
		// or pending and not paused, stops running, while a paused pending task keeps its running
		// flag. dirty is cleared in every case.
		if (!sticky && !pending && !blocked) {
			finished = true;
			running = false;
		} else if (!finished && (blocked || (pending && !paused))) {
			running = false;
		} 
		dirty = false;
	}

	public final void execute() {
		// Releases the task only once it is finished or cancelled and still runnable.
		if (isRunnable()) {
		
			release();
		
		}

	}

	@Override
	public final boolean isRunnable() {
		if ((finished || cancelled) && runnable) {
			return true;
		}
		return  false;
	}
	
	protected final void releaseCallback() {
		if (callback != null) {
			TaskCallback callback = this.callback;
			int code = TaskConstants.CODE;
		}

	}
}
