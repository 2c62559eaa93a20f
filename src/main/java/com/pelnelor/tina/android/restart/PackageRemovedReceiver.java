/*
 * Handles package broadcasts for a PackageWatchService. When another app is removed whose package
 * name prefixes the service's configured action, it sends an ordered broadcast carrying "_action"
 * 5 and this app's package name. The action, data URI and permission come from the service's
 * BroadcastConfig.
 */
package com.pelnelor.tina.android.restart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 接收系统的程序卸载广播，程序的内置服务收到此事件后，向感兴趣的 Service 发出通知
 *
 */
public final class PackageRemovedReceiver extends BroadcastReceiver {
	final PackageWatchService service;
	private boolean registered = false;

	public PackageRemovedReceiver(PackageWatchService aService) {
		this.service = aService;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Replaced-package broadcasts also pass the filter but are ignored here.
		if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// 程序卸载广播
			String packageName = intent.getDataString().replace("package:", "");
			
			if (service.provider.getAction() != null) { // 存在服务
				// Example: the action "com.example.app.svc" matches the removed package
				// "com.example.app" through the dot prefix, but not "com.example.ap"; this app's
				// own removal is skipped.
				if (!service.getPackageName().equals(packageName) && service.provider.getAction().startsWith(packageName + ".")) {
					Intent mIntent = new Intent(service.registry.getIntentAction());
					mIntent.putExtra("_action", 5);
					mIntent.setData(Uri.parse(service.registry.getDataUri()));
					mIntent.putExtra("_app_name", service.getPackageName());
					service.sendOrderedBroadcast(mIntent, service.registry.getSendPermission());
				}
			}
		}
	}

	public final boolean isRegistered() {
		return registered;
	}

	public final void setRegistered(boolean registered) {
		// Lets the owning service know whether unregistering is still needed.
		this.registered = registered;
	}

}
