/*
 * Besides its stored columns, Job carries three kinds of logic over its own fields: checks of
 * payment-type codes, a stopped-time counter whose clock readings come from the caller as server
 * dates, and the signed-price lists, which live as JSON text in three String columns. Each add
 * method reads its whole list from the column, appends one entry and writes the text back, so the
 * column is the only state. None of these methods calls save; a caller must save the model for
 * changes to reach the table, and findByQru reads them back by key. Prices are matched to the
 * whole cent.
 */
package br.com.raldazo.taxifonedriver.entity;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import br.com.raldazo.taxifonedriver.util.MathUtil;
import br.com.raldazo.taxifonedriver.util.StringUtil;
import br.com.raldazo.taxifonedriver.valueobject.CreditCard;
import br.com.raldazo.taxifonedriver.valueobject.PriceCreditCard;

/**
 * A ride offered to or run by the driver, stored in the `Job` table (key qru) through Job_Table.
 * status and createdAt must be set before the first save (NOT NULL columns); createdAt starts as
 * the moment the object is created.
 *
 * Payment types are the codes the dispatch server sends in paymentType: "CRD" typed card (the
 * driver types the passenger's card), "CRP" pre-registered card (the passenger confirms with the
 * card's security code), "PPL" PayPal, "RBK" Recebaaki terminal, "VCH" voucher, "CMB" Coobras
 * Mobile (the passenger's CPF is asked at the finish). Any other code (for example "DIN", cash)
 * needs no extra step. Codes are compared ignoring case.
 *
 * Stopped-time counter: stoppedTimeCounterPrice is the price of one hour of stopped time, charged
 * in proportion to the time counted (30.00 per hour and 10 minutes stopped give 5.00). The counter
 * is offered only when that price is above zero. stoppedTimeCounterStart holds the start of the
 * period being counted (null when stopped) and stoppedTimeCounterTotal the milliseconds of the
 * periods already closed.
 *
 * Signed prices: the prices the passenger confirmed (RE/password, security code or card) are kept
 * as JSON lists in signedTotalPrices (numbers), signedPriceSecCodes ({price, secCode}) and
 * signedPriceCreditCards ({price, creditCard}).
 */
public class Job extends BaseModel {

    private static final String TAG = "Job";

    /**
     * Each code is compared with the trimmed payment type ignoring case, so " crd " matches CRD.
     */
    private static final String PAYMENT_TYPE_CARD_TYPED = "CRD";
    private static final String PAYMENT_TYPE_CARD_PRE = "CRP";
    private static final String PAYMENT_TYPE_PAYPAL = "PPL";
    private static final String PAYMENT_TYPE_RECEBAAKI = "RBK";
    private static final String PAYMENT_TYPE_VOUCHER = "VCH";
    private static final String PAYMENT_TYPE_COOBRAS_MOBILE = "CMB";

    /**
     * Statuses of a ride accepted by the driver and not yet finished or cancelled.
     */
    private static final List<String> STATUS_IN_PROGRESS = Arrays.asList("Aceita", "Previsao", "No Local", "Iniciada");

    /**
     * 3,600,000 milliseconds; stoppedTimeCalculatePrice divides the counted milliseconds by it to
     * get hours.
     */
    private static final long MILLIS_PER_HOUR = 60L * 60L * 1000L;

    /**
     * One Gson instance serves every read and write of the signed lists; Gson objects are
     * thread-safe and keep no per-call state.
     */
    private static final Gson GSON = new Gson();

    private String qru;
    private String type;
    private String qruMessage;
    private String title;
    private String client;
    private String paymentType;
    private String selectedPaymentType;
    private String observation;
    private String ccNumber;
    private String ccCode;
    private String ccCodeName;
    /**
     * Boxed, so it may be null; canPayWithCardTyped counts null as not active.
     */
    private Boolean ccAtive;
    private Double discountValue;
    private Double discountPercent;
    private Double discountValue2;
    private String discountValue2Label;
    private String status;
    private String lastMessage;
    private boolean userConfirmedLastMessage;
    private boolean askReStart;
    private boolean askPwdStart;
    private boolean reAndPwdStartValidated;
    private boolean askReFinish;
    private boolean askPwdFinish;
    private Double minPrice;
    private Double minPriceWithDiscount;
    private Double costOnStart;
    private Double costPerKmFlag1;
    private Double costPerKmFlag2;
    private Double costSlowSpeed;
    private Double price;
    private Double paymentField1Price;
    private Double paymentField2Price;
    private Double paymentField3Price;
    private Double paymentField4Price;
    private Double discount;
    private Double totalPrice;
    private boolean fixedPrice;
    /**
     * Raw JSON array of numbers, read only through fromJsonList, where null or empty text means an
     * empty list.
     */
    private String signedTotalPrices;
    /**
     * JSON array of objects named after the fields of PriceSecCode, price and secCode.
     */
    private String signedPriceSecCodes;
    /**
     * JSON array of PriceCreditCard objects, newest last, as addToSignedPriceCreditCards appends.
     */
    private String signedPriceCreditCards;
    /**
     * Set in the constructor, so a new job meets the NOT NULL column without a setter call.
     */
    private Date createdAt;
    private String passengerName;
    private Date startedAt;
    private Date finishedAt;
    private Integer rating;
    private String voucher;
    private boolean scanVoucher;
    private String recebaakiTransaction;
    private String paymentField1;
    private String paymentField2;
    private String paymentField3;
    private String paymentField4;
    private String paymentField4Value;
    private boolean flagTaximeterActive;
    private String taximeterVersion;
    private boolean showJobTaximeter;
    private boolean showTaximeterPrice;
    private boolean showTaximeterDistance;
    private Double stoppedTimeCounterPrice;
    /**
     * Null whenever the counter is stopped; isStoppedTimeCounterStarted reads only this field.
     */
    private Date stoppedTimeCounterStart;
    /**
     * Primitive, so it starts at 0 and is never null; only stoppedTimeCounterStop and its setter
     * change it.
     */
    private long stoppedTimeCounterTotal;
    private boolean showPaymentOnJobOffer;
    private boolean askKmStart;
    private boolean askKmFinish;
    private boolean kmHasDecimals;
    /**
     * Column `kmStart2`.
     */
    private Double kmStart;
    /**
     * Column `kmFinish2`.
     */
    private Double kmFinish;
    private Double kmTotal;
    private boolean blockEditCost;
    private Double pricePerKm;
    private boolean askForecast;
    private boolean showDestinationAfterPrev;
    private String showDestination;
    private boolean askDriverRating;
    private String etaLabel;
    private boolean showNotRate;
    private boolean showFinishPrice;
    private String navigateOriginType;
    private String navigateDestType;
    private boolean askOriginBeforeStart;

    public Job() {
        createdAt = new Date();
    }

    /**
     * The stored job with this qru, or null.
     */
    public static Job findByQru(String qru) {
        // A null key returns null without running a query.
        if (qru == null) {
            return null;
        }
        // querySingle gives the first matching row or null; with qru as the key there is at most
        // one.
        return SQLite.select().from(Job.class).where(Job_Table.qru.eq(qru)).querySingle();
    }

    /**
     * True while the ride is accepted and not yet finished: Aceita, Previsao, No Local or Iniciada.
     */
    public boolean isInProgress() {
        // An exact, case-sensitive match, unlike the payment codes: "aceita", or "Iniciada" with a
        // trailing space, is not in progress.
        return status != null && STATUS_IN_PROGRESS.contains(status);
    }

    private static boolean isPaymentType(String paymentType, String code) {
        // Example: paymentType " Crp " trims to "Crp", which equalsIgnoreCase matches to CRP; a
        // null type matches no code.
        return paymentType != null && code.equalsIgnoreCase(paymentType.trim());
    }

    public static boolean isPaymentTypeCardTyped(String paymentType) {
        return isPaymentType(paymentType, PAYMENT_TYPE_CARD_TYPED);
    }

    public static boolean isPaymentTypeCardPre(String paymentType) {
        return isPaymentType(paymentType, PAYMENT_TYPE_CARD_PRE);
    }

    public static boolean isPaymentTypePaypal(String paymentType) {
        return isPaymentType(paymentType, PAYMENT_TYPE_PAYPAL);
    }

    public static boolean isPaymentTypeRecebaaki(String paymentType) {
        return isPaymentType(paymentType, PAYMENT_TYPE_RECEBAAKI);
    }

    public static boolean isPaymentTypeVoucher(String paymentType) {
        return isPaymentType(paymentType, PAYMENT_TYPE_VOUCHER);
    }

    public static boolean isPaymentTypeCoobrasMobile(String paymentType) {
        return isPaymentType(paymentType, PAYMENT_TYPE_COOBRAS_MOBILE);
    }

    /**
     * The driver may charge a typed card when the dispatch marks card payment active for the ride
     * (ccAtive).
     */
    public static boolean canPayWithCardTyped(Job job) {
        // Boolean.TRUE.equals turns a null ccAtive into false; the job itself must not be null.
        return Boolean.TRUE.equals(job.isCcAtive());
    }

    /**
     * The stopped-time counter is offered when the ride has a price for stopped time.
     */
    public boolean showStoppedTimeCounter() {
        // Null, zero or a negative price hides the counter and makes stoppedTimeCalculatePrice
        // return 0.
        return stoppedTimeCounterPrice != null && stoppedTimeCounterPrice > 0;
    }

    public boolean isStoppedTimeCounterStarted() {
        return stoppedTimeCounterStart != null;
    }

    /**
     * Starts counting at serverDate. A counter already running keeps its start.
     */
    public void stoppedTimeCounterStart(Date serverDate) {
        // Keeping the old start means a repeated start call cannot drop the time already running.
        if (!isStoppedTimeCounterStarted()) {
            stoppedTimeCounterStart = serverDate;
        }
    }

    /**
     * Adds the time from the start to serverDate to the total and stops the counter. Does nothing
     * when the counter is not running.
     */
    public void stoppedTimeCounterStop(Date serverDate) {
        if (isStoppedTimeCounterStarted()) {
            // The open period is added before the start is cleared; clearing first would lose it,
            // since getStoppedTimeTotalUntil reads the start. Example: a total of 600000 and a
            // start two minutes before serverDate leave a total of 720000.
            stoppedTimeCounterTotal = getStoppedTimeTotalUntil(serverDate);
            stoppedTimeCounterStart = null;
        }
    }

    /**
     * Milliseconds of stopped time: the closed periods plus, while the counter runs, the time from
     * its start to serverDate. A null date counts only the closed periods.
     */
    public long getStoppedTimeTotalUntil(Date serverDate) {
        // Starts from the closed periods, so a stopped counter returns exactly the stored total.
        long total = stoppedTimeCounterTotal;
        if (stoppedTimeCounterStart != null && serverDate != null) {
            // Math.max keeps a serverDate earlier than the start from lowering the total; such a
            // period adds 0.
            total += Math.max(0L, serverDate.getTime() - stoppedTimeCounterStart.getTime());
        }
        return total;
    }

    /**
     * Price of the stopped time up to serverDate (null: the closed periods only), rounded to
     * cents; 0 when the ride has no stopped-time price.
     */
    public double stoppedTimeCalculatePrice(Date serverDate) {
        // Checked first so a null price never reaches the multiplication below, where unboxing it
        // would fail.
        if (!showStoppedTimeCounter()) {
            return 0D;
        }
        // Example: 45 minutes are 2,700,000 ms, or 0.75 h; at 20.00 per hour the price is 15.00.
        double hours = (double) getStoppedTimeTotalUntil(serverDate) / MILLIS_PER_HOUR;
        return MathUtil.round(stoppedTimeCounterPrice * hours, 2);
    }

    /**
     * True when the ride has a percent or a fixed discount.
     */
    public boolean hasDiscount() {
        // Any nonzero value counts, negative ones included; a zero or null field is no discount.
        return (discountPercent != null && discountPercent != 0) || (discountValue != null && discountValue != 0);
    }

    /**
     * No voucher yet: null, blank or "0".
     */
    public boolean isVoucherEmpty() {
        // "0" is compared after trimming, so " 0 " is empty, but "00" counts as a voucher.
        return voucher == null || voucher.trim().isEmpty() || voucher.trim().equals("0");
    }

    /**
     * The total price less the second discount (when positive), never below 0.
     */
    public double getTotalPriceWithDiscount2() {
        // A null total counts as 0, so the result is then 0 whatever the discount.
        double total = totalPrice != null ? totalPrice : 0D;
        // A zero or negative second discount is ignored. Example: 42.50 less 2.50 gives 40.00;
        // 25.00 less 30.00 would be -5.00 and is raised to 0.
        if (discountValue2 != null && discountValue2 > 0) {
            total = total - discountValue2;
        }
        return MathUtil.round(Math.max(total, 0D), 2);
    }

    /**
     * Records that the passenger confirmed this price (with RE and/or password).
     */
    public void addToSignedTotalPrices(Double price) {
        // A null price leaves the list untouched.
        if (price == null) {
            return;
        }
        // A column that fails to parse comes back empty, so the write below replaces the old text
        // with a list holding only this price.
        List<Double> prices = fromJsonList(signedTotalPrices, Double[].class);
        prices.add(price);
        // Example: a null column and price 25.5 store "[25.5]"; a second call with 30.0 stores
        // "[25.5,30.0]".
        signedTotalPrices = GSON.toJson(prices);
    }

    /**
     * Records that the passenger confirmed this price with the card's security code.
     */
    public void addToSignedPriceSecCodes(Double price, String secCode) {
        if (price == null) {
            return;
        }
        List<PriceSecCode> priceSecCodes = fromJsonList(signedPriceSecCodes, PriceSecCode[].class);
        // secCode is stored as given; Gson leaves out null fields by default, so a null code
        // writes only the price.
        priceSecCodes.add(new PriceSecCode(price, secCode));
        signedPriceSecCodes = GSON.toJson(priceSecCodes);
    }

    /**
     * Records that this price is charged to the card.
     */
    public void addToSignedPriceCreditCards(Double price, CreditCard creditCard) {
        if (price == null) {
            return;
        }
        List<PriceCreditCard> priceCreditCards = fromJsonList(signedPriceCreditCards, PriceCreditCard[].class);
        // Appended last, which makes it the card getPriceCreditCard returns for this price.
        priceCreditCards.add(new PriceCreditCard(price, creditCard));
        signedPriceCreditCards = GSON.toJson(priceCreditCards);
    }

    /**
     * True when the price (to the cent) is in any of the three signed lists.
     */
    public boolean isPriceSigned(Double price) {
        if (price == null) {
            return false;
        }
        // The lists are checked in order, total prices, security codes, then cards, and the first
        // match returns; each pass parses its column again.
        for (Double signedPrice : fromJsonList(signedTotalPrices, Double[].class)) {
            if (samePrice(signedPrice, price)) {
                return true;
            }
        }
        for (PriceSecCode priceSecCode : fromJsonList(signedPriceSecCodes, PriceSecCode[].class)) {
            if (samePrice(priceSecCode.price, price)) {
                return true;
            }
        }
        // The card list is searched last, through getPriceCreditCard, which parses its own column.
        return getPriceCreditCard(price) != null;
    }

    /**
     * The card most recently recorded for this price (to the cent), or null.
     */
    public PriceCreditCard getPriceCreditCard(Double totalPrice) {
        if (totalPrice == null) {
            return null;
        }
        List<PriceCreditCard> priceCreditCards = fromJsonList(signedPriceCreditCards, PriceCreditCard[].class);
        // Walking from the end returns the newest card when the same price was recorded more than
        // once.
        for (int i = priceCreditCards.size() - 1; i >= 0; i--) {
            if (samePrice(priceCreditCards.get(i).getPrice(), totalPrice)) {
                return priceCreditCards.get(i);
            }
        }
        return null;
    }

    private static boolean samePrice(Double a, Double b) {
        // Both sides are rounded to whole cents: 12.3 and 12.30000001 both give 1230 and match,
        // while 12.30 and 12.31 do not. A null on either side never matches.
        return a != null && b != null && Math.round(a * 100) == Math.round(b * 100);
    }

    private static <T> List<T> fromJsonList(String json, Class<T[]> arrayType) {
        // An ArrayList, since the add methods append to the result; a fixed-size list would reject
        // that.
        List<T> list = new ArrayList<>();
        // Null or empty text, as StringUtil.isNullOrEmpty judges it, gives the empty list without
        // parsing.
        if (StringUtil.isNullOrEmpty(json)) {
            return list;
        }
        try {
            T[] items = GSON.fromJson(json, arrayType);
            // Gson returns null for the text null, which leaves the list empty.
            if (items != null) {
                Collections.addAll(list, items);
            }
        } catch (JsonParseException e) {
            Log.w(TAG, "lista de preços assinados inválida: " + json, e);
        }
        return list;
    }

    /**
     * A price confirmed with a card's security code.
     */
    private static class PriceSecCode {
        /**
         * Gson writes and reads these by field name, so renaming price or secCode would stop text
         * already stored from being read back.
         */
        private Double price;
        private String secCode;

        PriceSecCode(Double price, String secCode) {
            this.price = price;
            this.secCode = secCode;
        }
    }

    public String getQru() {
        return qru;
    }

    public void setQru(String qru) {
        this.qru = qru;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getQruMessage() {
        return qruMessage;
    }

    public void setQruMessage(String qruMessage) {
        this.qruMessage = qruMessage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getSelectedPaymentType() {
        return selectedPaymentType;
    }

    public void setSelectedPaymentType(String selectedPaymentType) {
        this.selectedPaymentType = selectedPaymentType;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public String getCcNumber() {
        return ccNumber;
    }

    public void setCcNumber(String ccNumber) {
        this.ccNumber = ccNumber;
    }

    public String getCcCode() {
        return ccCode;
    }

    public void setCcCode(String ccCode) {
        this.ccCode = ccCode;
    }

    public String getCcCodeName() {
        return ccCodeName;
    }

    public void setCcCodeName(String ccCodeName) {
        this.ccCodeName = ccCodeName;
    }

    /**
     * May be null; canPayWithCardTyped treats null as false.
     */
    public Boolean isCcAtive() {
        return ccAtive;
    }

    public void setCcAtive(Boolean ccAtive) {
        this.ccAtive = ccAtive;
    }

    public Double getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(Double discountValue) {
        this.discountValue = discountValue;
    }

    public Double getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(Double discountPercent) {
        this.discountPercent = discountPercent;
    }

    public Double getDiscountValue2() {
        return discountValue2;
    }

    public void setDiscountValue2(Double discountValue2) {
        this.discountValue2 = discountValue2;
    }

    public String getDiscountValue2Label() {
        return discountValue2Label;
    }

    public void setDiscountValue2Label(String discountValue2Label) {
        this.discountValue2Label = discountValue2Label;
    }

    public String getStatus() {
        return status;
    }

    /**
     * isInProgress compares this text exactly, so it must match the status names in case and
     * spacing.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public boolean isUserConfirmedLastMessage() {
        return userConfirmedLastMessage;
    }

    public void setUserConfirmedLastMessage(boolean userConfirmedLastMessage) {
        this.userConfirmedLastMessage = userConfirmedLastMessage;
    }

    public boolean isAskReStart() {
        return askReStart;
    }

    public void setAskReStart(boolean askReStart) {
        this.askReStart = askReStart;
    }

    public boolean isAskPwdStart() {
        return askPwdStart;
    }

    public void setAskPwdStart(boolean askPwdStart) {
        this.askPwdStart = askPwdStart;
    }

    public boolean isReAndPwdStartValidated() {
        return reAndPwdStartValidated;
    }

    public void setReAndPwdStartValidated(boolean reAndPwdStartValidated) {
        this.reAndPwdStartValidated = reAndPwdStartValidated;
    }

    public boolean isAskReFinish() {
        return askReFinish;
    }

    public void setAskReFinish(boolean askReFinish) {
        this.askReFinish = askReFinish;
    }

    public boolean isAskPwdFinish() {
        return askPwdFinish;
    }

    public void setAskPwdFinish(boolean askPwdFinish) {
        this.askPwdFinish = askPwdFinish;
    }

    public Double getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(Double minPrice) {
        this.minPrice = minPrice;
    }

    public Double getMinPriceWithDiscount() {
        return minPriceWithDiscount;
    }

    public void setMinPriceWithDiscount(Double minPriceWithDiscount) {
        this.minPriceWithDiscount = minPriceWithDiscount;
    }

    public Double getCostOnStart() {
        return costOnStart;
    }

    public void setCostOnStart(Double costOnStart) {
        this.costOnStart = costOnStart;
    }

    public Double getCostPerKmFlag1() {
        return costPerKmFlag1;
    }

    public void setCostPerKmFlag1(Double costPerKmFlag1) {
        this.costPerKmFlag1 = costPerKmFlag1;
    }

    public Double getCostPerKmFlag2() {
        return costPerKmFlag2;
    }

    public void setCostPerKmFlag2(Double costPerKmFlag2) {
        this.costPerKmFlag2 = costPerKmFlag2;
    }

    public Double getCostSlowSpeed() {
        return costSlowSpeed;
    }

    public void setCostSlowSpeed(Double costSlowSpeed) {
        this.costSlowSpeed = costSlowSpeed;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getPaymentField1Price() {
        return paymentField1Price;
    }

    public void setPaymentField1Price(Double paymentField1Price) {
        this.paymentField1Price = paymentField1Price;
    }

    public Double getPaymentField2Price() {
        return paymentField2Price;
    }

    public void setPaymentField2Price(Double paymentField2Price) {
        this.paymentField2Price = paymentField2Price;
    }

    public Double getPaymentField3Price() {
        return paymentField3Price;
    }

    public void setPaymentField3Price(Double paymentField3Price) {
        this.paymentField3Price = paymentField3Price;
    }

    public Double getPaymentField4Price() {
        return paymentField4Price;
    }

    public void setPaymentField4Price(Double paymentField4Price) {
        this.paymentField4Price = paymentField4Price;
    }

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public Double getTotalPrice() {
        return totalPrice;
    }

    /**
     * getTotalPriceWithDiscount2 reads a null total as 0.
     */
    public void setTotalPrice(Double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public boolean isFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(boolean fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public String getSignedTotalPrices() {
        return signedTotalPrices;
    }

    /**
     * Replaces the whole list; text that is not a JSON array of numbers is read as empty by the
     * signed-price methods.
     */
    public void setSignedTotalPrices(String signedTotalPrices) {
        this.signedTotalPrices = signedTotalPrices;
    }

    public String getSignedPriceSecCodes() {
        return signedPriceSecCodes;
    }

    public void setSignedPriceSecCodes(String signedPriceSecCodes) {
        this.signedPriceSecCodes = signedPriceSecCodes;
    }

    public String getSignedPriceCreditCards() {
        return signedPriceCreditCards;
    }

    public void setSignedPriceCreditCards(String signedPriceCreditCards) {
        this.signedPriceCreditCards = signedPriceCreditCards;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Null breaks the NOT NULL rule the class comment states for this column.
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public Date getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public String getVoucher() {
        return voucher;
    }

    /**
     * isVoucherEmpty treats null, blank and "0" as no voucher.
     */
    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public boolean isScanVoucher() {
        return scanVoucher;
    }

    public void setScanVoucher(boolean scanVoucher) {
        this.scanVoucher = scanVoucher;
    }

    public String getRecebaakiTransaction() {
        return recebaakiTransaction;
    }

    public void setRecebaakiTransaction(String recebaakiTransaction) {
        this.recebaakiTransaction = recebaakiTransaction;
    }

    public String getPaymentField1() {
        return paymentField1;
    }

    public void setPaymentField1(String paymentField1) {
        this.paymentField1 = paymentField1;
    }

    public String getPaymentField2() {
        return paymentField2;
    }

    public void setPaymentField2(String paymentField2) {
        this.paymentField2 = paymentField2;
    }

    public String getPaymentField3() {
        return paymentField3;
    }

    public void setPaymentField3(String paymentField3) {
        this.paymentField3 = paymentField3;
    }

    public String getPaymentField4() {
        return paymentField4;
    }

    public void setPaymentField4(String paymentField4) {
        this.paymentField4 = paymentField4;
    }

    public String getPaymentField4Value() {
        return paymentField4Value;
    }

    public void setPaymentField4Value(String paymentField4Value) {
        this.paymentField4Value = paymentField4Value;
    }

    public boolean isFlagTaximeterActive() {
        return flagTaximeterActive;
    }

    /**
     * TaximeterService resumes a metered ride after a restart only when this is true.
     */
    public void setFlagTaximeterActive(boolean flagTaximeterActive) {
        this.flagTaximeterActive = flagTaximeterActive;
    }

    public String getTaximeterVersion() {
        return taximeterVersion;
    }

    /**
     * When resuming, TaximeterService skips a ride whose version is "2" and treats any other
     * value, null included, as version 1.
     */
    public void setTaximeterVersion(String taximeterVersion) {
        this.taximeterVersion = taximeterVersion;
    }

    public boolean isShowJobTaximeter() {
        return showJobTaximeter;
    }

    public void setShowJobTaximeter(boolean showJobTaximeter) {
        this.showJobTaximeter = showJobTaximeter;
    }

    public boolean isShowTaximeterPrice() {
        return showTaximeterPrice;
    }

    public void setShowTaximeterPrice(boolean showTaximeterPrice) {
        this.showTaximeterPrice = showTaximeterPrice;
    }

    public boolean isShowTaximeterDistance() {
        return showTaximeterDistance;
    }

    public void setShowTaximeterDistance(boolean showTaximeterDistance) {
        this.showTaximeterDistance = showTaximeterDistance;
    }

    public Double getStoppedTimeCounterPrice() {
        return stoppedTimeCounterPrice;
    }

    /**
     * Null or a value not above 0 hides the counter and gives a stopped-time price of 0.
     */
    public void setStoppedTimeCounterPrice(Double stoppedTimeCounterPrice) {
        this.stoppedTimeCounterPrice = stoppedTimeCounterPrice;
    }

    public Date getStoppedTimeCounterStart() {
        return stoppedTimeCounterStart;
    }

    /**
     * Sets the start directly, without the keep-running rule of stoppedTimeCounterStart(Date);
     * null stops the counter without adding the open period to the total.
     */
    public void setStoppedTimeCounterStart(Date stoppedTimeCounterStart) {
        this.stoppedTimeCounterStart = stoppedTimeCounterStart;
    }

    public long getStoppedTimeCounterTotal() {
        return stoppedTimeCounterTotal;
    }

    /**
     * Replaces the closed-period total, in milliseconds, as getStoppedTimeTotalUntil adds to it.
     */
    public void setStoppedTimeCounterTotal(long stoppedTimeCounterTotal) {
        this.stoppedTimeCounterTotal = stoppedTimeCounterTotal;
    }

    public boolean isShowPaymentOnJobOffer() {
        return showPaymentOnJobOffer;
    }

    public void setShowPaymentOnJobOffer(boolean showPaymentOnJobOffer) {
        this.showPaymentOnJobOffer = showPaymentOnJobOffer;
    }

    public boolean isAskKmStart() {
        return askKmStart;
    }

    public void setAskKmStart(boolean askKmStart) {
        this.askKmStart = askKmStart;
    }

    public boolean isAskKmFinish() {
        return askKmFinish;
    }

    public void setAskKmFinish(boolean askKmFinish) {
        this.askKmFinish = askKmFinish;
    }

    public boolean isKmHasDecimals() {
        return kmHasDecimals;
    }

    public void setKmHasDecimals(boolean kmHasDecimals) {
        this.kmHasDecimals = kmHasDecimals;
    }

    public Double getKmStart() {
        return kmStart;
    }

    public void setKmStart(Double kmStart) {
        this.kmStart = kmStart;
    }

    public Double getKmFinish() {
        return kmFinish;
    }

    public void setKmFinish(Double kmFinish) {
        this.kmFinish = kmFinish;
    }

    public Double getKmTotal() {
        return kmTotal;
    }

    /**
     * Stored as given; nothing in this class derives it from kmStart and kmFinish.
     */
    public void setKmTotal(Double kmTotal) {
        this.kmTotal = kmTotal;
    }

    public boolean isBlockEditCost() {
        return blockEditCost;
    }

    public void setBlockEditCost(boolean blockEditCost) {
        this.blockEditCost = blockEditCost;
    }

    public Double getPricePerKm() {
        return pricePerKm;
    }

    public void setPricePerKm(Double pricePerKm) {
        this.pricePerKm = pricePerKm;
    }

    public boolean isAskForecast() {
        return askForecast;
    }

    public void setAskForecast(boolean askForecast) {
        this.askForecast = askForecast;
    }

    public boolean isShowDestinationAfterPrev() {
        return showDestinationAfterPrev;
    }

    public void setShowDestinationAfterPrev(boolean showDestinationAfterPrev) {
        this.showDestinationAfterPrev = showDestinationAfterPrev;
    }

    public String getShowDestination() {
        return showDestination;
    }

    public void setShowDestination(String showDestination) {
        this.showDestination = showDestination;
    }

    public boolean isAskDriverRating() {
        return askDriverRating;
    }

    public void setAskDriverRating(boolean askDriverRating) {
        this.askDriverRating = askDriverRating;
    }

    public String getEtaLabel() {
        return etaLabel;
    }

    public void setEtaLabel(String etaLabel) {
        this.etaLabel = etaLabel;
    }

    public boolean isShowNotRate() {
        return showNotRate;
    }

    public void setShowNotRate(boolean showNotRate) {
        this.showNotRate = showNotRate;
    }

    public boolean isShowFinishPrice() {
        return showFinishPrice;
    }

    public void setShowFinishPrice(boolean showFinishPrice) {
        this.showFinishPrice = showFinishPrice;
    }

    public String getNavigateOriginType() {
        return navigateOriginType;
    }

    public void setNavigateOriginType(String navigateOriginType) {
        this.navigateOriginType = navigateOriginType;
    }

    public String getNavigateDestType() {
        return navigateDestType;
    }

    public void setNavigateDestType(String navigateDestType) {
        this.navigateDestType = navigateDestType;
    }

    public boolean isAskOriginBeforeStart() {
        return askOriginBeforeStart;
    }

    public void setAskOriginBeforeStart(boolean askOriginBeforeStart) {
        this.askOriginBeforeStart = askOriginBeforeStart;
    }
}
