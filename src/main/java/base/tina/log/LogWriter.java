package base.tina.log;

import java.io.Closeable;

/**
 * Log writer interface.
 *
 */
public interface LogWriter extends Closeable {

	/**
	 * Write a log record.
	 *
	 * @param tag
	 *            log tag
	 * @param level
	 *            log level
	 * @param message
	 *            log content
	 * @param cause
	 *            log record exception(or {@code null})
	 */
	public int write(String tag, LogLevel level, String message, Throwable cause);

}
