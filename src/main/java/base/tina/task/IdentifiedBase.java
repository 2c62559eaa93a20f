/*
 * Gives each object an integer id, taken from its hashCode at construction, and an enabled flag
 * that subclasses may clear.
 */
package base.tina.task;

import base.tina.core.task.api.Identifiable;

public abstract class IdentifiedBase implements Identifiable {
	private int id;
	protected boolean enabled = true;

	@Override
	public final int getId() {
		return id;
	}

	@Override
	public final boolean isEnabled() {
		return enabled;
	}


	public IdentifiedBase() {

		if (id == 0)
			id = hashCode();
	}
}
