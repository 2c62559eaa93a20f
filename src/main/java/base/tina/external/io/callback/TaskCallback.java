/*
 * Callbacks for a task's open and close on a channel, and for errors on its session.
 */
package base.tina.external.io.callback;

import base.tina.external.io.BaseSession;
import base.tina.external.io.TinaChannel;

public interface TaskCallback {
	
	void onOpen(TinaChannel channel);

	void onError(BaseSession session);
	
	void onClose(TinaChannel channel);
}
