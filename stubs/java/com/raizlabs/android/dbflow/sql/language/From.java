// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.sql.language;

/**
 * The FROM part of a query: the table of one model class.
 */
public class From<TModel> {

    private final Select select;
    private final Class<TModel> table;

    From(Select select, Class<TModel> table) {
        this.select = select;
        this.table = table;
    }

    public Where<TModel> where(SQLOperator... conditions) {
        return new Where<TModel>(select, table, conditions);
    }
}
