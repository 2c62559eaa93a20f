/*
 * A contract for per-session state: implementers release all of it in clear().
 */
package base.tina.task.core.context;

/**
 * State shared by the tasks of one session; cleared when the session ends.
 */
public interface TaskContext {

	public void clear();
}
