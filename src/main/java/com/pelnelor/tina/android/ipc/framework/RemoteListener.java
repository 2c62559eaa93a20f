package com.pelnelor.tina.android.ipc.framework;

/**
 * Told by the leader vote whether this app runs the remote service.
 */
public interface RemoteListener {

	/** this app was named: it starts the service's work */
	public void start();

	/** another app was named */
	public void stop();
}
