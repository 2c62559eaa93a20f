/*
 * Base service that batches Bundles for activities in its process and delivers them as broadcasts
 * on a per-instance action, restricted by getPermission. Depending on the flushing flag, whether
 * receivers exist and the 200 ms gap since the last flush, sendCommand either queues a bundle,
 * sends it at once together with everything queued, or queues it and schedules a FlushTask.
 * FlushTask and BundleReceiver read and write the package-private queue, flag and flush time
 * directly. onBind refuses to run before onCreate has set up the scheduler.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.pelnelor.tina.android.info.BaseInfo;
import com.pelnelor.tina.android.timer.AlarmScheduler;

import base.tina.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TaskService extends Service {

	public final RemoteServiceStub binder = new TaskServiceBinder(this);
	public AlarmScheduler scheduler;
	/**
	 * Static reference to the most recently created instance, cleared on destroy only while it
	 * still points to this one.
	 */
	private static TaskService instance;
	final HashMap receivers = new HashMap(4);
	private final LinkedList registeredReceivers = new LinkedList();
	/** 最后刷新时间 */
	volatile long lastFlushTime;
	// 定义刷新状态标签
	final AtomicBoolean flushing = new AtomicBoolean(false);
	/** 待发送数据 */
	Queue pendingBundles = new ConcurrentLinkedQueue();
	/**
	 * Initial action built from the hash code; onCreate replaces it with one prefixed by the
	 * package name.
	 */
	String uiAction = new StringBuilder("com.android.tina.service.ui.action.").append(hashCode()).toString();
	public IBinder onBind(Intent intent) {
		// Throws when binding happens before onCreate has assigned the scheduler.
		if (scheduler == null) throw new RuntimeException("ATaskService isn't start!");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.debug(null, "onUnbind-.-");
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	int priority = Integer.MAX_VALUE;

	protected abstract String getServiceName();

	@Override
	public void onCreate() {
		super.onCreate();
		BaseInfo.initService(this, false);
		this.uiAction = new StringBuilder(getPackageName()).append(".service.ui.action.").append(hashCode()).toString();
		instance = this;
		Application t = getApplication();
		// Reuses the application-wide scheduler for a BaseApplication; otherwise the service owns
		// a new one, which onDestroy releases.
		scheduler = t instanceof BaseApplication ? ((BaseApplication) t).getHelper() : new AlarmScheduler();
		SharedPreferences shared = getSharedPreferences("TGX_VOTE_SHAREDPREFERENCES", MODE_PRIVATE);
		// Counts service creations in private preferences, and commit writes synchronously.
		shared.edit().putInt("LOCAL_CONSULT_SUCCESS", shared.getInt("LOCAL_CONSULT_SUCCESS", 0) + 1).commit();
	}

	protected abstract String getPermission();

	protected abstract void onCommand(int cmd, Bundle data);

	
	/**
	 * 发送数据包给与TaskService同一进程的Activity组件
	 * @param cmdFlag
	 * @param bundle
	 */
	public final void sendCommand(int cmdFlag, Bundle bundle) {
		// A caller's bundle is marked "_has_external" and changed in place, while a null one is
		// replaced by an empty Bundle.
		if (bundle == null) bundle = new Bundle();
		else bundle.putBoolean("_has_external", true);
		bundle.putInt("_cmd_", cmdFlag);
		// While a FlushTask is pending or no receiver is registered, the bundle only waits in the
		// queue.
		if (flushing.get() || receivers.isEmpty()) {
			pendingBundles.add(bundle);
		} else if (System.currentTimeMillis() - this.lastFlushTime > 200) {
			ArrayList bundles = new ArrayList(pendingBundles.size() + 1);
			Iterator it = pendingBundles.iterator();
			while (it.hasNext()) {
				bundles.add(it.next());
				it.remove();
			}
			
			bundles.add(bundle);
			Intent i = new Intent(uiAction);
			i.putParcelableArrayListExtra("_bundle_list", bundles);
			sendBroadcast(i, getPermission());
			lastFlushTime = System.currentTimeMillis();
		} else {
			while (!(flushing.get() || flushing.compareAndSet(false, true)));
			pendingBundles.add(bundle);
			// FlushTask's constructor fixes the delay at 200 of the given unit.
			scheduler.submit(new FlushTask(this, 200, TimeUnit.MILLISECONDS), false, 0);
		}
	}

	protected final int getReceiverCount() {
		return receivers.size();
	}

	@Override
	public void onDestroy() {
		// The service's own scheduler is stopped before any receiver is unregistered; the one that
		// BaseApplication shares stays running for the other components.
		if (!(getApplication() instanceof BaseApplication)) scheduler.release();
		// Only clears the static reference if no newer instance has replaced it.
		if (instance == this) instance = null;
		if (!receivers.isEmpty()) {
			Iterator it = receivers.values().iterator();

			while (it.hasNext()) {
				BroadcastReceiver receiver = (BroadcastReceiver) it.next();
				// Both receiver collections are unregistered and emptied before the superclass
				// teardown.
				unregisterReceiver(receiver);
			}
		}

		receivers.clear();
		if (!registeredReceivers.isEmpty()) {
			Iterator it = registeredReceivers.iterator();
			while (it.hasNext()) {
				BroadcastReceiver receiver = (BroadcastReceiver) it.next();
				unregisterReceiver(receiver);
			}
		}

		registeredReceivers.clear();
		super.onDestroy();
	}
}
