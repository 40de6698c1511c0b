// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Superclass of the models: each call goes to the adapter registered for the model's class.
 */
public class BaseModel {

    @SuppressWarnings("unchecked")
    private ModelAdapter<BaseModel> getModelAdapter() {
        return (ModelAdapter) FlowManager.getModelAdapter(getClass());
    }

    /**
     * Updates the stored row when it exists, inserts it otherwise.
     */
    public boolean save() {
        return getModelAdapter().save(this);
    }

    public long insert() {
        return getModelAdapter().insert(this);
    }

    public boolean update() {
        return getModelAdapter().update(this);
    }

    public boolean delete() {
        return getModelAdapter().delete(this);
    }

    public boolean exists() {
        return getModelAdapter().exists(this);
    }

    /**
     * Reloads the fields from the stored row with the same primary key.
     */
    public void load() {
        getModelAdapter().load(this);
    }
}
