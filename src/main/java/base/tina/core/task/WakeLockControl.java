/*
 * Declares the wake-lock hooks a scheduler calls: create with a tag, acquire, release.
 */
package base.tina.core.task;

/**
 * Keeps the device awake while a scheduler has work.
 */
public interface WakeLockControl {

	public void create(String tag);

	public void acquire();

	public void release();
}
