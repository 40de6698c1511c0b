// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.converter;

import java.util.Date;

/**
 * Stores a Date as its milliseconds since the epoch (INTEGER column). null stays null.
 */
public class DateConverter extends TypeConverter<Long, Date> {

    @Override
    public Long getDBValue(Date model) {
        return model == null ? null : model.getTime();
    }

    @Override
    public Date getModelValue(Long data) {
        return data == null ? null : new Date(data);
    }
}
