/*
 * Lets a poster choose whether committing a job also wakes the waiting scheduler.
 */
package base.tina.core.task.api;

/**
 * Whether posting a job wakes a waiting scheduler.
 */
public enum WakeUpMode {
	WAKE_UP, NOWAKE_UP
}
