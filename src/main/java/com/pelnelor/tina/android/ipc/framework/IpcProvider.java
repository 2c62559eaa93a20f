package com.pelnelor.tina.android.ipc.framework;

/**
 * The ServiceConfig of an app that takes part in the leader vote: the vote names the action of the
 * running service (the token), and each app offers its own service under its package name and
 * getClassName().
 */
public interface IpcProvider extends ServiceConfig {

	/**
	 * @param token
	 *            the action of the service that runs now, or null
	 */
	public void setToken(String token);

	/**
	 * @return what follows the package name and a dot in the action of this app's own service
	 */
	public String getClassName();
}
