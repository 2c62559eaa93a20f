/*
 * Holds one sdk_info row in memory: the cursor constructor loads it, and the setters and
 * increaseLocalId change only this copy.
 */
package com.pelnelor.sdk.push.storage.model;

import android.database.Cursor;

/**
 * The app domain's row of sdk_info: the session the server gave (its client index, -1 for none)
 * and the next local message id.
 */
public final class MsgRecord {
    private int id = -1;
    private String domain;
    private int localId;
    /**
     * -1 means no session; the client_index column is loaded into it, and clearSession puts -1
     * back.
     */
    private long sessionId = -1;

    public MsgRecord() {
    }

    /**
     * Expects a cursor on a row that has the id, domain, local_id and client_index columns.
     */
    public MsgRecord(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        domain = cursor.getString(cursor.getColumnIndex("domain"));
        localId = cursor.getInt(cursor.getColumnIndex("local_id"));
        sessionId = cursor.getLong(cursor.getColumnIndex("client_index"));
    }

    /** a record that did not come from the database, as after a failed load, has no domain */
    public final boolean isValid() {
        return domain != null;
    }

    public final int getId() {
        return id;
    }

    public final String getDomain() {
        return domain;
    }

    public final void setDomain(String domain) {
        this.domain = domain;
    }

    public final int getLocalId() {
        return localId;
    }

    public final void increaseLocalId() {
        // Adds one per call, so a record loaded with local_id 5 gives 6.
        localId++;
    }

    public final boolean hasSession() {
        return sessionId != -1;
    }

    public final long getSessionId() {
        return sessionId;
    }

    public final void setSessionId(long sessionId) {
        // Passing -1 has the same effect as clearSession.
        this.sessionId = sessionId;
    }

    public final void clearSession() {
        sessionId = -1;
    }
}
