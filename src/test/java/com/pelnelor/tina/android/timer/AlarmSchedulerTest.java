/*
 * Checks AlarmScheduler against Robolectric's alarm and power shadows. Submitting a task sets an
 * RTC_WAKEUP alarm, firing the alarm takes the wake lock, and once the task has run the lock is
 * released and no alarm is left. Work happens off the test thread, so the helpers poll rather than
 * assert at once.
 */
package com.pelnelor.tina.android.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import base.tina.core.task.timer.ScheduledTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
	final AlarmScheduler scheduler = new AlarmScheduler();
	/**
	 * Counted down by the one task that each test submits.
	 */
	final CountDownLatch ran = new CountDownLatch(1);
	ShadowAlarmManager alarms;
	PowerManager.WakeLock lock;

	@Before
	public void init() {
		Application app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		scheduler.init(app);
		// Read right after init, on the assumption that the latest wake lock is the one the
		// scheduler made there.
		lock = ShadowPowerManager.getLatestWakeLock();
	}

	/** submits a task that counts ran down, and returns the alarm set for it */
	ShadowAlarmManager.ScheduledAlarm submit(long millis) throws InterruptedException {
		scheduler.submit(new ScheduledTask(millis, TimeUnit.MILLISECONDS) {
			@Override
			protected boolean doTask() {
				ran.countDown();
				return true;
			}

			@Override
			public int getType() {
				return 1;
			}
		}, false, 0);
		// The alarm is set off the test thread, so this polls for up to about 500 ms (100 × 5 ms)
		// and returns null if none appeared.
		for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) Thread.sleep(5);
		return alarms.peekNextScheduledAlarm();
	}

	/** waits for the scheduler to go idle: lock released, no alarm */
	void awaitIdle() throws InterruptedException {
		// Gives up silently after about 500 ms; the assertions that follow catch a scheduler that
		// never went idle.
		for (int i = 0; i < 100 && (lock.isHeld() || !alarms.getScheduledAlarms().isEmpty()); i++) Thread.sleep(5);
	}

	@Test
	public void aWaitingTaskSetsAnAlarmWhoseFiringTakesTheWakeLockUntilTheTaskHasRun() throws Exception {
		// Taken before submit, so the trigger time should land within 100 ms of now plus 400 ms.
		long deadline = System.currentTimeMillis() + 400;
		ShadowAlarmManager.ScheduledAlarm alarm = submit(400);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(Math.abs(alarm.triggerAtTime - deadline) < 100);

		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(lock).getTimesHeld());
		assertTrue(ran.await(2, TimeUnit.SECONDS));
		awaitIdle();
		assertFalse(lock.isHeld());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		scheduler.release();
	}

	@Test
	public void anAlarmThatComesAfterTheTaskRanLeavesTheWakeLockReleased() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = submit(50);
		assertTrue(ran.await(2, TimeUnit.SECONDS));
		awaitIdle();
		// The alarm is already cleared, so its PendingIntent is sent by hand to act as a late
		// alarm; the lock is taken once and must be released again.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(lock).getTimesHeld());
		awaitIdle();
		assertFalse(lock.isHeld());
		scheduler.release();
	}
}
