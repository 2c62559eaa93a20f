/*
 * Defines the app_info table of the push database and passes row operations straight to
 * SQLiteDatabase. AppInfoStore reaches it through PushDbManager by class and uses literal column
 * names that must match the ones built here. onCreate drops and recreates the table, so any stored
 * AppInfo row is lost whenever it runs.
 */
package com.pelnelor.sdk.push.storage.table.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnelor.sdk.push.storage.core.TableBase;

public class AppInfoTable extends TableBase {
    static final String TABLE_APP_CHARSET = "charset";
    /**
     * The cindex column defaults to -1 when a row is inserted without it.
     */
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
    public final boolean createTable(SQLiteDatabase db, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("create table IF NOT EXISTS ").append(this.table);
        // AppInfoStore updates by this id, and inserts instead when its AppInfo reports -1.
        stringBuilder.append(" (").append(TABLE_APP_ID).append(" integer primary key AUTOINCREMENT,");
        stringBuilder.append(TABLE_APP_RECEIVER).append(" Text ,");
        stringBuilder.append(AppInfoTable.TABLE_APP_TAGS).append(" Text ,");
        stringBuilder.append(AppInfoTable.TABLE_APP_TAG_SUBMIT).append(" integer ,");
        stringBuilder.append(TABLE_APP_UID).append(" integer ,");
        stringBuilder.append(TABLE_APP_CINDEX).append(" integer default -1,");
        // tuid and last_start_time are written as literals with no matching constant; AppInfoStore
        // writes tuid by that literal name.
        stringBuilder.append("tuid Text ,");
        stringBuilder.append(TABLE_APP_LAST_PUSH_GUID).append(" Text ,");
        stringBuilder.append(TABLE_APP_LAST_IM_GUID).append(" Text ,");
        stringBuilder.append(TABLE_APP_CHARSET).append(" Text ");
        stringBuilder.append(" ,last_start_time Bigint");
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
        // The row id returned by insert is dropped, and null is returned in place of a Uri.
        db.insert(this.table, null, values);
        return null;
    }

    @Override
    public final Cursor queryRows(SQLiteDatabase db, Context context, String[] columns, String where, String[] args, String order) {
        // No grouping or having is applied; columns, selection and order pass through unchanged,
        // and a null columns array selects every column.
        return db.query(this.table, columns, where, args, null, null, order);
    }

    @Override
    public final int updateRows(SQLiteDatabase db, Context context, ContentValues values, String where, String[] args) {
        return db.update(this.table, values, where, args);
    }

    @Override
    public final boolean onCreate(SQLiteDatabase db, Context context) {
        // Drop comes first, so createTable's IF NOT EXISTS then builds the table empty.
        dropTable(db, context);
        createTable(db, context);
        return true;
    }
}
