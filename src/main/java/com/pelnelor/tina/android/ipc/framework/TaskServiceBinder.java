/*
 * The service's side of IpcService's handshake: register subscribes a BundleReceiver to the
 * client's command action, the receivers map keyed by client name keeps track of them, and
 * onNoAction removes one.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Process;

/**
 * TaskService's binder. A client registers the action of its commands; the service's answers go
 * out as its batches on the action sActionStr("ui").
 */
final class TaskServiceBinder extends RemoteServiceStub {
	final TaskService service;

	TaskServiceBinder(TaskService service) {
		this.service = service;
	}

	/**
	 * A BundleReceiver takes the client's commands from now on, in place of any that the client
	 * registered before. The answer is a -3, sent with every bundle queued while no client was
	 * registered.
	 */
	@Override
	public void register(String fromClazz, String registerToken) {
		BundleReceiver receiver = new BundleReceiver(service, service);
		// Only senders that hold service.getPermission() get their commands through.
		service.registerReceiver(receiver, new IntentFilter(registerToken), service.getPermission(), null);
		BroadcastReceiver old = (BroadcastReceiver) service.receivers.put(fromClazz, receiver);
		// The new receiver is in place before the old one is removed, so no command goes unheard
		// in between.
		if (old != null) service.unregisterReceiver(old);
		service.sendCommand(-3, null);
	}

	/** nothing in the framework logs in through the binder */
	@Override
	public void login(String loginParamsJson, String loginType, String loginScope) {
		// RemoteServiceStub hands this UnsupportedOperationException back to the caller unchanged.
		throw new UnsupportedOperationException("login");
	}

	/** nothing in the framework binds others through the binder */
	@Override
	public void bindOthers(String clazzName) {
		throw new UnsupportedOperationException("bindOthers");
	}

	@Override
	public String sActionStr(String act) {
		// For "ui", package p and hashCode 7, this gives p.service.ui.action.7, the action that
		// IpcService registers for answers.
		return new StringBuilder(service.getPackageName()).append(".service.").append(act).append(".action.").append(service.hashCode()).toString();
	}

	/**
	 * The client sends no more commands: its BundleReceiver is dropped.
	 * @return whether the client was registered
	 */
	@Override
	public boolean onNoAction(String fromClazz) {
		BroadcastReceiver receiver = (BroadcastReceiver) service.receivers.remove(fromClazz);
		if (receiver != null) service.unregisterReceiver(receiver);
		return receiver != null;
	}

	@Override
	public int remotePID() {
		// The pid of the process that hosts the service.
		return Process.myPid();
	}

	@Override
	public String remoteClazz() {
		return service.getServiceName();
	}

	@Override
	public int getPriority() {
		return service.priority;
	}
}
