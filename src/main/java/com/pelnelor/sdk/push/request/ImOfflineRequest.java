/*
 * Fetches offline IM messages: parseResponse keeps the returned imOffline array in messages, which
 * PushResultHandler reads under type -4.
 */
package com.pelnelor.sdk.push.request;

import base.tina.external.http.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImOfflineRequest extends HttpTask {
    public JSONArray messages;

    @Override
    public final int getType() {
        return -4;
    }

    @Override
    public final boolean parseResponse(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            // A resultCode other than 1000 leaves messages null and does not set success; with
            // 1000 but no imOffline array, getJSONArray throws and sneakyThrow passes that
            // exception on.
            if (json.optInt("resultCode") == 1000) {
                this.messages = json.getJSONArray("imOffline");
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
