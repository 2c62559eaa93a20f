/*
 * Declares an IO channel that flushes, gracefully or not, closes, and tells whether it persists.
 */
package base.tina.core.task.api;

import java.io.IOException;

/**
 * An IO channel that can be flushed and closed.
 */
public interface Channel {

	public void flush(boolean graceful) throws IOException;

	public void close();

	public boolean isPersistent();
}
