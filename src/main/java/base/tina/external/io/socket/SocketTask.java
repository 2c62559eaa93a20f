package base.tina.external.io.socket;

import base.tina.log.Log;
import base.tina.external.io.BaseSession;
import base.tina.external.io.SessionContext;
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

	public SocketTask(String url, SessionContext ctx) {
		super(url, ctx);
	}

	public SocketTask(TinaChannel hm, Object aim) {

		// Write tasks are keyed by the channel's hash.
		super(hm.hashCode(), hm, aim);
	}

	@Override
	public final int getTypeId() {
		return -4076;
	}

	@Override
	public final void initTask() {
		isBlocking = true;
		super.initTask();
	}

	@Override
	public final void execute() throws IOException {
		// No channel means this run connects; otherwise it writes toWrite.
		if (ioChannel == null) {
			connection = new SocketConnection();
			connection.openChannel();
			// The reconnect watchdog is scheduled before the blocking connect, so a failed connect
			// still triggers a retry.
			ReconnectTask reconn = new ReconnectTask(this);
			scheduler.requestService(reconn, getListener());
			connection.connect(url);
			if (connection.isConnected()) {
				connected = true;
				ioChannel = new TinaChannel(url, context);
				ioChannel.putAttribute(TinaPeer.class.getName(), peer);
				ioChannel.setConnection(connection);
				// The connection is attached before onConnected, and the listener is set before
				// the ReadTask starts.
				ioChannel.onConnected();
				ioChannel.setListener(getListener());
				ReadTask read = new ReadTask(ioChannel);
				scheduler.requestService(read, getListener());
			}
		} else {
			if (!ioChannel.closed.get()) {
				Object data;
				if ((data = ioChannel.encoder.encode(ioChannel, toWrite)) != null) {
					// If the encoder returned the sending buffer itself, it is already filled.
					// Otherwise the data is copied in and the buffer flipped. The copy overflows
					// if the data exceeds the buffer's remaining space.
					if (!data.equals(ioChannel.sending)) {
						if(data instanceof byte[]){
							ioChannel.sending.put((byte[]) data);
						}else if(data instanceof ByteBuffer){
							ioChannel.sending.put((ByteBuffer) data);
						}else{
							Log.warn(logTag, "encode result can't be put into session.sending&ByteBuffer&");
							throw new UnsupportedOperationException();
						}
						ioChannel.sending.flip();
					}
					
					int write;
					SocketConnection conn = ((SocketConnection) ioChannel.getConnection());
					SocketChannel channel = conn.openChannel();
					do {
						// A negative write marks the channel with an error, disconnects it and
						// commits it before throwing.
						if ((write = channel.write(ioChannel.sending)) < 0) {
							EOFException eof = new EOFException("session write EOF!");
							ioChannel.setError(eof);
							ioChannel.disconnect();
							commitResult(ioChannel);
							throw eof;
						}
					} while (write >= 0 && ioChannel.sending.hasRemaining());
					
				} else {
					// A null encoding with a non-null toWrite writes nothing.
					if(toWrite == null){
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
