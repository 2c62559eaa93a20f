/*
 * Tags a SessionCallback as Selectable without adding any members of its own.
 */
package base.tina.external.io;

import base.tina.external.io.callback.SessionCallback;

public interface Selectable extends SessionCallback {
	// marker
}
