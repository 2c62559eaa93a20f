package base.tina.external.io.socket;

import base.tina.log.Log;
import base.tina.core.task.api.Job;
import base.tina.core.task.api.WakeUpMode;
import base.tina.external.io.BaseSession;
import base.tina.external.io.TinaChannel;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class ReadTask extends BaseSession
{
	/**
	 * 1460 bytes is one typical TCP payload: a 1500-byte MTU minus 40 bytes of IP and TCP headers.
	 */
	public ByteBuffer   readBuffer  = ByteBuffer.allocate(1460);

	@Override
	public final int getType(){return -4074;}

	public ReadTask(TinaChannel channel)
	{
		super(channel);
	}

	@Override
	public final void initTask()
	{
		// It waits in read() off the scheduler's thread, so its WAKE_UP results wake the scheduler.
		isBlocking = paused = true;
		// As a cycle task it is re-executed after each read, and stays unfinished until it fails.
		isCycle = sticky = true;
		super.initTask();
	}

	@Override
	public final void run() throws IOException
	{
		int read;
		switch(read = ((SocketConnection)session.getHandle()).openChannel().read(readBuffer)){
			// Both -1 and 0 end the task with EOFException.
			case -1:;case 0:Log.debug(null,"read -- EOF");throw new EOFException("BlockConnection Read EOF!");
			default:Log.debug(null,"read --"+read);
				readBuffer.flip();
				// The decoder must consume bytes on each call, or this loop never ends. Only Job
				// results are committed; other results are dropped.
				while(readBuffer.hasRemaining()){
				Object res;
				if((res = session.tail.processBackward(session, readBuffer)) != null && res instanceof Job)
				commitResult((Job) res,WakeUpMode.WAKE_UP);
				}
				readBuffer.clear();
		}
	}

	@Override
	public final void dispose()
	{
		readBuffer.clear();
		readBuffer = null;
		super.dispose();
	}
}
