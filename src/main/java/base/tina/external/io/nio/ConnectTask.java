/*
 * A ConnectTask does one of two jobs, chosen by its constructor. Built from a URL, it creates an
 * NioAcceptor for a URL starting with "bind" or an NioConnector for any other URL, and submits it
 * to the scheduler under this task's listener id. Built from a channel and a payload, it queues
 * itself on that channel's NioManager. initTask records a start time and a process-wide submission
 * number before the base initialisation runs. Any failure in run leaves through sneakyThrow, so
 * callers see the original exception type unwrapped.
 */
package base.tina.external.io.nio;

import base.tina.external.io.BaseSession;
import base.tina.external.io.Handler;
import base.tina.external.io.TinaChannel;

import java.nio.channels.ClosedChannelException;
import java.util.concurrent.atomic.AtomicLong;

public class ConnectTask extends BaseSession
{
    /**
     * Shared by every instance, so each submission gets a unique, increasing number;
     * incrementAndGet keeps that true across threads.
     */
    private static final AtomicLong submitted = new AtomicLong();
    /**
     * Wall-clock milliseconds taken in initTask, before the base initialisation.
     */
    long startTime;

    /** connects to the url, or accepts on it for a bind:// url */
    public ConnectTask(String url, Handler chain)
    {
        super(url, chain);
    }

    /** writes payload on the channel through its NioManager */
    public ConnectTask(TinaChannel channel, Object payload)
    {
        super(0, channel, payload);
    }

    /** the channel's timeout */
    public final long getTimeout()
    {
        return session.getTimeout();
    }

    @Override
    public final int getType()
    {
        return -4095;
    }

    @Override
    public final void initTask()
    {
        startTime = System.currentTimeMillis();
        // the submission order ranks tasks of one deadline in TimedTaskComparator
        setTimestamp(submitted.incrementAndGet());
        super.initTask();
    }

    @Override
    public final void run()
    {
        try
        {
            // When a channel is attached, the task is handed to that channel's NioManager instead
            // of opening a new endpoint from the URL.
            if (session != null)
            {
                TinaChannel iosession = this.session;
                // Channels with a state below 3 are rejected before the manager lookup, so the
                // task is never queued on them.
                if (iosession.state < 3)
                    throw new IllegalStateException("iosession is invaild!");

                NioManager manager = (NioManager) iosession.getAttribute(NioManager.class.getName());
                // A closed channel records ClosedChannelException as this task's error and
                // notifies the manager, instead of queueing the task.
                if (iosession.closed.get())
                {
                    setError(new ClosedChannelException());
                    manager.notifyClosed();
                }
                else
                {
                    // The channel is woken only after a successful offer; if the offer is refused,
                    // the task is simply not queued and no error is set.
                    if (manager.queue.offer(this))
                    {
                        TinaChannel ios = this.session;
                        if (ios != null)
                            ios.wakeup();
                    }
                }
                // The manager is woken on both paths, and only then is a recorded error rethrown.
                manager.wakeup();
                if (hasError())
                    throw getError();
                return;
            }
            // Only a URL that starts with "bind" listens, through NioAcceptor; every other URL
            // connects, through NioConnector.
            if (this.url.startsWith("bind"))
            {
                NioAcceptor connector = new NioAcceptor(this.url, this.chain);
                scheduler.submit(connector, true, getListenerId());
            }
            else
            {
                NioConnector connector = new NioConnector(this.url, this.chain);
                scheduler.submit(connector, true, getListenerId());
            }
        }
        catch (Throwable t)
        {
            // Checked exceptions, such as the ClosedChannelException recorded above, pass through
            // unwrapped even though run declares none.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked throwable without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
