package base.tina.external.io.nio;

import base.tina.external.io.BaseSession;
import base.tina.external.io.TinaChannel;

import java.nio.channels.ClosedChannelException;

public class ConnectTask extends BaseSession
{
    @Override
    public final int getStatusCode()
    {
        return -4095;
    }

    @Override
    public final void prepare()
    {
        ready = channel != null;
        super.prepare();
    }

    @Override
    public final void execute()
    {
        try
        {
            if (channel != null)
            {
                TinaChannel iosession = this.channel;
                if (iosession.state < 3)
                    throw new IllegalStateException("iosession is invaild!");

                NioManager manager = (NioManager) iosession.getAttribute(NioManager.class.getName());
                if (iosession.closed.get())
                {
                    setError(new ClosedChannelException());
                    manager.notifyClosed();
                }
                else
                {
                    if (manager.queue.offer(this))
                    {
                        TinaChannel ios = this.channel;
                        if (ios != null)
                            ios.wakeup();
                    }
                }
                manager.wakeup();
                if (hasError())
                    throw getError();
                return;
            }
            if (this.address.startsWith("bind"))
            {
                NioAcceptor connector = new NioAcceptor(this.address, this.port);
                peer.submit(connector, true, getConfig());
            }
            else
            {
                NioConnector connector = new NioConnector(this.address, this.port);
                peer.submit(connector, true, getConfig());
            }
        }
        catch (Throwable t)
        {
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
