package com.pelnelor.tina.android.ipc.framework;

import android.content.Intent;

import base.tina.core.task.timer.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class FlushTask extends ScheduledTask {
	final TaskService service;

	public FlushTask(TaskService owner, long delay, TimeUnit unit) {
		// The base delay is always 200 in the given unit.
		super(200l, unit);
		service = owner;
	}

	@Override
	public final int getType() {
		return -8193;
	}

	@Override
	protected final boolean doTask() {
		while (service.flushing.get() && !service.flushing.compareAndSet(true, false));
		// With an empty queue nothing is sent and lastFlushTime is kept.
		if (service.pendingBundles.isEmpty()) {
			return true;
		}

		ArrayList l = new ArrayList(service.pendingBundles.size());
		Iterator var = service.pendingBundles.iterator();

		while (var.hasNext()) {
			l.add(var.next());
			var.remove();
		}

		Intent i = new Intent(service.uiAction);
		i.putParcelableArrayListExtra("_bundle_list", l);
		service.sendBroadcast(i, service.getPermission());
		// Restarts the 200 ms window that sendCommand checks.
		service.lastFlushTime = System.currentTimeMillis();
		return true;
	}
}
