/*
 * An Android service that keeps one push connection alive. onCreate sets up the alarm scheduler
 * and NioManager, then reads the server URL from a system property. handleAction maps numeric
 * commands to calls on the PushConnection. connect rebuilds that connection when it is missing or
 * no longer alive, and moves the check off the main looper to a MasterServiceThread. tryUpdateUrl
 * limits how often the server URL can change, and the last unbind disposes the connection and
 * stops the service.
 */
package com.pelnelor.sdk.push;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import base.tina.log.Log;
import base.tina.core.task.timer.ScheduledTask;
import base.tina.external.io.TinaPeer;
import base.tina.external.io.nio.NioManager;

import com.pelnelor.sdk.push.network.BaseNetworkCheck;
import com.pelnelor.sdk.push.client.PushConnection;
import com.pelnelor.tina.android.timer.AlarmScheduler;

public class MasterService extends BaseNetworkCheck
{
    boolean blocked = false;
    ScheduledTask task;
    int retryCount;
    String serverUrl;
    PushConnection pushClient;
    /**
     * Start time in milliseconds of the current URL-change window; -1 makes the first call always
     * open a new window.
     */
    long windowStart;

    public MasterService()
    {
        retryCount = 0;
        windowStart = -1;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        if (alarmScheduler == null)
            alarmScheduler = new AlarmScheduler();

        alarmScheduler.init(getApplicationContext());

        // One manager fewer than the number of cores: 4 cores give 3, and a single-core device
        // passes 0.
        int cpus = Runtime.getRuntime().availableProcessors();
        NioManager.init(cpus - 1, alarmScheduler);
        serverUrl = System.getProperty("push.server", "ws://server.example:5226");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The process exits after teardown, so the static state set by NioManager.init is built
        // again on the next onCreate.
        System.exit(0);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // The connection is torn down only when no clients remain bound, and its heartbeat stops
        // before dispose.
        if (getBindCount() == 0)
        {
            if (pushClient != null)
            {
                pushClient.stopHeartbeat();
                pushClient.dispose();
                pushClient = null;
            }
            stopSelf();
        }
        // Returning true makes Android call onRebind for later binds.
        return true;
    }

    @Override
    public final void reconnect()
    {
        connect();
    }

    @Override
    protected final String getClientPermission()
    {
        return getString(R.string.permission_client);
    }

    @Override
    protected final String getServicePermission()
    {
        return getString(R.string.permission_service);
    }

    @Override
    protected final void handleAction(int cmd, Bundle data)
    {
        Log.debug("pushsdk", "onActionReceive cmd:" + cmd);
        switch (cmd)
        {
            case 11:
                connect();
                break;
            case 12:
                if (pushClient != null)
                    pushClient.sendDeviceInfo();
                break;
            case 13:
                long uid = -1L;
                // Without a bundle, the uid sent is -1.
                if (data != null)
                    uid = data.getLong("_uid");
                if (pushClient != null)
                    pushClient.sendTimeSync(uid);
                break;
            case 17:
                if (pushClient != null)
                    pushClient.resendPendingMsgs(0);
                break;
            default:
                break;
        }
    }

    /**
     * Synchronized so that two concurrent commands cannot both build a PushConnection.
     */
    final synchronized void connect()
    {
        if (this.pushClient == null || !this.pushClient.isAlive())
        {
            if (this.pushClient != null)
                this.pushClient.dispose();
            TinaPeer peer = new TinaPeer(alarmScheduler);
            pushClient = new PushConnection(serverUrl, peer, this);
        }

        // On the main looper the connection check is handed to a new MasterServiceThread; on any
        // other thread checkConnection runs directly.
        if (Looper.myLooper() == Looper.getMainLooper())
            new MasterServiceThread(this).start();
        else if (pushClient != null)
            pushClient.checkConnection();
    }

    public final void scheduleTask(int delay)
    {
        // Any task still pending is cancelled first, so this method keeps at most one
        // MasterServiceTask scheduled.
        if (task != null && !task.isFinished())
            task.cancel();
        task = new MasterServiceTask(this, delay);
        alarmScheduler.submit(task, false, 0);
    }

    public final boolean tryUpdateUrl(String url)
    {
        if (blocked)
            return false;

        long now = System.currentTimeMillis();

        // The window lasts 900 ms. A call at t=0 opens it; calls at 100, 200 and 300 raise
        // retryCount to 1, 2 and 3 and are accepted; a call at 400 reaches 4, sets blocked and is
        // refused, and every call after that returns false at the top.
        if (now > windowStart + 900)
        {
            windowStart = now;
            retryCount = 0;
        }
        else if (++retryCount > 3)
        {
            blocked = true;
            return false;
        }
        serverUrl = url;
        return true;
    }
}
