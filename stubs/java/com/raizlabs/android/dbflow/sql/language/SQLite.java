// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * Entry point of the query builder: SQLite.select().from(Model.class).where(...).queryList().
 */
public class SQLite {

    /**
     * SELECT of the given columns, or of every column when none is given.
     */
    public static Select select(IProperty... properties) {
        return new Select(false, properties);
    }

    /**
     * SELECT COUNT(*).
     */
    public static Select selectCountOf(IProperty... properties) {
        return new Select(true, properties);
    }
}
