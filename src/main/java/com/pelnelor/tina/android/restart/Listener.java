/*
 * Callback that RestartScheduler invokes after it has broadcast a restart request and cleared its
 * entries.
 */
package com.pelnelor.tina.android.restart;

public interface Listener {

	public void onFinished(RestartScheduler scheduler);
}
