/*
 * Reads and writes the AppInfo row of the push database's app_info table. loadAppInfo always
 * returns an object: the first row, or a fresh AppInfo when the table is empty or the query fails.
 * saveAppInfo inserts or updates depending on whether that object carries a row id. Callers such
 * as PushResultHandler load, change and save in that order.
 */
package com.pelnelor.sdk.push.storage.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelnelor.sdk.push.PushDbManager;
import com.pelnelor.sdk.push.storage.model.AppInfo;
import com.pelnelor.sdk.push.storage.table.app.AppInfoTable;
import com.pelnelor.sdk.push.util.DataUtils;

public final class AppInfoStore {
    private Context context;

    public AppInfoStore(Context context) {
        this.context = context;
    }

    public final AppInfo loadAppInfo() {
        Cursor cursor = null;
        AppInfo appInfo;
        try {
            cursor = PushDbManager.getPushDb(context).query(AppInfoTable.class, null, null, null, null);
            // Only the first row is read; any further rows are ignored.
            if (cursor.moveToFirst()) {
                appInfo = new AppInfo(cursor);
            } else {
                appInfo = new AppInfo();
            }
        } catch (Exception e) {
            // A query failure gives a fresh AppInfo, the same as an empty table, and the finally
            // block still closes the cursor.
            return new AppInfo();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return appInfo;
    }

    public final void saveAppInfo(AppInfo appInfo) {
        // An AppInfo that is not valid is not written at all.
        if (appInfo.isValid()) {
            int id = appInfo.getId();
            ContentValues contentValues = new ContentValues();
            contentValues.put("tags", DataUtils.toJsonArray(appInfo.getTags()).toString());
            contentValues.put("charset", appInfo.getCharset());
            contentValues.put("receiver", appInfo.getReceiverName());
            // The boolean sync flag is stored as the integer 1 or 0.
            contentValues.put("tag_submit", Integer.valueOf(appInfo.isSynced() ? 1 : 0));
            contentValues.put("tuid", appInfo.getTuid());
            contentValues.put("uid", Long.valueOf(appInfo.getUid()));
            contentValues.put("last_push_guid", appInfo.getLastPushGuid());
            contentValues.put("last_im_guid", appInfo.getLastImGuid());
            // a new record has no id yet and is inserted, others are updated
            if (id == -1) {
                PushDbManager.getPushDb(context).insert(AppInfoTable.class, contentValues);
            } else {
                PushDbManager.getPushDb(context).update(AppInfoTable.class, contentValues, "id=?", new String[]{String.valueOf(id)});
            }
        }
    }
}
