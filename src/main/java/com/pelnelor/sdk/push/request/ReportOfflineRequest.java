/*
 * Builds the ReportOffLineTasks request that tells the push API which offline task ids arrived.
 * From the reply it records only whether resultCode was 1000. PushResultHandler treats type -6
 * success by marking AppInfo synced.
 */
package com.pelnelor.sdk.push.request;

import java.io.UnsupportedEncodingException;

import base.tina.external.http.HttpTask;

import com.pelnelor.sdk.push.util.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportOfflineRequest extends HttpTask {
    public ReportOfflineRequest(String appId, String appKey, long cid, String domain, String[] taskIds) {
        super(System.getProperty("push.api", "http://api.example:808/api.htm"));
        JSONObject json = new JSONObject();
        try {
            json.put("app_id", appId);
            json.put("app_key", appKey);
            // cid is sent here as a JSON number, while the other requests take it as a String.
            json.put("cid", cid);
            json.put("domain", domain);
            // A null taskIds leaves out the task_ids key instead of sending an empty array.
            if (taskIds != null) {
                json.put("task_ids", DataUtils.toJsonArray(taskIds));
            }
            json.put("action", "ReportOffLineTasks");
            // The keys use underscores, as in app_id and app_key, while the other requests send
            // appid and appkey.
            setRequestData(json.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public final int getType() {
        return -6;
    }

    @Override
    public final boolean parseResponse(byte[] data) {
        try {
            if (new JSONObject(new String(data, "UTF-8")).optInt("resultCode") == 1000) {
                this.success = true;
            }
            return true;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
