/*
 * Abstract base for tasks that own a java.nio Selector. initTask marks the task paused before the
 * base initialisation. attachSession wraps an NioSession in a new TinaChannel that carries an
 * NioManager and this task's listener id. release closes the selector before the base cleanup.
 */
package base.tina.external.io.nio;

import base.tina.external.io.BaseSession;
import base.tina.external.io.Handler;
import base.tina.external.io.TinaChannel;

import java.nio.channels.Selector;

public abstract class SelectorTask extends BaseSession implements SelectorSource
{
    protected Selector selector;

    public SelectorTask(String url, Handler chain)
    {
        super(url, chain);
    }

    @Override
    public void initTask()
    {
        paused = true;
        super.initTask();
    }

    /**
     * Each call replaces the current session with a new TinaChannel, and the manager attribute
     * comes from NioManager.next() each time.
     */
    protected final void attachSession(NioSession session)
    {
        this.session = new TinaChannel(url, chain);
        this.session.setAttribute(NioManager.class.getName(), NioManager.next());
        this.session.setHandle(session);
        this.session.reset();
        this.session.setListenerId(getListenerId());
    }

    @Override
    public final Selector getSelector()
    {
        return selector;
    }

    @Override
    public void release()
    {
        // Close failures are ignored and the field is nulled either way, so a later release skips
        // the close.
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
