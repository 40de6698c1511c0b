// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.structure.InstanceAdapter;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Holds the registered DatabaseHolder and finds the adapter of each model class.
 */
public class FlowManager {

    private static volatile DatabaseHolder databaseHolder;

    /**
     * Makes the holder's adapters available. A holder registered before is replaced and its
     * databases are closed.
     */
    public static synchronized void init(DatabaseHolder holder) {
        DatabaseHolder previous = databaseHolder;
        databaseHolder = holder;
        if (previous != null && previous != holder) {
            for (DatabaseDefinition databaseDefinition : previous.getDatabaseDefinitions()) {
                databaseDefinition.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <TModel> ModelAdapter<TModel> getModelAdapter(Class<TModel> modelClass) {
        DatabaseHolder holder = databaseHolder;
        if (holder == null) {
            throw new IllegalStateException("FlowManager.init was not called");
        }
        ModelAdapter<TModel> modelAdapter = (ModelAdapter<TModel>) holder.getModelAdapterForTable(modelClass);
        if (modelAdapter == null) {
            throw new IllegalArgumentException("No table registered for " + modelClass.getName());
        }
        return modelAdapter;
    }

    public static <TModel> InstanceAdapter<TModel> getInstanceAdapter(Class<TModel> modelClass) {
        return getModelAdapter(modelClass);
    }
}
