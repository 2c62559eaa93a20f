/*
 * Gates a session's connect on a network check. run looks for any interface that is up and not
 * loopback, and throws NoRouteToHostException naming the url when there is none. Otherwise it asks
 * the wrapped TinaSessionBase to connect with the handler chain this task was built with. The
 * exception from run is what the scheduler records as this task's error.
 */
package base.tina.external.io;

import base.tina.external.io.net.tcp.TinaSessionBase;
import base.tina.log.Log;

import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.util.Enumeration;

/**
 * Checks the network and then connects the session with the given chain; without a network it
 * fails, and the session hears onError.
 */
public abstract class SessionCheckTask extends BaseSession
{
	protected final TinaSessionBase client;

	public SessionCheckTask(TinaSessionBase session, Handler chain)
	{
		super(session.url, chain);
		this.client = session;
	}

	/** @return whether a network interface other than loopback is up */
	protected boolean isNetworkAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when the machine has no interfaces, hence the
			// null check.
			while (all != null && all.hasMoreElements())
			{
				NetworkInterface ni = all.nextElement();
				if (ni.isUp() && !ni.isLoopback())
					return true;
			}
		}
		catch (Exception e)
		{
			// A failure while listing interfaces counts as no network.
			Log.warn(null, "network check: " + e);
		}
		return false;
	}

	/** logs and returns {@link #isNetworkAvailable()} */
	protected boolean logNetworkState()
	{
		boolean available = isNetworkAvailable();
		Log.debug(null, "network available: " + available);
		return available;
	}

	@Override
	public void run() throws Exception
	{
		if (!logNetworkState())
			throw new NoRouteToHostException(url);
		// client.connect submits a new connect task, which then becomes the session's connector.
		client.connect(chain);
	}
}
