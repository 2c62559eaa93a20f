/*
 * Decides whether a JSON push payload is meant for this app and, if so, returns its "msg" string.
 * A message passes when its optional "app_ids" array contains this app's sdk_appid resource. Its
 * required "tag" array must also share at least one tag with those stored in AppInfoStore.
 */
package com.pelnelor.sdk.push.client;

import android.content.Context;

import com.pelnelor.sdk.push.R;
import com.pelnelor.sdk.push.storage.store.AppInfoStore;
import com.pelnelor.sdk.push.util.DataUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushMsgFilter {
	Context context;
	String appId;
	AppInfoStore store;

	public PushMsgFilter(Context context, AppInfoStore store) {
		this.context = context;
		this.appId = context.getString(R.string.sdk_appid);
		this.store = store;
	}

	/**
	 * Malformed JSON, or a missing "msg" on a targeted message, yields null.
	 */
	public final String extractMessage(String params) {
		try {
			JSONObject obj = new JSONObject(params);
			if (!this.isTargeted(obj)) {
				return null;
			}
			String message = obj.getString("msg");
			return message;
		} catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private boolean isTargeted(JSONObject msg) {
		try {
			// When "app_ids" is absent, the message is not restricted to particular apps.
			JSONArray appIds = msg.optJSONArray("app_ids");
			if (appIds != null) {
				final String[] allowedAppIds = DataUtils.toStringArray(appIds);
				boolean found = false;
				for (int i = 0; i < allowedAppIds.length; ++i) {
					if (appId.equals(allowedAppIds[i])) {
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
			// A missing "tag" array throws and is caught below, so the message is rejected. For
			// example, app tags news and sport with message tag sport is accepted.
			final JSONArray msgTags = msg.getJSONArray("tag");
			final String[] allowedTags = store.loadAppInfo().getTags();
			final String[] targetTags = DataUtils.toStringArray(msgTags);
			// One of the message's tags must be one of the app's.
			for (int i = 0; i < allowedTags.length; ++i) {
				for (int j = 0; j < targetTags.length; ++j) {
					if (allowedTags[i].equals(targetTags[j])) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}
}
