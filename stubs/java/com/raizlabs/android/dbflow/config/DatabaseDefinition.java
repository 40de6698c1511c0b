// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQLite database file and the tables (model adapters) it holds. It owns the
 * SQLiteOpenHelper; on creation of the file every table's getCreationQuery is run.
 */
public class DatabaseDefinition {

    private final List<ModelAdapter<?>> modelAdapters = new ArrayList<>();
    private final SQLiteOpenHelper openHelper;
    private DatabaseWrapper writableDatabase;

    public DatabaseDefinition(Context context, String databaseName, int databaseVersion) {
        openHelper = new SQLiteOpenHelper(context, databaseName, null, databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(new DatabaseWrapper(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // CREATE TABLE IF NOT EXISTS adds tables that are new in this version.
                createTables(new DatabaseWrapper(db));
            }
        };
    }

    synchronized void addModelAdapter(ModelAdapter<?> modelAdapter) {
        modelAdapters.add(modelAdapter);
    }

    public synchronized List<ModelAdapter<?>> getModelAdapters() {
        return new ArrayList<>(modelAdapters);
    }

    private void createTables(DatabaseWrapper wrapper) {
        for (ModelAdapter<?> modelAdapter : getModelAdapters()) {
            wrapper.execSQL(modelAdapter.getCreationQuery());
        }
    }

    /**
     * Opens the database (creating the file and its tables the first time).
     */
    public synchronized DatabaseWrapper getWritableDatabase() {
        if (writableDatabase == null || !writableDatabase.isOpen()) {
            writableDatabase = new DatabaseWrapper(openHelper.getWritableDatabase());
        }
        return writableDatabase;
    }

    public synchronized void close() {
        openHelper.close();
        writableDatabase = null;
    }
}
