/*
 * Mirrors one app_info row in memory: the cursor constructor loads it, the setters change it, and
 * nothing here writes it back. Unset numbers are -1 and missing tags are an empty array.
 */
package com.pelnelor.sdk.push.storage.model;

import android.database.Cursor;

import com.pelnelor.sdk.push.util.DataUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's row of app_info: its tags, receiver class, user ids and the last message guids.
 */
public final class AppInfo {
    private int id = -1;
    private String[] tags = new String[0];
    private String charset;
    private String receiverName;
    private boolean synced;
    private String tuid;
    private long uid = -1;
    private long cid = -1;
    private String lastPushGuid;
    private String lastImGuid;

    public AppInfo() {
    }

    /**
     * Expects a cursor already moved to a row that has every column read below; the tags column
     * holds JSON array text, so ["a","b"] becomes {"a","b"}, and malformed text throws
     * JSONException.
     */
    public AppInfo(Cursor cursor) throws JSONException {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        String text = cursor.getString(cursor.getColumnIndex("tags"));
        // A null tags column leaves the empty array in place.
        if (text != null) {
            tags = DataUtils.toStringArray(new JSONArray(text));
        }
        charset = cursor.getString(cursor.getColumnIndex("charset"));
        receiverName = cursor.getString(cursor.getColumnIndex("receiver"));
        // Only exactly 1 counts as synced; 0 or 2 both give false.
        synced = cursor.getInt(cursor.getColumnIndex("tag_submit")) == 1;
        tuid = cursor.getString(cursor.getColumnIndex("tuid"));
        uid = cursor.getLong(cursor.getColumnIndex("uid"));
        cid = cursor.getLong(cursor.getColumnIndex("cindex"));
        lastPushGuid = cursor.getString(cursor.getColumnIndex("last_push_guid"));
        lastImGuid = cursor.getString(cursor.getColumnIndex("last_im_guid"));
    }

    public final boolean isValid() {
        return true;
    }

    public final int getId() {
        return id;
    }

    public final String[] getTags() {
        // Returns the array itself, so changing its elements does not clear synced; only setTags
        // does that.
        return tags;
    }

    /** new tags are not yet synced with the server */
    public final void setTags(String[] tags) {
        this.tags = tags == null ? new String[0] : tags;
        synced = false;
    }

    public final String getCharset() {
        return charset;
    }

    public final String getReceiverName() {
        return receiverName;
    }

    public final void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public final boolean isSynced() {
        return synced;
    }

    public final void markSynced() {
        synced = true;
    }

    public final String getTuid() {
        return tuid;
    }

    public final void setTuid(String tuid) {
        this.tuid = tuid;
    }

    public final long getUid() {
        return uid;
    }

    public final void setUid(long uid) {
        this.uid = uid;
    }

    /** a uid has been given for the tuid */
    public final boolean isRegistered() {
        // With the default uid of -1 this is false until setUid stores any other value.
        return uid != -1;
    }

    /**
     * An AppInfo built without a row keeps cid -1, so matchesCid(-1) is true for it.
     */
    public final boolean matchesCid(long cid) {
        return this.cid == cid;
    }

    public final String getLastPushGuid() {
        return lastPushGuid;
    }

    public final void setPushGuid(String guid) {
        lastPushGuid = guid;
    }

    public final String getLastImGuid() {
        return lastImGuid;
    }

    public final void setImGuid(String guid) {
        lastImGuid = guid;
    }
}
