// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Operator;

/**
 * A typed column of the table of a model class. Conditions built from it carry their value as a
 * query parameter, never inside the SQL text.
 */
public class Property<T> implements IProperty {

    private final Class<?> table;
    private final String columnName;

    public Property(Class<?> table, String columnName) {
        this.table = table;
        this.columnName = columnName;
    }

    public Class<?> getTable() {
        return table;
    }

    @Override
    public String getQuery() {
        return QueryBuilder.quoteIfNeeded(columnName);
    }

    /**
     * column = value (column IS NULL for a null value).
     */
    public Operator<T> eq(T value) {
        return new Operator<T>(getQuery(), toDatabaseValue(value));
    }

    /**
     * The value stored in the column for a model value. Plain properties store it as it is.
     */
    protected Object toDatabaseValue(T value) {
        return value;
    }

    @Override
    public String toString() {
        return getQuery();
    }
}
