/*
 * Scheduled task that drains the owning TaskService's pending bundle queue into one broadcast on
 * the service's UI action, restricted by its permission, and then records the flush time.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.content.Intent;

import base.tina.core.task.timer.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class FlushTask extends ScheduledTask {
	final TaskService service;

	public FlushTask(TaskService owner, long delay, TimeUnit unit) {
		super(200L, unit);
		service = owner;
	}

	@Override
	public final int getType() {
		return -8193;
	}

	@Override
	protected final boolean doTask() {
		while (service.flushing.get() && !service.flushing.compareAndSet(true, false));
		if (service.pendingBundles.isEmpty()) {
			return true;
		}

		ArrayList bundles = new ArrayList(service.pendingBundles.size());
		Iterator it = service.pendingBundles.iterator();

		while (it.hasNext()) {
			bundles.add(it.next());
			// Each bundle is removed as it is copied, so a bundle added to the concurrent queue
			// meanwhile either joins this batch or waits for the next flush.
			it.remove();
		}

		Intent i = new Intent(service.uiAction);
		i.putParcelableArrayListExtra("_bundle_list", bundles);
		service.sendBroadcast(i, service.getPermission());
		service.lastFlushTime = System.currentTimeMillis();
		return true;
	}
}
