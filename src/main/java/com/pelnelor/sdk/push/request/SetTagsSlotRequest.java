/*
 * Sends a caller-built JSON array as tags_slot with action tagsetslot and flags success when the
 * reply's resultCode is 1000. PushResultHandler only logs the outcome of type -7.
 */
package com.pelnelor.sdk.push.request;

import java.io.UnsupportedEncodingException;

import base.tina.external.http.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SetTagsSlotRequest extends HttpTask {
    /**
     * Unlike SetTagsRequest there is no domain field, and tagsSlot is put exactly as given.
     */
    public SetTagsSlotRequest(String appId, String appKey, String cid, JSONArray tagsSlot) {
        super(System.getProperty("push.api", "http://api.example:808/api.htm"));
        JSONObject json = new JSONObject();
        try {
            json.put("appid", appId);
            json.put("appkey", appKey);
            json.put("cid", cid);
            json.put("action", "tagsetslot");
            // org.json's put removes the key when the value is null, so a null tagsSlot sends no
            // tags_slot at all.
            json.put("tags_slot", tagsSlot);
            setRequestData(json.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public final int getType() {
        return -7;
    }

    @Override
    public final boolean parseResponse(byte[] data) {
        try {
            // Codes other than 1000 still return true; only parse or decoding failures escape,
            // rethrown through sneakyThrow.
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
