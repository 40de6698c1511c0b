// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.sql.saveable;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Saver for tables with an autoincrement key. A model without an id (null or not positive) is
 * inserted without it, and the id SQLite assigns is set back into the model; a model with an id
 * is inserted with it.
 */
public class AutoIncrementModelSaver<TModel> extends ModelSaver<TModel> {

    @Override
    public synchronized long insert(TModel model, DatabaseWrapper wrapper) {
        ModelAdapter<TModel> adapter = getModelAdapter();
        Number id = adapter.getAutoIncrementingId(model);
        boolean hasId = id != null && id.longValue() > 0;
        DatabaseStatement statement = wrapper.compileStatement(hasId
                ? adapter.getCompiledStatementQuery()
                : adapter.getInsertStatementQuery());
        try {
            if (hasId) {
                adapter.bindToStatement(statement, model);
            } else {
                adapter.bindToInsertStatement(statement, model, 0);
            }
            long rowId = statement.executeInsert();
            if (rowId > -1) {
                adapter.updateAutoIncrement(model, rowId);
            }
            return rowId;
        } finally {
            statement.close();
        }
    }
}
