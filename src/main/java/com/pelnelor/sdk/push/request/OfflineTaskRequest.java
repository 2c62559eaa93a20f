/*
 * Fetches offline push tasks from a URL the caller supplies and keeps the returned offlineTask
 * array. PushResultHandler walks that array under type -3 to deliver each task and then report the
 * tasks back.
 */
package com.pelnelor.sdk.push.request;

import base.tina.external.http.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineTaskRequest extends HttpTask {
    public JSONArray offlineTasks;

    public OfflineTaskRequest(String url) {
        super(url);
    }

    @Override
    public final int getType() {
        return -3;
    }

    @Override
    public final boolean parseResponse(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            // Only resultCode 1000 fills offlineTasks and sets success; getJSONArray throws if the
            // array is absent, and sneakyThrow passes that on.
            if (json.optInt("resultCode") == 1000) {
                this.offlineTasks = json.getJSONArray("offlineTask");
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
