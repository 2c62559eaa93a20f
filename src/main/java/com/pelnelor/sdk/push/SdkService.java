/*
 * A long-lived Android service that hosts the push engine. onCreate wires an AlarmScheduler to a
 * PushResultHandler, builds the PushIpcHandler engine, registers it with BroadcastManager, and
 * then opens the SDK and app info stores. onStartCommand turns "_action" intent codes into a
 * leader vote, tag and tuid syncs, receiver reloads, message delivery or HTTP requests, and
 * forwards any unlisted code to the engine. start loads the receiver, installs the message filter,
 * asks for offline messages when a session exists, and dispatches action 11. Every HTTP request
 * goes to the scheduler only while the network is available.
 */
package com.pelnelor.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import base.tina.task.Task;
import base.tina.core.task.api.Identifiable;

import com.pelnelor.sdk.push.storage.model.AppInfo;
import com.pelnelor.sdk.push.storage.model.MsgRecord;
import com.pelnelor.sdk.push.storage.store.AppInfoStore;
import com.pelnelor.sdk.push.storage.store.SdkInfoStore;
import com.pelnelor.sdk.push.client.PushIpcHandler;
import com.pelnelor.sdk.push.client.PushMsgFilter;
import com.pelnelor.sdk.push.request.GetUidRequest;
import com.pelnelor.sdk.push.request.OfflineTaskRequest;
import com.pelnelor.sdk.push.request.PushResultHandler;
import com.pelnelor.sdk.push.request.ReportOfflineRequest;
import com.pelnelor.sdk.push.request.SetTagsRequest;
import com.pelnelor.sdk.push.request.SetTagsSlotRequest;
import com.pelnelor.sdk.push.util.NetworkUtils;
import com.pelnelor.tina.android.env.AppEnvironment;
import com.pelnelor.tina.android.ipc.framework.IpcProvider;
import com.pelnelor.tina.android.ipc.framework.IpcService;
import com.pelnelor.tina.android.ipc.framework.RemoteListener;
import com.pelnelor.tina.android.ipc.framework.broadcast.BroadcastConfig;
import com.pelnelor.tina.android.ipc.framework.broadcast.BroadcastManager;
import com.pelnelor.tina.android.restart.PackageWatchService;
import com.pelnelor.tina.android.timer.AlarmScheduler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkService extends PackageWatchService implements BroadcastConfig, IpcProvider, RemoteListener {
    PushIpcHandler engine;
    /**
     * Set through setToken and returned by getAction as the broadcast action.
     */
    private String token;
    AlarmScheduler taskExecutor;
    Identifiable appCallback;
    /**
     * Created by reflection from the class name stored in AppInfo; null when no name is stored.
     */
    private IMsgReceiver receiver;
    private AppInfoStore tagStore;
    private PushMsgFilter msgFilter;
    private SdkInfoStore sdkInfoStore;

    public final AppInfoStore getTagStore() {
        return this.tagStore;
    }

    public final PushIpcHandler getEngine() {
        return this.engine;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppEnvironment.init(this, false);

        this.taskExecutor = new AlarmScheduler();
        this.appCallback = new PushResultHandler(this);

        // The handler is wired in before init, and its id is the listener id that every request
        // submitted below carries.
        this.taskExecutor.addListener(this.appCallback);
        this.taskExecutor.setListener(this.appCallback);
        this.taskExecutor.init(getApplicationContext());

        this.engine = createEngine(this);
        this.engine.setService(this);
        BroadcastManager.init(this, this.engine, this, this);

        init(this, this);
        this.sdkInfoStore = new SdkInfoStore(this);
        tagStore = new AppInfoStore(this);
        msgFilter = new PushMsgFilter(this, tagStore);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // The engine's receiver is cleared before the broadcast manager and the scheduler shut
        // down.
        this.engine.setReceiver(null);
        BroadcastManager.getInstance().destroy();
        this.taskExecutor.release();
        this.sdkInfoStore = null;
        this.tagStore = null;
        this.engine = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int action = intent.getIntExtra("_action", -1);

            switch (action) {
                case 11: {
                    BroadcastManager.getInstance().requestLeaderVote();
                }
                // START_REDELIVER_INTENT makes Android deliver this intent again if the process is
                // killed; every other action ends in START_STICKY.
                return START_REDELIVER_INTENT;
                case 14: {
                    MsgRecord info = this.sdkInfoStore.loadSdkInfo();
                    AppInfo app = this.tagStore.loadAppInfo();
                    // Nothing is sent without a session id. If the stored cid no longer matches,
                    // both tags and tuid are sent; otherwise tags go only when unsynced and
                    // non-empty, and the tuid only when set and unregistered.
                    if (info.hasSession()) {
                        if (!app.matchesCid(info.getSessionId()) || (!app.isSynced() && app.getTags().length != 0))
                            this.sendTagUpdate(info.getSessionId(), app.getTags());
                        if (!app.matchesCid(info.getSessionId()) || (!TextUtils.isEmpty(app.getTuid()) && !app.isRegistered()))
                            this.sendTuid(info.getSessionId(), app.getTuid());
                    }
                }
                break;
                case 15: {
                    AppInfo app = this.tagStore.loadAppInfo();
                    String receiverName = app.getReceiverName();
                    try {
                        // A failed load is printed and skips engine.setReceiver, so the engine
                        // keeps its previous receiver.
                        this.loadReceiver(receiverName);
                        this.engine.setReceiver(this.receiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 13: {
                    Bundle data = null;
                    AppInfo app = this.tagStore.loadAppInfo();
                    // The uid is attached only for a registered app; otherwise the engine gets
                    // null data.
                    if (app.isRegistered()) {
                        data = new Bundle();
                        data.putLong("_uid", app.getUid());
                    }
                    this.engine.dispatchAction(13, data);
                }
                break;
                case 10: {
                    Bundle data = intent.getExtras();
                    // With a loaded receiver the extras go to it; otherwise a receiver is built
                    // from "_receiver_class" in the extras, used for this one message and not
                    // kept.
                    if (this.receiver != null)
                        this.receiver.onActionHandle(data);
                    else {
                        String receiverClass = data.getString("_receiver_class");
                        try {
                            if (!TextUtils.isEmpty(receiverClass)) {
                                IMsgReceiver receiver = newReceiver(receiverClass);
                                receiver.setContext(this);
                                receiver.onActionHandle(data);
                            }
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }
                break;
                case 19: {
                    sendTagUpdate(this.sdkInfoStore.loadSdkInfo().getSessionId(), new String[]{"bb"});
                }
                break;
                case 18: {

                    MsgRecord info = this.sdkInfoStore.loadSdkInfo();

                    AppInfoStore infoHolder = new AppInfoStore(this);
                    AppInfo app = infoHolder.loadAppInfo();
                    app.setTags(new String[]{"aa"});
                    infoHolder.saveAppInfo(app);


                    long cid = info.getSessionId();

                    JSONArray array = new JSONArray();
                    JSONObject object = new JSONObject();
                    try {
                        object.put("tag", "aa");
                        object.put("slot", 0);
                        array.put(object);
                        // The tag is saved locally even when offline; only the slot request needs
                        // the network.
                        if (NetworkUtils.isNetworkAvailable(this)) {
                            String appId = this.getString(R.string.sdk_appid);
                            String appKey = this.getString(R.string.sdk_appkey);
                            this.taskExecutor.submit(new SetTagsSlotRequest(appId, appKey, String.valueOf(cid), array), false, this.appCallback.getId());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                default:
                    // Any code not listed above is forwarded to the engine together with the
                    // intent's extras.
                    this.engine.dispatchAction(action, intent.getExtras());
            }

        }
        // START_STICKY makes Android restart the service after it is killed, passing a null
        // intent, which the check at the top skips.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind.
        return null;
    }

    @Override
    public final String getClientPermission() {
        return this.getString(R.string.permission_client);
    }

    @Override
    public final String getClassName() {
        return this.getString(R.string.permission_service);
    }

    /**
     * createService also calls this, building a separate engine for another context; only the
     * engine made in onCreate is stored.
     */
    private PushIpcHandler createEngine(Context context) {
        return new PushIpcHandler(context, this, null);
    }

    @Override
    public final String getAction() {
        return this.token;
    }

    @Override
    public final void setToken(String token) {
        this.token = token;
    }

    @Override
    public final String getFilterAction() {
        return this.getString(R.string.action_opensdk_consult);
    }

    @Override
    public final String getAuthority() {
        return this.getString(R.string.sdk_app_domain);
    }

    @Override
    public final String getPermission() {
        return this.getString(R.string.permission_vote);
    }

    @Override
    public final String getScheme() {
        return this.getString(R.string.sdk_scheme);
    }

    @Override
    public final String getIntentAction() {
        return this.getString(R.string.action_opensdk_vote);
    }

    @Override
    public final String getDataUri() {
        return this.getString(R.string.sdk_scheme) + "://" + this.getString(R.string.sdk_app_domain);
    }

    @Override
    public final String getSendPermission() {
        return this.getString(R.string.permission_vote);
    }

    @Override
    public final void start() {
        AppInfo app = this.tagStore.loadAppInfo();
        MsgRecord info = this.sdkInfoStore.loadSdkInfo();
        // The receiver is loaded only if none is held yet; action 15 is how it gets reloaded. A
        // failure is printed and skips engine.setReceiver.
        if (this.receiver == null) {
            String receiverClass = app.getReceiverName();
            try {
                this.loadReceiver(receiverClass);
                this.engine.setReceiver(this.receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.engine.setFilter(this.msgFilter);
        // The offline request URL carries cid, uid, app id, the current time and a row count of
        // 10, and is sent only with a stored session and the network up.
        if (info.hasSession()) {
            String cid = String.valueOf(info.getSessionId());
            String uid = String.valueOf(app.getUid());

            if (NetworkUtils.isNetworkAvailable(this)) {
                String appId = this.getString(R.string.sdk_appid);
                long currentDate = System.currentTimeMillis();
                String reportUrl = System.getProperty("push.offline", "http://server.example:8889/pushOffline") + "?cid=" + cid
                        + "&guid=" + uid + "&app_id=" + appId + "&currentDate=" + currentDate + "&row=" + 10;
                this.taskExecutor.submit(new OfflineTaskRequest(reportUrl), false, this.appCallback.getId());
            }
        }
        // Action 11 is dispatched even when there is no session and no network.
        this.engine.dispatchAction(11, null);
    }

    @Override
    public final void stop() {
        System.out.println("onRemoteDisConnected");
    }

    private void sendTagUpdate(long cid, String[] tags) {

        if (NetworkUtils.isNetworkAvailable(this)) {
            String appId = this.getString(R.string.sdk_appid);
            String appKey = this.getString(R.string.sdk_appkey);
            String domain = this.getString(R.string.sdk_app_domain);
            this.taskExecutor.submit(new SetTagsRequest(appId, appKey, String.valueOf(cid), domain, tags), false, this.appCallback.getId());
        }
    }

    private void sendTuid(long cid, String tuid) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            String appId = this.getString(R.string.sdk_appid);
            String appKey = this.getString(R.string.sdk_appkey);
            this.taskExecutor.submit(new GetUidRequest(appId, appKey, String.valueOf(cid), this.getString(R.string.sdk_app_domain), tuid),
                    false, this.appCallback.getId());
        }
    }

    public final void reportOfflineTasks(long cid, String[] taskIds) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            MsgRecord info = this.sdkInfoStore.loadSdkInfo();
            // A report goes out only while cid still equals the stored session id, so reports for
            // an older session are dropped.
            if (info.getSessionId() == cid) {
                String appId = this.getString(R.string.sdk_appid);
                String appKey = this.getString(R.string.sdk_appkey);
                String domain = this.getString(R.string.sdk_app_domain);
                this.taskExecutor
                        .submit(new ReportOfflineRequest(appId, appKey, cid, domain, taskIds), false, this.appCallback.getId());
            }
        }
    }


    /**
     * An empty name clears the receiver; reflection failures are rethrown unchecked, and the
     * callers' catch blocks print them.
     */
    private void loadReceiver(String receiverClass) {
        if (!TextUtils.isEmpty(receiverClass)) {
            try {
                this.receiver = newReceiver(receiverClass);
                this.receiver.setContext(this);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        } else
            this.receiver = null;
    }

    /**
     * With initialize set to false, static initialisation waits until newInstance; asSubclass
     * throws ClassCastException for a class that is not an IMsgReceiver.
     */
    private static IMsgReceiver newReceiver(String receiverClass) throws Exception {
        Class<? extends IMsgReceiver> type = Class.forName(receiverClass, false, SdkService.class.getClassLoader())
                .asSubclass(IMsgReceiver.class);
        return type.newInstance();
    }

    public final void submitTask(Task task) {
        // Listener id 0 here, unlike the request submissions, which pass appCallback's id.
        this.taskExecutor.submit(task, false, 0);
    }

    @Override
    public final IpcService createService(Context context) {
        return createEngine(context);
    }

    // Rethrows a checked throwable without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
