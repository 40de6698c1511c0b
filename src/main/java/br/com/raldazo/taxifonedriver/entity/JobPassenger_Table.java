/*
 * Adapts JobPassenger to its SQLite table for DBFlow. The static Property fields name the columns
 * that JobPassenger's queries filter and sort on. The adapter instance builds the insert, update,
 * delete and create SQL and binds model fields to their placeholders by position. It also reads
 * rows back from a cursor. The Date converter taken from the holder in the constructor is shared
 * by the binders, by the cursor loader and, through the adapter lookup, by the two date
 * properties, so dates always cross the boundary as Long milliseconds. Adding or moving a column
 * means changing the property list, getProperty, every SQL string and every binder together, since
 * positions must line up.
 */
package br.com.raldazo.taxifonedriver.entity;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.property.TypeConvertedProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.Date;

/**
 * Maps JobPassenger to the `JobPassenger` SQLite table, keyed by qru and passengerId together.
 * The 16 columns appear in the same order in ALL_COLUMN_PROPERTIES, the insert, create and update
 * SQL, and the positional binders.
 */
public final class JobPassenger_Table extends ModelAdapter<JobPassenger> {
    /**
     * Primary Key, together with passengerId
     */
    public static final Property<String> qru = new Property<String>(JobPassenger.class, "qru");
    /**
     * Primary Key, together with qru
     */
    public static final Property<String> passengerId = new Property<String>(JobPassenger.class, "passengerId");
    /**
     * Plain columns map straight to SQLite types; each name here must match its getProperty case
     * and its name in the SQL strings.
     */
    public static final Property<String> name = new Property<String>(JobPassenger.class, "name");
    public static final Property<String> mobile = new Property<String>(JobPassenger.class, "mobile");
    public static final Property<String> re = new Property<String>(JobPassenger.class, "re");
    public static final Property<String> password = new Property<String>(JobPassenger.class, "password");
    public static final Property<String> addressOrigin = new Property<String>(JobPassenger.class, "addressOrigin");
    public static final Property<String> addressOriginReference = new Property<String>(JobPassenger.class, "addressOriginReference");
    public static final Property<Double> latitudeOrigin = new Property<Double>(JobPassenger.class, "latitudeOrigin");
    public static final Property<Double> longitudeOrigin = new Property<Double>(JobPassenger.class, "longitudeOrigin");
    public static final Property<String> addressDestination = new Property<String>(JobPassenger.class, "addressDestination");
    public static final Property<Double> latitudeDestination = new Property<Double>(JobPassenger.class, "latitudeDestination");
    public static final Property<Double> longitudeDestination = new Property<Double>(JobPassenger.class, "longitudeDestination");
    public static final Property<String> validateStartDistance = new Property<String>(JobPassenger.class, "validateStartDistance");
    /**
     * embarkedAt and disembarkedAt are Date in the model and INTEGER (milliseconds) in the table,
     * converted by the DateConverter from the holder.
     */
    public static final TypeConvertedProperty<Long, Date> embarkedAt = new TypeConvertedProperty<Long, Date>(JobPassenger.class, "embarkedAt",
            true, new TypeConvertedProperty.TypeConverterGetter() {
        // These static properties are built while the class loads, before any adapter instance
        // exists, so the converter is fetched lazily when the property first needs it.
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
            // The registered adapter for modelClass is looked up at call time and cast to this
            // class, then its converter field is read; this relies on modelClass being
            // JobPassenger.
            return ((JobPassenger_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
        }
    });
    public static final TypeConvertedProperty<Long, Date> disembarkedAt = new TypeConvertedProperty<Long, Date>(JobPassenger.class, "disembarkedAt",
            true, new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
            // Same lazy lookup as for embarkedAt, sharing the one converter instance.
            return ((JobPassenger_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
        }
    });

    /**
     * Holds 16 entries, one per column, in the same order as the column lists of
     * getCompiledStatementQuery and getCreationQuery.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = {qru,passengerId,name,mobile,re,password,addressOrigin,addressOriginReference,latitudeOrigin,longitudeOrigin,addressDestination,latitudeDestination,longitudeDestination,validateStartDistance,embarkedAt,disembarkedAt};

    /**
     * Assigned once in the constructor and used for both date columns in every binder and in
     * loadFromCursor.
     */
    private final DateConverter global_typeConverterDateConverter;

    /**
     * The holder supplies the Date converter, and the definition goes to the base adapter.
     */
    public JobPassenger_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
        // The holder returns a TypeConverter registered for Date; the cast throws
        // ClassCastException if that converter is not a DateConverter.
        global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
    }

    @Override
    public final Class<JobPassenger> getModelClass() {
        return JobPassenger.class;
    }

    @Override
    public final JobPassenger newInstance() {
        return new JobPassenger();
    }

    @Override
    public final Property getProperty(String columnName) {
        // The case labels carry backticks, so the incoming name is passed through quoteIfNeeded
        // first, letting a caller pass either qru or `qru`.
        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName) {
            case "`qru`": {
                return qru;
            }
            case "`passengerId`": {
                return passengerId;
            }
            case "`name`": {
                return JobPassenger_Table.name;
            }
            case "`mobile`": {
                return mobile;
            }
            case "`re`": {
                return re;
            }
            case "`password`": {
                return password;
            }
            case "`addressOrigin`": {
                return addressOrigin;
            }
            case "`addressOriginReference`": {
                return addressOriginReference;
            }
            case "`latitudeOrigin`": {
                return latitudeOrigin;
            }
            case "`longitudeOrigin`": {
                return longitudeOrigin;
            }
            case "`addressDestination`": {
                return addressDestination;
            }
            case "`latitudeDestination`": {
                return latitudeDestination;
            }
            case "`longitudeDestination`": {
                return longitudeDestination;
            }
            case "`validateStartDistance`": {
                return validateStartDistance;
            }
            case "`embarkedAt`": {
                return embarkedAt;
            }
            case "`disembarkedAt`": {
                return disembarkedAt;
            }
            default:
                // Java string switches are case-sensitive, so a name such as QRU or a column of
                // another table lands here and throws.
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, JobPassenger model) {
        // A null field passes through as null, which ContentValues stores as SQL NULL; keys here
        // are backticked, unlike the bare names loadFromCursor reads.
        values.put("`qru`", model.getQru() != null ? model.getQru() : null);
        values.put("`passengerId`", model.getPassengerId() != null ? model.getPassengerId() : null);
        values.put("`name`", model.getName() != null ? model.getName() : null);
        values.put("`mobile`", model.getMobile() != null ? model.getMobile() : null);
        values.put("`re`", model.getRe() != null ? model.getRe() : null);
        values.put("`password`", model.getPassword() != null ? model.getPassword() : null);
        values.put("`addressOrigin`", model.getAddressOrigin() != null ? model.getAddressOrigin() : null);
        values.put("`addressOriginReference`", model.getAddressOriginReference() != null ? model.getAddressOriginReference() : null);
        values.put("`latitudeOrigin`", model.getLatitudeOrigin() != null ? model.getLatitudeOrigin() : null);
        values.put("`longitudeOrigin`", model.getLongitudeOrigin() != null ? model.getLongitudeOrigin() : null);
        values.put("`addressDestination`", model.getAddressDestination() != null ? model.getAddressDestination() : null);
        values.put("`latitudeDestination`", model.getLatitudeDestination() != null ? model.getLatitudeDestination() : null);
        values.put("`longitudeDestination`", model.getLongitudeDestination() != null ? model.getLongitudeDestination() : null);
        values.put("`validateStartDistance`", model.getValidateStartDistance() != null ? model.getValidateStartDistance() : null);
        // The Date is turned into its Long database value before it is put, matching the INTEGER
        // column; a null date stays NULL.
        values.put("`embarkedAt`", model.getEmbarkedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getEmbarkedAt()) : null);
        values.put("`disembarkedAt`", model.getDisembarkedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getDisembarkedAt()) : null);
    }

    /**
     * Parameters are counted from start + 1, in the column order of getCompiledStatementQuery.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, JobPassenger model, int start) {
        // The start offset lets a caller bind this model after other parameters; with start 0, qru
        // goes to 1 and disembarkedAt to 16, filling all 16 placeholders of the insert SQL.
        statement.bindStringOrNull(1 + start, model.getQru());
        statement.bindStringOrNull(2 + start, model.getPassengerId());
        statement.bindStringOrNull(3 + start, model.getName());
        statement.bindStringOrNull(4 + start, model.getMobile());
        statement.bindStringOrNull(5 + start, model.getRe());
        statement.bindStringOrNull(6 + start, model.getPassword());
        statement.bindStringOrNull(7 + start, model.getAddressOrigin());
        statement.bindStringOrNull(8 + start, model.getAddressOriginReference());
        statement.bindDoubleOrNull(9 + start, model.getLatitudeOrigin());
        statement.bindDoubleOrNull(10 + start, model.getLongitudeOrigin());
        statement.bindStringOrNull(11 + start, model.getAddressDestination());
        statement.bindDoubleOrNull(12 + start, model.getLatitudeDestination());
        statement.bindDoubleOrNull(13 + start, model.getLongitudeDestination());
        statement.bindStringOrNull(14 + start, model.getValidateStartDistance());
        // Dates go through the converter to a Long and are bound as numbers; null is bound as SQL
        // NULL.
        statement.bindNumberOrNull(15 + start, model.getEmbarkedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getEmbarkedAt()) : null);
        statement.bindNumberOrNull(16 + start, model.getDisembarkedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getDisembarkedAt()) : null);
    }

    /**
     * Positions 1 to 16 match the SET list of getUpdateStatementQuery, and 17 and 18 are the WHERE
     * key (qru, passengerId).
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, JobPassenger model) {
        // The SET list rewrites the key columns from the model, and positions 17 and 18 bind the
        // same model values into the WHERE clause. If qru is changed on the model before an
        // update, the statement targets a row with the new key, not the old one.
        statement.bindStringOrNull(1, model.getQru());
        statement.bindStringOrNull(2, model.getPassengerId());
        statement.bindStringOrNull(3, model.getName());
        statement.bindStringOrNull(4, model.getMobile());
        statement.bindStringOrNull(5, model.getRe());
        statement.bindStringOrNull(6, model.getPassword());
        statement.bindStringOrNull(7, model.getAddressOrigin());
        statement.bindStringOrNull(8, model.getAddressOriginReference());
        statement.bindDoubleOrNull(9, model.getLatitudeOrigin());
        statement.bindDoubleOrNull(10, model.getLongitudeOrigin());
        statement.bindStringOrNull(11, model.getAddressDestination());
        statement.bindDoubleOrNull(12, model.getLatitudeDestination());
        statement.bindDoubleOrNull(13, model.getLongitudeDestination());
        statement.bindStringOrNull(14, model.getValidateStartDistance());
        statement.bindNumberOrNull(15, model.getEmbarkedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getEmbarkedAt()) : null);
        statement.bindNumberOrNull(16, model.getDisembarkedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getDisembarkedAt()) : null);
        statement.bindStringOrNull(17, model.getQru());
        statement.bindStringOrNull(18, model.getPassengerId());
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, JobPassenger model) {
        // Binds the two placeholders of getDeleteStatementQuery in key order, qru then
        // passengerId.
        statement.bindStringOrNull(1, model.getQru());
        statement.bindStringOrNull(2, model.getPassengerId());
    }

    /**
     * Columns are looked up by bare name. A column absent from the cursor or NULL leaves the field
     * null.
     */
    @Override
    public final void loadFromCursor(FlowCursor cursor, JobPassenger model) {
        model.setQru(cursor.getStringOrDefault("qru"));
        model.setPassengerId(cursor.getStringOrDefault("passengerId"));
        model.setName(cursor.getStringOrDefault("name"));
        model.setMobile(cursor.getStringOrDefault("mobile"));
        model.setRe(cursor.getStringOrDefault("re"));
        model.setPassword(cursor.getStringOrDefault("password"));
        model.setAddressOrigin(cursor.getStringOrDefault("addressOrigin"));
        model.setAddressOriginReference(cursor.getStringOrDefault("addressOriginReference"));
        model.setLatitudeOrigin(cursor.getDoubleOrDefault("latitudeOrigin", null));
        model.setLongitudeOrigin(cursor.getDoubleOrDefault("longitudeOrigin", null));
        model.setAddressDestination(cursor.getStringOrDefault("addressDestination"));
        model.setLatitudeDestination(cursor.getDoubleOrDefault("latitudeDestination", null));
        model.setLongitudeDestination(cursor.getDoubleOrDefault("longitudeDestination", null));
        model.setValidateStartDistance(cursor.getStringOrDefault("validateStartDistance"));
        // Dates are read by index because the converter takes a Long. getColumnIndex gives -1 when
        // the column is not in the cursor, for example after a select of only some columns, and
        // that case and a NULL value both take the else branch.
        int index_embarkedAt = cursor.getColumnIndex("embarkedAt");
        if (index_embarkedAt != -1 && !cursor.isNull(index_embarkedAt)) {
            model.setEmbarkedAt(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_embarkedAt)));
        } else {
            model.setEmbarkedAt(global_typeConverterDateConverter.getModelValue((Long) null));
        }
        int index_disembarkedAt = cursor.getColumnIndex("disembarkedAt");
        if (index_disembarkedAt != -1 && !cursor.isNull(index_disembarkedAt)) {
            model.setDisembarkedAt(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_disembarkedAt)));
        } else {
            model.setDisembarkedAt(global_typeConverterDateConverter.getModelValue((Long) null));
        }
    }

    @Override
    public final boolean exists(JobPassenger model, DatabaseWrapper wrapper) {
        // Counts rows matching the composite key and reports whether any exist; a passenger with
        // the same passengerId under another qru does not count.
        return SQLite.selectCountOf()
                .from(JobPassenger.class).where(getPrimaryConditionClause(model))
                .hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(JobPassenger model) {
        // Both key conditions are joined with AND, so only a row matching qru and passengerId
        // together is selected.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(qru.eq(model.getQru()));
        clause.and(passengerId.eq(model.getPassengerId()));
        return clause;
    }

    @Override
    public final String getCompiledStatementQuery() {
        // The 16 placeholders follow ALL_COLUMN_PROPERTIES order, which bindToInsertStatement and
        // bindToInsertValues mirror.
        return "INSERT INTO `JobPassenger`(`qru`,`passengerId`,`name`,`mobile`,`re`,`password`,`addressOrigin`,`addressOriginReference`,`latitudeOrigin`,`longitudeOrigin`,`addressDestination`,`latitudeDestination`,`longitudeDestination`,`validateStartDistance`,`embarkedAt`,`disembarkedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // Strings map to TEXT, coordinates to REAL and dates to INTEGER milliseconds. The
        // composite key lets one passengerId appear under several qru values but only once per
        // qru. IF NOT EXISTS means an existing table is left as it was, so editing this string
        // alone does not change a table already on the device.
        return "CREATE TABLE IF NOT EXISTS `JobPassenger`(`qru` TEXT, `passengerId` TEXT, `name` TEXT, `mobile` TEXT, `re` TEXT, `password` TEXT, `addressOrigin` TEXT, `addressOriginReference` TEXT, `latitudeOrigin` REAL, `longitudeOrigin` REAL, `addressDestination` TEXT, `latitudeDestination` REAL, `longitudeDestination` REAL, `validateStartDistance` TEXT, `embarkedAt` INTEGER, `disembarkedAt` INTEGER, PRIMARY KEY(`qru`, `passengerId`))";
    }

    @Override
    public final String getDeleteStatementQuery() {
        // Two placeholders, bound by bindToDeleteStatement in the same order.
        return "DELETE FROM `JobPassenger` WHERE `qru`=? AND `passengerId`=?";
    }

    @Override
    public final String getTableName() {
        // Returned with backticks, the quoted form the SQL strings here use.
        return "`JobPassenger`";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // Sixteen SET placeholders plus two WHERE placeholders make 18, matching
        // bindToUpdateStatement position by position.
        return "UPDATE `JobPassenger` SET `qru`=?,`passengerId`=?,`name`=?,`mobile`=?,`re`=?,`password`=?,`addressOrigin`=?,`addressOriginReference`=?,`latitudeOrigin`=?,`longitudeOrigin`=?,`addressDestination`=?,`latitudeDestination`=?,`longitudeDestination`=?,`validateStartDistance`=?,`embarkedAt`=?,`disembarkedAt`=? WHERE `qru`=? AND `passengerId`=?";
    }
}
