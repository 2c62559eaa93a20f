/*
 * Declares what TinaChannel needs from its transport: flush, close immediately or not, a
 * connection check, and dispose.
 */
package base.tina.external.io.callback;

import java.io.IOException;

/**
 * The connection under a {@link base.tina.external.io.TinaChannel}: a blocking socket or an NIO
 * session.
 */
public interface ChannelHandle {

	void flush(boolean graceful) throws IOException;

	/** ends the connection */
	void close(boolean immediately) throws IOException;

	boolean isConnected();

	void dispose();
}
