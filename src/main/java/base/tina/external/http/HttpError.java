/*
 * Carries a failed HttpTask to its listener as a job whose error is set, reporting the task's own
 * type code.
 */
package base.tina.external.http;

import base.tina.task.AbstractJob;

/**
 * The failure of an {@link HttpTask}, handed to the task's listener: the task, and in
 * getError() what went wrong.
 */
public class HttpError extends AbstractJob {
	public final HttpTask task;

	public HttpError(HttpTask task, Exception error) {
		this.task = task;
		setError(error);
	}

	@Override
	public int getType() {
		return task.getType();
	}
}
