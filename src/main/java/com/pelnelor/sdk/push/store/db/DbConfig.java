/*
 * Collects the settings that SqlDatabase.create reads through its package-private fields; the
 * table list should be complete before the database is first opened, since onCreate walks that
 * list.
 */
package com.pelnelor.sdk.push.store.db;

import android.content.Context;

import com.pelnelor.sdk.push.storage.core.TableBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Name, place, version and tables of one database.
 */
public final class DbConfig {
    Context context;
    String name;
    String directory;
    int version = 1;
    final List<TableBase> tables = new ArrayList<TableBase>();

    public final void setContext(Context context) {
        this.context = context;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /** the folder of the database file; without one the database lives in the app's own place */
    public final void setDirectory(String directory) {
        this.directory = directory;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final void addTable(Class<? extends TableBase> table) throws IllegalAccessException, InstantiationException {
        // Each table needs a no-argument constructor it can reach; otherwise the reflection
        // exception reaches the caller and nothing is added.
        tables.add(table.newInstance());
    }
}
