/*
 * Declares a linked node that can drop its successors and report whether it is active.
 */
package base.tina.core.task.api;

/**
 * A node with successors that can be unlinked.
 */
public interface Chainable {

	public void unlinkNext();

	public boolean isActive();
}
