/*
 * Maps the Job model to the SQLite table `Job` through the DBFlow library. Static Property fields
 * name each of the 81 columns for building queries, and the adapter methods move a Job's values
 * into SQL statements and back out of cursors. Writes go through bindToInsertValues,
 * bindToInsertStatement or bindToUpdateStatement, which bind columns in the fixed order of the SQL
 * strings returned at the end of the class. Reads go through loadFromCursor, which finds each
 * column by name. The qru column is the primary key and drives deletes, updates and existence
 * checks; Date fields and the nullable ccAtive flag pass through two converters taken from the
 * database holder in the constructor.
 */
package br.com.raldazo.taxifonedriver.entity;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.BooleanConverter;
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
 * DBFlow model adapter for Job: the static fields serve query building, and the instance holds the
 * two converters used whenever a Date or the boxed ccAtive flag is written or read. Adding a
 * column means touching every list in this class in the same position: a Property field,
 * ALL_COLUMN_PROPERTIES, getProperty, the three bind methods, loadFromCursor and the three SQL
 * strings.
 */
public final class Job_Table extends ModelAdapter<Job> {
    /**
     * Primary Key
     */
    public static final Property<String> qru = new Property<String>(Job.class, "qru");
    /**
     * Each plain Property carries the bare column name; getProperty matches the backtick-quoted
     * form of that same string, so a rename has to change both places together.
     */
    public static final Property<String> type = new Property<String>(Job.class, "type");
    public static final Property<String> qruMessage = new Property<String>(Job.class, "qruMessage");
    public static final Property<String> title = new Property<String>(Job.class, "title");
    public static final Property<String> client = new Property<String>(Job.class, "client");
    public static final Property<String> paymentType = new Property<String>(Job.class, "paymentType");
    public static final Property<String> selectedPaymentType = new Property<String>(Job.class, "selectedPaymentType");
    public static final Property<String> observation = new Property<String>(Job.class, "observation");
    public static final Property<String> ccNumber = new Property<String>(Job.class, "ccNumber");
    public static final Property<String> ccCode = new Property<String>(Job.class, "ccCode");
    public static final Property<String> ccCodeName = new Property<String>(Job.class, "ccCodeName");
    /**
     * ccAtive is stored as an INTEGER and surfaced as a Boolean. Unlike the primitive flags below
     * it can hold NULL, so a job with no value keeps NULL in the row instead of 0.
     */
    public static final TypeConvertedProperty<Integer, Boolean> ccAtive = new TypeConvertedProperty<Integer, Boolean>(Job.class,"ccAtive", true,
            new TypeConvertedProperty.TypeConverterGetter() {
                @Override
                public TypeConverter getTypeConverter(Class<?> modelClass) {
                    // A static field cannot reach the instance field directly, so the getter asks
                    // FlowManager for the adapter registered for the given class and reads its
                    // converter. This only works after FlowManager has built that adapter, and the
                    // cast fails with ClassCastException if that adapter is not a Job_Table.
                    return ((Job_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterBooleanConverter;
                }
            });
    /**
     * Money and discount amounts are Double properties backed by REAL columns. Each one may be
     * NULL, and loadFromCursor passes null as the default when the column is absent.
     */
    public static final Property<Double> discountValue = new Property<Double>(Job.class, "discountValue");
    public static final Property<Double> discountPercent = new Property<Double>(Job.class, "discountPercent");
    public static final Property<Double> discountValue2 = new Property<Double>(Job.class, "discountValue2");
    public static final Property<String> discountValue2Label = new Property<String>(Job.class, "discountValue2Label");
    /**
     * status is declared NOT NULL ON CONFLICT FAIL in the creation query, so a Job with a null
     * status cannot be inserted or updated into the table.
     */
    public static final Property<String> status = new Property<String>(Job.class, "status");
    public static final Property<String> lastMessage = new Property<String>(Job.class, "lastMessage");
    /**
     * Boolean properties from here on are primitive flags written as 1 or 0 and never as NULL. On
     * read, a NULL or absent column turns back into false.
     */
    public static final Property<Boolean> userConfirmedLastMessage = new Property<Boolean>(Job.class, "userConfirmedLastMessage");
    public static final Property<Boolean> askReStart = new Property<Boolean>(Job.class, "askReStart");
    public static final Property<Boolean> askPwdStart = new Property<Boolean>(Job.class, "askPwdStart");
    public static final Property<Boolean> reAndPwdStartValidated = new Property<Boolean>(Job.class, "reAndPwdStartValidated");
    public static final Property<Boolean> askReFinish = new Property<Boolean>(Job.class, "askReFinish");
    public static final Property<Boolean> askPwdFinish = new Property<Boolean>(Job.class, "askPwdFinish");
    public static final Property<Double> minPrice = new Property<Double>(Job.class, "minPrice");
    public static final Property<Double> minPriceWithDiscount = new Property<Double>(Job.class, "minPriceWithDiscount");
    public static final Property<Double> costOnStart = new Property<Double>(Job.class, "costOnStart");
    public static final Property<Double> costPerKmFlag1 = new Property<Double>(Job.class, "costPerKmFlag1");
    public static final Property<Double> costPerKmFlag2 = new Property<Double>(Job.class, "costPerKmFlag2");
    public static final Property<Double> costSlowSpeed = new Property<Double>(Job.class, "costSlowSpeed");
    public static final Property<Double> price = new Property<Double>(Job.class, "price");
    public static final Property<Double> paymentField1Price = new Property<Double>(Job.class, "paymentField1Price");
    public static final Property<Double> paymentField2Price = new Property<Double>(Job.class, "paymentField2Price");
    public static final Property<Double> paymentField3Price = new Property<Double>(Job.class, "paymentField3Price");
    public static final Property<Double> paymentField4Price = new Property<Double>(Job.class, "paymentField4Price");
    public static final Property<Double> discount = new Property<Double>(Job.class, "discount");
    public static final Property<Double> totalPrice = new Property<Double>(Job.class, "totalPrice");
    public static final Property<Boolean> fixedPrice = new Property<Boolean>(Job.class, "fixedPrice");
    public static final Property<String> signedTotalPrices = new Property<String>(Job.class, "signedTotalPrices");
    public static final Property<String> signedPriceSecCodes = new Property<String>(Job.class, "signedPriceSecCodes");
    public static final Property<String> signedPriceCreditCards = new Property<String>(Job.class, "signedPriceCreditCards");
    /**
     * createdAt is stored as an INTEGER holding whatever Long the shared DateConverter produces.
     * It is the second NOT NULL column, so a Job without a creation date is rejected on write.
     */
    public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(Job.class, "createdAt",
            true, new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
            // The date properties share this single converter instance, so a change to how dates
            // are converted applies to createdAt, startedAt, finishedAt and
            // stoppedTimeCounterStart alike.
            return ((Job_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
        }
    });
    public static final Property<String> passengerName = new Property<String>(Job.class, "passengerName");
    /**
     * startedAt and finishedAt use the same Date conversion as createdAt but have no NOT NULL
     * constraint, so a job that has not started or finished keeps NULL here.
     */
    public static final TypeConvertedProperty<Long, Date> startedAt = new TypeConvertedProperty<Long, Date>(Job.class, "startedAt",
            true, new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
            return ((Job_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
        }
    });
    public static final TypeConvertedProperty<Long, Date> finishedAt = new TypeConvertedProperty<Long, Date>(Job.class, "finishedAt",
            true, new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
            return ((Job_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
        }
    });
    /**
     * rating is a nullable Integer; it is bound with bindNumberOrNull and read with a null
     * default, so an unrated job stays null instead of 0.
     */
    public static final Property<Integer> rating = new Property<Integer>(Job.class, "rating");
    public static final Property<String> voucher = new Property<String>(Job.class, "voucher");
    public static final Property<Boolean> scanVoucher = new Property<Boolean>(Job.class, "scanVoucher");
    public static final Property<String> recebaakiTransaction = new Property<String>(Job.class, "recebaakiTransaction");
    public static final Property<String> paymentField1 = new Property<String>(Job.class, "paymentField1");
    public static final Property<String> paymentField2 = new Property<String>(Job.class, "paymentField2");
    public static final Property<String> paymentField3 = new Property<String>(Job.class, "paymentField3");
    public static final Property<String> paymentField4 = new Property<String>(Job.class, "paymentField4");
    public static final Property<String> paymentField4Value = new Property<String>(Job.class, "paymentField4Value");
    public static final Property<Boolean> flagTaximeterActive = new Property<Boolean>(Job.class, "flagTaximeterActive");
    public static final Property<String> taximeterVersion = new Property<String>(Job.class, "taximeterVersion");
    public static final Property<Boolean> showJobTaximeter = new Property<Boolean>(Job.class, "showJobTaximeter");
    public static final Property<Boolean> showTaximeterPrice = new Property<Boolean>(Job.class, "showTaximeterPrice");
    public static final Property<Boolean> showTaximeterDistance = new Property<Boolean>(Job.class, "showTaximeterDistance");
    public static final Property<Double> stoppedTimeCounterPrice = new Property<Double>(Job.class, "stoppedTimeCounterPrice");
    /**
     * Start instant of the stopped-time counter, converted like the other dates and allowed to be
     * NULL.
     */
    public static final TypeConvertedProperty<Long, Date> stoppedTimeCounterStart = new TypeConvertedProperty<Long, Date>(Job.class, "stoppedTimeCounterStart",
            true, new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
            return ((Job_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
        }
    });
    /**
     * stoppedTimeCounterTotal is a Long column that every write path binds as a plain long value,
     * with no null branch around it.
     */
    public static final Property<Long> stoppedTimeCounterTotal = new Property<Long>(Job.class, "stoppedTimeCounterTotal");
    public static final Property<Boolean> showPaymentOnJobOffer = new Property<Boolean>(Job.class, "showPaymentOnJobOffer");
    public static final Property<Boolean> askKmStart = new Property<Boolean>(Job.class, "askKmStart");
    public static final Property<Boolean> askKmFinish = new Property<Boolean>(Job.class, "askKmFinish");
    public static final Property<Boolean> kmHasDecimals = new Property<Boolean>(Job.class, "kmHasDecimals");
    /**
     * The column names kmStart2 and kmFinish2 differ from the model accessors that feed them
     * (getKmStart/setKmStart and getKmFinish/setKmFinish). Queries must use the column names shown
     * here.
     */
    public static final Property<Double> kmStart2 = new Property<Double>(Job.class, "kmStart2");
    public static final Property<Double> kmFinish2 = new Property<Double>(Job.class, "kmFinish2");
    public static final Property<Double> kmTotal = new Property<Double>(Job.class, "kmTotal");
    public static final Property<Boolean> blockEditCost = new Property<Boolean>(Job.class, "blockEditCost");
    public static final Property<Double> pricePerKm = new Property<Double>(Job.class, "pricePerKm");
    public static final Property<Boolean> askForecast = new Property<Boolean>(Job.class, "askForecast");
    public static final Property<Boolean> showDestinationAfterPrev = new Property<Boolean>(Job.class, "showDestinationAfterPrev");
    public static final Property<String> showDestination = new Property<String>(Job.class, "showDestination");
    public static final Property<Boolean> askDriverRating = new Property<Boolean>(Job.class, "askDriverRating");
    public static final Property<String> etaLabel = new Property<String>(Job.class, "etaLabel");
    public static final Property<Boolean> showNotRate = new Property<Boolean>(Job.class, "showNotRate");
    public static final Property<Boolean> showFinishPrice = new Property<Boolean>(Job.class, "showFinishPrice");
    public static final Property<String> navigateOriginType = new Property<String>(Job.class, "navigateOriginType");
    public static final Property<String> navigateDestType = new Property<String>(Job.class, "navigateDestType");
    public static final Property<Boolean> askOriginBeforeStart = new Property<Boolean>(Job.class, "askOriginBeforeStart");

    /**
     * All 81 properties, in exactly the order of the INSERT and UPDATE column lists and of the
     * bind indices: qru is first (index 1) and askOriginBeforeStart is last (index 81). Reordering
     * this array without reordering the binds would misalign any code that pairs the two.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = {qru,type,qruMessage,title,client,paymentType,selectedPaymentType,observation,ccNumber,ccCode,ccCodeName,ccAtive,
            discountValue,discountPercent,discountValue2,discountValue2Label,status,lastMessage,userConfirmedLastMessage,askReStart,askPwdStart,reAndPwdStartValidated,askReFinish,
            askPwdFinish,minPrice,minPriceWithDiscount,costOnStart,costPerKmFlag1,costPerKmFlag2,costSlowSpeed,price,paymentField1Price,paymentField2Price,paymentField3Price,
            paymentField4Price,discount,totalPrice,fixedPrice,signedTotalPrices,signedPriceSecCodes,signedPriceCreditCards,createdAt,passengerName,startedAt,finishedAt,rating,
            voucher,scanVoucher,recebaakiTransaction,paymentField1,paymentField2,paymentField3,paymentField4,paymentField4Value,flagTaximeterActive,taximeterVersion,showJobTaximeter,
            showTaximeterPrice,showTaximeterDistance,stoppedTimeCounterPrice,stoppedTimeCounterStart,stoppedTimeCounterTotal,showPaymentOnJobOffer,askKmStart,askKmFinish,kmHasDecimals,
            kmStart2,kmFinish2,kmTotal,blockEditCost,pricePerKm,askForecast,showDestinationAfterPrev,showDestination,askDriverRating,etaLabel,showNotRate,showFinishPrice,navigateOriginType,
            navigateDestType,askOriginBeforeStart};

    /**
     * The converters are fetched once per adapter instance. Every bind method and loadFromCursor
     * uses them, and the static converted properties reach them through FlowManager.
     */
    private final DateConverter global_typeConverterDateConverter;
    private final BooleanConverter global_typeConverterBooleanConverter;

    /**
     * Takes the converters registered in the holder for Date and Boolean. The holder has to be
     * fully populated before this adapter is built, or these fields end up holding whatever the
     * lookup returns for an unregistered class.
     */
    public Job_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
        // The casts require that the holder's converter for Date is a DateConverter and the one
        // for Boolean is a BooleanConverter. Registering a different converter type for either
        // class makes this constructor throw ClassCastException.
        global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
        global_typeConverterBooleanConverter = (BooleanConverter) holder.getTypeConverterForClass(Boolean.class);
    }

    @Override
    public final Class<Job> getModelClass() {
        return Job.class;
    }

    @Override
    public final Job newInstance() {
        return new Job();
    }

    @Override
    public final Property getProperty(String name) {
        name = QueryBuilder.quoteIfNeeded(name);
        // The match is case-sensitive: "QRU" turns into "`QRU`", matches no case and falls through
        // to the exception.
        switch (name) {
            case "`qru`": {
                return qru;
            }
            case "`type`": {
                return type;
            }
            case "`qruMessage`": {
                return qruMessage;
            }
            case "`title`": {
                return title;
            }
            case "`client`": {
                return client;
            }
            case "`paymentType`": {
                return paymentType;
            }
            case "`selectedPaymentType`": {
                return selectedPaymentType;
            }
            case "`observation`": {
                return observation;
            }
            case "`ccNumber`": {
                return ccNumber;
            }
            case "`ccCode`": {
                return ccCode;
            }
            case "`ccCodeName`": {
                return ccCodeName;
            }
            // Returns the TypeConvertedProperty itself, so conditions built from it go through the
            // Boolean converter rather than comparing raw integers.
            case "`ccAtive`": {
                return ccAtive;
            }
            case "`discountValue`": {
                return discountValue;
            }
            case "`discountPercent`": {
                return discountPercent;
            }
            case "`discountValue2`": {
                return discountValue2;
            }
            case "`discountValue2Label`": {
                return discountValue2Label;
            }
            case "`status`": {
                return status;
            }
            case "`lastMessage`": {
                return lastMessage;
            }
            case "`userConfirmedLastMessage`": {
                return userConfirmedLastMessage;
            }
            case "`askReStart`": {
                return askReStart;
            }
            case "`askPwdStart`": {
                return askPwdStart;
            }
            case "`reAndPwdStartValidated`": {
                return reAndPwdStartValidated;
            }
            case "`askReFinish`": {
                return askReFinish;
            }
            case "`askPwdFinish`": {
                return askPwdFinish;
            }
            case "`minPrice`": {
                return minPrice;
            }
            case "`minPriceWithDiscount`": {
                return minPriceWithDiscount;
            }
            case "`costOnStart`": {
                return costOnStart;
            }
            case "`costPerKmFlag1`": {
                return costPerKmFlag1;
            }
            case "`costPerKmFlag2`": {
                return costPerKmFlag2;
            }
            case "`costSlowSpeed`": {
                return costSlowSpeed;
            }
            case "`price`": {
                return price;
            }
            case "`paymentField1Price`": {
                return paymentField1Price;
            }
            case "`paymentField2Price`": {
                return paymentField2Price;
            }
            case "`paymentField3Price`": {
                return paymentField3Price;
            }
            case "`paymentField4Price`": {
                return paymentField4Price;
            }
            case "`discount`": {
                return discount;
            }
            case "`totalPrice`": {
                return totalPrice;
            }
            case "`fixedPrice`": {
                return fixedPrice;
            }
            case "`signedTotalPrices`": {
                return signedTotalPrices;
            }
            case "`signedPriceSecCodes`": {
                return signedPriceSecCodes;
            }
            case "`signedPriceCreditCards`": {
                return signedPriceCreditCards;
            }
            // createdAt, like the other date columns, resolves to its converted property, so query
            // values are Dates rather than raw Longs.
            case "`createdAt`": {
                return createdAt;
            }
            case "`passengerName`": {
                return passengerName;
            }
            case "`startedAt`": {
                return startedAt;
            }
            case "`finishedAt`": {
                return finishedAt;
            }
            case "`rating`": {
                return rating;
            }
            case "`voucher`": {
                return voucher;
            }
            case "`scanVoucher`": {
                return scanVoucher;
            }
            case "`recebaakiTransaction`": {
                return recebaakiTransaction;
            }
            case "`paymentField1`": {
                return paymentField1;
            }
            case "`paymentField2`": {
                return paymentField2;
            }
            case "`paymentField3`": {
                return paymentField3;
            }
            case "`paymentField4`": {
                return paymentField4;
            }
            case "`paymentField4Value`": {
                return paymentField4Value;
            }
            case "`flagTaximeterActive`": {
                return flagTaximeterActive;
            }
            case "`taximeterVersion`": {
                return taximeterVersion;
            }
            case "`showJobTaximeter`": {
                return showJobTaximeter;
            }
            case "`showTaximeterPrice`": {
                return showTaximeterPrice;
            }
            case "`showTaximeterDistance`": {
                return showTaximeterDistance;
            }
            case "`stoppedTimeCounterPrice`": {
                return stoppedTimeCounterPrice;
            }
            case "`stoppedTimeCounterStart`": {
                return stoppedTimeCounterStart;
            }
            case "`stoppedTimeCounterTotal`": {
                return stoppedTimeCounterTotal;
            }
            case "`showPaymentOnJobOffer`": {
                return showPaymentOnJobOffer;
            }
            case "`askKmStart`": {
                return askKmStart;
            }
            case "`askKmFinish`": {
                return askKmFinish;
            }
            case "`kmHasDecimals`": {
                return kmHasDecimals;
            }
            // The lookup key is the column name kmStart2, not the model's kmStart name; asking for
            // "kmStart" ends in the exception below.
            case "`kmStart2`": {
                return kmStart2;
            }
            case "`kmFinish2`": {
                return kmFinish2;
            }
            case "`kmTotal`": {
                return kmTotal;
            }
            case "`blockEditCost`": {
                return blockEditCost;
            }
            case "`pricePerKm`": {
                return pricePerKm;
            }
            case "`askForecast`": {
                return askForecast;
            }
            case "`showDestinationAfterPrev`": {
                return showDestinationAfterPrev;
            }
            case "`showDestination`": {
                return showDestination;
            }
            case "`askDriverRating`": {
                return askDriverRating;
            }
            case "`etaLabel`": {
                return etaLabel;
            }
            case "`showNotRate`": {
                return showNotRate;
            }
            case "`showFinishPrice`": {
                return showFinishPrice;
            }
            case "`navigateOriginType`": {
                return navigateOriginType;
            }
            case "`navigateDestType`": {
                return navigateDestType;
            }
            case "`askOriginBeforeStart`": {
                return askOriginBeforeStart;
            }
            // Any name outside the 81 columns, including one belonging to another table, throws
            // instead of returning null, so callers never have to check the result for null.
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, Job model) {
        // For nullable fields a null model value is stored as a null entry under the key, so the
        // column is written as NULL and not skipped.
        values.put("`qru`", model.getQru() != null ? model.getQru() : null);
        values.put("`type`", model.getType() != null ? model.getType() : null);
        values.put("`qruMessage`", model.getQruMessage() != null ? model.getQruMessage() : null);
        values.put("`title`", model.getTitle() != null ? model.getTitle() : null);
        values.put("`client`", model.getClient() != null ? model.getClient() : null);
        values.put("`paymentType`", model.getPaymentType() != null ? model.getPaymentType() : null);
        values.put("`selectedPaymentType`", model.getSelectedPaymentType() != null ? model.getSelectedPaymentType() : null);
        values.put("`observation`", model.getObservation() != null ? model.getObservation() : null);
        values.put("`ccNumber`", model.getCcNumber() != null ? model.getCcNumber() : null);
        values.put("`ccCode`", model.getCcCode() != null ? model.getCcCode() : null);
        values.put("`ccCodeName`", model.getCcCodeName() != null ? model.getCcCodeName() : null);
        // The boxed ccAtive value goes through the Boolean converter only when it is non-null; a
        // null Boolean is put as null, which leaves the INTEGER column NULL.
        values.put("`ccAtive`", model.isCcAtive() != null ? global_typeConverterBooleanConverter.getDBValue(model.isCcAtive()) : null);
        values.put("`discountValue`", model.getDiscountValue() != null ? model.getDiscountValue() : null);
        values.put("`discountPercent`", model.getDiscountPercent() != null ? model.getDiscountPercent() : null);
        values.put("`discountValue2`", model.getDiscountValue2() != null ? model.getDiscountValue2() : null);
        values.put("`discountValue2Label`", model.getDiscountValue2Label() != null ? model.getDiscountValue2Label() : null);
        values.put("`status`", model.getStatus() != null ? model.getStatus() : null);
        values.put("`lastMessage`", model.getLastMessage() != null ? model.getLastMessage() : null);
        // Primitive flags become 1 for true and 0 for false, so these columns never receive NULL
        // from this path.
        values.put("`userConfirmedLastMessage`", model.isUserConfirmedLastMessage() ? 1 : 0);
        values.put("`askReStart`", model.isAskReStart() ? 1 : 0);
        values.put("`askPwdStart`", model.isAskPwdStart() ? 1 : 0);
        values.put("`reAndPwdStartValidated`", model.isReAndPwdStartValidated() ? 1 : 0);
        values.put("`askReFinish`", model.isAskReFinish() ? 1 : 0);
        values.put("`askPwdFinish`", model.isAskPwdFinish() ? 1 : 0);
        values.put("`minPrice`", model.getMinPrice() != null ? model.getMinPrice() : null);
        values.put("`minPriceWithDiscount`", model.getMinPriceWithDiscount() != null ? model.getMinPriceWithDiscount() : null);
        values.put("`costOnStart`", model.getCostOnStart() != null ? model.getCostOnStart() : null);
        values.put("`costPerKmFlag1`", model.getCostPerKmFlag1() != null ? model.getCostPerKmFlag1() : null);
        values.put("`costPerKmFlag2`", model.getCostPerKmFlag2() != null ? model.getCostPerKmFlag2() : null);
        values.put("`costSlowSpeed`", model.getCostSlowSpeed() != null ? model.getCostSlowSpeed() : null);
        values.put("`price`", model.getPrice() != null ? model.getPrice() : null);
        values.put("`paymentField1Price`", model.getPaymentField1Price() != null ? model.getPaymentField1Price() : null);
        values.put("`paymentField2Price`", model.getPaymentField2Price() != null ? model.getPaymentField2Price() : null);
        values.put("`paymentField3Price`", model.getPaymentField3Price() != null ? model.getPaymentField3Price() : null);
        values.put("`paymentField4Price`", model.getPaymentField4Price() != null ? model.getPaymentField4Price() : null);
        values.put("`discount`", model.getDiscount() != null ? model.getDiscount() : null);
        values.put("`totalPrice`", model.getTotalPrice() != null ? model.getTotalPrice() : null);
        values.put("`fixedPrice`", model.isFixedPrice() ? 1 : 0);
        values.put("`signedTotalPrices`", model.getSignedTotalPrices() != null ? model.getSignedTotalPrices() : null);
        values.put("`signedPriceSecCodes`", model.getSignedPriceSecCodes() != null ? model.getSignedPriceSecCodes() : null);
        values.put("`signedPriceCreditCards`", model.getSignedPriceCreditCards() != null ? model.getSignedPriceCreditCards() : null);
        // Dates are turned into the converter's Long form. A null createdAt is put as null, and
        // the NOT NULL constraint then rejects the insert.
        values.put("`createdAt`", model.getCreatedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getCreatedAt()) : null);
        values.put("`passengerName`", model.getPassengerName() != null ? model.getPassengerName() : null);
        values.put("`startedAt`", model.getStartedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getStartedAt()) : null);
        values.put("`finishedAt`", model.getFinishedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getFinishedAt()) : null);
        values.put("`rating`", model.getRating() != null ? model.getRating() : null);
        values.put("`voucher`", model.getVoucher() != null ? model.getVoucher() : null);
        values.put("`scanVoucher`", model.isScanVoucher() ? 1 : 0);
        values.put("`recebaakiTransaction`", model.getRecebaakiTransaction() != null ? model.getRecebaakiTransaction() : null);
        values.put("`paymentField1`", model.getPaymentField1() != null ? model.getPaymentField1() : null);
        values.put("`paymentField2`", model.getPaymentField2() != null ? model.getPaymentField2() : null);
        values.put("`paymentField3`", model.getPaymentField3() != null ? model.getPaymentField3() : null);
        values.put("`paymentField4`", model.getPaymentField4() != null ? model.getPaymentField4() : null);
        values.put("`paymentField4Value`", model.getPaymentField4Value() != null ? model.getPaymentField4Value() : null);
        values.put("`flagTaximeterActive`", model.isFlagTaximeterActive() ? 1 : 0);
        values.put("`taximeterVersion`", model.getTaximeterVersion() != null ? model.getTaximeterVersion() : null);
        values.put("`showJobTaximeter`", model.isShowJobTaximeter() ? 1 : 0);
        values.put("`showTaximeterPrice`", model.isShowTaximeterPrice() ? 1 : 0);
        values.put("`showTaximeterDistance`", model.isShowTaximeterDistance() ? 1 : 0);
        values.put("`stoppedTimeCounterPrice`", model.getStoppedTimeCounterPrice() != null ? model.getStoppedTimeCounterPrice() : null);
        values.put("`stoppedTimeCounterStart`", model.getStoppedTimeCounterStart() != null ? global_typeConverterDateConverter.getDBValue(model.getStoppedTimeCounterStart()) : null);
        // Put directly with no null check; the column receives the model's stoppedTimeCounterTotal
        // value as returned.
        values.put("`stoppedTimeCounterTotal`", model.getStoppedTimeCounterTotal());
        values.put("`showPaymentOnJobOffer`", model.isShowPaymentOnJobOffer() ? 1 : 0);
        values.put("`askKmStart`", model.isAskKmStart() ? 1 : 0);
        values.put("`askKmFinish`", model.isAskKmFinish() ? 1 : 0);
        values.put("`kmHasDecimals`", model.isKmHasDecimals() ? 1 : 0);
        // Column kmStart2 gets its value from getKmStart, and kmFinish2 from getKmFinish on the
        // next line; keep these pairs together when renaming.
        values.put("`kmStart2`", model.getKmStart() != null ? model.getKmStart() : null);
        values.put("`kmFinish2`", model.getKmFinish() != null ? model.getKmFinish() : null);
        values.put("`kmTotal`", model.getKmTotal() != null ? model.getKmTotal() : null);
        values.put("`blockEditCost`", model.isBlockEditCost() ? 1 : 0);
        values.put("`pricePerKm`", model.getPricePerKm() != null ? model.getPricePerKm() : null);
        values.put("`askForecast`", model.isAskForecast() ? 1 : 0);
        values.put("`showDestinationAfterPrev`", model.isShowDestinationAfterPrev() ? 1 : 0);
        values.put("`showDestination`", model.getShowDestination() != null ? model.getShowDestination() : null);
        values.put("`askDriverRating`", model.isAskDriverRating() ? 1 : 0);
        values.put("`etaLabel`", model.getEtaLabel() != null ? model.getEtaLabel() : null);
        values.put("`showNotRate`", model.isShowNotRate() ? 1 : 0);
        values.put("`showFinishPrice`", model.isShowFinishPrice() ? 1 : 0);
        values.put("`navigateOriginType`", model.getNavigateOriginType() != null ? model.getNavigateOriginType() : null);
        values.put("`navigateDestType`", model.getNavigateDestType() != null ? model.getNavigateDestType() : null);
        values.put("`askOriginBeforeStart`", model.isAskOriginBeforeStart() ? 1 : 0);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, Job model, int start) {
        // The index order follows getCompiledStatementQuery column by column; binding a value one
        // position off would store it under its neighbour's column without any error.
        statement.bindStringOrNull(1 + start, model.getQru());
        statement.bindStringOrNull(2 + start, model.getType());
        statement.bindStringOrNull(3 + start, model.getQruMessage());
        statement.bindStringOrNull(4 + start, model.getTitle());
        statement.bindStringOrNull(5 + start, model.getClient());
        statement.bindStringOrNull(6 + start, model.getPaymentType());
        statement.bindStringOrNull(7 + start, model.getSelectedPaymentType());
        statement.bindStringOrNull(8 + start, model.getObservation());
        statement.bindStringOrNull(9 + start, model.getCcNumber());
        statement.bindStringOrNull(10 + start, model.getCcCode());
        statement.bindStringOrNull(11 + start, model.getCcCodeName());
        // ccAtive is bound as a number after conversion, or as SQL NULL when the model's Boolean
        // is null; bindNumberOrNull covers both.
        statement.bindNumberOrNull(12 + start, model.isCcAtive() != null ? global_typeConverterBooleanConverter.getDBValue(model.isCcAtive()) : null);
        statement.bindDoubleOrNull(13 + start, model.getDiscountValue());
        statement.bindDoubleOrNull(14 + start, model.getDiscountPercent());
        statement.bindDoubleOrNull(15 + start, model.getDiscountValue2());
        statement.bindStringOrNull(16 + start, model.getDiscountValue2Label());
        statement.bindStringOrNull(17 + start, model.getStatus());
        statement.bindStringOrNull(18 + start, model.getLastMessage());
        // Primitive flags are bound with bindLong as 1 or 0, so there is no null case to handle
        // here.
        statement.bindLong(19 + start, model.isUserConfirmedLastMessage() ? 1 : 0);
        statement.bindLong(20 + start, model.isAskReStart() ? 1 : 0);
        statement.bindLong(21 + start, model.isAskPwdStart() ? 1 : 0);
        statement.bindLong(22 + start, model.isReAndPwdStartValidated() ? 1 : 0);
        statement.bindLong(23 + start, model.isAskReFinish() ? 1 : 0);
        statement.bindLong(24 + start, model.isAskPwdFinish() ? 1 : 0);
        statement.bindDoubleOrNull(25 + start, model.getMinPrice());
        statement.bindDoubleOrNull(26 + start, model.getMinPriceWithDiscount());
        statement.bindDoubleOrNull(27 + start, model.getCostOnStart());
        statement.bindDoubleOrNull(28 + start, model.getCostPerKmFlag1());
        statement.bindDoubleOrNull(29 + start, model.getCostPerKmFlag2());
        statement.bindDoubleOrNull(30 + start, model.getCostSlowSpeed());
        statement.bindDoubleOrNull(31 + start, model.getPrice());
        statement.bindDoubleOrNull(32 + start, model.getPaymentField1Price());
        statement.bindDoubleOrNull(33 + start, model.getPaymentField2Price());
        statement.bindDoubleOrNull(34 + start, model.getPaymentField3Price());
        statement.bindDoubleOrNull(35 + start, model.getPaymentField4Price());
        statement.bindDoubleOrNull(36 + start, model.getDiscount());
        statement.bindDoubleOrNull(37 + start, model.getTotalPrice());
        statement.bindLong(38 + start, model.isFixedPrice() ? 1 : 0);
        statement.bindStringOrNull(39 + start, model.getSignedTotalPrices());
        statement.bindStringOrNull(40 + start, model.getSignedPriceSecCodes());
        statement.bindStringOrNull(41 + start, model.getSignedPriceCreditCards());
        // Date columns bind the converter's Long or NULL. A NULL at this position (createdAt)
        // breaks the NOT NULL constraint when the statement runs.
        statement.bindNumberOrNull(42 + start, model.getCreatedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getCreatedAt()) : null);
        statement.bindStringOrNull(43 + start, model.getPassengerName());
        statement.bindNumberOrNull(44 + start, model.getStartedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getStartedAt()) : null);
        statement.bindNumberOrNull(45 + start, model.getFinishedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getFinishedAt()) : null);
        // rating is an Integer, bound as a number or as NULL when the job has no rating.
        statement.bindNumberOrNull(46 + start, model.getRating());
        statement.bindStringOrNull(47 + start, model.getVoucher());
        statement.bindLong(48 + start, model.isScanVoucher() ? 1 : 0);
        statement.bindStringOrNull(49 + start, model.getRecebaakiTransaction());
        statement.bindStringOrNull(50 + start, model.getPaymentField1());
        statement.bindStringOrNull(51 + start, model.getPaymentField2());
        statement.bindStringOrNull(52 + start, model.getPaymentField3());
        statement.bindStringOrNull(53 + start, model.getPaymentField4());
        statement.bindStringOrNull(54 + start, model.getPaymentField4Value());
        statement.bindLong(55 + start, model.isFlagTaximeterActive() ? 1 : 0);
        statement.bindStringOrNull(56 + start, model.getTaximeterVersion());
        statement.bindLong(57 + start, model.isShowJobTaximeter() ? 1 : 0);
        statement.bindLong(58 + start, model.isShowTaximeterPrice() ? 1 : 0);
        statement.bindLong(59 + start, model.isShowTaximeterDistance() ? 1 : 0);
        statement.bindDoubleOrNull(60 + start, model.getStoppedTimeCounterPrice());
        statement.bindNumberOrNull(61 + start, model.getStoppedTimeCounterStart() != null ? global_typeConverterDateConverter.getDBValue(model.getStoppedTimeCounterStart()) : null);
        // The counter total is bound with bindLong like the flags, as a plain long and not through
        // an OrNull variant.
        statement.bindLong(62 + start, model.getStoppedTimeCounterTotal());
        statement.bindLong(63 + start, model.isShowPaymentOnJobOffer() ? 1 : 0);
        statement.bindLong(64 + start, model.isAskKmStart() ? 1 : 0);
        statement.bindLong(65 + start, model.isAskKmFinish() ? 1 : 0);
        statement.bindLong(66 + start, model.isKmHasDecimals() ? 1 : 0);
        // Positions 67 and 68 are the kmStart2 and kmFinish2 columns, filled from getKmStart and
        // getKmFinish.
        statement.bindDoubleOrNull(67 + start, model.getKmStart());
        statement.bindDoubleOrNull(68 + start, model.getKmFinish());
        statement.bindDoubleOrNull(69 + start, model.getKmTotal());
        statement.bindLong(70 + start, model.isBlockEditCost() ? 1 : 0);
        statement.bindDoubleOrNull(71 + start, model.getPricePerKm());
        statement.bindLong(72 + start, model.isAskForecast() ? 1 : 0);
        statement.bindLong(73 + start, model.isShowDestinationAfterPrev() ? 1 : 0);
        statement.bindStringOrNull(74 + start, model.getShowDestination());
        statement.bindLong(75 + start, model.isAskDriverRating() ? 1 : 0);
        statement.bindStringOrNull(76 + start, model.getEtaLabel());
        statement.bindLong(77 + start, model.isShowNotRate() ? 1 : 0);
        statement.bindLong(78 + start, model.isShowFinishPrice() ? 1 : 0);
        statement.bindStringOrNull(79 + start, model.getNavigateOriginType());
        statement.bindStringOrNull(80 + start, model.getNavigateDestType());
        // Last placeholder: 81 + start. A new column would become 82 + start here and would need
        // the same index in the INSERT column list.
        statement.bindLong(81 + start, model.isAskOriginBeforeStart() ? 1 : 0);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, Job model) {
        // qru is also rewritten in SET, but because the WHERE value below is read from the same
        // model, the statement can only touch the row whose key already equals the model's current
        // qru.
        statement.bindStringOrNull(1, model.getQru());
        statement.bindStringOrNull(2, model.getType());
        statement.bindStringOrNull(3, model.getQruMessage());
        statement.bindStringOrNull(4, model.getTitle());
        statement.bindStringOrNull(5, model.getClient());
        statement.bindStringOrNull(6, model.getPaymentType());
        statement.bindStringOrNull(7, model.getSelectedPaymentType());
        statement.bindStringOrNull(8, model.getObservation());
        statement.bindStringOrNull(9, model.getCcNumber());
        statement.bindStringOrNull(10, model.getCcCode());
        statement.bindStringOrNull(11, model.getCcCodeName());
        statement.bindNumberOrNull(12, model.isCcAtive() != null ? global_typeConverterBooleanConverter.getDBValue(model.isCcAtive()) : null);
        statement.bindDoubleOrNull(13, model.getDiscountValue());
        statement.bindDoubleOrNull(14, model.getDiscountPercent());
        statement.bindDoubleOrNull(15, model.getDiscountValue2());
        statement.bindStringOrNull(16, model.getDiscountValue2Label());
        statement.bindStringOrNull(17, model.getStatus());
        statement.bindStringOrNull(18, model.getLastMessage());
        statement.bindLong(19, model.isUserConfirmedLastMessage() ? 1 : 0);
        statement.bindLong(20, model.isAskReStart() ? 1 : 0);
        statement.bindLong(21, model.isAskPwdStart() ? 1 : 0);
        statement.bindLong(22, model.isReAndPwdStartValidated() ? 1 : 0);
        statement.bindLong(23, model.isAskReFinish() ? 1 : 0);
        statement.bindLong(24, model.isAskPwdFinish() ? 1 : 0);
        statement.bindDoubleOrNull(25, model.getMinPrice());
        statement.bindDoubleOrNull(26, model.getMinPriceWithDiscount());
        statement.bindDoubleOrNull(27, model.getCostOnStart());
        statement.bindDoubleOrNull(28, model.getCostPerKmFlag1());
        statement.bindDoubleOrNull(29, model.getCostPerKmFlag2());
        statement.bindDoubleOrNull(30, model.getCostSlowSpeed());
        statement.bindDoubleOrNull(31, model.getPrice());
        statement.bindDoubleOrNull(32, model.getPaymentField1Price());
        statement.bindDoubleOrNull(33, model.getPaymentField2Price());
        statement.bindDoubleOrNull(34, model.getPaymentField3Price());
        statement.bindDoubleOrNull(35, model.getPaymentField4Price());
        statement.bindDoubleOrNull(36, model.getDiscount());
        statement.bindDoubleOrNull(37, model.getTotalPrice());
        statement.bindLong(38, model.isFixedPrice() ? 1 : 0);
        statement.bindStringOrNull(39, model.getSignedTotalPrices());
        statement.bindStringOrNull(40, model.getSignedPriceSecCodes());
        statement.bindStringOrNull(41, model.getSignedPriceCreditCards());
        statement.bindNumberOrNull(42, model.getCreatedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getCreatedAt()) : null);
        statement.bindStringOrNull(43, model.getPassengerName());
        statement.bindNumberOrNull(44, model.getStartedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getStartedAt()) : null);
        statement.bindNumberOrNull(45, model.getFinishedAt() != null ? global_typeConverterDateConverter.getDBValue(model.getFinishedAt()) : null);
        statement.bindNumberOrNull(46, model.getRating());
        statement.bindStringOrNull(47, model.getVoucher());
        statement.bindLong(48, model.isScanVoucher() ? 1 : 0);
        statement.bindStringOrNull(49, model.getRecebaakiTransaction());
        statement.bindStringOrNull(50, model.getPaymentField1());
        statement.bindStringOrNull(51, model.getPaymentField2());
        statement.bindStringOrNull(52, model.getPaymentField3());
        statement.bindStringOrNull(53, model.getPaymentField4());
        statement.bindStringOrNull(54, model.getPaymentField4Value());
        statement.bindLong(55, model.isFlagTaximeterActive() ? 1 : 0);
        statement.bindStringOrNull(56, model.getTaximeterVersion());
        statement.bindLong(57, model.isShowJobTaximeter() ? 1 : 0);
        statement.bindLong(58, model.isShowTaximeterPrice() ? 1 : 0);
        statement.bindLong(59, model.isShowTaximeterDistance() ? 1 : 0);
        statement.bindDoubleOrNull(60, model.getStoppedTimeCounterPrice());
        statement.bindNumberOrNull(61, model.getStoppedTimeCounterStart() != null ? global_typeConverterDateConverter.getDBValue(model.getStoppedTimeCounterStart()) : null);
        statement.bindLong(62, model.getStoppedTimeCounterTotal());
        statement.bindLong(63, model.isShowPaymentOnJobOffer() ? 1 : 0);
        statement.bindLong(64, model.isAskKmStart() ? 1 : 0);
        statement.bindLong(65, model.isAskKmFinish() ? 1 : 0);
        statement.bindLong(66, model.isKmHasDecimals() ? 1 : 0);
        statement.bindDoubleOrNull(67, model.getKmStart());
        statement.bindDoubleOrNull(68, model.getKmFinish());
        statement.bindDoubleOrNull(69, model.getKmTotal());
        statement.bindLong(70, model.isBlockEditCost() ? 1 : 0);
        statement.bindDoubleOrNull(71, model.getPricePerKm());
        statement.bindLong(72, model.isAskForecast() ? 1 : 0);
        statement.bindLong(73, model.isShowDestinationAfterPrev() ? 1 : 0);
        statement.bindStringOrNull(74, model.getShowDestination());
        statement.bindLong(75, model.isAskDriverRating() ? 1 : 0);
        statement.bindStringOrNull(76, model.getEtaLabel());
        statement.bindLong(77, model.isShowNotRate() ? 1 : 0);
        statement.bindLong(78, model.isShowFinishPrice() ? 1 : 0);
        statement.bindStringOrNull(79, model.getNavigateOriginType());
        statement.bindStringOrNull(80, model.getNavigateDestType());
        statement.bindLong(81, model.isAskOriginBeforeStart() ? 1 : 0);
        // Index 82 fills WHERE `qru`=?. For a model with qru "A", the row keyed "A" is updated. If
        // the model's qru was changed to "B" after loading, the statement targets "B" and leaves
        // the "A" row as it was.
        statement.bindStringOrNull(82, model.getQru());
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, Job model) {
        statement.bindStringOrNull(1, model.getQru());
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, Job model) {
        // String columns use the cursor's default when the column is absent or NULL.
        model.setQru(cursor.getStringOrDefault("qru"));
        model.setType(cursor.getStringOrDefault("type"));
        model.setQruMessage(cursor.getStringOrDefault("qruMessage"));
        model.setTitle(cursor.getStringOrDefault("title"));
        model.setClient(cursor.getStringOrDefault("client"));
        model.setPaymentType(cursor.getStringOrDefault("paymentType"));
        model.setSelectedPaymentType(cursor.getStringOrDefault("selectedPaymentType"));
        model.setObservation(cursor.getStringOrDefault("observation"));
        model.setCcNumber(cursor.getStringOrDefault("ccNumber"));
        model.setCcCode(cursor.getStringOrDefault("ccCode"));
        model.setCcCodeName(cursor.getStringOrDefault("ccCodeName"));
        // getColumnIndex gives -1 when the cursor has no ccAtive column; both that case and a
        // stored NULL take the else branch.
        int index_ccAtive = cursor.getColumnIndex("ccAtive");
        if (index_ccAtive != -1 && !cursor.isNull(index_ccAtive)) {
            model.setCcAtive(global_typeConverterBooleanConverter.getModelValue(cursor.getInt(index_ccAtive)));
        } else {
            // The else branch passes a null Integer to the converter instead of reading the
            // column, so an absent or NULL ccAtive is whatever the converter returns for null.
            model.setCcAtive(global_typeConverterBooleanConverter.getModelValue((Integer) null));
        }
        // An explicit null default keeps missing or NULL amounts as null Doubles, so 0.0 is never
        // stored in their place.
        model.setDiscountValue(cursor.getDoubleOrDefault("discountValue", null));
        model.setDiscountPercent(cursor.getDoubleOrDefault("discountPercent", null));
        model.setDiscountValue2(cursor.getDoubleOrDefault("discountValue2", null));
        model.setDiscountValue2Label(cursor.getStringOrDefault("discountValue2Label"));
        model.setStatus(cursor.getStringOrDefault("status"));
        model.setLastMessage(cursor.getStringOrDefault("lastMessage"));
        // Primitive flags are read by index only when the column exists and is not NULL. For
        // example, a stored 1 reads as true, while a NULL or an absent column falls to false.
        int index_userConfirmedLastMessage = cursor.getColumnIndex("userConfirmedLastMessage");
        if (index_userConfirmedLastMessage != -1 && !cursor.isNull(index_userConfirmedLastMessage)) {
            model.setUserConfirmedLastMessage(cursor.getBoolean(index_userConfirmedLastMessage));
        } else {
            // A boolean cannot hold null, so false is the fallback whenever the value cannot be
            // read.
            model.setUserConfirmedLastMessage(false);
        }
        int index_askReStart = cursor.getColumnIndex("askReStart");
        if (index_askReStart != -1 && !cursor.isNull(index_askReStart)) {
            model.setAskReStart(cursor.getBoolean(index_askReStart));
        } else {
            model.setAskReStart(false);
        }
        int index_askPwdStart = cursor.getColumnIndex("askPwdStart");
        if (index_askPwdStart != -1 && !cursor.isNull(index_askPwdStart)) {
            model.setAskPwdStart(cursor.getBoolean(index_askPwdStart));
        } else {
            model.setAskPwdStart(false);
        }
        int index_reAndPwdStartValidated = cursor.getColumnIndex("reAndPwdStartValidated");
        if (index_reAndPwdStartValidated != -1 && !cursor.isNull(index_reAndPwdStartValidated)) {
            model.setReAndPwdStartValidated(cursor.getBoolean(index_reAndPwdStartValidated));
        } else {
            model.setReAndPwdStartValidated(false);
        }
        int index_askReFinish = cursor.getColumnIndex("askReFinish");
        if (index_askReFinish != -1 && !cursor.isNull(index_askReFinish)) {
            model.setAskReFinish(cursor.getBoolean(index_askReFinish));
        } else {
            model.setAskReFinish(false);
        }
        int index_askPwdFinish = cursor.getColumnIndex("askPwdFinish");
        if (index_askPwdFinish != -1 && !cursor.isNull(index_askPwdFinish)) {
            model.setAskPwdFinish(cursor.getBoolean(index_askPwdFinish));
        } else {
            model.setAskPwdFinish(false);
        }
        model.setMinPrice(cursor.getDoubleOrDefault("minPrice", null));
        model.setMinPriceWithDiscount(cursor.getDoubleOrDefault("minPriceWithDiscount", null));
        model.setCostOnStart(cursor.getDoubleOrDefault("costOnStart", null));
        model.setCostPerKmFlag1(cursor.getDoubleOrDefault("costPerKmFlag1", null));
        model.setCostPerKmFlag2(cursor.getDoubleOrDefault("costPerKmFlag2", null));
        model.setCostSlowSpeed(cursor.getDoubleOrDefault("costSlowSpeed", null));
        model.setPrice(cursor.getDoubleOrDefault("price", null));
        model.setPaymentField1Price(cursor.getDoubleOrDefault("paymentField1Price", null));
        model.setPaymentField2Price(cursor.getDoubleOrDefault("paymentField2Price", null));
        model.setPaymentField3Price(cursor.getDoubleOrDefault("paymentField3Price", null));
        model.setPaymentField4Price(cursor.getDoubleOrDefault("paymentField4Price", null));
        model.setDiscount(cursor.getDoubleOrDefault("discount", null));
        model.setTotalPrice(cursor.getDoubleOrDefault("totalPrice", null));
        int index_fixedPrice = cursor.getColumnIndex("fixedPrice");
        if (index_fixedPrice != -1 && !cursor.isNull(index_fixedPrice)) {
            model.setFixedPrice(cursor.getBoolean(index_fixedPrice));
        } else {
            model.setFixedPrice(false);
        }
        model.setSignedTotalPrices(cursor.getStringOrDefault("signedTotalPrices"));
        model.setSignedPriceSecCodes(cursor.getStringOrDefault("signedPriceSecCodes"));
        model.setSignedPriceCreditCards(cursor.getStringOrDefault("signedPriceCreditCards"));
        // Dates are rebuilt from the stored Long through the converter. An absent or NULL column
        // passes a null Long, which lets the converter decide the model value.
        int index_createdAt = cursor.getColumnIndex("createdAt");
        if (index_createdAt != -1 && !cursor.isNull(index_createdAt)) {
            model.setCreatedAt(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_createdAt)));
        } else {
            model.setCreatedAt(global_typeConverterDateConverter.getModelValue((Long) null));
        }
        model.setPassengerName(cursor.getStringOrDefault("passengerName"));
        int index_startedAt = cursor.getColumnIndex("startedAt");
        if (index_startedAt != -1 && !cursor.isNull(index_startedAt)) {
            model.setStartedAt(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_startedAt)));
        } else {
            model.setStartedAt(global_typeConverterDateConverter.getModelValue((Long) null));
        }
        int index_finishedAt = cursor.getColumnIndex("finishedAt");
        if (index_finishedAt != -1 && !cursor.isNull(index_finishedAt)) {
            model.setFinishedAt(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_finishedAt)));
        } else {
            model.setFinishedAt(global_typeConverterDateConverter.getModelValue((Long) null));
        }
        // rating keeps null, not 0, when the column is absent or NULL.
        model.setRating(cursor.getIntOrDefault("rating", null));
        model.setVoucher(cursor.getStringOrDefault("voucher"));
        int index_scanVoucher = cursor.getColumnIndex("scanVoucher");
        if (index_scanVoucher != -1 && !cursor.isNull(index_scanVoucher)) {
            model.setScanVoucher(cursor.getBoolean(index_scanVoucher));
        } else {
            model.setScanVoucher(false);
        }
        model.setRecebaakiTransaction(cursor.getStringOrDefault("recebaakiTransaction"));
        model.setPaymentField1(cursor.getStringOrDefault("paymentField1"));
        model.setPaymentField2(cursor.getStringOrDefault("paymentField2"));
        model.setPaymentField3(cursor.getStringOrDefault("paymentField3"));
        model.setPaymentField4(cursor.getStringOrDefault("paymentField4"));
        model.setPaymentField4Value(cursor.getStringOrDefault("paymentField4Value"));
        int index_flagTaximeterActive = cursor.getColumnIndex("flagTaximeterActive");
        if (index_flagTaximeterActive != -1 && !cursor.isNull(index_flagTaximeterActive)) {
            model.setFlagTaximeterActive(cursor.getBoolean(index_flagTaximeterActive));
        } else {
            model.setFlagTaximeterActive(false);
        }
        model.setTaximeterVersion(cursor.getStringOrDefault("taximeterVersion"));
        int index_showJobTaximeter = cursor.getColumnIndex("showJobTaximeter");
        if (index_showJobTaximeter != -1 && !cursor.isNull(index_showJobTaximeter)) {
            model.setShowJobTaximeter(cursor.getBoolean(index_showJobTaximeter));
        } else {
            model.setShowJobTaximeter(false);
        }
        int index_showTaximeterPrice = cursor.getColumnIndex("showTaximeterPrice");
        if (index_showTaximeterPrice != -1 && !cursor.isNull(index_showTaximeterPrice)) {
            model.setShowTaximeterPrice(cursor.getBoolean(index_showTaximeterPrice));
        } else {
            model.setShowTaximeterPrice(false);
        }
        int index_showTaximeterDistance = cursor.getColumnIndex("showTaximeterDistance");
        if (index_showTaximeterDistance != -1 && !cursor.isNull(index_showTaximeterDistance)) {
            model.setShowTaximeterDistance(cursor.getBoolean(index_showTaximeterDistance));
        } else {
            model.setShowTaximeterDistance(false);
        }
        model.setStoppedTimeCounterPrice(cursor.getDoubleOrDefault("stoppedTimeCounterPrice", null));
        int index_stoppedTimeCounterStart = cursor.getColumnIndex("stoppedTimeCounterStart");
        if (index_stoppedTimeCounterStart != -1 && !cursor.isNull(index_stoppedTimeCounterStart)) {
            model.setStoppedTimeCounterStart(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_stoppedTimeCounterStart)));
        } else {
            model.setStoppedTimeCounterStart(global_typeConverterDateConverter.getModelValue((Long) null));
        }
        // No default argument is given here, so an absent or NULL total yields the cursor's own
        // default for longs.
        model.setStoppedTimeCounterTotal(cursor.getLongOrDefault("stoppedTimeCounterTotal"));
        int index_showPaymentOnJobOffer = cursor.getColumnIndex("showPaymentOnJobOffer");
        if (index_showPaymentOnJobOffer != -1 && !cursor.isNull(index_showPaymentOnJobOffer)) {
            model.setShowPaymentOnJobOffer(cursor.getBoolean(index_showPaymentOnJobOffer));
        } else {
            model.setShowPaymentOnJobOffer(false);
        }
        int index_askKmStart = cursor.getColumnIndex("askKmStart");
        if (index_askKmStart != -1 && !cursor.isNull(index_askKmStart)) {
            model.setAskKmStart(cursor.getBoolean(index_askKmStart));
        } else {
            model.setAskKmStart(false);
        }
        int index_askKmFinish = cursor.getColumnIndex("askKmFinish");
        if (index_askKmFinish != -1 && !cursor.isNull(index_askKmFinish)) {
            model.setAskKmFinish(cursor.getBoolean(index_askKmFinish));
        } else {
            model.setAskKmFinish(false);
        }
        int index_kmHasDecimals = cursor.getColumnIndex("kmHasDecimals");
        if (index_kmHasDecimals != -1 && !cursor.isNull(index_kmHasDecimals)) {
            model.setKmHasDecimals(cursor.getBoolean(index_kmHasDecimals));
        } else {
            model.setKmHasDecimals(false);
        }
        // Columns kmStart2 and kmFinish2 feed setKmStart and setKmFinish, mirroring the write
        // side.
        model.setKmStart(cursor.getDoubleOrDefault("kmStart2", null));
        model.setKmFinish(cursor.getDoubleOrDefault("kmFinish2", null));
        model.setKmTotal(cursor.getDoubleOrDefault("kmTotal", null));
        int index_blockEditCost = cursor.getColumnIndex("blockEditCost");
        if (index_blockEditCost != -1 && !cursor.isNull(index_blockEditCost)) {
            model.setBlockEditCost(cursor.getBoolean(index_blockEditCost));
        } else {
            model.setBlockEditCost(false);
        }
        model.setPricePerKm(cursor.getDoubleOrDefault("pricePerKm", null));
        int index_askForecast = cursor.getColumnIndex("askForecast");
        if (index_askForecast != -1 && !cursor.isNull(index_askForecast)) {
            model.setAskForecast(cursor.getBoolean(index_askForecast));
        } else {
            model.setAskForecast(false);
        }
        int index_showDestinationAfterPrev = cursor.getColumnIndex("showDestinationAfterPrev");
        if (index_showDestinationAfterPrev != -1 && !cursor.isNull(index_showDestinationAfterPrev)) {
            model.setShowDestinationAfterPrev(cursor.getBoolean(index_showDestinationAfterPrev));
        } else {
            model.setShowDestinationAfterPrev(false);
        }
        model.setShowDestination(cursor.getStringOrDefault("showDestination"));
        int index_askDriverRating = cursor.getColumnIndex("askDriverRating");
        if (index_askDriverRating != -1 && !cursor.isNull(index_askDriverRating)) {
            model.setAskDriverRating(cursor.getBoolean(index_askDriverRating));
        } else {
            model.setAskDriverRating(false);
        }
        model.setEtaLabel(cursor.getStringOrDefault("etaLabel"));
        int index_showNotRate = cursor.getColumnIndex("showNotRate");
        if (index_showNotRate != -1 && !cursor.isNull(index_showNotRate)) {
            model.setShowNotRate(cursor.getBoolean(index_showNotRate));
        } else {
            model.setShowNotRate(false);
        }
        int index_showFinishPrice = cursor.getColumnIndex("showFinishPrice");
        if (index_showFinishPrice != -1 && !cursor.isNull(index_showFinishPrice)) {
            model.setShowFinishPrice(cursor.getBoolean(index_showFinishPrice));
        } else {
            model.setShowFinishPrice(false);
        }
        model.setNavigateOriginType(cursor.getStringOrDefault("navigateOriginType"));
        model.setNavigateDestType(cursor.getStringOrDefault("navigateDestType"));
        int index_askOriginBeforeStart = cursor.getColumnIndex("askOriginBeforeStart");
        if (index_askOriginBeforeStart != -1 && !cursor.isNull(index_askOriginBeforeStart)) {
            model.setAskOriginBeforeStart(cursor.getBoolean(index_askOriginBeforeStart));
        } else {
            // askOriginBeforeStart is the last column read, matching its last place in the binding
            // order.
            model.setAskOriginBeforeStart(false);
        }
    }

    @Override
    public final boolean exists(Job model, DatabaseWrapper wrapper) {
        return SQLite.selectCountOf()
                .from(Job.class).where(getPrimaryConditionClause(model))
                .hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(Job model) {
        OperatorGroup clause = OperatorGroup.clause();
        // Equality on the model's current qru, so any change to qru before this call changes which
        // row the clause selects.
        clause.and(qru.eq(model.getQru()));
        return clause;
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Plain INSERT with no conflict clause, so a second insert with an existing qru is refused
        // by the primary key and a NULL status or createdAt by the NOT NULL constraints.
        return "INSERT INTO `Job`(`qru`,`type`,`qruMessage`,`title`,`client`,`paymentType`,`selectedPaymentType`,`observation`,`ccNumber`,`ccCode`,`ccCodeName`,`ccAtive`,`discountValue`,`discountPercent`,`discountValue2`,`discountValue2Label`,`status`,`lastMessage`,`userConfirmedLastMessage`,`askReStart`,`askPwdStart`,`reAndPwdStartValidated`,`askReFinish`,`askPwdFinish`,`minPrice`,`minPriceWithDiscount`,`costOnStart`,`costPerKmFlag1`,`costPerKmFlag2`,`costSlowSpeed`,`price`,`paymentField1Price`,`paymentField2Price`,`paymentField3Price`,`paymentField4Price`,`discount`,`totalPrice`,`fixedPrice`,`signedTotalPrices`,`signedPriceSecCodes`,`signedPriceCreditCards`,`createdAt`,`passengerName`,`startedAt`,`finishedAt`,`rating`,`voucher`,`scanVoucher`,`recebaakiTransaction`,`paymentField1`,`paymentField2`,`paymentField3`,`paymentField4`,`paymentField4Value`,`flagTaximeterActive`,`taximeterVersion`,`showJobTaximeter`,`showTaximeterPrice`,`showTaximeterDistance`,`stoppedTimeCounterPrice`,`stoppedTimeCounterStart`,`stoppedTimeCounterTotal`,`showPaymentOnJobOffer`,`askKmStart`,`askKmFinish`,`kmHasDecimals`,`kmStart2`,`kmFinish2`,`kmTotal`,`blockEditCost`,`pricePerKm`,`askForecast`,`showDestinationAfterPrev`,`showDestination`,`askDriverRating`,`etaLabel`,`showNotRate`,`showFinishPrice`,`navigateOriginType`,`navigateDestType`,`askOriginBeforeStart`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // Column types follow the Java types: strings are TEXT, Doubles REAL, and Booleans, Dates,
        // Integers and Longs INTEGER. Because of IF NOT EXISTS, running this against a device that
        // already has the table changes nothing, so a new column here does not reach an existing
        // table through this statement.
        return "CREATE TABLE IF NOT EXISTS `Job`(`qru` TEXT, `type` TEXT, `qruMessage` TEXT, `title` TEXT, `client` TEXT, `paymentType` TEXT, `selectedPaymentType` TEXT, `observation` TEXT, `ccNumber` TEXT, `ccCode` TEXT, `ccCodeName` TEXT, `ccAtive` INTEGER, `discountValue` REAL, `discountPercent` REAL, `discountValue2` REAL, `discountValue2Label` TEXT, `status` TEXT NOT NULL ON CONFLICT FAIL, `lastMessage` TEXT, `userConfirmedLastMessage` INTEGER, `askReStart` INTEGER, `askPwdStart` INTEGER, `reAndPwdStartValidated` INTEGER, `askReFinish` INTEGER, `askPwdFinish` INTEGER, `minPrice` REAL, `minPriceWithDiscount` REAL, `costOnStart` REAL, `costPerKmFlag1` REAL, `costPerKmFlag2` REAL, `costSlowSpeed` REAL, `price` REAL, `paymentField1Price` REAL, `paymentField2Price` REAL, `paymentField3Price` REAL, `paymentField4Price` REAL, `discount` REAL, `totalPrice` REAL, `fixedPrice` INTEGER, `signedTotalPrices` TEXT, `signedPriceSecCodes` TEXT, `signedPriceCreditCards` TEXT, `createdAt` INTEGER NOT NULL ON CONFLICT FAIL, `passengerName` TEXT, `startedAt` INTEGER, `finishedAt` INTEGER, `rating` INTEGER, `voucher` TEXT, `scanVoucher` INTEGER, `recebaakiTransaction` TEXT, `paymentField1` TEXT, `paymentField2` TEXT, `paymentField3` TEXT, `paymentField4` TEXT, `paymentField4Value` TEXT, `flagTaximeterActive` INTEGER, `taximeterVersion` TEXT, `showJobTaximeter` INTEGER, `showTaximeterPrice` INTEGER, `showTaximeterDistance` INTEGER, `stoppedTimeCounterPrice` REAL, `stoppedTimeCounterStart` INTEGER, `stoppedTimeCounterTotal` INTEGER, `showPaymentOnJobOffer` INTEGER, `askKmStart` INTEGER, `askKmFinish` INTEGER, `kmHasDecimals` INTEGER, `kmStart2` REAL, `kmFinish2` REAL, `kmTotal` REAL, `blockEditCost` INTEGER, `pricePerKm` REAL, `askForecast` INTEGER, `showDestinationAfterPrev` INTEGER, `showDestination` TEXT, `askDriverRating` INTEGER, `etaLabel` TEXT, `showNotRate` INTEGER, `showFinishPrice` INTEGER, `navigateOriginType` TEXT, `navigateDestType` TEXT, `askOriginBeforeStart` INTEGER, PRIMARY KEY(`qru`))";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `Job` WHERE `qru`=?";
    }

    @Override
    public final String getTableName() {
        return "`Job`";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // Placeholders 1 to 81 follow the insert column order and the final one is the WHERE key,
        // which gives the 82 indices bindToUpdateStatement uses.
        return "UPDATE `Job` SET `qru`=?,`type`=?,`qruMessage`=?,`title`=?,`client`=?,`paymentType`=?,`selectedPaymentType`=?,`observation`=?,`ccNumber`=?,`ccCode`=?,`ccCodeName`=?,`ccAtive`=?,`discountValue`=?,`discountPercent`=?,`discountValue2`=?,`discountValue2Label`=?,`status`=?,`lastMessage`=?,`userConfirmedLastMessage`=?,`askReStart`=?,`askPwdStart`=?,`reAndPwdStartValidated`=?,`askReFinish`=?,`askPwdFinish`=?,`minPrice`=?,`minPriceWithDiscount`=?,`costOnStart`=?,`costPerKmFlag1`=?,`costPerKmFlag2`=?,`costSlowSpeed`=?,`price`=?,`paymentField1Price`=?,`paymentField2Price`=?,`paymentField3Price`=?,`paymentField4Price`=?,`discount`=?,`totalPrice`=?,`fixedPrice`=?,`signedTotalPrices`=?,`signedPriceSecCodes`=?,`signedPriceCreditCards`=?,`createdAt`=?,`passengerName`=?,`startedAt`=?,`finishedAt`=?,`rating`=?,`voucher`=?,`scanVoucher`=?,`recebaakiTransaction`=?,`paymentField1`=?,`paymentField2`=?,`paymentField3`=?,`paymentField4`=?,`paymentField4Value`=?,`flagTaximeterActive`=?,`taximeterVersion`=?,`showJobTaximeter`=?,`showTaximeterPrice`=?,`showTaximeterDistance`=?,`stoppedTimeCounterPrice`=?,`stoppedTimeCounterStart`=?,`stoppedTimeCounterTotal`=?,`showPaymentOnJobOffer`=?,`askKmStart`=?,`askKmFinish`=?,`kmHasDecimals`=?,`kmStart2`=?,`kmFinish2`=?,`kmTotal`=?,`blockEditCost`=?,`pricePerKm`=?,`askForecast`=?,`showDestinationAfterPrev`=?,`showDestination`=?,`askDriverRating`=?,`etaLabel`=?,`showNotRate`=?,`showFinishPrice`=?,`navigateOriginType`=?,`navigateDestType`=?,`askOriginBeforeStart`=? WHERE `qru`=?";
    }
}
