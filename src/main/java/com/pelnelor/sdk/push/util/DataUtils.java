/*
 * Converts between String arrays and JSONArray, keeping element order both ways, as AppInfo does
 * for its tags column.
 */
package com.pelnelor.sdk.push.util;

import org.json.JSONArray;
import org.json.JSONException;

public final class DataUtils {

    public static JSONArray toJsonArray(String[] values) {
        JSONArray array = new JSONArray();
        // A null input gives an empty array, not null.
        if (values != null) {
            for (String value : values) {
                array.put(value);
            }
        }
        return array;
    }

    public static String[] toStringArray(JSONArray array) throws JSONException {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }
}
