/*
 * Receives finished and failed HTTP tasks from the scheduler and routes them by getType: -1 set
 * tags, -2 get uid, -3 offline push tasks, -4 offline IM messages, -6 offline report, -7 tag
 * slots. A successful tag or report result marks the stored AppInfo as synced, and a uid result is
 * written into AppInfo. Offline push tasks go to the IPC engine and are then reported through
 * SdkService.reportOfflineTasks. Each AppInfo change is a load, modify, save round trip through
 * the tag store, so no AppInfo is cached here.
 */
package com.pelnelor.sdk.push.request;

import base.tina.log.Log;
import base.tina.task.IdentifiedBase;
import base.tina.task.Scheduler;
import base.tina.core.task.api.Job;
import base.tina.external.http.HttpError;

import com.pelnelor.sdk.push.SdkService;
import com.pelnelor.sdk.push.client.PushIpcHandler;
import com.pelnelor.sdk.push.storage.model.AppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushResultHandler extends IdentifiedBase {
    /**
     * Source of the tag store and the IPC engine; every branch fetches them from it again rather
     * than keeping them.
     */
    private SdkService service;

    public PushResultHandler(SdkService sdkService) {
        this.service = sdkService;
    }

    @Override
    public final boolean onResult(Job job, Scheduler scheduler) {
        switch (job.getType()) {
            case -7:
                if (((SetTagsSlotRequest) job).success) {
                    Log.debug("pushsdk", "tagsslot is success");
                } else {
                    Log.debug("pushsdk", "tagcover  is fail");
                }
                break;
            case -6:
                if (((ReportOfflineRequest) job).success) {
                    Log.debug("pushsdk", "report offline is success");
                    // Load, mark, save: the sync flag persists only through saveAppInfo, which
                    // writes it to tag_submit as 1 or 0.
                    AppInfo appInfo = this.service.getTagStore().loadAppInfo();
                    appInfo.markSynced();
                    this.service.getTagStore().saveAppInfo(appInfo);
                } else {
                    Log.debug("pushsdk", "report offline is fail");
                }
                return true;
            case -4:
                ImOfflineRequest imOfflineRequest = (ImOfflineRequest) job;
                if (imOfflineRequest.success) {
                    Log.debug("pushsdk", "get im offline msg is success");
                    JSONArray messages = imOfflineRequest.messages;
                    // Each element is read for guid and content; a malformed entry is printed and
                    // skipped, so later entries are still read.
                    for (int i = 0; i < messages.length(); i++) {
                        try {
                            JSONObject message = messages.getJSONObject(i);
                            message.getString("guid");
                            message.getString("content");
                            this.service.getEngine();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.debug("pushsdk", "get im offline msg is fail");
                }
                return true;
            case -3:
                OfflineTaskRequest offlineTaskRequest = (OfflineTaskRequest) job;
                if (offlineTaskRequest.success) {
                    Log.debug("pushsdk", "get push offline msg is success");
                    JSONArray tasks = offlineTaskRequest.offlineTasks;
                    // taskIds stays null when the array is empty, and that null is what gets
                    // reported along with a cid of 0.
                    String[] taskIds = null;
                    // cid ends up as the cid_ of the last task that parsed that far; tasks with
                    // cid_ 5 then 9 report cid 9.
                    long cid = 0;
                    if (tasks.length() > 0) {
                        taskIds = new String[tasks.length()];
                    }
                    for (int i = 0; i < tasks.length(); i++) {
                        try {
                            JSONObject task = tasks.getJSONObject(i);
                            String guid = task.getString("guid");
                            String content = task.getString("content");
                            // If cid_ fails to parse, this slot is already filled but the task is
                            // not delivered; if guid or content fails first, the slot stays null.
                            taskIds[i] = task.getString("guid");
                            cid = task.getLong("cid_");
                            PushIpcHandler engine = this.service.getEngine();
                            if (engine != null) {
                                engine.handlePushMsg(guid, content);
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                    // without an engine nothing was delivered, so nothing is reported
                    PushIpcHandler engine = this.service.getEngine();
                    if (engine != null) {
                        // Action 17 is dispatched once, after all tasks, and before the report is
                        // sent.
                        engine.dispatchAction(17, null);
                        this.service.reportOfflineTasks(cid, taskIds);
                    }
                } else {
                    Log.debug("pushsdk", "get push offline msg is fail");
                }
                return true;
            case -2:
                GetUidRequest getUidRequest = (GetUidRequest) job;
                if (getUidRequest.success) {
                    // The uid from the reply replaces the stored one and is saved through the same
                    // load, modify, save pattern.
                    AppInfo appInfo = this.service.getTagStore().loadAppInfo();
                    appInfo.setUid(getUidRequest.getUid());
                    this.service.getTagStore().saveAppInfo(appInfo);
                    Log.debug("pushsdk", "get uid is success");
                } else {
                    Log.debug("pushsdk", "get uid is fail");
                }
                return true;
            case -1:
                if (((SetTagsRequest) job).success) {
                    // A tag success marks AppInfo synced in the same way as a successful offline
                    // report.
                    AppInfo appInfo = this.service.getTagStore().loadAppInfo();
                    appInfo.markSynced();
                    this.service.getTagStore().saveAppInfo(appInfo);
                    Log.debug("pushsdk", "set tag is success");
                } else {
                    Log.debug("pushsdk", "set tag is fail");
                }
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public final boolean onError(Job job, Scheduler scheduler) {
        HttpError error = (HttpError) job;
        switch (error.task.getType()) {
            case -7:
                Log.error("pushsdk", new StringBuilder("tagcover is exception:").append(error.getError().toString()).toString());
                return true;
            case -6:
                Log.error("pushsdk", new StringBuilder("report push offline msg is exception:").append(error.getError().toString()).toString());
                return true;
            case -4:
                Log.error("pushsdk", new StringBuilder("get im offline msg is exception:").append(error.getError().toString()).toString());
                return true;
            case -3:
                Log.error("pushsdk", new StringBuilder("get push offline msg is exception:").append(error.getError().toString()).toString());
                return true;
            case -2:
                Log.error("pushsdk", new StringBuilder("get uid is exception:").append(error.getError().toString()).toString());
                return true;
            case -1:
                Log.error("pushsdk", new StringBuilder("set Tag is exception:").append(error.getError().toString()).toString());
                return true;
            // Unknown types return false, so the error is not claimed here.
            default:
                return false;
        }
    }
}
