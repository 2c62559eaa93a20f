package com.pelnelor.sdk.push.storage.table.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnelor.sdk.push.storage.core.TableBase;

public class AppInfoTable extends TableBase {
    static final String TABLE_APP_CHARSET = "charset";
    static final String TABLE_APP_CINDEX = "cindex";
    static final String TABLE_APP_ID = "id";
    static final String TABLE_APP_LAST_IM_GUID = "last_im_guid";
    static final String TABLE_APP_LAST_PUSH_GUID = "last_push_guid";
    static final String TABLE_APP_NAME = "app_info";
    static final String TABLE_APP_RECEIVER = "receiver";
    static final String TABLE_APP_TAGS = "tags";
    static final String TABLE_APP_TAG_SUBMIT = "tag_submit";
    static final String TABLE_APP_UID = "uid";

    @Override
    protected final String tableName() {
        return TABLE_APP_NAME;
    }

    @Override
    public final boolean createTable(SQLiteDatabase sQLiteDatabase, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("create table IF NOT EXISTS ").append(this.table);
        stringBuilder.append(" (").append(TABLE_APP_ID).append(" integer primary key AUTOINCREMENT,");
        stringBuilder.append(TABLE_APP_RECEIVER).append(" Text ,");
        stringBuilder.append(AppInfoTable.TABLE_APP_TAGS).append(" Text ,");
        stringBuilder.append(AppInfoTable.TABLE_APP_TAG_SUBMIT).append(" integer ,");
        stringBuilder.append(TABLE_APP_UID).append(" integer ,");
        stringBuilder.append(TABLE_APP_CINDEX).append(" integer default -1,");
        stringBuilder.append("tuid Text ,");
        stringBuilder.append(TABLE_APP_LAST_PUSH_GUID).append(" Text ,");
        stringBuilder.append(TABLE_APP_LAST_IM_GUID).append(" Text ,");
        stringBuilder.append(TABLE_APP_CHARSET).append(" Text ");
        stringBuilder.append(" ,last_start_time Bigint");
        stringBuilder.append(" )");
        sQLiteDatabase.execSQL(stringBuilder.toString());
        return true;
    }

    @Override
    public final int deleteRows(SQLiteDatabase sQLiteDatabase, Context context, String str, String[] strArr) {
        return sQLiteDatabase.delete(this.table, str, strArr);
    }

    @Override
    public final Uri insertRow(SQLiteDatabase sQLiteDatabase, Context context, ContentValues contentValues) {
        sQLiteDatabase.insert(this.table, null, contentValues);
        return null;
    }

    @Override
    public final Cursor queryRows(SQLiteDatabase sQLiteDatabase, Context context, String[] strArr, String str, String[] strArr2, String str2) {
        return sQLiteDatabase.query(this.table, strArr, str, strArr2, null, null, str2);
    }

    @Override
    public final int updateRows(SQLiteDatabase sQLiteDatabase, Context context, ContentValues contentValues, String str, String[] strArr) {
        return sQLiteDatabase.update(this.table, contentValues, str, strArr);
    }

    @Override
    public final boolean onCreate(SQLiteDatabase sQLiteDatabase, Context context) {
        dropTable(sQLiteDatabase, context);
        createTable(sQLiteDatabase, context);
        return true;
    }
}
