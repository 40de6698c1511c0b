// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.structure;

/**
 * Creates empty model instances (rows are then loaded into them).
 */
public abstract class InstanceAdapter<TModel> {

    public abstract TModel newInstance();
}
