// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * The SELECT part of a query.
 */
public class Select {

    private final boolean count;
    private final IProperty[] properties;

    Select(boolean count, IProperty[] properties) {
        this.count = count;
        this.properties = properties;
    }

    public <TModel> From<TModel> from(Class<TModel> table) {
        return new From<TModel>(this, table);
    }

    String getProjection() {
        if (count) {
            return "COUNT(*)";
        }
        if (properties == null || properties.length == 0) {
            return "*";
        }
        StringBuilder projection = new StringBuilder();
        for (int i = 0; i < properties.length; i++) {
            if (i > 0) {
                projection.append(',');
            }
            projection.append(properties[i].getQuery());
        }
        return projection.toString();
    }
}
