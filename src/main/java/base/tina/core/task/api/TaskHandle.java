/*
 * Declares a timer handle that schedules its Schedulable at scheduledTimeMillis, can cancel or
 * swap it, and reports repeatability and validity before being disposed.
 */
package base.tina.core.task.api;

/**
 * A timer that wakes one {@link Schedulable} at a given time.
 */
public interface TaskHandle {

	public void schedule(long scheduledTimeMillis);

	public void cancel();

	public void setTask(Schedulable task);

	public boolean isRepeatable();

	public boolean isValid();

	public void dispose();
}
