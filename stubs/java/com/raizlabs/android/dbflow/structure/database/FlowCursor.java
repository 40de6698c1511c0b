// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.structure.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A Cursor with reads by column name that fall back to a default when the column is absent from
 * the projection or holds NULL.
 */
public class FlowCursor extends CursorWrapper {

    public FlowCursor(Cursor cursor) {
        super(cursor);
    }

    private boolean hasValue(int index) {
        return index != -1 && !isNull(index);
    }

    public String getStringOrDefault(String columnName) {
        int index = getColumnIndex(columnName);
        return hasValue(index) ? getString(index) : null;
    }

    public Double getDoubleOrDefault(String columnName, Double defaultValue) {
        int index = getColumnIndex(columnName);
        // Boxed explicitly: a plain conditional would unbox a null default.
        return hasValue(index) ? Double.valueOf(getDouble(index)) : defaultValue;
    }

    public double getDoubleOrDefault(String columnName) {
        int index = getColumnIndex(columnName);
        return hasValue(index) ? getDouble(index) : 0D;
    }

    public Float getFloatOrDefault(String columnName, Float defaultValue) {
        int index = getColumnIndex(columnName);
        // Boxed explicitly: a plain conditional would unbox a null default.
        return hasValue(index) ? Float.valueOf(getFloat(index)) : defaultValue;
    }

    public float getFloatOrDefault(String columnName) {
        int index = getColumnIndex(columnName);
        return hasValue(index) ? getFloat(index) : 0F;
    }

    public Integer getIntOrDefault(String columnName, Integer defaultValue) {
        int index = getColumnIndex(columnName);
        // Boxed explicitly: a plain conditional would unbox a null default.
        return hasValue(index) ? Integer.valueOf(getInt(index)) : defaultValue;
    }

    public Long getLongOrDefault(String columnName, Long defaultValue) {
        int index = getColumnIndex(columnName);
        // Boxed explicitly: a plain conditional would unbox a null default.
        return hasValue(index) ? Long.valueOf(getLong(index)) : defaultValue;
    }

    public long getLongOrDefault(String columnName) {
        int index = getColumnIndex(columnName);
        return hasValue(index) ? getLong(index) : 0L;
    }

    /**
     * A flag stored as INTEGER: 1 is true, anything else false.
     */
    public boolean getBoolean(int index) {
        return getInt(index) == 1;
    }
}
