/*
 * Lazily builds two process-wide SqlDatabase instances using double-checked locking on the class.
 * The push database has no directory set and holds AppInfoTable. The sdk database lives under
 * external storage and holds SdkInfoTable and HistoryTable. Both take extra tables from the
 * IDbParam list given to setDbParams, so that list must be set before the first getter call for a
 * database. Once a database exists, later list changes do not reach it. The shared TinaCrypt is
 * used elsewhere for SHA-256 hashing.
 */
package com.pelnelor.sdk.push;

import android.content.Context;
import android.os.Environment;

import base.tina.external.encrypt.TinaCrypt;

import com.pelnelor.sdk.push.store.db.DbConfig;
import com.pelnelor.sdk.push.store.db.SqlDatabase;
import com.pelnelor.sdk.push.storage.table.app.AppInfoTable;
import com.pelnelor.sdk.push.storage.table.sdk.HistoryTable;
import com.pelnelor.sdk.push.storage.table.sdk.SdkInfoTable;

import java.util.Iterator;
import java.util.List;

public class PushDbManager {

    /**
     * Elements must be IDbParam: the getters cast each one, and a failed cast is caught there,
     * which stops the remaining params from being applied.
     */
    static void setDbParams(Context context, List list) {
        dbParams = list;
    }

    /**
     * Volatile so that the unlocked null check sees a database only after it has been fully
     * created inside the lock.
     */
    private static volatile SqlDatabase pushDb;
    private static volatile SqlDatabase sdkDb;
    private static List dbParams;
    public static final TinaCrypt crypt = new TinaCrypt();

    public static SqlDatabase getPushDb(Context context) {
        if (context == null) return null;

        if (pushDb == null) {
            synchronized (PushDbManager.class) {
                // Second check under the lock stops two threads that both saw null from creating
                // the database twice.
                if (pushDb == null) {
                    DbConfig config = new DbConfig();
                    config.setContext(context);
                    config.setVersion(1);
                    config.setName("tgx_push.db");

                    // A failure while adding tables is only printed, and the database is still
                    // created with whatever tables were added before the failure.
                    try {
                        config.addTable(AppInfoTable.class);

                        if (dbParams != null) {
                            Iterator iterator = dbParams.iterator();
                            while (iterator.hasNext()) {
                                IDbParam param = (IDbParam) iterator.next();
                                param.configAppTable(config);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    pushDb = SqlDatabase.create(config);
                }
            }
        }
        return pushDb;
    }

    public static SqlDatabase getSdkDb(Context context) {
        if (context == null) return null;

        if (sdkDb == null) {
            synchronized (PushDbManager.class) {
                // When external storage is not mounted, nothing is created and null is returned,
                // so a later call tries again.
                if (sdkDb == null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    DbConfig config = new DbConfig();
                    config.setContext(context);
                    config.setVersion(1);

					String sdcardPath = Environment.getExternalStorageDirectory().toString();
					config.setDirectory(sdcardPath + "/.data/db");
                    // Same file name as the push database; the two differ only by the directory
                    // set above.
                    config.setName("tgx_push.db");

                    try {
                        config.addTable(SdkInfoTable.class);
                        config.addTable(HistoryTable.class);

                        if (dbParams != null) {
                            Iterator iterator = dbParams.iterator();
                            while (iterator.hasNext()) {
                                IDbParam param = (IDbParam) iterator.next();
                                param.configSdkTable(config);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    sdkDb = SqlDatabase.create(config);
                }
            }
        }
        return sdkDb;
    }
}
