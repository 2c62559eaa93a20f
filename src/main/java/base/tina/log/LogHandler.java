package base.tina.log;

/**
 * Log output object.<br/>
 *
 */
public interface LogHandler extends Thread.UncaughtExceptionHandler {

	/**
	 * Write a log record.
	 *
	 * @param tag
	 *            tag name
	 * @param message
	 *            message body
	 */
	public void verbose(String tag, String message);

	/**
	 * Write a log record.
	 *
	 * @param tag
	 *            tag name
	 * @param message
	 *            message body
	 */
	public void debug(String tag, String message);

	/**
	 * Write a log record.
	 *
	 * @param tag
	 *            tag name
	 * @param message
	 *            message body
	 */
	public void info(String tag, String message);

	/**
	 * Write a log record.
	 *
	 * @param tag
	 *            tag name
	 * @param message
	 *            message body
	 * @param cause
	 *            log record exception
	 */
	public void info(String tag, String message, Throwable cause);

	/**
	 * Write a log record.
	 *
	 * @param tag
	 *            tag name
	 * @param message
	 *            message body
	 */
	public void warn(String tag, String message);

	/**
	 * Write a log record.
	 *
	 * @param tag
	 *            tag name
	 * @param message
	 *            message body
	 * @param cause
	 *            log record exception
	 */
	public void warn(String tag, String message, Throwable cause);

	/**
	 * Write a log record.
	 *
	 * @param tag
	 *            tag name
	 * @param message
	 *            message body
	 */
	public void error(String tag, String message);

	/**
	 * Write a log record.
	 *
	 * @param tag
	 *            tag name
	 * @param cause
	 *            log record exception
	 */
	public void error(String tag, Throwable cause);

	/**
	 * Write a log record.
	 *
	 * @param tag
	 *            tag name
	 * @param message
	 *            message body
	 * @param cause
	 *            log record exception
	 */
	public void error(String tag, String message, Throwable cause);

}
