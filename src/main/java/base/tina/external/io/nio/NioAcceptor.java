package base.tina.external.io.nio;

import base.tina.log.Log;
import base.tina.external.io.Handler;
import base.tina.external.io.IoUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;

public final class NioAcceptor extends SelectorTask {
	private String logTag = "AST";
	private NioSession currentSession;

	public NioAcceptor(String url, Handler chain) {
		super(url, chain);
	}

	@Override
	public final void initTask() {
		// Set before delegating: the acceptor runs again after each select and stays unfinished
		// until it fails.
		isCycle = sticky = true;
		super.initTask();
	}

	@Override
	public final void release() {
		// On failure only the most recently accepted session is closed here; dispose() sits in
		// finally so it runs even when close throws.
		if (currentSession != null) {
			if (hasError()) {
				try {
					currentSession.close(false);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					currentSession.dispose();
				}
			}
		}

		super.release();
	}

	@Override
	public final int getType() {
		return -4092;
	}

	@Override
	public final void run() throws IOException {
		// The selector and listening channel are created only on the first call; later calls reuse
		// them and just wait for connections.
		if (selector == null) {

			selector = SelectorProvider.provider().openSelector();
			System.setProperty("java.net.preferIPv6Addresses", "false");
			// The port (element 2) must be numeric, or parseInt throws NumberFormatException.
			String[] destAddressPair = IoUtil.splitURL(url);
			InetSocketAddress socketAddress = new InetSocketAddress(
					destAddressPair[1], Integer.parseInt(destAddressPair[2]));

			ServerSocketChannel cChannel = ServerSocketChannel.open();
			// Bind the listening socket to the local address; a failed bind closes it
			try {
				cChannel.socket().bind(socketAddress);
			} catch (IOException e) {
				cChannel.close();
				throw e;
			}

			// Set nonblocking mode for the listening socket
			cChannel.configureBlocking(false);

			// Register the ServerSocketChannel with the Selector
			cChannel.register(selector, SelectionKey.OP_ACCEPT);
		}
		Log.info(logTag, "before accept!");
		// Blocks until a channel is ready; a zero result simply returns so the next call waits
		// again.
		if (selector.select() > 0) {
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			while (it.hasNext()) {
				SelectionKey key = it.next();
				// The selector never clears its selected set itself; without this the key would be
				// handled again.
				it.remove();

				if (key.isValid() && key.isAcceptable()) {

					// client new connection
					ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key
							.channel();
					SocketChannel clientSocketChannel = serverSocketChannel
							.accept();
					clientSocketChannel.configureBlocking(false);
					Socket s = clientSocketChannel.socket();
					s.setTcpNoDelay(false);
					// Closing the socket may block up to one second while unsent data is sent.
					s.setSoLinger(true, 1);

					currentSession = new NioSession(this);
					currentSession.attach(clientSocketChannel);
					attachSession(currentSession);
					Log.debug(logTag, "accept session");
					// Wakes the handler so it notices the newly attached session.
					NioManager.wakeUp(this.session);

				}
			}
		}
	}

}
