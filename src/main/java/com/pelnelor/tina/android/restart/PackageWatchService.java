/*
 * Abstract service that keeps one PackageRemovedReceiver registered for package removed and
 * replaced broadcasts while it lives. Subclasses must call init with the broadcast and service
 * configs before a removal arrives, because the receiver reads both of them.
 */
package com.pelnelor.tina.android.restart;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelnelor.tina.android.ipc.framework.ServiceConfig;
import com.pelnelor.tina.android.ipc.framework.broadcast.BroadcastConfig;

public abstract class PackageWatchService extends Service {

	private PackageRemovedReceiver receiver;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Unregisters any receiver left from an earlier run so that two are never registered at
		// once.
		unregisterPackageReceiver();
		
		receiver = new PackageRemovedReceiver(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// 需要使用 data schame，否则接收不到卸载广播
		filter.addDataScheme("package");
		registerReceiver(receiver, filter);
		receiver.setRegistered(true);
	}
	protected BroadcastConfig registry;
	protected ServiceConfig provider;

	protected final void init(BroadcastConfig registry, ServiceConfig provider) {
		this.registry = registry;
		this.provider = provider;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterPackageReceiver();
	}
	
	private void unregisterPackageReceiver() {
		if (receiver != null && receiver.isRegistered()) {
			unregisterReceiver(receiver);
			receiver.setRegistered(false);
			// The receiver is discarded after unregistering, and onCreate builds a fresh one.
			receiver = null;
		}
	}
}
