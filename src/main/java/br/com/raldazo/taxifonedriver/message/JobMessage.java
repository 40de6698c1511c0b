/*
 * Models a job sent to the driver app with the data shown on screen; JobMessage only wraps a
 * JobMessageBody, which the generic Message base reaches through getBody and setBody. The body
 * holds the ride's text, payment, discount, price, taximeter and prompt settings as plain fields
 * with accessors, plus a mutable passenger list. Primitive boolean fields default to false, while
 * Boolean and Double wrapper fields stay null until set, so readers of those must handle null.
 * Only isShowMap computes its result instead of returning a stored field, forcing true in
 * debuggable builds.
 */
package br.com.raldazo.taxifonedriver.message;

import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe que serve de modelo para enviar um job com as informações que serão utilizadas para mostrar na tela.
 */
public class JobMessage extends Message<JobMessage.JobMessageBody> {

    /**
     * A literal rather than getSimpleName(), so renaming the class does not change the tag.
     */
    public static final String TYPE = "JobMessage";

    /**
     * Values named for JobMessageBody.type; setType accepts any string and is not checked against
     * these four constants.
     */
    public static final String JOB_TYPE_NORMAL = "NORMAL";
    public static final String JOB_TYPE_DIRECT = "DIRETO";
    public static final String JOB_TYPE_OFFER = "OFERTA";
    public static final String JOB_TYPE_SILENT = "SILENCIOSO";

    // Contém as informações da corrida
    private JobMessageBody body = new JobMessageBody();

    @Override
    public JobMessageBody getBody() {

        return body;
    }

    @Override
    public void setBody(JobMessageBody body) {

        this.body = body;
    }

    /**
     * Informações da corrida.
     */
    public class JobMessageBody extends MessageBody {

        /**
         * JobMessageBody is an inner, non-static class, so a body can only be built through a
         * JobMessage instance, as the body field initialiser does.
         */
        private String qru;
        private String qruMessage;
        private String title;
        private String type; // Tipo de corrida
        private String observation;  // Contém a observação da corrida
        private String client; // Contém o nome do cliente que solicitou a corrida
        private String voucher;

        /**
         * Boolean wrapper rather than boolean: null means the sender gave no value, distinct from
         * false, and isAskOriginBeforeStart returns it unchanged.
         */
        private Boolean askOriginBeforeStart;

        private String paymentType; // Tipo de pagamento
        private String ccAtive;
        private String ccCode; // Contém o código do cartão de crédito
        private String ccCodeName; // Contém o nome do cartão de crédito
        private String ccNumber; // Contém o número do cartão de crédito
        /**
         * Generic payment slots; only setPaymentField3 returns the body, the other payment setters
         * return void.
         */
        private String paymentField1;
        private String paymentField2;
        private String paymentField3;
        private String paymentField4;
        private String paymentField4Value;

        /**
         * Discounts are kept as strings, not numbers, so any parsing or arithmetic is left to the
         * code that reads them.
         */
        private String discountValue;
        private String discountValue2;
        private String discountValue2Label; // Label do segundo desconto
        private String discountPercent; // Valor do desconto em porcentagem

        /**
         * Prices are Double wrappers, so an unset price is null rather than 0.0; unboxing one into
         * a double without a check throws NullPointerException.
         */
        private Double pricePerKm;
        private boolean blockEditCost;

        /**
         * Starts as an empty ArrayList so addPassenger works on a fresh body; setPassengers
         * replaces the reference, so after setPassengers(null) a later addPassenger throws
         * NullPointerException.
         */
        private List<JobMessagePassenger> passengers = new ArrayList<JobMessagePassenger>();

        /**
         * Stored apart from minPriceWithDiscount; the body never derives one from the other, so a
         * sender must set each one it needs.
         */
        private Double minPrice;

        private Double fixedPrice; // Valor do preço fixo
        private Double minPriceWithDiscount; // Valor do preço mínimo depois de já aplicado o desconto

        /**
         * Primitive with an explicit false default, while its accessors use Boolean; the boxing
         * rules are noted at getHideValues and setHideValues.
         */
        private boolean hideValues = false; // Esconde os valores

        private String labelETA;

        private boolean showJobTaximeter;

        private String showDestination;

        private Boolean showNotRate;
        private Boolean showFinishPrice;

        private Boolean kmHasDecimals; // Indica se o KM tem casas decimais

        // Indica se deve exibir o mapa
        private boolean showMap;

        /**
         * Primitive prompt flags default to false, so any prompt the sender leaves unset stays
         * off.
         */
        private boolean askReFinish;
        private boolean askReStart;
        private boolean askPwdStart;
        private boolean askPwdFinish;

        /**
         * Wrapper Booleans that stay null when the sender omits them, and their getters return
         * that null.
         */
        private Boolean showTaximeterPrice;
        private Boolean showTaximeterDistance;

        /**
         * Navigation types are free strings with no constants in this class; the body returns
         * whatever the sender provided.
         */
        private String navigateOriginType;
        private String navigateDestType;

        /**
         * Appends in call order with no null or duplicate check, so the same passenger added twice
         * appears twice.
         */
        public void addPassenger(JobMessagePassenger passenger) {
            passengers.add(passenger);
        }

        public String getQru() {
            return qru;
        }

        public void setQru(String qru) {
            this.qru = qru;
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

        public String getPaymentType() {
            return paymentType;
        }

        public void setPaymentType(String paymentType) {
            this.paymentType = paymentType;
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

        public String getCcAtive() {
            return ccAtive;
        }

        public void setCcAtive(String ccAtive) {
            this.ccAtive = ccAtive;
        }

        public String getDiscountValue() {
            return discountValue;
        }

        public void setDiscountValue(String discountValue) {
            this.discountValue = discountValue;
        }

        public String getDiscountPercent() {
            return discountPercent;
        }

        public void setDiscountPercent(String discountPercent) {
            this.discountPercent = discountPercent;
        }

        /**
         * Returns the internal list itself, not a copy, so changes made through it are visible in
         * this body.
         */
        public List<JobMessagePassenger> getPassengers() {
            return passengers;
        }

        public void setPassengers(List<JobMessagePassenger> passengers) {
            this.passengers = passengers;
        }

        /**
         * Reads global state through TaxifoneDriverApplication.getInstance(), so the application
         * instance must exist when this runs; the stored flag counts only when isDebuggable() is
         * false, e.g. showMap=false yields false in a release build.
         */
        public boolean isShowMap() { // Em builds de debug o mapa é sempre exibido

            if (TaxifoneDriverApplication.getInstance().isDebuggable())
                return true;
            else
                return showMap;
        }

        /**
         * Stores the flag even in debuggable builds, where isShowMap ignores it.
         */
        public void setShowMap(boolean showMap) {
            this.showMap = showMap;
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

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getClient() {
            return client;
        }

        public void setClient(String client) {
            this.client = client;
        }

        public String getVoucher() {
            return voucher;
        }

        public void setVoucher(String voucher) {
            this.voucher = voucher;
        }

        public Double getFixedPrice() {
            return fixedPrice;
        }

        public void setFixedPrice(Double fixedPrice) {
            this.fixedPrice = fixedPrice;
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

        private boolean flagTaximeterActive;
        private boolean showPaymentOnJobOffer;

        private boolean askKmStart;
        private boolean askKmFinish;

        private boolean scanVoucher;

        public boolean isScanVoucher() {
            return scanVoucher;
        }

        public void setScanVoucher(boolean scanVoucher) {
            this.scanVoucher = scanVoucher;
        }

        public boolean isFlagTaximeterActive() {
            return flagTaximeterActive;
        }

        public void setFlagTaximeterActive(boolean taximeterActive) {
            this.flagTaximeterActive = taximeterActive;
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

        public Double getPricePerKm() {
            return pricePerKm;
        }

        public void setPricePerKm(Double pricePerKm) {
            this.pricePerKm = pricePerKm;
        }

        public boolean getBlockEditCost() {
            return blockEditCost;
        }

        public void setBlockEditCost(boolean blockEditCost) {
            this.blockEditCost = blockEditCost;
        }

        private boolean askForecast;

        public boolean isAskForecast() {
            return askForecast;
        }

        public void setAskForecast(boolean askForecast) {
            this.askForecast = askForecast;
        }

        private boolean askDriverRating;
        /**
         * Boolean wrapper, so null stands for not provided, unlike the primitive askDriverRating,
         * which defaults to false.
         */
        private Boolean showDestinationAfterPrev;

        public boolean isAskDriverRating() {
            return askDriverRating;
        }

        public void setAskDriverRating(boolean askDriverRating) {
            this.askDriverRating = askDriverRating;
        }

        public Boolean getShowDestinationAfterPrev() {
            return showDestinationAfterPrev;
        }

        public void setShowDestinationAfterPrev(Boolean showDestinationAfterPrev) {
            this.showDestinationAfterPrev = showDestinationAfterPrev;
        }

        public Double getMinPrice() {
            return minPrice;
        }

        public void setMinPrice(Double minPrice) {
            this.minPrice = minPrice;
        }

        public boolean isShowJobTaximeter() {
            return showJobTaximeter;
        }

        public void setShowJobTaximeter(boolean showJobTaximeter) {
            this.showJobTaximeter = showJobTaximeter;
        }

        public String getCcCodeName() {
            return ccCodeName;
        }

        public void setCcCodeName(String ccCodeName) {
            this.ccCodeName = ccCodeName;
        }

        /**
         * Returns the same blockEditCost field as getBlockEditCost, so either accessor name yields
         * the same value.
         */
        public boolean isBlockEditCost() {
            return blockEditCost;
        }

        public String getShowDestination() {
            return showDestination;
        }

        public void setShowDestination(String showDestination) {
            this.showDestination = showDestination;
        }

        public String getLabelETA() {
            return labelETA;
        }

        public void setLabelETA(String labelETA) {
            this.labelETA = labelETA;
        }

        public Boolean getShowNotRate() {
            return showNotRate;
        }

        public void setShowNotRate(Boolean showNotRate) {
            this.showNotRate = showNotRate;
        }

        public Boolean getShowFinishPrice() {
            return showFinishPrice;
        }

        public void setShowFinishPrice(Boolean showFinishPrice) {
            this.showFinishPrice = showFinishPrice;
        }

        /**
         * Returns the Boolean wrapper under an is-prefix; it is null when never set, so using it
         * directly in a condition throws NullPointerException on unboxing.
         */
        public Boolean isKmHasDecimals() {
            return kmHasDecimals;
        }

        public void setKmHasDecimals(Boolean kmHasDecimals) {
            this.kmHasDecimals = kmHasDecimals;
        }

        public Double getMinPriceWithDiscount() {
            return minPriceWithDiscount;
        }

        public void setMinPriceWithDiscount(Double minPriceWithDiscount) {
            this.minPriceWithDiscount = minPriceWithDiscount;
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

        public String getPaymentField3() {
            return paymentField3;
        }

        /**
         * Unlike the other setters, returns this so a call can be chained, e.g.
         * body.setPaymentField3("x").setType(JOB_TYPE_NORMAL).
         */
        public JobMessageBody setPaymentField3(String paymentField3) {
            this.paymentField3 = paymentField3;
            return this;
        }

        /**
         * Like isKmHasDecimals, it may return null even though the name suggests a plain boolean.
         */
        public Boolean isAskOriginBeforeStart() {
            return askOriginBeforeStart;
        }

        public void setAskOriginBeforeStart(Boolean askOriginBeforeStart) {
            this.askOriginBeforeStart = askOriginBeforeStart;
        }

        private String taximeterVersion;

        public String getTaximeterVersion() {
            return taximeterVersion;
        }

        public void setTaximeterVersion(String taximeterVersion) {
            this.taximeterVersion = taximeterVersion;
        }

        public String getPaymentField4() {
            return paymentField4;
        }

        public void setPaymentField4(String paymentField4) {
            this.paymentField4 = paymentField4;
        }

        public String getDiscountValue2() {
            return discountValue2;
        }

        public void setDiscountValue2(String discountValue2) {
            this.discountValue2 = discountValue2;
        }

        public String getDiscountValue2Label() {
            return discountValue2Label;
        }

        public void setDiscountValue2Label(String discountValue2Label) {
            this.discountValue2Label = discountValue2Label;
        }

        /**
         * The taximeter cost fields from here on mix types: costOnStart, costPerKmFlag1,
         * costPerKmFlag2 and costSlowSpeed are strings, while stoppedTimeCounterPrice is a Double
         * that can be null.
         */
        private String costOnStart;

        public String getCostOnStart() {
            return costOnStart;
        }

        public void setCostOnStart(String costOnStart) {
            this.costOnStart = costOnStart;
        }

        /**
         * Custo do km dentro da primeira flag do taxímetro.
         */
        private String costPerKmFlag1;

        public String getCostPerKmFlag1() {
            return costPerKmFlag1;
        }

        public void setCostPerKmFlag1(String costPerKmFlag1) {
            this.costPerKmFlag1 = costPerKmFlag1;
        }

        private String costPerKmFlag2;

        /**
         * Custo do km dentro da segunda flag do taxímetro.
         *
         * @return costPerKmFlag2
         */
        public String getCostPerKmFlag2() {
            return costPerKmFlag2;
        }

        public void setCostPerKmFlag2(String costPerKmFlag2) {
            this.costPerKmFlag2 = costPerKmFlag2;
        }

        /**
         * Custo com lentidão.
         */
        private String costSlowSpeed;

        public String getCostSlowSpeed() {
            return costSlowSpeed;
        }

        public void setCostSlowSpeed(String costSlowSpeed) {
            this.costSlowSpeed = costSlowSpeed;
        }

        /**
         * Custo do tempo parado.
         */
        private Double stoppedTimeCounterPrice;

        public Double getStoppedTimeCounterPrice() {
            return stoppedTimeCounterPrice;
        }

        public void setStoppedTimeCounterPrice(Double stoppedTimeCounterPrice) {
            this.stoppedTimeCounterPrice = stoppedTimeCounterPrice;
        }

        /**
         * Informa se exibe o preço no taxímetro.
         */
        public Boolean getShowTaximeterPrice() {

            return showTaximeterPrice;
        }

        public void setShowTaximeterPrice(Boolean showTaximeterPrice) {

            this.showTaximeterPrice = showTaximeterPrice;
        }

        /**
         * Informa se exibe a distância percorrida no taxímetro.
         */
        public Boolean getShowTaximeterDistance() {

            return showTaximeterDistance;
        }

        public void setShowTaximeterDistance(Boolean showTaximeterDistance) {

            this.showTaximeterDistance = showTaximeterDistance;
        }

        /**
         * Autoboxes the primitive field, so it never returns null; it returns false unless
         * setHideValues(true) was called.
         */
        public Boolean getHideValues() {
            return hideValues;
        }

        /**
         * Unboxes the argument into the primitive field, so passing null throws
         * NullPointerException; callers must pass a non-null Boolean.
         */
        public void setHideValues(Boolean hideValues) {
            this.hideValues = hideValues;
        }

        public String getPaymentField4Value() {
            return paymentField4Value;
        }

        /**
         * Stored independently of paymentField4; setting one leaves the other unchanged.
         */
        public void setPaymentField4Value(String paymentField4Value) {
            this.paymentField4Value = paymentField4Value;
        }
    }

}
