// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.sql.language.property;

/**
 * A column of a table, usable in a projection or an ORDER BY.
 */
public interface IProperty {

    /**
     * The backtick-quoted column name, as it goes into SQL.
     */
    String getQuery();
}
