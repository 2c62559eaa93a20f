package base.tina.external.io.nio;

import java.nio.channels.Selector;

/**
 * Defines a source of Selector objects.
 */
public interface SelectorSource {
	/**
	 * Returns the Selector this source supplies.
	 */
	Selector getSelector();
}
