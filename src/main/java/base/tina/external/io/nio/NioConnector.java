/*
 * Opens a selector, starts a connect to the url through a new session, then waits up to
 * connectTimeout (60 s) for the channel to become connectable. On success it sets connected,
 * attaches the session, calls its onConnected and wakes the manager; no ready key throws a
 * timeout. release closes the session only after an error.
 */
package base.tina.external.io.nio;

import base.tina.external.io.Handler;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class NioConnector extends SelectorTask {
	private NioSession connectSession;
	volatile boolean connected;
	final long connectTimeout = TimeUnit.SECONDS.toMillis(60);

	public NioConnector(String url, Handler chain) {
		super(url, chain);
	}

	@Override
	public final int getType() {
		return -4094;
	}

	@Override
	public final void run() throws IOException {
		selector = SelectorProvider.provider().openSelector();
		connectSession = new NioSession(this);
		connectSession.connect(url);
		// The task deadline matches the select wait, e.g. a run at t ms becomes due at t + 60000.
		reschedule(System.currentTimeMillis() + connectTimeout);
		if (selector.select(connectTimeout) > 0) {
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			while (it.hasNext()) {

				SelectionKey key = it.next();
				it.remove();
				if (key.isValid() && key.isConnectable()) {
					// A false result leaves the connect pending: nothing is attached and run
					// returns without error.
					if (((SocketChannel) key.channel()).finishConnect()) {
						connected = true;
						attachSession(connectSession);
						connectSession.onConnected();
						selector.selectNow();
						NioManager.wakeUp(session);
					}
				}

			}
		} else {
			throw new SocketTimeoutException();
		}
	}

	@Override
	public final void release() {
		if (connectSession != null) {
			if (hasError()) {
				try {
					connectSession.close(false);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					connectSession.dispose();
				}
			}
		}

		super.release();
	}

	public final void wakeup() {
		// The field is read once, so the check and the wakeup use the same selector.
		Selector selector = this.selector;
		if (selector != null && selector.isOpen()) {
			selector.wakeup();
		}
	}
}
