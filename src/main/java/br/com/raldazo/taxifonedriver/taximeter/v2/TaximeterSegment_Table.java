/*
 * Maps the TaximeterSegment model onto the SQLite table `TaximeterSegment` through DBFlow's
 * ModelAdapter. The static Property fields describe each column for building queries, and
 * getProperty resolves a column name back to one of them. On writes, the bind methods fill the `?`
 * placeholders of the SQL strings at the end, position for position, so the column order must stay
 * the same in the properties array, the bind methods and the SQL. On reads, loadFromCursor copies
 * a row back into a model. Dates pass through a DateConverter taken from the DatabaseHolder in the
 * constructor, and the auto-increment `id` is written back into the model after an insert.
 */
package br.com.raldazo.taxifonedriver.taximeter.v2;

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
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.Date;

public final class TaximeterSegment_Table extends ModelAdapter<TaximeterSegment> {
  /**
   * Primary Key.
   */
  public static final Property<Long> id = new Property<Long>(TaximeterSegment.class, "id");

  public static final Property<Long> sessionId = new Property<Long>(TaximeterSegment.class, "sessionId");

  public static final Property<String> rideId = new Property<String>(TaximeterSegment.class, "rideId");

  /**
   * The model holds serverDate as a Date and the column holds it as a Long. The converter is not
   * reached directly from this static field; it is fetched at use time from the adapter instance
   * that FlowManager registered for the model class.
   */
  public static final TypeConvertedProperty<Long, Date> serverDate = new TypeConvertedProperty<Long, Date>(TaximeterSegment.class, "serverDate", true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
          // The cast assumes FlowManager hands back this adapter type for modelClass, which is the
          // only way to reach the private converter field below.
          return ((TaximeterSegment_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
        }
      });

  public static final Property<String> flag = new Property<String>(TaximeterSegment.class, "flag");

  public static final Property<String> provider = new Property<String>(TaximeterSegment.class, "provider");

  public static final Property<Long> time = new Property<Long>(TaximeterSegment.class, "time");

  public static final Property<Long> elapsedRealtimeNanos = new Property<Long>(TaximeterSegment.class, "elapsedRealtimeNanos");

  public static final Property<Double> latitude = new Property<Double>(TaximeterSegment.class, "latitude");

  public static final Property<Double> longitude = new Property<Double>(TaximeterSegment.class, "longitude");

  public static final Property<Double> altitude = new Property<Double>(TaximeterSegment.class, "altitude");

  public static final Property<Float> speed = new Property<Float>(TaximeterSegment.class, "speed");

  public static final Property<Float> bearing = new Property<Float>(TaximeterSegment.class, "bearing");

  public static final Property<Float> accuracy = new Property<Float>(TaximeterSegment.class, "accuracy");

  public static final Property<Float> distance = new Property<Float>(TaximeterSegment.class, "distance");

  public static final Property<Float> distanceTotal = new Property<Float>(TaximeterSegment.class, "distanceTotal");

  public static final Property<Float> distanceFlag1Total = new Property<Float>(TaximeterSegment.class, "distanceFlag1Total");

  public static final Property<Float> distanceFlag2Total = new Property<Float>(TaximeterSegment.class, "distanceFlag2Total");

  /**
   * Stored as an INTEGER column: the bind methods write 1 or 0, and loadFromCursor reads it back
   * with getBoolean.
   */
  public static final Property<Boolean> slowSpeed = new Property<Boolean>(TaximeterSegment.class, "slowSpeed");

  public static final Property<Double> price = new Property<Double>(TaximeterSegment.class, "price");

  public static final Property<Double> priceV2 = new Property<Double>(TaximeterSegment.class, "priceV2");

  public static final Property<Double> priceTotal = new Property<Double>(TaximeterSegment.class, "priceTotal");

  public static final Property<Long> stoppedTimeTotal = new Property<Long>(TaximeterSegment.class, "stoppedTimeTotal");

  public static final Property<Double> priceTotalV2 = new Property<Double>(TaximeterSegment.class, "priceTotalV2");

  /**
   * The order matches the column order of getCreationQuery and getCompiledStatementQuery, with id
   * first and priceTotalV2 last. getAllColumnProperties returns this same array instance.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {id,sessionId,rideId,serverDate,flag,provider,time,elapsedRealtimeNanos,latitude,longitude,altitude,speed,bearing,accuracy,distance,distanceTotal,distanceFlag1Total,distanceFlag2Total,slowSpeed,price,priceV2,priceTotal,stoppedTimeTotal,priceTotalV2};

  /**
   * Set once in the constructor and read by every bind and load step that touches serverDate, so
   * the Date conversion stays the same for writes and reads.
   */
  private final DateConverter global_typeConverterDateConverter;

  public TaximeterSegment_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The holder is asked for the converter it registered for Date; the cast requires that
    // converter to be a DateConverter.
    global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<TaximeterSegment> getModelClass() {
    return TaximeterSegment.class;
  }

  @Override
  public final TaximeterSegment newInstance() {
    return new TaximeterSegment();
  }

  @Override
  public final String getTableName() {
    return "`TaximeterSegment`";
  }

  @Override
  public final Property getProperty(String columnName) {
    // Quoting first lets both plain and backticked names match the backticked case labels. For
    // example, "speed" becomes "`speed`" and returns the speed property, while an unknown name
    // reaches the default branch and throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`sessionId`": {
        return sessionId;
      }
      case "`rideId`": {
        return rideId;
      }
      case "`serverDate`": {
        return serverDate;
      }
      case "`flag`": {
        return flag;
      }
      case "`provider`": {
        return provider;
      }
      case "`time`": {
        return time;
      }
      case "`elapsedRealtimeNanos`": {
        return elapsedRealtimeNanos;
      }
      case "`latitude`": {
        return latitude;
      }
      case "`longitude`": {
        return longitude;
      }
      case "`altitude`": {
        return altitude;
      }
      case "`speed`": {
        return speed;
      }
      case "`bearing`": {
        return bearing;
      }
      case "`accuracy`": {
        return accuracy;
      }
      case "`distance`": {
        return distance;
      }
      case "`distanceTotal`": {
        return distanceTotal;
      }
      case "`distanceFlag1Total`": {
        return distanceFlag1Total;
      }
      case "`distanceFlag2Total`": {
        return distanceFlag2Total;
      }
      case "`slowSpeed`": {
        return slowSpeed;
      }
      case "`price`": {
        return price;
      }
      case "`priceV2`": {
        return priceV2;
      }
      case "`priceTotal`": {
        return priceTotal;
      }
      case "`stoppedTimeTotal`": {
        return stoppedTimeTotal;
      }
      case "`priceTotalV2`": {
        return priceTotalV2;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    // Returned without backticks, unlike the keys used in bindToInsertValues.
    return "id";
  }

  @Override
  public final void updateAutoIncrement(TaximeterSegment model, Number id) {
    // Called with the row id the database assigned on insert; longValue() narrows any Number type
    // to the model's long id.
    model.setId(id.longValue());
  }

  @Override
  public final Number getAutoIncrementingId(TaximeterSegment model) {
    // The id can be null for a model that has never been saved, since loadFromCursor and exists
    // both treat it as nullable.
    return model.getId();
  }

  @Override
  public final ModelSaver<TaximeterSegment> createSingleModelSaver() {
    // The auto-increment saver fits the insert path here: getInsertStatementQuery and
    // bindToInsertValues leave `id` out so the database assigns it, and updateAutoIncrement then
    // stores that id in the model.
    return new AutoIncrementModelSaver<TaximeterSegment>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, TaximeterSegment model) {
    // `id` is deliberately left out here so an insert never supplies its own key;
    // bindToContentValues adds it when a full row is needed.
    values.put("`sessionId`", model.getSessionId());
    values.put("`rideId`", model.getRideId());
    // A null Date is written as SQL NULL instead of being passed to the converter; otherwise the
    // Date becomes the converter's Long value.
    values.put("`serverDate`", model.getServerDate() != null ? global_typeConverterDateConverter.getDBValue(model.getServerDate()) : null);
    values.put("`flag`", model.getFlag());
    values.put("`provider`", model.getProvider());
    values.put("`time`", model.getTime());
    values.put("`elapsedRealtimeNanos`", model.getElapsedRealtimeNanos());
    values.put("`latitude`", model.getLatitude());
    values.put("`longitude`", model.getLongitude());
    values.put("`altitude`", model.getAltitude());
    values.put("`speed`", model.getSpeed());
    values.put("`bearing`", model.getBearing());
    values.put("`accuracy`", model.getAccuracy());
    values.put("`distance`", model.getDistance());
    values.put("`distanceTotal`", model.getDistanceTotal());
    values.put("`distanceFlag1Total`", model.getDistanceFlag1Total());
    values.put("`distanceFlag2Total`", model.getDistanceFlag2Total());
    // ContentValues gets an integer 1 or 0 rather than a boolean, which matches the INTEGER column
    // type.
    values.put("`slowSpeed`", model.isSlowSpeed() ? 1 : 0);
    values.put("`price`", model.getPrice());
    values.put("`priceV2`", model.getPriceV2());
    values.put("`priceTotal`", model.getPriceTotal());
    values.put("`stoppedTimeTotal`", model.getStoppedTimeTotal());
    values.put("`priceTotalV2`", model.getPriceTotalV2());
  }

  @Override
  public final void bindToContentValues(ContentValues values, TaximeterSegment model) {
    // Puts the id first, then reuses the insert binding for the other 23 columns, so the two
    // methods cannot drift apart.
    values.put("`id`", model.getId());
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, TaximeterSegment model,
      int start) {
    // The start offset shifts every position. With start 0, the positions run 1 to 23 and match
    // the 23 placeholders of getInsertStatementQuery. With start 1, as bindToStatement passes,
    // they run 2 to 24 and leave position 1 for id.
    statement.bindNumberOrNull(1 + start, model.getSessionId());
    statement.bindStringOrNull(2 + start, model.getRideId());
    // Same null handling as in bindToInsertValues: a missing date binds NULL, otherwise it binds
    // the converter's Long.
    statement.bindNumberOrNull(3 + start, model.getServerDate() != null ? global_typeConverterDateConverter.getDBValue(model.getServerDate()) : null);
    statement.bindStringOrNull(4 + start, model.getFlag());
    statement.bindStringOrNull(5 + start, model.getProvider());
    statement.bindNumberOrNull(6 + start, model.getTime());
    statement.bindNumberOrNull(7 + start, model.getElapsedRealtimeNanos());
    statement.bindDoubleOrNull(8 + start, model.getLatitude());
    statement.bindDoubleOrNull(9 + start, model.getLongitude());
    statement.bindDoubleOrNull(10 + start, model.getAltitude());
    statement.bindFloatOrNull(11 + start, model.getSpeed());
    statement.bindFloatOrNull(12 + start, model.getBearing());
    statement.bindFloatOrNull(13 + start, model.getAccuracy());
    // From here the distance and price values are bound without an OrNull variant, unlike the
    // nullable fields above. The float distances are widened to double for bindDouble.
    statement.bindDouble(14 + start, model.getDistance());
    statement.bindDouble(15 + start, model.getDistanceTotal());
    statement.bindDouble(16 + start, model.getDistanceFlag1Total());
    statement.bindDouble(17 + start, model.getDistanceFlag2Total());
    // The boolean is bound as the long 1 or 0 to match the INTEGER column.
    statement.bindLong(18 + start, model.isSlowSpeed() ? 1L : 0L);
    statement.bindDouble(19 + start, model.getPrice());
    statement.bindDouble(20 + start, model.getPriceV2());
    statement.bindDouble(21 + start, model.getPriceTotal());
    // stoppedTimeTotal is the only later field bound as an integer, matching its INTEGER column;
    // the other later fields are REAL.
    statement.bindLong(22 + start, model.getStoppedTimeTotal());
    statement.bindDouble(23 + start, model.getPriceTotalV2());
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, TaximeterSegment model) {
    // Fills position 1 of getCompiledStatementQuery with the id, so the offset call below lands on
    // positions 2 to 24.
    statement.bindNumberOrNull(1, model.getId());
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, TaximeterSegment model) {
    // Positions 1 to 24 fill the SET list and position 25 fills the WHERE clause. Both get the
    // same current id, so the matched row keeps its key while every other column is overwritten.
    statement.bindNumberOrNull(1, model.getId());
    statement.bindNumberOrNull(2, model.getSessionId());
    statement.bindStringOrNull(3, model.getRideId());
    statement.bindNumberOrNull(4, model.getServerDate() != null ? global_typeConverterDateConverter.getDBValue(model.getServerDate()) : null);
    statement.bindStringOrNull(5, model.getFlag());
    statement.bindStringOrNull(6, model.getProvider());
    statement.bindNumberOrNull(7, model.getTime());
    statement.bindNumberOrNull(8, model.getElapsedRealtimeNanos());
    statement.bindDoubleOrNull(9, model.getLatitude());
    statement.bindDoubleOrNull(10, model.getLongitude());
    statement.bindDoubleOrNull(11, model.getAltitude());
    statement.bindFloatOrNull(12, model.getSpeed());
    statement.bindFloatOrNull(13, model.getBearing());
    statement.bindFloatOrNull(14, model.getAccuracy());
    statement.bindDouble(15, model.getDistance());
    statement.bindDouble(16, model.getDistanceTotal());
    statement.bindDouble(17, model.getDistanceFlag1Total());
    statement.bindDouble(18, model.getDistanceFlag2Total());
    statement.bindLong(19, model.isSlowSpeed() ? 1L : 0L);
    statement.bindDouble(20, model.getPrice());
    statement.bindDouble(21, model.getPriceV2());
    statement.bindDouble(22, model.getPriceTotal());
    statement.bindLong(23, model.getStoppedTimeTotal());
    statement.bindDouble(24, model.getPriceTotalV2());
    // The WHERE `id`=? placeholder; if the id is null, the comparison matches no row in SQL.
    statement.bindNumberOrNull(25, model.getId());
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, TaximeterSegment model) {
    // Binds the single placeholder of getDeleteStatementQuery; only the id decides which row is
    // removed.
    statement.bindNumberOrNull(1, model.getId());
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, TaximeterSegment model) {
    // Passing null as the default leaves nullable fields null when a column is absent from the
    // cursor or holds NULL, rather than substituting 0.
    model.setId(cursor.getLongOrDefault("id", null));
    model.setSessionId(cursor.getLongOrDefault("sessionId", null));
    model.setRideId(cursor.getStringOrDefault("rideId"));
    // The index check avoids reading a long from a column that is missing (index -1) or NULL. In
    // both cases the converter gets null instead.
    int index_serverDate = cursor.getColumnIndex("serverDate");
    if (index_serverDate != -1 && !cursor.isNull(index_serverDate)) {
      model.setServerDate(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_serverDate)));
    } else {
      model.setServerDate(global_typeConverterDateConverter.getModelValue(null));
    }
    model.setFlag(cursor.getStringOrDefault("flag"));
    model.setProvider(cursor.getStringOrDefault("provider"));
    model.setTime(cursor.getLongOrDefault("time", null));
    model.setElapsedRealtimeNanos(cursor.getLongOrDefault("elapsedRealtimeNanos", null));
    model.setLatitude(cursor.getDoubleOrDefault("latitude", null));
    model.setLongitude(cursor.getDoubleOrDefault("longitude", null));
    model.setAltitude(cursor.getDoubleOrDefault("altitude", null));
    model.setSpeed(cursor.getFloatOrDefault("speed", null));
    model.setBearing(cursor.getFloatOrDefault("bearing", null));
    model.setAccuracy(cursor.getFloatOrDefault("accuracy", null));
    // These calls pass no default argument, so a missing or NULL column falls back to the cursor's
    // own default instead of null.
    model.setDistance(cursor.getFloatOrDefault("distance"));
    model.setDistanceTotal(cursor.getFloatOrDefault("distanceTotal"));
    model.setDistanceFlag1Total(cursor.getFloatOrDefault("distanceFlag1Total"));
    model.setDistanceFlag2Total(cursor.getFloatOrDefault("distanceFlag2Total"));
    int index_slowSpeed = cursor.getColumnIndex("slowSpeed");
    if (index_slowSpeed != -1 && !cursor.isNull(index_slowSpeed)) {
      model.setSlowSpeed(cursor.getBoolean(index_slowSpeed));
    } else {
      // A missing or NULL slowSpeed column loads as false.
      model.setSlowSpeed(false);
    }
    model.setPrice(cursor.getDoubleOrDefault("price"));
    model.setPriceV2(cursor.getDoubleOrDefault("priceV2"));
    model.setPriceTotal(cursor.getDoubleOrDefault("priceTotal"));
    model.setStoppedTimeTotal(cursor.getLongOrDefault("stoppedTimeTotal"));
    model.setPriceTotalV2(cursor.getDoubleOrDefault("priceTotalV2"));
  }

  @Override
  public final boolean exists(TaximeterSegment model, DatabaseWrapper wrapper) {
    // A stored id of 0 or less returns false at once without querying. A positive or null id goes
    // on to count rows that match getPrimaryConditionClause. For example, id 7 asks whether a row
    // with `id` 7 exists, while id 0 is treated as unsaved.
    return ((model.getId() != null && model.getId() > 0) || model.getId() == null) && SQLite.selectCountOf()
    .from(TaximeterSegment.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(TaximeterSegment model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Only the id forms the key condition; the other columns never take part in matching rows.
    clause.and(id.eq(model.getId()));
    return clause;
  }

  @Override
  public final String getCreationQuery() {
    // The id column is INTEGER PRIMARY KEY AUTOINCREMENT, so the database assigns keys on insert.
    // Booleans and converted dates are stored as INTEGER and floats as REAL, matching the bind
    // types used above.
    return "CREATE TABLE IF NOT EXISTS `TaximeterSegment`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `sessionId` INTEGER, `rideId` TEXT, `serverDate` INTEGER, `flag` TEXT, `provider` TEXT, `time` INTEGER, `elapsedRealtimeNanos` INTEGER, `latitude` REAL, `longitude` REAL, `altitude` REAL, `speed` REAL, `bearing` REAL, `accuracy` REAL, `distance` REAL, `distanceTotal` REAL, `distanceFlag1Total` REAL, `distanceFlag2Total` REAL, `slowSpeed` INTEGER, `price` REAL, `priceV2` REAL, `priceTotal` REAL, `stoppedTimeTotal` INTEGER, `priceTotalV2` REAL)";
  }

  @Override
  public final String getInsertStatementQuery() {
    // 23 placeholders without `id`, listed in the same order as bindToInsertStatement with start
    // 0.
    return "INSERT INTO `TaximeterSegment`(`sessionId`,`rideId`,`serverDate`,`flag`,`provider`,`time`,`elapsedRealtimeNanos`,`latitude`,`longitude`,`altitude`,`speed`,`bearing`,`accuracy`,`distance`,`distanceTotal`,`distanceFlag1Total`,`distanceFlag2Total`,`slowSpeed`,`price`,`priceV2`,`priceTotal`,`stoppedTimeTotal`,`priceTotalV2`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // 24 placeholders, id first, filled by bindToStatement. Any added column must be inserted at
    // the same position here, in ALL_COLUMN_PROPERTIES and in both bind methods.
    return "INSERT INTO `TaximeterSegment`(`id`,`sessionId`,`rideId`,`serverDate`,`flag`,`provider`,`time`,`elapsedRealtimeNanos`,`latitude`,`longitude`,`altitude`,`speed`,`bearing`,`accuracy`,`distance`,`distanceTotal`,`distanceFlag1Total`,`distanceFlag2Total`,`slowSpeed`,`price`,`priceV2`,`priceTotal`,`stoppedTimeTotal`,`priceTotalV2`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // 25 placeholders: 24 for SET and one for WHERE, matching the positions in
    // bindToUpdateStatement.
    return "UPDATE `TaximeterSegment` SET `id`=?,`sessionId`=?,`rideId`=?,`serverDate`=?,`flag`=?,`provider`=?,`time`=?,`elapsedRealtimeNanos`=?,`latitude`=?,`longitude`=?,`altitude`=?,`speed`=?,`bearing`=?,`accuracy`=?,`distance`=?,`distanceTotal`=?,`distanceFlag1Total`=?,`distanceFlag2Total`=?,`slowSpeed`=?,`price`=?,`priceV2`=?,`priceTotal`=?,`stoppedTimeTotal`=?,`priceTotalV2`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    // Its one placeholder is the id bound by bindToDeleteStatement.
    return "DELETE FROM `TaximeterSegment` WHERE `id`=?";
  }
}
