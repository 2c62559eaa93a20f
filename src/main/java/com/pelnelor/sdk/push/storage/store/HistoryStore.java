/*
 * Keeps a per-domain history of received messages in the SDK database's x32History table, keyed by
 * local_id. The domain always comes from the sdk_app_domain string resource, so saves, deletes and
 * queries only touch this app's rows. queryOtherHistory turns the rows of other local ids into
 * RouteInfoPacket objects.
 */
package com.pelnelor.sdk.push.storage.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelnelor.sdk.push.PushDbManager;
import com.pelnelor.sdk.push.R;
import com.pelnelor.sdk.push.storage.table.sdk.HistoryTable;
import com.pelnelor.tina.message.types.RouteInfoPacket;

import java.util.ArrayList;

public final class HistoryStore {
    private Context context;

    public HistoryStore(Context context) {
        this.context = context;
    }

    /**
     * msgGuid is a byte array put into origin_g_msg_id; SQLite keeps it as a blob even though that
     * column is declared Text, and queryOtherHistory reads it back with getBlob.
     */
    public final void saveHistory(int localId, String guid, byte[] msgGuid, long origin) {
        String domain = context.getResources().getString(R.string.sdk_app_domain);
        ContentValues contentValues = new ContentValues();
        contentValues.put("local_id", Integer.valueOf(localId));
        contentValues.put("guid", guid);
        contentValues.put("domain", domain);
        contentValues.put("origin_g_msg_id", msgGuid);
        contentValues.put("stamp", Long.valueOf(origin));
        try {
            PushDbManager.getSdkDb(context).insert(HistoryTable.class, contentValues);
        } catch (Exception e) {
            // a failed insert is ignored
        }
    }

    public final void deleteHistory(int localId) {
        // Removes every row of this domain that has the given local id, duplicates included.
        PushDbManager.getSdkDb(context).delete(HistoryTable.class, "domain=? and local_id=?", new String[]{context.getResources().getString(R.string.sdk_app_domain), String.valueOf(localId)});
    }

    public final ArrayList queryOtherHistory(int localId) {
        String domain = context.getResources().getString(R.string.sdk_app_domain);
        String where = "domain=?  and local_id<>?";
        String[] args = new String[]{domain, String.valueOf(localId)};
        Cursor cursor = PushDbManager.getSdkDb(context).query(HistoryTable.class, new String[]{"local_id", "origin_g_msg_id", "stamp"}, where, args, null);
        // The result stays null when the query finds no rows, so callers must handle null as well
        // as a list.
        ArrayList arrayList = null;
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    arrayList = new ArrayList();
                    int localIdIndex = cursor.getColumnIndex("local_id");
                    int msgGuidIndex = cursor.getColumnIndex("origin_g_msg_id");
                    int stampIndex = cursor.getColumnIndex("stamp");
                    // Starting before the first row, moveToNext visits each row once.
                    while (cursor.moveToNext()) {
                        RouteInfoPacket routeInfoPacket = new RouteInfoPacket();
                        routeInfoPacket.localId = cursor.getInt(localIdIndex);
                        routeInfoPacket.msgGuid = cursor.getBlob(msgGuidIndex);
                        routeInfoPacket.origin = cursor.getLong(stampIndex);
                        arrayList.add(routeInfoPacket);
                    }
                }
            }
        } catch (Exception e) {
            // If reading a row fails, the packets collected so far are returned.
            return arrayList;
        } finally {
            cursor.close();
        }
        return arrayList;
    }
}
