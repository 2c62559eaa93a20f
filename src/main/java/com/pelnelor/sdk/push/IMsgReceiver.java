/*
 * Subclasses get the SDK's callbacks for action bundles, push and IM messages and debug text; the
 * context field holds whatever setContext last stored and is null until it is first called.
 */
package com.pelnelor.sdk.push;

import android.content.Context;
import android.os.Bundle;

/**
 * The app's receiver of push and IM messages, registered by class name with
 * {@link PushAPI#registerReceiver(Context, Class)}; the SDK creates it with its no-argument
 * constructor.
 */
public abstract class IMsgReceiver {
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /** an action bundle that the app or the SDK sent with _action 10 */
    public abstract void onActionHandle(Bundle data);

    public abstract void onPushReceive(String guid, String msg);

    public abstract void onImReceive(String guid, long origin, long target, String msg);

    public abstract void onDebug(String log);
}
