/*
 * Task that closes a channel: it marks the channel's session closed, then disconnects it.
 */
package base.tina.external.io.socket;

import base.tina.external.io.BaseSession;
import base.tina.external.io.TinaChannel;

import java.io.IOException;

public final class CloseTask extends BaseSession
{
	public CloseTask(TinaChannel channel)
	{
		super(channel);
	}

	@Override
	public final int getType(){return -4073;}

	@Override
	public final void run() throws IOException
	{
		// The loop exits once closed is true, whether it was set here or by another thread.
		while( ! session.closed.get() ) {
			if ( session.closed.compareAndSet(false, true) )
				break;
		}
		session.disconnect();
	}
}
