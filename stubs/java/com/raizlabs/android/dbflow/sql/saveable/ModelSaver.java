// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.sql.saveable;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Writes models through the compiled statements of their adapter. Constraint errors (for example a
 * NOT NULL column left null) are thrown as android.database.SQLException.
 */
public class ModelSaver<TModel> {

    private ModelAdapter<TModel> modelAdapter;

    public void setModelAdapter(ModelAdapter<TModel> modelAdapter) {
        this.modelAdapter = modelAdapter;
    }

    public ModelAdapter<TModel> getModelAdapter() {
        return modelAdapter;
    }

    /**
     * Updates the row when it exists, inserts it otherwise. True when a row was written.
     */
    public synchronized boolean save(TModel model, DatabaseWrapper wrapper) {
        if (modelAdapter.exists(model, wrapper)) {
            return update(model, wrapper);
        }
        return insert(model, wrapper) > -1;
    }

    /**
     * INSERT of every column; returns the row id, -1 when nothing was inserted.
     */
    public synchronized long insert(TModel model, DatabaseWrapper wrapper) {
        DatabaseStatement statement = wrapper.compileStatement(modelAdapter.getCompiledStatementQuery());
        try {
            modelAdapter.bindToStatement(statement, model);
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    /**
     * UPDATE of every column of the row with the model's primary key. True when a row changed.
     */
    public synchronized boolean update(TModel model, DatabaseWrapper wrapper) {
        DatabaseStatement statement = wrapper.compileStatement(modelAdapter.getUpdateStatementQuery());
        try {
            modelAdapter.bindToUpdateStatement(statement, model);
            return statement.executeUpdateDelete() != 0;
        } finally {
            statement.close();
        }
    }

    /**
     * DELETE of the row with the model's primary key. True when a row was deleted.
     */
    public synchronized boolean delete(TModel model, DatabaseWrapper wrapper) {
        DatabaseStatement statement = wrapper.compileStatement(modelAdapter.getDeleteStatementQuery());
        try {
            modelAdapter.bindToDeleteStatement(statement, model);
            return statement.executeUpdateDelete() != 0;
        } finally {
            statement.close();
        }
    }
}
