/*
 * Callback for session events, given the channel the event concerns.
 */
package base.tina.external.io.callback;

import base.tina.external.io.TinaChannel;

public interface SessionCallback {

	// 会话事件
	void onSessionEvent(TinaChannel channel);
}
