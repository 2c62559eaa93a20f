/*
 * One instance lives in a static field from init to destroy, and getInstance returns null outside
 * that span. init registers two receivers: this one for requests, outcomes and removals on the
 * intent action, and the RestartScheduler for the answers. destroy unregisters both and unbinds
 * the client. The last time this app ran the service is kept in private preferences across runs.
 */
package com.pelnelor.tina.android.ipc.framework.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import com.pelnelor.tina.android.info.BaseInfo;
import com.pelnelor.tina.android.ipc.framework.IpcProvider;
import com.pelnelor.tina.android.ipc.framework.IpcService;
import com.pelnelor.tina.android.ipc.framework.RemoteListener;
import com.pelnelor.tina.android.restart.Listener;
import com.pelnelor.tina.android.restart.RestartScheduler;

import base.tina.log.Log;

/**
 * The leader vote among the apps that carry the SDK. A request (action 3) reaches every app, and
 * each answers the asking app's RestartScheduler with its package, the action of its own service,
 * the last time it ran the service and its version. The scheduler names one app (action 4): every
 * app binds that app's service, the named one is started and the others stopped. The removal of
 * the app that ran the service (action 5) starts a new vote.
 */
public final class BroadcastManager extends BroadcastReceiver implements Listener {
	private static BroadcastManager instance;
	final Context context;
	final IpcService ipc;
	final IpcProvider provider;
	final BroadcastConfig config;
	final RemoteListener listener;
	final RestartScheduler scheduler;

	private BroadcastManager(Context context, IpcService ipc, BroadcastConfig config, RemoteListener listener) {
		this.context = context;
		this.ipc = ipc;
		// The context must implement IpcProvider, or this cast throws ClassCastException.
		this.provider = (IpcProvider) context;
		this.config = config;
		this.listener = listener;
		scheduler = new RestartScheduler(context, config, this);
	}

	/**
	 * @param context
	 *            the IpcProvider whose token names the running service
	 */
	public static void init(Context context, IpcService ipc, BroadcastConfig config, RemoteListener listener) {
		instance = new BroadcastManager(context, ipc, config, listener);
		IntentFilter filter = new IntentFilter(config.getIntentAction());
		filter.addDataScheme(config.getScheme());
		filter.addDataAuthority(config.getAuthority(), null);
		context.registerReceiver(instance, filter, config.getPermission(), null);
		// Answers carry no data uri, so the scheduler's filter matches on the action alone.
		context.registerReceiver(instance.scheduler, new IntentFilter(config.getFilterAction()), config.getPermission(), null);
	}

	public static BroadcastManager getInstance() {
		return instance;
	}

	public void requestLeaderVote() {
		send(new Intent(config.getIntentAction()).setData(Uri.parse(config.getDataUri())).putExtra("_action", 3));
	}

	private void send(Intent intent) {
		intent.putExtra("_app_name", context.getPackageName());
		// _app_name lets each receiver tell its own broadcasts from the others'; only receivers
		// that hold the send permission get them.
		context.sendBroadcast(intent, config.getSendPermission());
	}

	private SharedPreferences votes() {
		return context.getSharedPreferences("TGX_VOTE_SHAREDPREFERENCES", Context.MODE_PRIVATE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String app = intent.getStringExtra("_app_name");
		// An app receives its own broadcasts too, so self marks the ones this app sent.
		boolean self = context.getPackageName().equals(app);
		switch (intent.getIntExtra("_action", -1)) {
		case 3:
			// setPackage sends the answer only to the asking app, where its scheduler receives it.
			Intent answer = new Intent(config.getFilterAction()).setPackage(app);
			// For example, package p and getClassName() S give p.S.
			answer.putExtra("_boot_action", new StringBuilder(context.getPackageName()).append('.').append(provider.getClassName()).toString());
			// 0 when this app has never run the service; versionCode is -1 when BaseInfo has not
			// read it.
			answer.putExtra("_last_runing_time", votes().getLong("_last_runing_time", 0));
			answer.putExtra("_sdk_version", BaseInfo.versionCode);
			send(answer);
			break;
		case 4:
			String action = intent.getStringExtra("_boot_action");
			provider.setToken(action);
			// bind first unbinds any earlier service, so each outcome leaves a single binding.
			ipc.bind(action);
			if (self) {
				// commit writes synchronously, so the time is saved before start() runs.
				votes().edit().putLong("_last_runing_time", System.currentTimeMillis()).commit();
				listener.start();
			} else {
				listener.stop();
			}
			break;
		case 5:
			// Every app that watched the removal announces it; each asks for its own vote.
			if (self) requestLeaderVote();
			break;
		}
	}

	@Override
	public void onFinished(RestartScheduler scheduler) {
		Log.debug(null, "leader vote sent");
	}

	public void destroy() {
		context.unregisterReceiver(this);
		context.unregisterReceiver(scheduler);
		ipc.unbind();
		instance = null;
	}
}
