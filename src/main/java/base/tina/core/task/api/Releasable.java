package base.tina.core.task.api;

/**
 * Something that can tell whether it may be released, and then release itself.
 */
public interface Releasable {

	public boolean canRelease();

	public void release();
}
