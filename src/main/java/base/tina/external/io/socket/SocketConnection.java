/*
 * Wraps a blocking NIO socket channel as a channel handle: connect parses a URL into host and
 * port, openChannel creates and tunes the channel on first use, and close or dispose shut it down.
 * Once close(true) has marked the connection closed, connect refuses with IllegalStateException.
 */
package base.tina.external.io.socket;

import base.tina.log.Log;
import base.tina.external.io.IoUtil;
import base.tina.external.io.callback.ChannelHandle;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public final class SocketConnection implements ChannelHandle {
	private SocketChannel channel;
	private volatile boolean closed;

	public SocketConnection() {
		// Sets this JVM-wide property on every construction, so IPv4 addresses are preferred.
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}

	@Override
	public final void close(boolean immediately) throws IOException {
		// immediately only marks the connection as closed, the channel stays open
		if (immediately) {
			closed = true;
			return;
		}
		if (channel != null) {
			channel.close();
		}
	}


	public final boolean isDisposable() {
		return true;
	}

	@Override
	public final void dispose() {
		try {
			close(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		channel = null;
	}

	public final boolean connect(String url) throws IOException {
		if (closed)
			throw new IllegalStateException();

		String[] uris = IoUtil.splitURL(url);
		Log.info(null, "Actually to Connect: " + url);

		long start = System.currentTimeMillis();
		// The second and third parts from splitURL are used as host and port; a non-numeric port
		// throws NumberFormatException.
		InetSocketAddress addr = new InetSocketAddress(uris[1], Integer.parseInt(uris[2]));
		Log.info(null,"DNS time mills:" + (System.currentTimeMillis() - start));

		channel = openChannel();
		return channel.connect(addr);
	}

	public final SocketChannel openChannel() throws IOException {
		
		if(channel != null && channel.isOpen())
		{
			return channel;
		}
		
		// In blocking mode, connect returns only once the connection is established or has failed.
		channel = SocketChannel.open();
		channel.configureBlocking(true);

		Socket socket = channel.socket();
		socket.setTcpNoDelay(true);

		// A linger time of zero makes close drop unsent data and reset the connection instead of
		// shutting it down gracefully.
		socket.setSoLinger(true, 0);
		socket.setSoTimeout(1000*30);

		Log.debug(null, "sokcet otption:" + "R-" + socket.getReceiveBufferSize() 
			 + " :S-" + socket.getSendBufferSize() 
			 + " :T-" + socket.getSoTimeout());
		
		return channel;
	}

	/** writes go out at once, so nothing waits to be flushed */
	@Override
	public final void flush(boolean graceful) {
	}

	@Override
	public final boolean isConnected() {
		// Before openChannel runs, or after dispose, there is no channel, so this throws.
		if (channel == null) {
			throw new NullPointerException();
		}
		if (channel.isOpen()) {
			return channel.isConnected();
		}
		return false;
	}
}
