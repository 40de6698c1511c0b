// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.converter;

/**
 * Stores a Boolean as INTEGER 1 or 0. null stays null, so the column keeps three states.
 */
public class BooleanConverter extends TypeConverter<Integer, Boolean> {

    @Override
    public Integer getDBValue(Boolean model) {
        return model == null ? null : (model ? 1 : 0);
    }

    @Override
    public Boolean getModelValue(Integer data) {
        return data == null ? null : data == 1;
    }
}
