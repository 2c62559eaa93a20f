/*
 * Supplies names only; BroadcastManager builds its filters and intents from them.
 */
package com.pelnelor.tina.android.ipc.framework.broadcast;

/**
 * Names of the leader vote's broadcasts. Requests and outcomes go on the intent action with the
 * data uri (scheme://authority); answers come back on the filter action.
 */
public interface BroadcastConfig {

	public String getIntentAction();

	public String getFilterAction();

	public String getScheme();

	public String getAuthority();

	/**
	 * Must parse to the same scheme and authority as getScheme and getAuthority, or the vote's own
	 * filter rejects the request.
	 */
	public String getDataUri();

	/**
	 * @return the permission that a receiver of the vote's broadcasts must hold
	 */
	public String getSendPermission();

	/**
	 * @return the permission that a sender of the vote's broadcasts must hold
	 */
	public String getPermission();
}
