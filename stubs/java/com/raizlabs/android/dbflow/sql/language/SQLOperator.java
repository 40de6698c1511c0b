// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * A condition of a WHERE clause.
 */
public interface SQLOperator {

    /**
     * Appends the condition's SQL (with a ? for each value) to the query and its values, in the
     * same order, to args.
     */
    void appendConditionToQuery(StringBuilder query, List<Object> args);
}
