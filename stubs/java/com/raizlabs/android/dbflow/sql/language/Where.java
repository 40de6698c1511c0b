// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), which no registry here serves: a small
// replacement over android.database.sqlite with only the members the app's tables and entities call.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The WHERE (and ORDER BY) part of a query, and the calls that run it. Every value is bound as a
 * parameter.
 */
public class Where<TModel> {

    private final Select select;
    private final Class<TModel> table;
    private final OperatorGroup conditions = OperatorGroup.clause();
    private final List<String> orderBy = new ArrayList<>();

    Where(Select select, Class<TModel> table, SQLOperator... conditions) {
        this.select = select;
        this.table = table;
        if (conditions != null) {
            for (SQLOperator condition : conditions) {
                this.conditions.and(condition);
            }
        }
    }

    public Where<TModel> and(SQLOperator condition) {
        conditions.and(condition);
        return this;
    }

    public Where<TModel> orderBy(IProperty property, boolean ascending) {
        orderBy.add(property.getQuery() + (ascending ? " ASC" : " DESC"));
        return this;
    }

    /**
     * True when at least one row matches.
     */
    public boolean hasData(DatabaseWrapper wrapper) {
        List<Object> args = new ArrayList<>();
        String sql = buildQuery("COUNT(*)", args);
        DatabaseStatement statement = wrapper.compileStatement(sql);
        try {
            statement.bindAll(args);
            return statement.simpleQueryForLong() > 0;
        } finally {
            statement.close();
        }
    }

    /**
     * Every matching row, loaded into new models (an empty list when none matches).
     */
    public List<TModel> queryList() {
        ModelAdapter<TModel> adapter = FlowManager.getModelAdapter(table);
        List<Object> args = new ArrayList<>();
        String sql = buildQuery(select.getProjection(), args);
        List<TModel> models = new ArrayList<>();
        FlowCursor cursor = adapter.getDatabaseDefinition().getWritableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                TModel model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /**
     * The first matching row, or null.
     */
    public TModel querySingle() {
        ModelAdapter<TModel> adapter = FlowManager.getModelAdapter(table);
        List<Object> args = new ArrayList<>();
        String sql = buildQuery(select.getProjection(), args) + " LIMIT 1";
        FlowCursor cursor = adapter.getDatabaseDefinition().getWritableDatabase().rawQuery(sql, args);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            TModel model = adapter.newInstance();
            adapter.loadFromCursor(cursor, model);
            return model;
        } finally {
            cursor.close();
        }
    }

    private String buildQuery(String projection, List<Object> args) {
        StringBuilder sql = new StringBuilder("SELECT ").append(projection)
                .append(" FROM ").append(FlowManager.getModelAdapter(table).getTableName());
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ");
            // Condition values go in as ? placeholders and are bound from args, unlike DBFlow 4.x,
            // whose operators write each value into the SQL text as an escaped literal; any SQL
            // logged or built from this string therefore shows ? where DBFlow would show the
            // value.
            conditions.appendConditionToQuery(sql, args);
        }
        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < orderBy.size(); i++) {
                if (i > 0) {
                    sql.append(',');
                }
                sql.append(orderBy.get(i));
            }
        }
        return sql.toString();
    }
}
