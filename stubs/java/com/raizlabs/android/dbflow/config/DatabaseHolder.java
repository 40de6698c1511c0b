// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the type converters, the model adapters and their databases, handed to
 * FlowManager.init.
 */
public class DatabaseHolder {

    private final Map<Class<?>, TypeConverter> typeConverters = new HashMap<>();
    private final Map<Class<?>, ModelAdapter<?>> modelAdapters = new HashMap<>();
    private final List<DatabaseDefinition> databaseDefinitions = new ArrayList<>();

    public void putTypeConverter(Class<?> modelClass, TypeConverter typeConverter) {
        typeConverters.put(modelClass, typeConverter);
    }

    /**
     * The converter for a model field type, or null when none is registered.
     */
    public TypeConverter getTypeConverterForClass(Class<?> modelClass) {
        return typeConverters.get(modelClass);
    }

    /**
     * Registers the adapter for its model class, and adds its table to its database.
     */
    public synchronized void addModelAdapter(ModelAdapter<?> modelAdapter) {
        modelAdapters.put(modelAdapter.getModelClass(), modelAdapter);
        DatabaseDefinition databaseDefinition = modelAdapter.getDatabaseDefinition();
        databaseDefinition.addModelAdapter(modelAdapter);
        if (!databaseDefinitions.contains(databaseDefinition)) {
            databaseDefinitions.add(databaseDefinition);
        }
    }

    public synchronized ModelAdapter<?> getModelAdapterForTable(Class<?> modelClass) {
        return modelAdapters.get(modelClass);
    }

    public synchronized List<DatabaseDefinition> getDatabaseDefinitions() {
        return new ArrayList<>(databaseDefinitions);
    }
}
