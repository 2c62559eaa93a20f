/*
 * Declares the listener contract that Scheduler.dispatch uses: it finds a listener by getId and
 * skips it unless isEnabled. It then calls onError for a job with an error and onResult otherwise.
 */
package base.tina.core.task.api;

import base.tina.task.Scheduler;

/**
 * A listener that a scheduler finds by its id and hands results and errors to.
 */
public interface Identifiable {

	public int getId();

	public boolean isEnabled();

	/** @return true when the job was handled */
	public boolean onResult(Job job, Scheduler scheduler);

	/** @return true when the error was handled */
	public boolean onError(Job job, Scheduler scheduler);
}
