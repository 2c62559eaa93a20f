/*
 * The config's table list serves both schema calls and data calls: onCreate and onUpgrade run
 * every table's onCreate, and insert, update, delete and query find the table instance by its
 * exact class and pass it the writable or readable database.
 */
package com.pelnelor.sdk.push.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnelor.sdk.push.storage.core.TableBase;

import java.io.File;

/**
 * A database over SQLiteOpenHelper whose tables are the TableBase classes of its DbConfig; each
 * call names its table by class.
 */
public final class SqlDatabase extends SQLiteOpenHelper {
    private final DbConfig config;

    private SqlDatabase(DbConfig config, String path) {
        super(config.context, path, null, config.version);
        this.config = config;
    }

    public static SqlDatabase create(DbConfig config) {
        String path = config.name;
        // With a directory, the file goes there, and the folder is made first if absent; without
        // one, the bare name lets SQLiteOpenHelper place the file in the app's database folder.
        if (config.directory != null) {
            new File(config.directory).mkdirs();
            path = new File(config.directory, config.name).getPath();
        }
        return new SqlDatabase(config, path);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        for (TableBase table : config.tables) {
            table.onCreate(db, config.context);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change reruns every table's onCreate on the existing file, without dropping
        // anything first.
        onCreate(db);
    }

    private TableBase table(Class<? extends TableBase> type) {
        for (TableBase table : config.tables) {
            // Matches the exact class, so a subclass of a configured table does not match; with
            // duplicates, the first one added wins.
            if (table.getClass() == type) {
                return table;
            }
        }
        throw new IllegalArgumentException("no table " + type.getName());
    }

    public final void insert(Class<? extends TableBase> type, ContentValues values) {
        // The Uri that insertRow returns is dropped.
        table(type).insertRow(getWritableDatabase(), config.context, values);
    }

    public final int update(Class<? extends TableBase> type, ContentValues values, String where, String[] args) {
        return table(type).updateRows(getWritableDatabase(), config.context, values, where, args);
    }

    public final int delete(Class<? extends TableBase> type, String where, String[] args) {
        return table(type).deleteRows(getWritableDatabase(), config.context, where, args);
    }

    public final Cursor query(Class<? extends TableBase> type, String[] columns, String where, String[] args, String order) {
        return table(type).queryRows(getReadableDatabase(), config.context, columns, where, args, order);
    }
}
