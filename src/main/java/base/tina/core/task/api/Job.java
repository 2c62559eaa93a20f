/*
 * Declares the unit that moves through a scheduler, either a task or a posted result. The
 * Scheduler activates a job as it offers it for dispatch and deactivates it when it takes it off.
 * getListenerId picks the Identifiable that hears it.
 */
package base.tina.core.task.api;

/**
 * A unit of work or a result that a scheduler hands on; its type code is {@link #getType()}.
 */
public interface Job {

	public void release();

	public void activate();

	public void deactivate();

	public boolean isActive();

	public boolean shouldRun();

	public void setPriority(int priority);

	public int getPriority();

	public boolean isRunnable();

	public boolean hasError();

	public boolean isValid();

	public int getType();

	/** id of the {@link Identifiable} that receives this job */
	public int getListenerId();

	public void setListenerId(int id);
}
