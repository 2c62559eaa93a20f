/*
 * Describes how to reach a remote TaskService; IpcService reads getClientPermission at each flush,
 * so only receivers that hold it get the command broadcast.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.content.Context;

/**
 * What a component that talks to a remote TaskService names: the service's action, the permission
 * of the commands, and the IpcService it talks through.
 */
public interface ServiceConfig {

	/**
	 * @return the action of the remote service; null while none is known
	 */
	public String getAction();

	/**
	 * @return the permission that the receiver of the client's commands must hold
	 */
	public String getClientPermission();

	public IpcService createService(Context context);
}
