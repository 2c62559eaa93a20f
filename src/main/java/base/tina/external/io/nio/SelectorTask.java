package base.tina.external.io.nio;

import base.tina.external.io.BaseSession;
import base.tina.external.io.SessionConfig;
import base.tina.external.io.TinaChannel;
import base.tina.external.io.TinaPeer;
import base.tina.external.io.handler.IoHandler;

import java.nio.channels.Selector;

public abstract class SelectorTask extends BaseSession implements SelectorSource
{
    protected Selector selector;

    public SelectorTask(String address, SessionConfig config)
    {
        super(address, config);
    }

    @Override
    public void prepare()
    {
        paused = true;
        super.prepare();
    }

    protected final void attachSession(NioSession session)
    {
        channel = new TinaChannel(address, port);
        channel.setAttribute(TinaPeer.class.getName(), options);
        channel.setCallback((IoHandler) session);
        channel.start();
        channel.setConfig(getConfig());
    }

    @Override
    public final Selector getSelector()
    {
        return selector;
    }

    @Override
    public void release()
    {
        if (selector != null)
            try
            {
                selector.close();
            }
            catch (Exception exception)
            {
            }
        selector = null;
        super.release();
    }
}
