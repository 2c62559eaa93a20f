/*
 * Callbacks that fill a DbConfig for the SDK's table and the app's table.
 */
package com.pelnelor.sdk.push;

import com.pelnelor.sdk.push.store.db.DbConfig;

public interface IDbParam {
    void configSdkTable(DbConfig config);

    void configAppTable(DbConfig config) throws IllegalAccessException, InstantiationException;
}
