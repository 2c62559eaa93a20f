/*
 * Loads and saves this app's record in the SDK database's sdk_info table, one row per domain taken
 * from the sdk_app_domain resource. loadSdkInfo returns the matching row, or a new MsgRecord
 * stamped with the domain. saveSdkInfo inserts the record when it has no id yet and otherwise
 * updates the row with that id.
 */
package com.pelnelor.sdk.push.storage.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelnelor.sdk.push.PushDbManager;
import com.pelnelor.sdk.push.R;
import com.pelnelor.sdk.push.storage.model.MsgRecord;
import com.pelnelor.sdk.push.storage.table.sdk.SdkInfoTable;

public final class SdkInfoStore {
    private Context context;

    public SdkInfoStore(Context context) {
        this.context = context;
    }

    public final MsgRecord loadSdkInfo() {
        String domain = context.getResources().getString(R.string.sdk_app_domain);
        String where = "domain=?";
        String[] args = new String[]{domain};
        Cursor cursor = null;
        MsgRecord msgRecord;
        try {
            cursor = PushDbManager.getSdkDb(context).query(SdkInfoTable.class, null, where, args, null);
            if (cursor.moveToFirst()) {
                msgRecord = new MsgRecord(cursor);
            } else {
                msgRecord = new MsgRecord();
            }
            // The domain is set even on a fresh record, so a later save writes the correct domain.
            msgRecord.setDomain(domain);
        } catch (Exception e) {
            // On a query failure the returned MsgRecord has no domain set, unlike the empty-table
            // case.
            return new MsgRecord();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return msgRecord;
    }

    public final void saveSdkInfo(MsgRecord msgRecord) {
        if (msgRecord.isValid()) {
            int id = msgRecord.getId();
            ContentValues contentValues = new ContentValues();
            // The session id is stored in client_index, a column whose schema default is -1.
            contentValues.put("client_index", Long.valueOf(msgRecord.getSessionId()));
            contentValues.put("domain", msgRecord.getDomain());
            contentValues.put("local_id", Integer.valueOf(msgRecord.getLocalId()));
            // a new record has no id yet and is inserted, others are updated
            if (id == -1) {
                PushDbManager.getSdkDb(context).insert(SdkInfoTable.class, contentValues);
            } else {
                PushDbManager.getSdkDb(context).update(SdkInfoTable.class, contentValues, "id=?", new String[]{String.valueOf(id)});
            }
        }
    }
}
