package com.pelnelor.sdk.push.request;

import java.io.UnsupportedEncodingException;

import base.tina.external.http.HttpTask;

import com.pelnelor.sdk.push.util.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportOfflineRequest extends HttpTask {
    public ReportOfflineRequest(String str, String str2, long j, String str3, String[] strArr) {
        super(System.getProperty("push.api", "http://api.example:808/api.htm"));
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("app_id", str);
            jSONObject.put("app_key", str2);
            jSONObject.put("cid", j);
            jSONObject.put("domain", str3);
            if (strArr != null) {
                jSONObject.put("task_ids", DataUtils.toJsonArray(strArr));
            }
            jSONObject.put("action", "ReportOffLineTasks");
            setRequestData(jSONObject.toString().getBytes("UTF-8"));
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
