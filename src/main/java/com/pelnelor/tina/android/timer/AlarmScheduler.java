/*
 * Ties the base Scheduler's hooks to an alarm and a wake lock. init derives an action string for
 * this instance, then creates the wake lock, the broadcast receiver and the TaskAlarmTimer from
 * it. When the Scheduler is about to wait, onWait arms the timer for the deadline. onIdle cancels
 * the timer instead, and both release the lock. When the alarm broadcast arrives, the receiver
 * takes the lock, wakes the matching timer and then the scheduler. release undoes init, and the
 * scheduler can't be started on alarms again afterwards.
 */
package com.pelnelor.tina.android.timer;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import base.tina.task.Scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Scheduler that sets an AlarmManager alarm for the deadline it waits for, so that a sleeping
 * device wakes for it, and holds a partial wake lock from the alarm until it waits again. Until
 * init it runs as a plain Scheduler.
 */
public class AlarmScheduler extends Scheduler {
	/** the wait of a timer scheduled without a time */
	static final long delayMillis = 1000L;
	/** the timers by their hashCode, which the alarm's intent carries under action */
	final Map<Integer, TaskAlarmTimer> tasks = new ConcurrentHashMap<Integer, TaskAlarmTimer>();
	String action;
	Context context;
	AlarmManager alarmManager;
	PowerManager powerManager;
	/**
	 * Copied to a local in each hook, so release setting it to null between the check and the call
	 * can't cause a NullPointerException.
	 */
	private volatile TaskAlarmTimer timer;
	private WakeLockHolder wakeLock;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Held until the scheduler waits again, which it does only after running what is due.
			wakeLock.acquire();
			// An intent without the extra yields 0 and is looked up like any other key; no entry
			// just skips the timer.
			TaskAlarmTimer timer = tasks.get(intent.getIntExtra(action, 0));
			if (timer != null) timer.wakeUp();
			// also when it went idle first or the timer is not scheduled, so that it waits again
			wakeUp();
		}
	};

	public void init(Context context) {
		this.context = context;
		// For example, package "com.x" and hashCode 1234 give "com.x.tina.timer.action.1234",
		// which keeps this instance's broadcasts and wake lock apart from those of an instance
		// with another hashCode.
		action = new StringBuilder(context.getPackageName()).append(".tina.timer.action.").append(hashCode()).toString();
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = new WakeLockHolder(this);
		wakeLock.create(action);
		context.registerReceiver(receiver, new IntentFilter(action));
		timer = new TaskAlarmTimer(this);
	}

	@Override
	protected void onIdle() {
		TaskAlarmTimer timer = this.timer;
		if (timer != null) {
			timer.cancel();
			wakeLock.release();
		}
		// The alarm is cancelled before the base idle runs, so no later broadcast re-wakes a
		// scheduler with nothing due.
		super.onIdle();
	}

	@Override
	protected void onWait(long deadline) {
		TaskAlarmTimer timer = this.timer;
		if (timer != null) {
			timer.schedule(deadline);
			wakeLock.release();
		}
		// The alarm is armed before the base wait begins, so a deadline reached while the device
		// sleeps still raises the broadcast.
		super.onWait(deadline);
	}

	/** stops the scheduler, cancels its alarm and lets the device sleep */
	public void release() {
		stop();
		// Before init, or on a second call, timer is null and only stop runs. Nulling timer last
		// turns later hooks into plain Scheduler behaviour.
		if (timer != null) {
			timer.dispose();
			wakeLock.release();
			context.unregisterReceiver(receiver);
			timer = null;
		}
	}
}
