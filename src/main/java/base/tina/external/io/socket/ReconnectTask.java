package base.tina.external.io.socket;

import base.tina.core.task.timer.ScheduledTask;

public final class ReconnectTask extends ScheduledTask
{
	private final SocketTask socketTask;

	public ReconnectTask(SocketTask socketTask)
	{
		super(15);

		this.socketTask = socketTask;
	}

	// restarts the socket task while it has no connected channel
	@Override
	protected final boolean doTask()
	{
		// A socket task cancelled by its session's dispose, or whose channel CloseTask closed,
		// stays down.
		if( socketTask.isCancelled() || socketTask.session != null && socketTask.session.closed.get() )
			return true;
		// The checks short-circuit, so a missing channel or connection is treated as disconnected.
		// The socket task is then reset and resubmitted.
		if( socketTask.session == null || socketTask.session.getHandle() == null || ! socketTask.session.getHandle().isConnected() )	{
			socketTask.reset();commitResult(socketTask);}
		return true;
	}

	@Override
	public final int getType(){return -4075;}

	@Override
	public final void dispose()	{
		super.dispose();}
}
