/*
 * Subclasses name one table and implement its creation and row operations over a SQLiteDatabase
 * that the caller hands in; only dropping is shared.
 */
package com.pelnelor.sdk.push.storage.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * One table of a database: its schema and its row operations.
 */
public abstract class TableBase {
    /**
     * Set while TableBase itself is being constructed, before any subclass field is assigned, so
     * tableName() must not depend on those fields; returning a literal works.
     */
    protected final String table = tableName();

    protected abstract String tableName();

    public abstract boolean createTable(SQLiteDatabase db, Context context);

    public abstract boolean onCreate(SQLiteDatabase db, Context context);

    public abstract int deleteRows(SQLiteDatabase db, Context context, String where, String[] args);

    public abstract Uri insertRow(SQLiteDatabase db, Context context, ContentValues values);

    public abstract Cursor queryRows(SQLiteDatabase db, Context context, String[] columns, String where, String[] args, String order);

    public abstract int updateRows(SQLiteDatabase db, Context context, ContentValues values, String where, String[] args);

    public final void dropTable(SQLiteDatabase db, Context context) {
        db.execSQL("drop table IF EXISTS " + table);
    }
}
