/*
 * Unpacks a broadcast whose "_bundle_list" extra holds Bundles and dispatches each one by its
 * "_cmd_" integer, either answering framework commands through the service or passing user
 * commands to the owner.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 数据包解析BroadcastReceiver
 * 
 *
 */
public final class BundleReceiver extends BroadcastReceiver {
	final TaskService owner;
	TaskService service;

	public BundleReceiver(TaskService owner, TaskService service) {
		this.owner = owner;
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// 从Intent中获取数据包集合
		ArrayList list = intent.getParcelableArrayListExtra("_bundle_list");
		if (list == null) {
			return;
		}

		// 依次处理每一个数据包
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Bundle bundle = (Bundle) it.next();
			// -9999 is the fallback when no command is stored, and it reaches the default branch
			// like any user command.
			int cmdinner = bundle.getInt("_cmd_", -9999);
			switch (cmdinner) {
			case -3:
			case -2:
				break;
			// Command -1 is answered with -2 through the service, while -2 and -3 are ignored.
			case -1:
				service.sendCommand(-2, null);
				break;
			default: // 用户自定义的指令
				owner.onCommand(cmdinner, bundle);
			}
		}

		// Once per received batch, -1 is sent back, even when the list was empty but present.
		service.sendCommand(-1, null);
	}
}
