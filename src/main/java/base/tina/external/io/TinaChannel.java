package base.tina.external.io;

import base.tina.task.AbstractJob;
import base.tina.core.task.api.Channel;
import base.tina.external.io.callback.ChannelHandle;
import base.tina.external.io.nio.NioManager;
import base.tina.task.core.context.TaskContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Session for IO on a client socket.
 */
public final class TinaChannel extends AbstractJob implements Channel {
	// reference count
	private final AtomicInteger refCount = new AtomicInteger(0);
	private boolean timeoutSet;
	private long timeout;
	// set on construction, cleared by reset()
	public final AtomicBoolean locked = new AtomicBoolean(true);
	public boolean closing;
	public final AtomicBoolean closed = new AtomicBoolean(false);
	public final String url;
	
	
	private ChannelHandle handle;

	// small buffer with default capacity
	public final ByteBuffer buffer = ByteBuffer.allocate(4096);
	public int readIndex;

	// primitive constant
	final int id;
	// 2 after construction, 3 once a handle is set, 4 after reset(), 1 when closed
	public int state;
	
	public TinaChannel(String url, Handler chain){
		this.url = url;
		// id is this object's identity hash code, fixed at construction.
		this.id = hashCode();
		this.state = 2;
		
		// chain must not be null; head and tail become the ends of its whole chain, whichever node
		// is passed.
		head = chain.getFirst();
		tail = chain.getLast();
	}
	
	/** is this Channel busy/free for allocation */
	public final boolean hasRefs() { return (refCount.get() > 0); }
	/** acquire a reference; a negative count is reset to zero first */
	public final int acquire() {
		// A count driven below zero by extra release calls is cleared before counting up.
		if (refCount.get() < 0) {
			refCount.set(0);
		}
		// Returns the count before this acquire, so 0 means the channel had no references.
		return refCount.getAndIncrement();
	}
	/** release a reference and clear the timeout flag */
	public final int releaseRef() {
		timeoutSet = false;
		return refCount.getAndDecrement();
	}
	
	public final void setTimeout(long timeout) {
		this.timeout = timeout;
		this.timeoutSet = true;
	}
	
	/** the timeout set since the last release, else 0 */
	public final long getTimeout() { return timeoutSet ? timeout : 0; }
	
	/** set the lock flag if it is clear */
	public final void lock() {
		// Returns as soon as the flag is true, whether this call or another thread set it.
		while (! locked.get() && !locked.compareAndSet(false, true)){
		}
	}
		
	@Override public final int getType(){ return 4097; }

	@Override
	public final void close() {
		// State 1 is set first; a failing flush is printed and ignored so the rest of close still
		// runs.
		this.state = 1;
		if (handle != null) {
			try {
				this.handle.flush(false);
			} catch (Exception e) { e.printStackTrace(); }
		}
		handle = null;
		if (listener != null) {
			// The connection's context ends with it.
			listener.clear();
		}
		listener = null;
		tail = null;
		head = null;
		super.release();
	}
	
	@Override
	public final void flush(boolean graceful) throws IOException 
	{
		if (handle != null) {
			handle.flush(graceful);
		}
	}
	
	/** ends the connection under this channel */
	public final void disconnect() throws IOException {
		if (handle != null) {
			handle.close(false);
		}
	}
	
	/** wakes the NioManager that serves this channel */
	public final void wakeup() {
		NioManager manager = (NioManager) getAttribute(NioManager.class.getName());
		if (manager != null) {
			manager.wakeup();
		}
	}
	
	public final ChannelHandle getHandle() { return handle; }
	public final void setHandle(ChannelHandle conn) {
		this.handle = conn;
		this.state = 3;
	}
	
	public Handler head;
	public Handler tail;
	private TaskContext listener;
	
	public boolean ready;
	public boolean paused;
	
	public final void reset() {
		this.state = 4;
		this.runnable = false;
		this.locked.set(false);
	}

	public final void setListener(TaskContext listener){ this.listener = listener; }
	public final TaskContext getListener(){ return listener; }
	
	@Override
	public final boolean isPersistent() { return false; }
}
