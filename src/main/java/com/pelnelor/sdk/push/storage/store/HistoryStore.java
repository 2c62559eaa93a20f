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

    public final void saveHistory(int i, String str, byte[] bArr, long j) {
        String string = context.getResources().getString(R.string.sdk_app_domain);
        ContentValues contentValues = new ContentValues();
        contentValues.put("local_id", Integer.valueOf(i));
        contentValues.put("guid", str);
        contentValues.put("domain", string);
        contentValues.put("origin_g_msg_id", bArr);
        contentValues.put("stamp", Long.valueOf(j));
        try {
            PushDbManager.getSdkDb(context).insert(HistoryTable.class, contentValues);
        } catch (Exception e) {
            // a failed insert is ignored
        }
    }

    public final void deleteHistory(int i) {
        PushDbManager.getSdkDb(context).delete(HistoryTable.class, "domain=? and local_id=?", new String[]{context.getResources().getString(R.string.sdk_app_domain), String.valueOf(i)});
    }

    public final ArrayList queryOtherHistory(int i) {
        String string = context.getResources().getString(R.string.sdk_app_domain);
        String str = "domain=?  and local_id<>?";
        String[] strArr = new String[]{string, String.valueOf(i)};
        Cursor cursor = PushDbManager.getSdkDb(context).query(HistoryTable.class, new String[]{"local_id", "origin_g_msg_id", "stamp"}, str, strArr, null);
        ArrayList arrayList = null;
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    arrayList = new ArrayList();
                    int columnIndex = cursor.getColumnIndex("local_id");
                    int columnIndex2 = cursor.getColumnIndex("origin_g_msg_id");
                    int columnIndex3 = cursor.getColumnIndex("stamp");
                    while (cursor.moveToNext()) {
                        RouteInfoPacket routeInfoPacket = new RouteInfoPacket();
                        routeInfoPacket.localId = cursor.getInt(columnIndex);
                        routeInfoPacket.msgGuid = cursor.getBlob(columnIndex2);
                        routeInfoPacket.origin = cursor.getLong(columnIndex3);
                        arrayList.add(routeInfoPacket);
                    }
                }
            }
        } catch (Exception e) {
            return arrayList;
        } finally {
            cursor.close();
        }
        return arrayList;
    }
}
