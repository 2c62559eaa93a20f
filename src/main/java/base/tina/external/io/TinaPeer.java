package base.tina.external.io;

import base.tina.log.Log;
import base.tina.task.Scheduler;
import base.tina.core.task.api.Identifiable;
import base.tina.core.task.api.Releasable;
import base.tina.external.io.callback.TaskCallback;
import base.tina.external.io.callback.TaskFactory;

/**
 * Creates IO tasks through a {@link TaskFactory} and hands them to a {@link Scheduler}.
 */
public class TinaPeer
{
	private final Scheduler engine;
	
	/**
	 * A null scheduler is rejected here, so engine is set for the life of the peer.
	 */
	public TinaPeer(Scheduler executor) {
		if (executor == null) {
			throw new NullPointerException();
		}

		this.engine = executor;
	}
	
	//***********************************************************************
	// Utility Methods
	//***********************************************************************
	
	/** register the listener that the scheduler hands results under its id */
	public final boolean offer(Identifiable listener) {
		if (engine == null) {
			return false;
		}
		return engine.addListener(listener);
	}
	
	public final void setLimit(int capacity) {
		if(engine != null) {
			engine.setLimit(capacity);
		}
	}
		
	public final Scheduler getEngine() { return engine; }
	
	/**
	 * create a task for the channel and schedule it;
	 * only 'sync' and 'dispatcherHash' are passed on to the scheduler
	 */
	private BaseSession dispatch(TaskFactory factory, TinaChannel session, TaskType request,
			Object reserved, boolean sync, int priority, long tickets, byte mode,
			Object reparam, TaskCallback requestor, int id, Releasable rel,
			int dispatcherHash)
	{
		if (factory == null) { return null; }
		
		BaseSession task;
		// A task that the factory returns already cancelled is dropped and never scheduled.
		if ((task = factory.createTask(session, reserved, request)) == null || task.isCancelled()) {
			return null;// cancelled
		}
		
		// The peer is attached before scheduling so the task already carries it once the scheduler
		// takes it.
		task.setDispatcher(this);

		// Priority, tickets, mode and the other arguments are dropped; dispatcherHash is the
		// listener id.
		if (!engine.submit(task, sync, dispatcherHash))
		{
			Log.warn(null, "request task: " + task.getClass().getSimpleName() + '@'
					+ task.hashCode() + " failed!");
			return null;
		}
		return task;
	}
	
	//********************************************************
	// Closure Routines
	//********************************************************
	
	/**
	 * 
	 * @param factory
	 * @param chain
	 * @param forRead
	 * @return the scheduled task, or null if none was created or scheduling failed
	 */
	public final BaseSession submit(TaskFactory factory, TinaChannel chain, TaskType type){
		// Work submitted here is scheduled with sync true and dispatcher hash 0.
		return dispatch(factory, chain, type, null, true, 0, 0, (byte) 0,
				null, null, 0, null, 0);
	}
	
	/**
	 * create a task for a url and handler chain and schedule it without payload
	 * @return the scheduled task, or null if none was created or scheduling failed
	 */
	public final BaseSession submitByName(TaskFactory factory, String url,
			Handler chain, TaskType type, int id) {
		if (factory == null) { return null; }
		BaseSession task;
		if ((task = factory.createTask(url, chain, type)) == null || task.isCancelled()) {
			return null;
		}
		
		task.setDispatcher(this);
		// Tasks created by name start with no payload even if the factory set one.
		task.payload = null;

		// The caller's id is passed as the listener id, with sync false.
		if (!engine.submit(task, false, id))
		{
			Log.warn(null, "request task: " + task.getClass().getSimpleName() 
					+ '@' + task.hashCode() + " failed!");
			return null;
		}
		
		return task;
	}
	
	/**
	 * schedule a write of 'pack' on the channel; 'isAutoFlush' is not used
	 */
	public final BaseSession write(TaskFactory factory, TinaChannel session,
			Object pack, boolean isAutoFlush, int id)
	{
		// The packet reaches the factory as the reserved argument, and id becomes the listener id.
		return dispatch(factory, session, TaskType.WRITE, pack, false, 0, 0, (byte) 0,
				null, null, 0, null, id);
	}
}
