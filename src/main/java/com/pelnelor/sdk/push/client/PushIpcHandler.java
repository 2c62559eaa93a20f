/*
 * Handles IpcService messages whose action codes and bundle keys match those PushConnection passes
 * to notifyClient: 1 log, 2 logged in, 3 push, 4 IM. Push payloads must pass PushMsgFilter, and IM
 * payloads must target the uid stored in the filter's AppInfoStore. An accepted message has its
 * guid saved in AppInfoStore before the IMsgReceiver callback runs. setReceiver and setFilter must
 * be called after construction.
 */
package com.pelnelor.sdk.push.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.pelnelor.sdk.push.IMsgReceiver;
import com.pelnelor.sdk.push.SdkService;
import com.pelnelor.sdk.push.storage.store.AppInfoStore;
import com.pelnelor.sdk.push.storage.model.AppInfo;
import com.pelnelor.tina.android.ipc.framework.IpcService;
import com.pelnelor.tina.android.ipc.framework.ServiceConfig;

public final class PushIpcHandler extends IpcService {
	IMsgReceiver receiver;
	PushMsgFilter filter;
	AppInfoStore msgStore;
	boolean paused;

	public final void setReceiver(IMsgReceiver receiver) {
		this.receiver = receiver;
	}

	public final void setFilter(PushMsgFilter filter) {
		this.filter = filter;
	}

	public PushIpcHandler(Context context, ServiceConfig config, Handler handler) {
		super(context, config, handler);
		paused = false;
		this.msgStore = new AppInfoStore(context);
	}

	@Override
	protected final void onMessage(int action, Bundle extras) {
		switch (action) {
		case 1:
			extras.getString("_data");
			break;

		case 2:
			// Login success starts SdkService with action 14.
			Intent intent = new Intent(context, SdkService.class);
			intent.putExtra("_action", 14);
			context.startService(intent);
			break;

		case 3: { // push msg
			String msg = extras.getString("_data");
			String guid = extras.getString("_msg_guid");
			logDebug("receive a push msg!");
			handlePushMsg(guid, msg);
		}
			break;

		case 4: { // im
			String msg = extras.getString("_data");
			long target = extras.getLong("_target");
			long origin = extras.getLong("_origin"); // sender
			String guid = extras.getString("_msg_guid");
			logDebug("receive a im msg!");

			// setFilter must have been called before an IM arrives, or this throws
			// NullPointerException; IMs aimed at another uid are dropped silently.
			if (filter.store.loadAppInfo().getUid() == target) {
				AppInfo info = msgStore.loadAppInfo();
				info.setImGuid(guid);
				msgStore.saveAppInfo(info);
				if (receiver != null) {
					receiver.onImReceive(guid, origin, target, msg);
				}
			}
		}
			break;

		default:
			break;
		}

	}

	private void logDebug(String log) {
		if (receiver != null) {
			receiver.onDebug(log);
		}
	}

	/**
	 * Without a filter, push messages are dropped. The guid is saved even when no receiver is set.
	 */
	public final void handlePushMsg(String guid, String data) {
		if (filter != null) {
			String msg = filter.extractMessage(data);
			if (msg != null) {
				AppInfo info = msgStore.loadAppInfo();
				info.setPushGuid(guid);
				msgStore.saveAppInfo(info);
				if (receiver != null) {
					receiver.onPushReceive(guid, msg);
				}
			}
		}
	}
}
