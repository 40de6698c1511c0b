// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * One comparison of a column with a value. The value is passed as a parameter.
 */
public class Operator<T> implements SQLOperator {

    private final String column;
    private final Object value;

    /**
     * @param column the backtick-quoted column name
     * @param value  the value as stored in the column (already converted)
     */
    public Operator(String column, Object value) {
        this.column = column;
        this.value = value;
    }

    @Override
    public void appendConditionToQuery(StringBuilder query, List<Object> args) {
        if (value == null) {
            query.append(column).append(" IS NULL");
        } else {
            query.append(column).append("=?");
            args.add(value);
        }
    }
}
