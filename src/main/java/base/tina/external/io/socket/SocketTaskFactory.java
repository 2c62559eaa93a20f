/*
 * Creates socket tasks: from a URL scheme for new connections, and from a channel for writes or
 * closing. getInstance builds one shared factory on first use.
 */
package base.tina.external.io.socket;

import base.tina.log.Log;
import base.tina.external.io.BaseSession;
import base.tina.external.io.Handler;
import base.tina.external.io.TaskType;
import base.tina.external.io.TinaChannel;
import base.tina.external.io.callback.TaskFactory;

public final class SocketTaskFactory implements TaskFactory{

	@Override
	public final BaseSession createTask(String url, Handler chain, TaskType type)
	{
		// Only these schemes get a task. An exception from the constructor is logged with its cause,
		// and null is returned.
		if (url.startsWith("socket")
			||url.startsWith("ws")
			||url.startsWith("bind")) {
			try {
				return new SocketTask(url, chain);
			} catch (Exception e) {
				Log.error("IoTaskFactory", "create task failed!", e);
				return null;
			}
		}
		{
			Log.info("IoTaskFactory","no create task!");
		}
		return null;
	}

	@Override
	public final BaseSession createTask(TinaChannel ch, Object data, TaskType type) {
		if(ch == null)
		{
			return null;
		}
		// Only channels whose state is above 3 get a task; lower states and a null channel both
		// give null.
		if (ch.state > 3) {
			// CLOSE gives a CloseTask; any other type gives a SocketTask that carries the data.
			if (type.equals(TaskType.CLOSE)) {
				return new CloseTask(ch);
			} else {
				return new SocketTask(ch, data);
			}
		}
		return null;
	}
	
	public static final SocketTaskFactory getInstance() {
		// Built on the first call, then returned unchanged on every later call.
		if (instance == null) {
			return instance = new SocketTaskFactory();
		}
		return instance;
	}
	
	private static SocketTaskFactory instance;
}
