package base.tina.core.task.api;

/**
 * Holds one shared int constant, CODE, set to 0.
 */
public interface TaskConstants {

	public static final int CODE = 0;
}
