/*
 * Subclasses supply the connection itself through reconnect, tryUpdateUrl and handleAction, and
 * this class wires them into TaskService. Commands that arrive through onCommand go straight to
 * handleAction, and notifyClient sends answers back through sendCommand. A receiver registered in
 * onCreate and removed in onDestroy refreshes the static networkAvailable flag on each
 * connectivity change.
 */
package com.pelnelor.sdk.push.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.pelnelor.sdk.push.util.NetworkUtils;
import com.pelnelor.tina.android.ipc.framework.TaskService;
import com.pelnelor.tina.android.timer.AlarmScheduler;

/**
 * The remote TaskService that holds the push connection: it runs the clients' commands, answers
 * them, and keeps the network state from the connectivity broadcasts, reconnecting when the
 * network comes back.
 */
public abstract class BaseNetworkCheck extends TaskService {
    /** the network state of the last connectivity broadcast */
    public static volatile boolean networkAvailable = true;

    protected AlarmScheduler alarmScheduler;

    /**
     * Runs on the main thread because it is registered without a Handler; reconnect is called only
     * when the new state is connected, so a loss of network merely clears the flag.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag starts true, so before the first broadcast arrives the network counts as
            // available.
            networkAvailable = NetworkUtils.isNetworkAvailable(context);
            if (networkAvailable) {
                reconnect();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        alarmScheduler = scheduler;
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy(), so no connectivity broadcast calls reconnect
        // during the rest of teardown.
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    public abstract void reconnect();

    public abstract boolean tryUpdateUrl(String url);

    protected abstract String getClientPermission();

    protected abstract String getServicePermission();

    protected abstract void handleAction(int cmd, Bundle data);

    @Override
    protected final String getServiceName() {
        // Uses the runtime class, so each subclass is known by its own name.
        return getClass().getName();
    }

    @Override
    protected final String getPermission() {
        return getServicePermission();
    }

    @Override
    protected final void onCommand(int cmd, Bundle data) {
        handleAction(cmd, data);
    }

    /** sends a message to the bound clients */
    public final void notifyClient(int cmd, Bundle data) {
        sendCommand(cmd, data);
    }

    protected final int getBindCount() {
        return getReceiverCount();
    }

    /**
     * Moves the connection to the server the endpoint packet names.
     * @return true when the url was taken; the caller then closes the connection
     */
    public final boolean handleEndpoint(String url) {
        // A null url is refused without calling tryUpdateUrl.
        return url != null && tryUpdateUrl(url);
    }
}
