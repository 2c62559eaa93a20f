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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

	@Test
	public void aWaitingTaskSetsAnAlarmWhoseFiringTakesTheWakeLockUntilTheTaskHasRun() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		AlarmScheduler scheduler = new AlarmScheduler();
		scheduler.init(app);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		final CountDownLatch ran = new CountDownLatch(1);
		long deadline = System.currentTimeMillis() + 400;
		scheduler.submit(new ScheduledTask(400, TimeUnit.MILLISECONDS) {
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
		for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) Thread.sleep(5);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(Math.abs(alarm.triggerAtTime - deadline) < 100);

		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(lock).getTimesHeld());
		assertTrue(ran.await(2, TimeUnit.SECONDS));
		for (int i = 0; i < 100 && (lock.isHeld() || !alarms.getScheduledAlarms().isEmpty()); i++) Thread.sleep(5);
		assertFalse(lock.isHeld());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		scheduler.release();
	}
}
