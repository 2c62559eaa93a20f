/*
 * Builds a JSON request asking the push API for a numeric uid, with the action uidget, and reads
 * the uid back from the reply. The body is encoded once in the constructor. After the task runs,
 * parseResponse stores the uid and the success flag, which PushResultHandler reads under type -2.
 */
package com.pelnelor.sdk.push.request;

import java.io.UnsupportedEncodingException;

import base.tina.external.http.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetUidRequest extends HttpTask {
    private long uid;

    public GetUidRequest(String appId, String appKey, String cid, String domain, String tuid) {
        // The endpoint comes from the push.api system property, or a built-in default when that
        // property is unset.
        super(System.getProperty("push.api", "http://api.example:808/api.htm"));
        JSONObject json = new JSONObject();
        try {
            json.put("appid", appId);
            json.put("appkey", appKey);
            json.put("cid", cid);
            json.put("domain", domain);
            json.put("tuid", tuid);
            json.put("action", "uidget");
            setRequestData(json.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    public final long getUid() {
        return this.uid;
    }

    @Override
    public final int getType() {
        return -2;
    }

    @Override
    public final boolean parseResponse(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            // Only resultCode 1000 sets uid and success; any other code still returns true and
            // leaves uid at 0.
            if (json.optInt("resultCode") == 1000) {
                this.uid = json.optJSONObject("returnObject").optLong("uid");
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
