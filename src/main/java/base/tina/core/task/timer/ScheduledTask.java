/*
 * Gives Task a repeating body. initTask schedules the first run one period ahead, and each run
 * schedules the next one after the same period whenever doTask returns false.
 */
package base.tina.core.task.timer;

import base.tina.task.Task;

import java.util.concurrent.TimeUnit;

/**
 * A task whose body runs once its delay has passed, and again after each delay until the body
 * returns true.
 */
public abstract class ScheduledTask extends Task {
	private final long period;
	private final TimeUnit unit;

	public ScheduledTask(int seconds) {
		// ScheduledTask(30) gives a period of 30 seconds.
		this(seconds, TimeUnit.SECONDS);
	}

	public ScheduledTask(long delay, TimeUnit unit) {
		super(0);
		this.period = delay;
		this.unit = unit;
	}

	@Override
	public void initTask() {
		super.initTask();
		schedule(period, unit);
	}

	@Override
	public final void run() throws Exception {
		// pending stays true while doTask reports not done; an exception from doTask skips the
		// reschedule, and the Scheduler records it as the task's error.
		pending = !doTask();
		if (pending) {
			schedule(period, unit);
		}
	}

	/** @return true when the task is done */
	protected abstract boolean doTask() throws Exception;
}
