/*
 * Base state for a job: an active flag set by activate and cleared by deactivate, a run counter
 * that lets shouldRun say yes once per activation, a priority, an error slot read by hasError, a
 * lazily created attribute map and a listener id. release drops the error and the attributes, so a
 * released job starts again with neither.
 */
package base.tina.task;

import base.tina.core.task.api.Job;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractJob implements Job {
	/**
	 * Private with no setter, so it stays true and shouldRun returns true only for the first call
	 * after each activate.
	 */
	private boolean runOnce = true;
	private volatile boolean active;
	private int priority;
	private volatile Exception error;
	protected volatile boolean runnable = true;
	
	private Map attributes;
	protected byte runCount;
	private int listenerId;
	
	
	@Override
	public void release() {
		error = null;
		if (attributes != null) {
			this.attributes.clear();
		}
		this.attributes = null;
	}
	
	@Override
	public final void activate() {
		// Resetting the counter lets shouldRun answer true once more after the job is activated
		// again.
		this.active = true;
		this.runCount = 0;
	}
	
	@Override
	public final void deactivate() {
		this.active = false;
	}

	@Override
	public final boolean isActive() {
		return active;
	}

	@Override
	public final boolean shouldRun() {
		this.runCount ++;
		if( (this.runOnce && this.runCount == 1) ||  !this.runOnce) {
			return true;
		}
		return false;
	}

	@Override
	public final void setPriority(int priority) {
		this.priority = priority;
	}
	

	@Override
	public final int getPriority() {
		return priority;
	}


	@Override
	public boolean isRunnable() {
		return runnable;
	}
	
	@Override
	public final boolean hasError() {
		return error != null ? true : false;
	}

	public final void setError(Exception object) {
		this.error = object;
	}

	public final Exception getError() {
		return error;
	}

	/**
	 * Null when no attribute was ever set, or after release.
	 */
	public final Object getAttribute(String name) {
		return attributes == null || attributes.isEmpty() ? null : attributes.get(name);
	}

	public final void setAttribute(String name, Object value) {
		if (attributes == null) {
			attributes = new HashMap<String, Object>(2, .5f);
		}
		this.attributes.put(name, value);
	}

	@Override
	public final int getListenerId() {
		return listenerId;
	}

	@Override
	public final void setListenerId(int id) {
		this.listenerId = id;
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
