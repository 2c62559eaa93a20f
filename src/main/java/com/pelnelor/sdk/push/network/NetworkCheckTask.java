package com.pelnelor.sdk.push.network;

import base.tina.log.Log;
import base.tina.external.io.SessionCheckTask;
import base.tina.external.io.SessionConfig;
import base.tina.external.io.net.tcp.TinaSessionBase;

public final class NetworkCheckTask extends SessionCheckTask
{
    public NetworkCheckTask(TinaSessionBase session, SessionConfig config)
    {
        super(session, config);
    }

    @Override
    public final int getStatusCode()
    {
        return -8198;
    }

    @Override
    protected final boolean logNetworkState()
    {
        Log.debug(this.address, " network ok: " + BaseNetworkCheck.networkAvailable);
        return super.logNetworkState();
    }

    @Override
    protected final boolean isNetworkAvailable()
    {
        if (super.isNetworkAvailable())
            return true;
        if (BaseNetworkCheck.networkAvailable)
            return false;
        return true;
    }
}
