/*
 * Connects a schedulable task to Android's AlarmManager. Each instance registers itself in the
 * scheduler's tasks map under its hashCode, and the same value serves as the PendingIntent request
 * code and the intent extra, so a broadcast can be traced back to the instance. schedule arms an
 * RTC_WAKEUP alarm. wakeUp runs the task if it is due and then wakes the scheduler, but only while
 * scheduled. dispose cancels the alarm and drops the map entry.
 */
package com.pelnelor.tina.android.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import base.tina.log.Log;
import base.tina.core.task.api.Schedulable;
import base.tina.core.task.api.TaskHandle;

final class TaskAlarmTimer implements TaskHandle
{
	final AlarmScheduler scheduler;
	
	private Schedulable task;
	private volatile boolean scheduled;

	public TaskAlarmTimer(AlarmScheduler scheduler)
	{
		this.scheduler = scheduler;
		scheduler.tasks.put(hashCode(), this);
		Log.debug(null, "put TaskAlarmTimer:" + hashCode());
	}

	@Override
	public final void schedule(long scheduledTimeMillis)
	{
		// A negative time is replaced with now plus AlarmScheduler.delayMillis.
		if(scheduledTimeMillis < 0)scheduledTimeMillis = System.currentTimeMillis() + AlarmScheduler.delayMillis;
		Intent intent = new Intent(scheduler.action);
		intent.putExtra(scheduler.action, hashCode());
		Log.debug(null, "TaskAlarmTimer:" + hashCode());
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so
		// rescheduling leaves one alarm per instance.
		PendingIntent sender = PendingIntent.getBroadcast(scheduler.context, hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
		if(sender != null)
		{
			scheduled = true;
			scheduler.alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTimeMillis, sender);
		}
	}

	@Override
	public final void cancel()
	{
		scheduled = false;
		Intent intent = new Intent(scheduler.action);
		// FLAG_NO_CREATE yields null when no matching PendingIntent exists, so cancelling an
		// unscheduled timer only clears the flag.
		PendingIntent sender = PendingIntent.getBroadcast(scheduler.context, hashCode(), intent, PendingIntent.FLAG_NO_CREATE);
		if(sender != null)
		{
			scheduler.alarmManager.cancel(sender);
		}
	}

	public final void wakeUp()
	{
		// Once cancel clears the flag, a broadcast that is still delivered is ignored.
		if(scheduled)
		{
			Log.debug(null, "Task wake up------------:" + task);
			// Task.execute() only releases a finished or cancelled task; the scheduler runs what is
			// due.
			if(task != null && task.isDue()) task.execute();
			scheduler.wakeUp();
		}
	}

	@Override
	public final void setTask(Schedulable task)
	{
		this.task = task;
	}

	@Override
	public final boolean isRepeatable()
	{
		return true;
	}

	@Override
	public final boolean isValid()
	{
		// This is false after dispose, or when another object with the same hash holds the slot.
		return scheduler.tasks.get(hashCode()) == this;
	}

	@Override
	public final void dispose()
	{
		cancel();
		scheduler.tasks.remove(hashCode());
		task = null;
	}
}
