/*
 * A session check task that logs the shared BaseNetworkCheck.networkAvailable flag before the base
 * logging runs. It treats the network as available when either the base check or that flag says
 * so.
 */
package com.pelnelor.sdk.push.network;

import base.tina.log.Log;
import base.tina.external.io.Handler;
import base.tina.external.io.SessionCheckTask;
import base.tina.external.io.net.tcp.TinaSessionBase;

public final class NetworkCheckTask extends SessionCheckTask
{
    public NetworkCheckTask(TinaSessionBase session, Handler chain)
    {
        super(session, chain);
    }

    @Override
    public final int getType()
    {
        return -8198;
    }

    @Override
    protected final boolean logNetworkState()
    {
        Log.debug(this.url, " network ok: " + BaseNetworkCheck.networkAvailable);
        return super.logNetworkState();
    }

    @Override
    protected final boolean isNetworkAvailable()
    {
        // The base check is tried first, so the shared flag decides only when the base check
        // reports no network.
        if (super.isNetworkAvailable())
            return true;
        return BaseNetworkCheck.networkAvailable;
    }
}
