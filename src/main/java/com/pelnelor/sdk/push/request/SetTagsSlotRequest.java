package com.pelnelor.sdk.push.request;

import java.io.UnsupportedEncodingException;

import base.tina.external.http.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SetTagsSlotRequest extends HttpTask {
    public SetTagsSlotRequest(String str, String str2, String str3, JSONArray jSONArray) {
        super(System.getProperty("push.api", "http://api.example:808/api.htm"));
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("appid", str);
            jSONObject.put("appkey", str2);
            jSONObject.put("cid", str3);
            jSONObject.put("action", "tagsetslot");
            jSONObject.put("tags_slot", jSONArray);
            setRequestData(jSONObject.toString().getBytes("UTF-8"));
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
    public final boolean parseResponse(byte[] bArr) {
        try {
            if (new JSONObject(new String(bArr, "UTF-8")).optInt("resultCode") == 1000) {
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
