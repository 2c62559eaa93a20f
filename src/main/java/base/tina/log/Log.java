package base.tina.log;

import java.io.IOException;

/**
 * Static facade: each record goes first to the handler from setHandler, then to the writer from
 * init. Either may be absent, and each path is skipped independently.
 */
public final class Log {

	private static LogHandler handler;
	private static Filter filter;

	/**
	 * Set the application log output object.
	 *
	 * @param handler
	 *            log output object
	 */
	public static final void setHandler(LogHandler handler) {
		Log.handler = handler;
		// The handler also becomes the default uncaught-exception handler for every thread, so
		// replacing it changes crash reporting too. Passing null clears both.
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/**
	 * Set the filter that decides whether records reach the writer.
	 */
	public static final void setFilter(Filter filter) {
		Log.filter = filter;
	}

	/**
	 * Output a verbose log record.
	 *
	 * @param tag
	 *            message tag
	 * @param message
	 *            log content
	 */
	public static final void verbose(String tag, String message) {
		if (tag == null || "".equals(tag.trim())) {
			tag = "TGX";
		}
		if (handler != null) {
			handler.verbose(tag, message);
		}
		log(tag, LogLevel.VERBOSE, message, null);
	}

	/**
	 * output a debug log record(invoke {@link #setHandler(LogHandler)}).
	 *
	 * @param tag
	 *            message tag
	 * @param message
	 *            log content
	 */
	public static final void debug(String tag, String message) {
		// A null or blank tag falls back to "TGX".
		if (tag == null || "".equals(tag.trim())) {
			tag = "TGX";
		}
		if (handler != null) {
			handler.debug(tag, message);
		}
		log(tag, LogLevel.DEBUG, message, null);
	}

	/**
	 * Output an information log record(invoke {@link #setHandler(LogHandler)}).
	 *
	 * @param tag
	 *            message tag
	 * @param message
	 *            log content
	 */
	public static final void info(String tag, String message) {
		if (tag == null || "".equals(tag.trim())) {
			tag = "TGX";
		}
		if (handler != null) {
			handler.info(tag, message);
		}
		log(tag, LogLevel.INFO, message, null);
	}

	/**
	 * Output an information log record(invoke {@link #setHandler(LogHandler)}).
	 *
	 * @param tag
	 *            message tag
	 * @param message
	 *            log bean
	 * @param cause
	 *            log exception
	 */
	public static final void info(String tag, String message, Throwable cause) {
		if (tag == null || "".equals(tag.trim())) {
			tag = "TGX";
		}
		if (handler != null) {
			handler.info(tag, message, cause);
		}
		log(tag, LogLevel.INFO, message, cause);
	}

	/**
	 * Output a warning log record(invoke {@link #setHandler(LogHandler)}).
	 *
	 * @param tag
	 *            message tag
	 * @param message
	 *            log content
	 */
	public static final void warn(String tag, String message) {
		if (tag == null || "".equals(tag.trim())) {
			tag = "TGX";
		}
		if (handler != null) {
			handler.warn(tag, message);
		}
		log(tag, LogLevel.WARN, message, null);
	}

	/**
	 * Output a warning log record(invoke {@link #setHandler(LogHandler)}).
	 *
	 * @param tag
	 *            message tag
	 * @param message
	 *            log bean
	 * @param cause
	 *            log exception
	 */
	public static final void warn(String tag, String message, Throwable cause) {
		if (tag == null || "".equals(tag.trim())) {
			tag = "TGX";
		}
		if (handler != null) {
			handler.warn(tag, message, cause);
		}
		log(tag, LogLevel.WARN, message, cause);
	}

	/**
	 * Output a error log record(invoke {@link #setHandler(LogHandler)}).
	 *
	 * @param tag
	 *            message tag
	 * @param message
	 *            log content
	 */
	public static final void error(String tag, String message) {
		if (tag == null || "".equals(tag.trim())) {
			tag = "TGX";
		}
		if (handler != null) {
			handler.error(tag, message);
		}
		log(tag, LogLevel.ERROR, message, null);
	}

	/**
	 * Output a error log record (invoke {@link #setHandler(LogHandler)}).
	 *
	 * @param tag
	 *            message tag
	 * @param cause
	 *            log exception
	 */
	public static final void error(String tag, Throwable cause) {
		if (tag == null || "".equals(tag.trim())) {
			tag = "TGX";
		}
		if (handler != null) {
			handler.error(tag, cause);
		}
		log(tag, LogLevel.ERROR, null, cause);
	}

	/**
	 * Output a error log record (invoke {@link #setHandler(LogHandler)}).
	 *
	 * @param tag
	 *            message tag
	 * @param message
	 *            log content
	 * @param cause
	 *            log exception
	 */
	public static final void error(String tag, String message, Throwable cause) {
		if (tag == null || "".equals(tag.trim())) {
			tag = "TGX";
		}
		if (handler != null) {
			handler.error(tag, message, cause);
		}
		log(tag, LogLevel.ERROR, message, cause);
	}

	private static int log(String tag, LogLevel level, String message, Throwable cause) {
		if (tag == null || "".equals(tag.trim())) {
			tag = "TGX";
		}
		// A disabled filter stops only the writer path; the handler has already received the
		// record.
		if (filter != null && !filter.isEnabled()) {
			return 0;
		}
		if (instance != null && instance.writer != null) {
			try {
				// Writes lock on the single instance, so records from concurrent threads reach the
				// writer one at a time. Writer exceptions are printed and swallowed, so logging
				// never throws to the caller.
				synchronized (instance) {
					instance.writer.write(tag, level, message, cause);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	private static Log instance;

	private LogWriter writer;

	private Log(LogWriter writer) {
		// The constructor registers itself as the singleton; it runs only from init.
		instance = this;
		this.writer = writer;
	}

	/**
	 * init log with Writer
	 *
	 * @param writer
	 *            target writer
	 * @return log object
	 */
	public static Log init(LogWriter writer) {
		// Reset filter
		if (filter != null) {
			// The filter is reset on every init, including re-inits that only swap the writer.
			filter.reset();
		}
		if (instance == null) {
			return new Log(writer);
		} else {
			// The previous writer is replaced without being closed.
			instance.writer = writer;
			return instance;
		}
	}

	public static void release() {
		// Closes the current writer but leaves the instance and its writer reference in place.
		if (instance != null && instance.writer != null) {
			try {
				instance.writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
