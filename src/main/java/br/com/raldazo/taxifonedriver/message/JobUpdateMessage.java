/*
 * Carries a job change in one wide body in which each exchange fills only the fields it needs. The
 * rest stay null, and Gson's default drops null fields, so the JSON holds only what was set. The
 * device builds it through the two constructors or the setters before sending. Fields the server
 * fills are read through getters, while rating and forecastTime, which have no accessor, are
 * written only by the first constructor. The body is created with the message, so getBody is
 * non-null unless setBody replaced it with null.
 */
package br.com.raldazo.taxifonedriver.message;

/**
 * A change of a job. Sent by the device (status changes, forecast, finish with prices and payment) and
 * by the server, either as the reply to the device's update (header messageOriginId set, with success and
 * message) or pushed on its own (status, payment, passengers, destination and other changes).
 */
public class JobUpdateMessage extends Message<JobUpdateMessage.JobUpdateMessageBody> {

    /**
     * Created eagerly so that both constructors can assign body fields directly.
     */
    private JobUpdateMessageBody body = new JobUpdateMessageBody();

    public JobUpdateMessage() {
    }

    /**
     * Status, forecast or finish update. Every argument is boxed, so passing null for
     * forecastTime, price, totalPrice or rating leaves that key out; timeoutTime stays null. For
     * example, (qru, status, 12, null, null, null) sends only qru, status and forecastTime.
     */
    public JobUpdateMessage(String qru, String status, Integer forecastTime, Double price, Double totalPrice, Integer rating) {
        body.qru = qru;
        body.status = status;
        body.forecastTime = forecastTime;
        body.price = price;
        body.totalPrice = totalPrice;
        body.rating = rating;
    }

    /**
     * The int is boxed into timeoutTime, so the key is always present, even as 0. Forecast, prices
     * and rating stay null and are omitted.
     */
    public JobUpdateMessage(String qru, String status, int timeoutTime) {
        body.qru = qru;
        body.status = status;
        body.timeoutTime = timeoutTime;
    }

    @Override
    public JobUpdateMessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(JobUpdateMessageBody body) {
        this.body = body;
    }

    /**
     * Field names are the JSON keys, so renaming a field changes the wire format, even for fields
     * that no method here touches.
     */
    public static class JobUpdateMessageBody extends MessageBody {

        /**
         * Has a getter but no setter, so the device sets it only through the constructors.
         */
        private String qru;
        private String status;
        /**
         * Set only by the first constructor. With no accessor, a received value cannot be read
         * through this class.
         */
        private Integer forecastTime;
        private Double price;
        private Double totalPrice;
        /**
         * The same holds for rating: it is written by the first constructor and has no getter.
         */
        private Integer rating;
        /**
         * Seconds the driver had to answer, sent with the status Sem Resposta.
         */
        private Integer timeoutTime;
        /**
         * Has a setter but no getter, so only outgoing messages fill it.
         */
        private String passengerId;
        /**
         * success and message have getters only and come in the server's reply. success is a
         * Boolean, so a reply without it reads as null, and unboxing it in a condition throws
         * NullPointerException.
         */
        private Boolean success;
        private String message;
        /**
         * kmStart and kmFinish are set by the device, while kmTotal has only a getter and is read
         * from the server.
         */
        private Double kmStart;
        private Double kmFinish;
        private Double kmTotal;
        /**
         * Has both accessors, so it can be read from a received update and set on an outgoing one.
         */
        private String voucher;
        /**
         * The four ask flags have getters only and are Boolean, so an absent flag reads as null
         * and must be null-checked before use.
         */
        private Boolean askReStart;
        private Boolean askReFinish;
        private Boolean askPwdStart;
        private Boolean askPwdFinish;
        private String observation;
        /**
         * Getter only. It is null when the server sent no fixed price.
         */
        private Double fixedPrice;
        /**
         * 1-based position of the passenger to remove, in passenger id order.
         */
        private Integer removePassenger;
        /**
         * A whole passenger nested in the body. It is null when the update adds no passenger.
         */
        private JobMessagePassenger addPassenger;
        /**
         * Getter only. Like the other prices it is a Double, so a missing value reads as null, not
         * 0.
         */
        private Double discountPrice;
        /**
         * Has both accessors, so it is read from the server and set by the device. The four field
         * prices and the field 4 value below have setters only.
         */
        private String paymentType;
        private Double paymentField1Price;
        private Double paymentField2Price;
        private Double paymentField3Price;
        private Double paymentField4Price;
        private String paymentField4Value;
        /**
         * Of the card fields, number and code have both getter and setter, brand, expiration and
         * holder have setters only, and ccAtive has a getter only.
         */
        private String ccNumber;
        private String ccBrand;
        private String ccExpiration;
        private String ccCode;
        private String ccHolder;
        /**
         * The spelling of the name is the JSON key, so it must stay as written.
         */
        private Boolean ccAtive;
        /**
         * Setter only, filled on outgoing updates.
         */
        private String recebaakiTransaction;
        /**
         * Destination fields are text with getters only, read from a server change. The
         * coordinates arrive as strings and are not parsed here.
         */
        private String addressDestination;
        private String latitudeDestination;
        private String longitudeDestination;
        /**
         * Embark and disembark times of passengers 1 to 4.
         */
        private Long embark1;
        private Long disembark1;
        private Long embark2;
        private Long disembark2;
        private Long embark3;
        private Long disembark3;
        private Long embark4;
        private Long disembark4;
        /**
         * The taximeter totals have setters only. The boxed fields stay null, and are therefore
         * omitted, until a setter is called.
         */
        private Long taximeterStoppedTime;
        private Double taximeterDistanceFlag1;
        private Double taximeterDistanceFlag2;
        private Double taximeterPrice;
        /**
         * Start and finish are Long and, like every field, stay out of the JSON while null.
         */
        private Long taximeterStart;
        private Long taximeterFinish;
        /**
         * Stopped time of the job in seconds.
         */
        private Long stoppedTimeTotal;

        /**
         * The getters return the boxed values as held, so any of them can be null when the key was
         * absent.
         */
        public String getQru() {
            return qru;
        }

        public String getStatus() {
            return status;
        }

        public Double getPrice() {
            return price;
        }

        public Double getTotalPrice() {
            return totalPrice;
        }

        public void setPassengerId(String passengerId) {
            this.passengerId = passengerId;
        }

        public Boolean getSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public void setKmStart(Double kmStart) {
            this.kmStart = kmStart;
        }

        public void setKmFinish(Double kmFinish) {
            this.kmFinish = kmFinish;
        }

        public Double getKmTotal() {
            return kmTotal;
        }

        public String getVoucher() {
            return voucher;
        }

        public void setVoucher(String voucher) {
            this.voucher = voucher;
        }

        public Boolean getAskReStart() {
            return askReStart;
        }

        public Boolean getAskReFinish() {
            return askReFinish;
        }

        public Boolean getAskPwdStart() {
            return askPwdStart;
        }

        public Boolean getAskPwdFinish() {
            return askPwdFinish;
        }

        public String getObservation() {
            return observation;
        }

        public Double getFixedPrice() {
            return fixedPrice;
        }

        public Integer getRemovePassenger() {
            return removePassenger;
        }

        public JobMessagePassenger getAddPassenger() {
            return addPassenger;
        }

        public Double getDiscountPrice() {
            return discountPrice;
        }

        public String getPaymentType() {
            return paymentType;
        }

        public void setPaymentType(String paymentType) {
            this.paymentType = paymentType;
        }

        public void setPaymentField1Price(Double paymentField1Price) {
            this.paymentField1Price = paymentField1Price;
        }

        public void setPaymentField2Price(Double paymentField2Price) {
            this.paymentField2Price = paymentField2Price;
        }

        public void setPaymentField3Price(Double paymentField3Price) {
            this.paymentField3Price = paymentField3Price;
        }

        public void setPaymentField4Price(Double paymentField4Price) {
            this.paymentField4Price = paymentField4Price;
        }

        public void setPaymentField4Value(String paymentField4Value) {
            this.paymentField4Value = paymentField4Value;
        }

        public String getCcNumber() {
            return ccNumber;
        }

        public void setCcNumber(String ccNumber) {
            this.ccNumber = ccNumber;
        }

        public void setCcBrand(String ccBrand) {
            this.ccBrand = ccBrand;
        }

        public void setCcExpiration(String ccExpiration) {
            this.ccExpiration = ccExpiration;
        }

        public String getCcCode() {
            return ccCode;
        }

        public void setCcCode(String ccCode) {
            this.ccCode = ccCode;
        }

        public void setCcHolder(String ccHolder) {
            this.ccHolder = ccHolder;
        }

        public Boolean getCcAtive() {
            return ccAtive;
        }

        public void setRecebaakiTransaction(String recebaakiTransaction) {
            this.recebaakiTransaction = recebaakiTransaction;
        }

        public String getAddressDestination() {
            return addressDestination;
        }

        public String getLatitudeDestination() {
            return latitudeDestination;
        }

        public String getLongitudeDestination() {
            return longitudeDestination;
        }

        public void setEmbark1(Long embark1) {
            this.embark1 = embark1;
        }

        public void setDisembark1(Long disembark1) {
            this.disembark1 = disembark1;
        }

        public void setEmbark2(Long embark2) {
            this.embark2 = embark2;
        }

        public void setDisembark2(Long disembark2) {
            this.disembark2 = disembark2;
        }

        public void setEmbark3(Long embark3) {
            this.embark3 = embark3;
        }

        public void setDisembark3(Long disembark3) {
            this.disembark3 = disembark3;
        }

        public void setEmbark4(Long embark4) {
            this.embark4 = embark4;
        }

        public void setDisembark4(Long disembark4) {
            this.disembark4 = disembark4;
        }

        public void setTaximeterStoppedTime(Long taximeterStoppedTime) {
            this.taximeterStoppedTime = taximeterStoppedTime;
        }

        public void setTaximeterDistanceFlag1(Double taximeterDistanceFlag1) {
            this.taximeterDistanceFlag1 = taximeterDistanceFlag1;
        }

        public void setTaximeterDistanceFlag2(Double taximeterDistanceFlag2) {
            this.taximeterDistanceFlag2 = taximeterDistanceFlag2;
        }

        public void setTaximeterPrice(Double taximeterPrice) {
            this.taximeterPrice = taximeterPrice;
        }

        public void setTaximeterStart(Long taximeterStart) {
            this.taximeterStart = taximeterStart;
        }

        public void setTaximeterFinish(Long taximeterFinish) {
            this.taximeterFinish = taximeterFinish;
        }

        public void setStoppedTimeTotal(Long stoppedTimeTotal) {
            this.stoppedTimeTotal = stoppedTimeTotal;
        }
    }
}
