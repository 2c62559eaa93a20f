/*
 * Wraps a partial wake lock from the owner's PowerManager. create must run before acquire or
 * release, since both use the lock it builds.
 */
package com.pelnelor.tina.android.timer;

import android.os.PowerManager;

import base.tina.core.task.WakeLockControl;

final class WakeLockHolder implements WakeLockControl
{
	private PowerManager.WakeLock wakeLock;
	final AlarmScheduler owner;
	
	WakeLockHolder(AlarmScheduler owner)
	{
		this.owner = owner;
	}

	@Override
	public final void release()
	{
		wakeLock.release();
	}

	@Override
	public final void create(String tag)
	{
		wakeLock = owner.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		// With reference counting off, one release frees the lock however often acquire ran.
		wakeLock.setReferenceCounted(false);
	}

	@Override
	public final void acquire()
	{
		wakeLock.acquire();
	}
}
