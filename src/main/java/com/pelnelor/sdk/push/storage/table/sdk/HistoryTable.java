/*
 * Defines the x32History table of the SDK database, which HistoryStore fills and queries by domain
 * and local_id, and passes row operations directly to SQLiteDatabase. onCreate drops the table
 * before recreating it, which wipes the saved history.
 */
package com.pelnelor.sdk.push.storage.table.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnelor.sdk.push.storage.core.TableBase;

public class HistoryTable extends TableBase {
    static final String TABLE_HISTORY_DIGEST = "origin_g_msg_id";
    static final String TABLE_HISTORY_DOMAIN = "domain";
    static final String TABLE_HISTORY_GUID = "guid";
    /**
     * The primary key here is _id, not id as in the other tables.
     */
    static final String TABLE_HISTORY_ID = "_id";
    static final String TABLE_HISTORY_LOCAL_ID = "local_id";
    static final String TABLE_HISTORY_NAME = "x32History";
    static final String TABLE_HISTORY_STAMP = "stamp";

    @Override
    protected final String tableName() {
        return TABLE_HISTORY_NAME;
    }

    @Override
    public final boolean createTable(SQLiteDatabase db, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        // The create statement uses the constant name directly, while the row operations below go
        // through this.table.
        stringBuilder.append("create table IF NOT EXISTS ").append(TABLE_HISTORY_NAME);
        stringBuilder.append(" (").append(TABLE_HISTORY_ID).append(" integer primary key autoincrement,");
        stringBuilder.append(TABLE_HISTORY_GUID).append(" Text ,");
        stringBuilder.append(TABLE_HISTORY_LOCAL_ID).append(" integer ,");
        stringBuilder.append(TABLE_HISTORY_DOMAIN).append(" Text ,");
        // origin_g_msg_id is declared Text but receives byte arrays, which SQLite stores as blobs.
        stringBuilder.append(TABLE_HISTORY_DIGEST).append(" Text ,");
        // stamp holds the long origin value passed to saveHistory.
        stringBuilder.append(TABLE_HISTORY_STAMP).append(" BigInt");
        stringBuilder.append(" )");
        db.execSQL(stringBuilder.toString());
        return true;
    }

    @Override
    public final int deleteRows(SQLiteDatabase db, Context context, String where, String[] args) {
        return db.delete(this.table, where, args);
    }

    @Override
    public final Uri insertRow(SQLiteDatabase db, Context context, ContentValues values) {
        // Returns null in place of a Uri; the insert's row id is discarded.
        db.insert(this.table, null, values);
        return null;
    }

    @Override
    public final Cursor queryRows(SQLiteDatabase db, Context context, String[] columns, String where, String[] args, String order) {
        // HistoryStore's selection, such as domain=? and local_id<>?, and its args arrive here
        // unchanged.
        return db.query(this.table, columns, where, args, null, null, order);
    }

    @Override
    public final int updateRows(SQLiteDatabase db, Context context, ContentValues values, String where, String[] args) {
        return db.update(this.table, values, where, args);
    }

    @Override
    public final boolean onCreate(SQLiteDatabase db, Context context) {
        dropTable(db, context);
        createTable(db, context);
        return true;
    }
}
