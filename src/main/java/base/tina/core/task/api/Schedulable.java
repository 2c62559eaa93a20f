/*
 * Declares what a TaskHandle runs: a due check, execute with its onExecute hook, and an updated
 * flag.
 */
package base.tina.core.task.api;

/**
 * Something a {@link TaskHandle} wakes when its time comes.
 */
public interface Schedulable {

	public boolean isDue();

	public void execute();

	public void onExecute();

	public boolean isUpdated();
}
