/*
 * The three IO operations a task factory can build: connect, write and close.
 */
package base.tina.external.io;

/** the kind of IO task that a {@link base.tina.external.io.callback.TaskFactory} creates */
public enum TaskType {
	CONNECT, WRITE, CLOSE
}
