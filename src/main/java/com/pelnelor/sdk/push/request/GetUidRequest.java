package com.pelnelor.sdk.push.request;

import java.io.UnsupportedEncodingException;

import base.tina.external.http.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetUidRequest extends HttpTask {
    private long uid;

    public GetUidRequest(String str, String str2, String str3, String str4, String str5) {
        super(System.getProperty("push.api", "http://api.example:808/api.htm"));
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("appid", str);
            jSONObject.put("appkey", str2);
            jSONObject.put("cid", str3);
            jSONObject.put("domain", str4);
            jSONObject.put("tuid", str5);
            jSONObject.put("action", "uidget");
            setRequestData(jSONObject.toString().getBytes("UTF-8"));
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
    public final boolean parseResponse(byte[] bArr) {
        try {
            JSONObject jSONObject = new JSONObject(new String(bArr, "UTF-8"));
            if (jSONObject.optInt("resultCode") == 1000) {
                this.uid = jSONObject.optJSONObject("returnObject").optLong("uid");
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
