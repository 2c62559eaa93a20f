/*
 * Static entry points for the host app. Some methods only read or write fields of the stored
 * AppInfo (tags, tuid, receiver class name) through AppInfoStore. Others start SdkService with an
 * "_action" extra that its onStartCommand switches on. init hands the app's table parameters to
 * PushDbManager.
 */
package com.pelnelor.sdk.push;

import android.content.Context;
import android.content.Intent;

import com.pelnelor.sdk.push.storage.model.AppInfo;
import com.pelnelor.sdk.push.storage.store.AppInfoStore;

import java.util.List;

public class PushAPI {

    public static final void init(Context context, List params) {
        PushDbManager.setDbParams(context, params);
    }

    /**
     * Action 11 makes SdkService request a leader vote through BroadcastManager.
     */
    public static final void startWork(Context context) {
        Intent i = new Intent(context, SdkService.class);
        i.putExtra("_action", 11);
        context.startService(i);
    }

    /**
     * Once the receiver name is cleared, a later SdkService.start finds no class to load and sets
     * no receiver.
     */
    public static final void stopWork(Context context) {
        AppInfoStore infoHolder = new AppInfoStore(context);
        AppInfo info = infoHolder.loadAppInfo();
        info.setReceiverName(null);
        infoHolder.saveAppInfo(info);

        context.stopService(new Intent(context, SdkService.class));
    }

    /**
     * Only the action code is sent; SdkService provides the tag values itself.
     */
    public static final void tagsSlot(Context context) {
        Intent i = new Intent(context, SdkService.class);
        i.putExtra("_action", 18);
        context.startService(i);
    }


    public static final void addTag(Context context) {
        Intent i = new Intent(context, SdkService.class);
        i.putExtra("_action", 19);
        context.startService(i);
    }

    /**
     * Tags are only saved locally here; SdkService sends them on action 14 when they are non-empty
     * and not yet synced, or when the session id has changed.
     */
    public static final void setTags(Context context, String[] tags) {
        AppInfoStore infoHolder = new AppInfoStore(context);
        AppInfo info = infoHolder.loadAppInfo();

        info.setTags(tags);

        infoHolder.saveAppInfo(info);
    }

    public static final String[] getTags(Context context) {
        AppInfoStore infoHolder = new AppInfoStore(context);
        AppInfo info = infoHolder.loadAppInfo();
        return info.getTags();
    }

    /**
     * The tuid is only saved locally here; SdkService sends it on action 14 when it is set and not
     * yet registered, or when the session id has changed.
     */
    public static final void setTuid(Context context, String tuid) {
        AppInfoStore infoHolder = new AppInfoStore(context);
        AppInfo info = infoHolder.loadAppInfo();

        info.setTuid(tuid);

        infoHolder.saveAppInfo(info);
    }

    public static final String getTuid(Context context) {
        AppInfoStore infoHolder = new AppInfoStore(context);
        AppInfo info = infoHolder.loadAppInfo();
        return info.getTuid();
    }

    public static final void registerReceiver(Context context, Class receiver) {
        AppInfoStore infoHolder = new AppInfoStore(context);
        AppInfo info = infoHolder.loadAppInfo();
        info.setReceiverName(receiver.getName());
        infoHolder.saveAppInfo(info);
    }

    /**
     * After the name is cleared, action 15 makes the service reload its receiver, which with an
     * empty name sets the engine's receiver to null.
     */
    public static final void unRegisterReceiver(Context context) {
        AppInfoStore infoHolder = new AppInfoStore(context);
        AppInfo info = infoHolder.loadAppInfo();
        info.setReceiverName(null);
        infoHolder.saveAppInfo(info);

        Intent i = new Intent(context, SdkService.class);
        i.putExtra("_action", 15);
        context.startService(i);
    }

}
