/*
 * Wraps the SocketChannel behind one connection: either an accepted channel given to attach, or
 * one that connect opens in non-blocking mode. A connected channel is registered for OP_CONNECT on
 * the owning SelectorTask's selector. onConnected cancels that registration so the channel can be
 * registered elsewhere. NioManager reaches the socket through the package-private channel field.
 */
package base.tina.external.io.nio;

import base.tina.external.io.IoUtil;
import base.tina.external.io.callback.ChannelHandle;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * The non-blocking socket of one NIO connection and the handle of its TinaChannel; a NioManager
 * reads and writes it once it is connected.
 */
public final class NioSession implements ChannelHandle {
	private final SelectorTask owner;
	SocketChannel channel;

	public NioSession(SelectorTask owner) {
		this.owner = owner;
	}

	/** takes an accepted channel */
	public final void attach(SocketChannel channel) {
		this.channel = channel;
	}

	/** starts a connect that the owner's selector finishes */
	public final void connect(String url) throws IOException {
		String[] uris = IoUtil.splitURL(url);
		channel = SocketChannel.open();
		channel.configureBlocking(false);
		// Registered before connect starts, so the owner's selector reports OP_CONNECT once the
		// connection completes.
		channel.register(owner.getSelector(), SelectionKey.OP_CONNECT);
		channel.connect(new InetSocketAddress(uris[1], Integer.parseInt(uris[2])));
	}

	/** leaves the owner's selector so that a NioManager can take the channel */
	public final void onConnected() {
		channel.keyFor(owner.getSelector()).cancel();
	}

	/** the manager writes each task's data at once, so nothing waits to be flushed */
	@Override
	public final void flush(boolean graceful) {
	}

	@Override
	public final void close(boolean immediately) throws IOException {
		if (channel != null) {
			channel.close();
		}
	}

	@Override
	public final boolean isConnected() {
		// False before connect or attach, and after dispose.
		return channel != null && channel.isConnected();
	}

	/** drops the channel; its owner closes it first */
	@Override
	public final void dispose() {
		channel = null;
	}
}
