package base.tina.external.io.socket;

import base.tina.log.Log;
import base.tina.external.io.BaseSession;
import base.tina.external.io.Handler;
import base.tina.external.io.TinaChannel;
import base.tina.external.io.TinaPeer;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;

public final class SocketTask extends BaseSession {
	
	final String logTag = "bST";
	public volatile boolean connected;
	private  SocketConnection connection;

	public SocketTask(String url, Handler chain) {
		super(url, chain);
	}

	public SocketTask(TinaChannel channel, Object payload) {

		// Write tasks are keyed by the channel's hash.
		super(channel.hashCode(), channel, payload);
	}

	@Override
	public final int getType() {
		return -4076;
	}

	@Override
	public final void initTask() {
		// Only the connect runs on a thread of its own; writes run in order on the scheduler's
		// thread, so the chain encodes and sends one object after another.
		isBlocking = session == null || connected;
		super.initTask();
	}

	@Override
	public final void run() throws IOException {
		// No channel, or a connecting task run again, means this run connects; otherwise it writes
		// payload.
		if (session == null || connected) {
			connection = new SocketConnection();
			connection.openChannel();
			// The reconnect watchdog is scheduled before the blocking connect, so a failed connect
			// still triggers a retry.
			ReconnectTask reconn = new ReconnectTask(this);
			scheduler.submit(reconn, false, getListenerId());
			connection.connect(url);
			if (connection.isConnected()) {
				connected = true;
				session = new TinaChannel(url, chain);
				session.setAttribute(TinaPeer.class.getName(), dispatcher);
				session.setHandle(connection);
				// The connection is attached before reset() readies the channel, and the listener
				// id is set before the ReadTask starts.
				session.reset();
				session.setListenerId(getListenerId());
				ReadTask read = new ReadTask(session);
				scheduler.submit(read, false, getListenerId());
			}
		} else {
			if (!session.closed.get()) {
				Object data;
				if ((data = session.head.processForward(session, payload)) != null) {
					// If the encoder returned the sending buffer itself, it is already filled.
					// Otherwise data that fits is copied in and the buffer flipped; longer data
					// is written from a buffer of its own.
					ByteBuffer out = session.buffer;
					if (!data.equals(session.buffer)) {
						session.buffer.clear();
						if(data instanceof byte[]){
							data = ByteBuffer.wrap((byte[]) data);
						}
						if(data instanceof ByteBuffer && ((ByteBuffer) data).remaining() > out.capacity()){
							out = (ByteBuffer) data;
						}else if(data instanceof ByteBuffer){
							session.buffer.put((ByteBuffer) data);
						}else{
							Log.warn(logTag, "encode result can't be put into session.sending&ByteBuffer&");
							throw new UnsupportedOperationException();
						}
						session.buffer.flip();
					}
					
					int write;
					SocketConnection conn = ((SocketConnection) session.getHandle());
					SocketChannel channel = conn.openChannel();
					do {
						// A negative write marks the channel with an error, disconnects it and
						// commits it before throwing.
						if ((write = channel.write(out)) < 0) {
							EOFException eof = new EOFException("session write EOF!");
							session.setError(eof);
							session.disconnect();
							commitResult(session);
							throw eof;
						}
					} while (write >= 0 && out.hasRemaining());
					
				} else {
					// A null encoding with a non-null payload writes nothing.
					if(payload == null){
						throw new NullPointerException("SocketTask toWrite is NULL!");
					}
				}
			} else {
				throw new NotYetConnectedException();
			}
		}
	}
	
	@Override
	public final void dispose() {
		// The connection is only closed once the task has finished.
		if (connection != null && isFinished()) {
			try {
				connection.close(false);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				connection.dispose();
			}
		}
		super.dispose();
	}
}
