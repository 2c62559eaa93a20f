/*
 * Commands go into a pending list and leave in one broadcast per flush; a flush runs on each
 * dispatch while connected and once more right after connecting. The connection callback sets up
 * the answer receiver, registers cmdAction and then publishes remote; disconnect undoes the first
 * and the last of these. Every bind, unbind, register and broadcast uses the current context,
 * which setService can swap.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * The client end of a remote TaskService. Once bound it registers the action of its commands with
 * the service and listens to the service's answers; commands dispatched before that wait for it.
 * Commands and answers travel as "_bundle_list" broadcasts of bundles that carry "_cmd_".
 */
public abstract class IpcService {
	protected Context context;
	final ServiceConfig config;
	/** runs the answers; null runs them on the main thread */
	private final Handler handler;
	/**
	 * Unique per instance: for example, package p and hashCode 42 give p.ipc.cmd.action.42, and
	 * the service listens on that action for this client's commands.
	 */
	private final String cmdAction;
	/**
	 * Bundles wait here in dispatch order until a connected flush sends them; every access locks
	 * the list.
	 */
	private final ArrayList pending = new ArrayList();
	/**
	 * Volatile because the connection callbacks set it while dispatchAction reads it.
	 */
	private volatile RemoteService remote;
	private boolean bound;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList list = intent.getParcelableArrayListExtra("_bundle_list");
			if (list == null) return;
			for (Object o : list) {
				Bundle bundle = (Bundle) o;
				// A bundle without _cmd_ comes out as -9999 and, being below -3, still reaches
				// onMessage.
				int cmd = bundle.getInt("_cmd_", -9999);
				// -1 to -3 are the service's own
				if (cmd < -3 || cmd > -1) onMessage(cmd, bundle);
			}
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			RemoteService service = RemoteServiceStub.asInterface(binder);
			// The answer receiver is registered before register(), because otherwise its -3 reply
			// and any queued answers would be missed.
			context.registerReceiver(receiver, new IntentFilter(service.sActionStr("ui")), null, handler);
			service.register(getClazzName(), cmdAction);
			// Set only after registration, so commands dispatched in the meantime stay queued;
			// flush then sends them.
			remote = service;
			flush();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// bound stays true, so a later unbind still releases the binding.
			disconnect();
		}
	};

	public IpcService(Context context, ServiceConfig config, Handler handler) {
		this.context = context;
		this.config = config;
		this.handler = handler;
		cmdAction = new StringBuilder(context.getPackageName()).append(".ipc.cmd.action.").append(hashCode()).toString();
	}

	/** the service that hosts this client; its context binds and broadcasts from now on */
	public final void setService(Service service) {
		// unbind and disconnect use the current context, so call this before bind.
		this.context = service;
	}

	/**
	 * Binds the service that answers the action, in place of any bound before.
	 * @return false when no service answers it
	 */
	public final boolean bind(String action) {
		unbind();
		Intent intent = new Intent(action);
		ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
		if (info == null) return false;
		// Setting the resolved component makes the intent explicit, which bindService requires on
		// newer Android.
		intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
		return bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public final void unbind() {
		disconnect();
		if (bound) {
			bound = false;
			context.unbindService(connection);
		}
	}

	private void disconnect() {
		if (remote != null) {
			remote = null;
			context.unregisterReceiver(receiver);
		}
	}

	/** @return the bound service, or null while none is connected */
	public final RemoteService getRemoteService() {
		return remote;
	}

	/** @return the name under which this client registers with the service */
	public final String getClazzName() {
		// Also the key of this client's BundleReceiver in the service, so a second client with the
		// same package and class replaces the first one.
		return new StringBuilder(context.getPackageName()).append('/').append(getClass().getName()).toString();
	}

	/**
	 * Sends a command to the service's onCommand; data, if given, is changed in place.
	 */
	public final void dispatchAction(int action, Bundle data) {
		if (data == null) data = new Bundle();
		data.putInt("_cmd_", action);
		synchronized (pending) {
			pending.add(data);
		}
		if (remote != null) flush();
	}

	private void flush() {
		Intent intent = new Intent(cmdAction);
		synchronized (pending) {
			if (pending.isEmpty()) return;
			intent.putParcelableArrayListExtra("_bundle_list", new ArrayList(pending));
			pending.clear();
		}
		// Sent outside the lock; only receivers that hold the client permission get it.
		context.sendBroadcast(intent, config.getClientPermission());
	}

	/**
	 * An answer of the service: a bundle that it passed to sendCommand.
	 */
	protected abstract void onMessage(int action, Bundle extras);
}
