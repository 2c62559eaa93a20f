package com.pelnelor.sdk.push.storage.table.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnelor.sdk.push.storage.core.TableBase;

public class SdkInfoTable extends TableBase {
    static final String TABLE_SDK_CINDEX = "client_index";
    static final String TABLE_SDK_DOMAIN = "domain";
    static final String TABLE_SDK_ID = "id";
    static final String TABLE_SDK_LOCAL_ID = "local_id";
    static final String TABLE_SDK_NAME = "sdk_info";

    @Override
    protected final String tableName() {
        return TABLE_SDK_NAME;
    }

    @Override
    public final boolean createTable(SQLiteDatabase sQLiteDatabase, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("create table IF NOT EXISTS ").append(this.table);
        stringBuilder.append(" (").append(TABLE_SDK_ID).append(" integer primary key AUTOINCREMENT,");
        stringBuilder.append(TABLE_SDK_DOMAIN).append(" Text");
        stringBuilder.append(",").append(TABLE_SDK_LOCAL_ID).append(" integer");
        stringBuilder.append(",").append(TABLE_SDK_CINDEX).append(" integer default -1");
        stringBuilder.append(");");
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
