/*
 * Declares a log gate that says whether records pass and can be reset.
 */
package base.tina.log;

/**
 * Decides whether records reach the log writer; reset on every {@link Log#init(LogWriter)}.
 */
public interface Filter {

	public boolean isEnabled();

	public void reset();
}
