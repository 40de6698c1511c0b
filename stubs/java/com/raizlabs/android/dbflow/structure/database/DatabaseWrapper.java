// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.structure.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * An open SQLite database.
 */
public class DatabaseWrapper {

    private final SQLiteDatabase database;

    public DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public DatabaseStatement compileStatement(String sql) {
        return new DatabaseStatement(database.compileStatement(sql));
    }

    /**
     * Runs a query whose ? placeholders take the given values, in order. A Boolean is passed as 1
     * or 0; numbers are compared through the column's numeric affinity.
     */
    public FlowCursor rawQuery(String sql, List<Object> args) {
        String[] selectionArgs = new String[args.size()];
        for (int i = 0; i < args.size(); i++) {
            Object value = args.get(i);
            if (value instanceof Boolean) {
                selectionArgs[i] = (Boolean) value ? "1" : "0";
            } else {
                selectionArgs[i] = String.valueOf(value);
            }
        }
        return new FlowCursor(database.rawQuery(sql, selectionArgs));
    }

    public boolean isOpen() {
        return database.isOpen();
    }
}
