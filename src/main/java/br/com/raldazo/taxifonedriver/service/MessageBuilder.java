/*
 * Builds every outgoing driver message and turns incoming header and body JSON back into typed
 * messages. Each create method makes a message object and gives it a header from one of the
 * createHeader variants. Those variants read shared state: the stored company, the next message id
 * and the driver status from Preferences, and the last fix from TaxifoneLocationService. The
 * static methods go the other way: messageFromMap feeds messageFromHeaderAndBody, which reads the
 * header first and uses its messageType to pick a body class. messageToJson serializes a message
 * with Gson.
 */
package br.com.raldazo.taxifonedriver.service;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.action.OnPendenciesMessageAction;
import br.com.raldazo.taxifonedriver.activity.JobActivity;
import br.com.raldazo.taxifonedriver.androidservice.MyFirebaseMessagingService;
import br.com.raldazo.taxifonedriver.androidservice.TaxifoneLocationService;
import br.com.raldazo.taxifonedriver.entity.Company;
import br.com.raldazo.taxifonedriver.entity.CreditCardValues;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.entity.JobPassenger;
import br.com.raldazo.taxifonedriver.message.AcknowledgeMessage;
import br.com.raldazo.taxifonedriver.message.ApiErrorMessage;
import br.com.raldazo.taxifonedriver.message.CarQueueMessage;
import br.com.raldazo.taxifonedriver.message.CarQueueRemoveMessage;
import br.com.raldazo.taxifonedriver.message.CarQueueRequestMessage;
import br.com.raldazo.taxifonedriver.message.CheckInMessage;
import br.com.raldazo.taxifonedriver.message.ConfigMessage;
import br.com.raldazo.taxifonedriver.message.ConfigRequestMessage;
import br.com.raldazo.taxifonedriver.message.DownstreamTestMessage;
import br.com.raldazo.taxifonedriver.message.GenerateJobMessage;
import br.com.raldazo.taxifonedriver.message.GenerateJobResponseMessage;
import br.com.raldazo.taxifonedriver.message.ImageMessage;
import br.com.raldazo.taxifonedriver.message.JobLogMessage;
import br.com.raldazo.taxifonedriver.message.JobMessage;
import br.com.raldazo.taxifonedriver.message.JobUpdateMessage;
import br.com.raldazo.taxifonedriver.message.LocationBufferMessage;
import br.com.raldazo.taxifonedriver.message.LocationMessage;
import br.com.raldazo.taxifonedriver.message.LoginMessage;
import br.com.raldazo.taxifonedriver.message.LoginResponseMessage;
import br.com.raldazo.taxifonedriver.message.LogoffMessage;
import br.com.raldazo.taxifonedriver.message.LogoutMessage;
import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.message.MessageHeader;
import br.com.raldazo.taxifonedriver.message.MessageToBaseMessage;
import br.com.raldazo.taxifonedriver.message.NetworkTrafficMessage;
import br.com.raldazo.taxifonedriver.message.PaListMessage;
import br.com.raldazo.taxifonedriver.message.PaymentMessage;
import br.com.raldazo.taxifonedriver.message.PaymentOptionsMessage;
import br.com.raldazo.taxifonedriver.message.PendenciesMessage;
import br.com.raldazo.taxifonedriver.message.ProfileMessage;
import br.com.raldazo.taxifonedriver.message.RegistryMobileMessage;
import br.com.raldazo.taxifonedriver.message.ReportMessage;
import br.com.raldazo.taxifonedriver.message.RequestDriverPasswordMessage;
import br.com.raldazo.taxifonedriver.message.RequestJobMessage;
import br.com.raldazo.taxifonedriver.message.RequestPaListMessage;
import br.com.raldazo.taxifonedriver.message.RequestReportMessage;
import br.com.raldazo.taxifonedriver.message.SelectPendencyMessage;
import br.com.raldazo.taxifonedriver.message.StatusMessage;
import br.com.raldazo.taxifonedriver.message.TaximeterLogMessage;
import br.com.raldazo.taxifonedriver.message.TextMessage;
import br.com.raldazo.taxifonedriver.message.TextResponseMessage;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterJobData;
import br.com.raldazo.taxifonedriver.util.DateUtil;
import br.com.raldazo.taxifonedriver.util.DoubleUtil;
import br.com.raldazo.taxifonedriver.util.MathUtil;
import br.com.raldazo.taxifonedriver.util.StringUtil;
import br.com.raldazo.taxifonedriver.valueobject.CreditCard;
import br.com.raldazo.taxifonedriver.valueobject.LocationSerializable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MessageBuilder {

    /**
     * Log tag used by the static parsing code, which has no instance to hang a logger on.
     */
    private static String TAG = "MessageBuilder";
    /**
     * Written into the source field of every header, so the receiver can tell which client
     * platform built the message.
     */
    private static final String MESSAGE_SOURCE = "ANDROID";
    /**
     * Filled from the application-wide context when the instance is created. Preferences lookups
     * and the device id in this class read this field.
     */
    private Context context = TaxifoneDriverApplication.getContext();

    /**
     * The argument is not stored. Whatever context is passed, the instance uses the application
     * context that the field initializer already set.
     */
    public MessageBuilder(Context context) {
    }

    /**
     * Shortcut used when no context is at hand. It passes the application context, which the
     * constructor does not use in any case.
     */
    public static MessageBuilder create() {
        return new MessageBuilder(TaxifoneDriverApplication.getContext());
    }

    /**
     * Base header shared by every outgoing message: type, source, a message id from Preferences,
     * the current wall-clock time in milliseconds and the Android device id. Company id, license
     * key and remote id are copied only when Preferences holds a company. Before one is saved
     * those fields stay unset, which is why createRegistryMobileMessage fills them from its
     * argument.
     */
    private MessageHeader createHeader(String messageType) {
        MessageHeader header = new MessageHeader();
        header.setMessageType(messageType);
        header.setSource(MESSAGE_SOURCE);
        // A new id is requested from Preferences for each header, so two messages built by this
        // class never share a call to getNextMessageId.
        header.setMessageId(Long.toString(this.getNextMessageId()));
        header.setDate(Calendar.getInstance().getTimeInMillis());
        header.setMobileId(this.getDeviceUniqueId());

        // Starts as an empty string rather than null. createHeaderWithOrigin and
        // createTextResponseMessage overwrite it when the message answers another one.
        header.setMessageOriginId("");

        Company company = Preferences.getInstance(context).getCompany();
        if (company != null) {
            header.setCompany(company.getCompanyId());
            header.setTaxifoneLicenseKey(company.getLicenseKey());
            header.setRemoteId(company.getRemoteId());
        }

        return header;
    }

    /**
     * Adds a location snapshot to the base header. With a null location the header keeps only the
     * base fields, and every location field is left unset.
     */
    private MessageHeader createHeaderWithLocation(String messageType, Location location) {
        MessageHeader header = this.createHeader(messageType);

        if (location != null) {
            // Accuracy and bearing are floats turned into doubles with 0 as the fallback, then
            // rounded to one decimal. For example, an accuracy of 12.37 m becomes 12.4.
            header.setLocationAccuracy(MathUtil.round(DoubleUtil.toDouble(location.getAccuracy(), 0D), 1));
            header.setLocationBearing(MathUtil.round(DoubleUtil.toDouble(location.getBearing(), 0D), 1));
            header.setLocationTime(location.getTime());
            // converte m/s para km/h
            header.setLocationSpeed(MathUtil.round(((double) location.getSpeed() * 3.6F), 1));
            // Latitude and longitude travel as strings built with String.valueOf, so they keep the
            // full double precision rather than the one-decimal rounding used above.
            header.setLocationLatitude(String.valueOf(location.getLatitude()));
            header.setLocationLongitude(String.valueOf(location.getLongitude()));
        }

        return header;
    }

    /**
     * The one-argument form most builders use. A driver whose status is "FORA DE SERVICO" gets a
     * header with no location. Otherwise the last fix from TaxifoneLocationService is used, and if
     * that fix is null the header also has no location.
     */
    private MessageHeader createHeaderWithLocation(String messageType) {
        // so envia/atualiza a localizacao do usuario se ele nao estiver fora de servico
        Location location = "FORA DE SERVICO".equals(Preferences.getInstance().getTaxifoneDriverStatus()) ? null : TaxifoneLocationService.getLastLocation();
        return this.createHeaderWithLocation(messageType, location);
    }

    /**
     * Links a reply to the message it answers by copying the origin message's id. A non-null
     * origin must already carry a header, or getHeader().getMessageId() fails. A null origin
     * leaves the empty-string default in place.
     */
    private MessageHeader createHeaderWithOrigin(String messageType, Message message) {
        MessageHeader header = this.createHeader(messageType);

        if (message != null)
            header.setMessageOriginId(message.getHeader().getMessageId());

        return header;
    }



    /**
     * Reads Settings.Secure.ANDROID_ID through the stored context. Every header uses this value as
     * its mobileId.
     */
    private String getDeviceUniqueId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Delegates numbering to Preferences, so the id sequence lives in stored preferences rather
     * than in this object.
     */
    private long getNextMessageId() {
        return Preferences.getInstance(context).getNextMessageId();
    }



    /**
     * Registers the device for push delivery by carrying the Firebase instance token. The header
     * is built normally first. Its company fields are then overwritten from the given company, so
     * registration can name a company that Preferences does not hold yet. With a null company, the
     * header keeps whatever the stored company supplied, if anything.
     */
    public RegistryMobileMessage createRegistryMobileMessage(Company company) {
        String firebaseToken = MyFirebaseMessagingService.getFirebaseInstanceToken();

        RegistryMobileMessage message = new RegistryMobileMessage(firebaseToken);
        message.setHeader(this.createHeader("RegistryMobileMessage"));

        MessageHeader header = message.getHeader();

        if (company != null) {
            header.setCompany(company.getCompanyId());
            header.setTaxifoneLicenseKey(company.getLicenseKey());
            header.setRemoteId(company.getRemoteId());
        }

        return message;
    }

    /**
     * Besides the credentials and the keep-connected flag, the login carries the IMEI value kept
     * in Preferences and the app's version code. Its header has no location.
     */
    public LoginMessage createLoginMessage(String username, String password, Boolean keepConnected) {
        LoginMessage message = new LoginMessage(username, password, keepConnected, Preferences.getInstance(context).getVersion214Imei(), TaxifoneDriverApplication.getInstance().getAppVersionCode());
        message.setHeader(this.createHeader("LoginMessage"));
        return message;
    }

    /**
     * The reply's messageOriginId is the id of the message being acknowledged.
     */
    public AcknowledgeMessage createAcknowledgeMessage(Message originMessage) {
        AcknowledgeMessage message = new AcknowledgeMessage();
        message.setHeader(this.createHeaderWithOrigin("AcknowledgeMessage", originMessage));
        return message;
    }

    /**
     * Three locations play different roles. androidLocation becomes the header snapshot, and
     * taxifoneLocation and taxifoneFineLocation go into the body as serializable copies. This
     * header uses androidLocation directly, so unlike the one-argument header builder it is not
     * suppressed when the driver is out of service.
     */
    public LocationMessage createLocationMessage(Location androidLocation, Location taxifoneLocation, Location taxifoneFineLocation, String log, Integer secsBetweenLocations, TaximeterJobData taximeterJobData) {
        String status = Preferences.getInstance(context).getTaxifoneDriverStatus();
        // The body reports the current driver status and how many pendencies are held in
        // OnPendenciesMessageAction's list at the moment of building.
        int pendencies = OnPendenciesMessageAction.getPendencies().size();

        LocationMessage message = new LocationMessage(status, pendencies);
        LocationMessage.LocationMessageBody messageBody = message.getBody();

        if (taxifoneLocation != null)
            messageBody.inputLocation = LocationSerializable.fromLocation(taxifoneLocation);

        if (taxifoneFineLocation != null)
            messageBody.fineFusedLocation = LocationSerializable.fromLocation(taxifoneFineLocation);

        messageBody.log = log;
        messageBody.secsBetweenLocations = secsBetweenLocations;

        // Taximeter totals are copied only while taximeter data is given. Otherwise those body
        // fields stay at their defaults.
        if (taximeterJobData != null) {
            messageBody.taximeterStoppedTime = taximeterJobData.getTotalStoppedTime();
            messageBody.taximeterDistanceFlag1 = taximeterJobData.getTotalDistanceFlag1Rounded();
            messageBody.taximeterDistanceFlag2 = taximeterJobData.getTotalDistanceFlag2Rounded();
            messageBody.taximeterPrice = taximeterJobData.getTotalCostRounded();
        }

        // The header is attached last. Its message id and timestamp are taken here, after the body
        // is filled.
        message.setHeader(this.createHeaderWithLocation("LocationMessage", androidLocation));

        return message;
    }

    public LocationBufferMessage createLocationBufferMessage() {
        LocationBufferMessage message = new LocationBufferMessage();
        message.setHeader(this.createHeaderWithLocation("LocationBufferMessage"));
        return message;
    }

    public DownstreamTestMessage createDownstreamTestMessage() {
        DownstreamTestMessage message = new DownstreamTestMessage();
        message.setHeader(this.createHeaderWithLocation("DownstreamTestMessage"));
        return message;
    }

    /**
     * The header location follows the status already stored in Preferences, not the new status
     * passed here. So a switch to "FORA DE SERVICO" still sends the last fix, if the stored status
     * is not yet that value.
     */
    public StatusMessage createStatusMessage(String status) {
        StatusMessage message = new StatusMessage(status);
        message.setHeader(this.createHeaderWithLocation("StatusMessage"));
        return message;
    }

    public CheckInMessage createCheckInMessage(String pa) {
        CheckInMessage message = new CheckInMessage(pa);
        message.setHeader(this.createHeaderWithLocation("CheckInMessage"));
        return message;
    }

    /**
     * Same message type as createCheckInMessage, with two extra values passed to the
     * three-argument CheckInMessage constructor.
     */
    public CheckInMessage createCheckInMessage2(String pa, String prefixo, String posicao) {
        CheckInMessage message = new CheckInMessage(pa, prefixo, posicao);
        message.setHeader(this.createHeaderWithLocation("CheckInMessage"));
        return message;
    }

    public JobMessage createJobMessage() {
        JobMessage message = new JobMessage();
        message.setHeader(this.createHeaderWithLocation("JobMessage"));
        return message;
    }

    /**
     * Plain status change. The four trailing nulls fill the constructor slots that the forecast
     * and finish builders use for forecast time, price, total price and rating, so none of those
     * are sent.
     */
    public JobUpdateMessage createJobUpdateMessage(String qru, String jobStatus) {
        JobUpdateMessage message = new JobUpdateMessage(qru, jobStatus, null, null, null, null);
        message.setHeader(this.createHeaderWithLocation("JobUpdateMessage"));
        return message;
    }

    /**
     * Same as the two-argument form, plus a passenger id set on the body after construction.
     */
    public JobUpdateMessage createJobUpdateMessage(String qru, String jobStatus, String passengerId) {
        JobUpdateMessage message = new JobUpdateMessage(qru, jobStatus, null, null, null, null);
        message.setHeader(this.createHeaderWithLocation("JobUpdateMessage"));
        JobUpdateMessage.JobUpdateMessageBody body = message.getBody();
        body.setPassengerId(passengerId);
        return message;
    }

    /**
     * Sends the fixed status "Sem Resposta" through the constructor that takes a timeout value.
     */
    public JobUpdateMessage createJobUpdateMessageNoAnswer(String qru, int timeoutTime) {
        String status = "Sem Resposta";
        JobUpdateMessage message = new JobUpdateMessage(qru, status, timeoutTime);
        message.setHeader(this.createHeaderWithLocation("JobUpdateMessage"));
        return message;
    }

    /**
     * Sends the fixed status "Previsao" with the forecast time in the constructor's third slot.
     */
    public JobUpdateMessage createJobStatusMessageForecast(String qru, Integer forecastTime) {
        String jobStatus = "Previsao";
        JobUpdateMessage message = new JobUpdateMessage(qru, jobStatus, forecastTime, null, null, null);
        message.setHeader(this.createHeaderWithLocation("JobUpdateMessage"));
        return message;
    }

    /**
     * Builds the closing report of a job with status "Finalizada": price, total price and rating,
     * payment details, per-passenger times, final km, taximeter totals and stopped time.
     * jobPassengers must not be null, because its size is read without a check. An empty list
     * sends no passenger times.
     */
    public JobUpdateMessage createJobUpdateMessageFinish(Job job, List<JobPassenger> jobPassengers, TaximeterJobData taximeterJobData) {
        String qru = job.getQru();
        String jobStatus = "Finalizada";
        JobUpdateMessage message = new JobUpdateMessage(qru, jobStatus, null, job.getPrice(), job.getTotalPrice(), job.getRating());
        message.setHeader(this.createHeaderWithLocation("JobUpdateMessage"));

        JobUpdateMessage.JobUpdateMessageBody body = message.getBody();

        // Payment type and voucher are always copied, even when null.
        body.setPaymentType(job.getSelectedPaymentType());
        body.setVoucher(job.getVoucher());

        // Each of the four payment field prices is sent only when the matching field label is
        // neither null nor empty, so an unused field never reports a price.
        if (StringUtil.isNullOrEmpty(job.getPaymentField1()) == false) {
            body.setPaymentField1Price(job.getPaymentField1Price());
        }

        if (StringUtil.isNullOrEmpty(job.getPaymentField2()) == false) {
            body.setPaymentField2Price(job.getPaymentField2Price());
        }

        if (StringUtil.isNullOrEmpty(job.getPaymentField3()) == false) {
            body.setPaymentField3Price(job.getPaymentField3Price());
        }

        if (StringUtil.isNullOrEmpty(job.getPaymentField4()) == false) {
            body.setPaymentField4Price(job.getPaymentField4Price());
        }

        // Unlike the four prices, the fourth field's value is copied whether or not its label is
        // set.
        body.setPaymentField4Value(job.getPaymentField4Value());

        // For typed-card payments, the card data comes from job.getPriceCreditCard for the total
        // price. Number, network, expiration, security code and holder are copied into the body.
        if (Job.isPaymentTypeCardTyped(job.getSelectedPaymentType())) {
            CreditCard creditCard = job.getPriceCreditCard(job.getTotalPrice()).getCreditCard();

            body.setCcNumber(creditCard.getNumber());
            body.setCcBrand(creditCard.getNetwork());
            body.setCcExpiration(creditCard.getExpiration());
            body.setCcCode(creditCard.getCvv());
            body.setCcHolder(creditCard.getHolder());
        }

        // For the other payment type that Job checks here, only the job's stored transaction
        // reference is added.
        if (Job.isPaymentTypeRecebaaki(job.getSelectedPaymentType())) {
            body.setRecebaakiTransaction(job.getRecebaakiTransaction());
        }

        // Passengers map to body slots by list position: index 0 fills the 1 fields, index 1 the 2
        // fields, index 2 the 3 fields, index 3 the 4 fields. A null embark or disembark date stays
        // null instead of becoming a timestamp.
        if (jobPassengers.size() > 0) {
            // Only the first passenger has a second source for its embark time:
            // JobActivity.currentTime takes precedence when its string form is non-empty.
            // Otherwise the passenger's own embark date is used.
            JobPassenger passenger = jobPassengers.get(0);
            if (StringUtil.isNullOrEmpty(JobActivity.currentTime.toString()) == false) {
                body.setEmbark1(JobActivity.currentTime.getTime());
            } else {
                body.setEmbark1(passenger.getEmbarkedAt() == null ? null : DateUtil.toUnixTimestamp(passenger.getEmbarkedAt()));
            }

            body.setDisembark1(passenger.getDisembarkedAt() == null ? null : DateUtil.toUnixTimestamp(passenger.getDisembarkedAt()));
        }

        // The second, third and fourth passengers always take their times from their own records.
        // A list longer than four is cut at four, and any fifth passenger is not sent.
        if (jobPassengers.size() > 1) {
            JobPassenger passenger = jobPassengers.get(1);
            body.setEmbark2(passenger.getEmbarkedAt() == null ? null : DateUtil.toUnixTimestamp(passenger.getEmbarkedAt()));
            body.setDisembark2(passenger.getDisembarkedAt() == null ? null : DateUtil.toUnixTimestamp(passenger.getDisembarkedAt()));
        }

        if (jobPassengers.size() > 2) {
            JobPassenger passenger = jobPassengers.get(2);
            body.setEmbark3(passenger.getEmbarkedAt() == null ? null : DateUtil.toUnixTimestamp(passenger.getEmbarkedAt()));
            body.setDisembark3(passenger.getDisembarkedAt() == null ? null : DateUtil.toUnixTimestamp(passenger.getDisembarkedAt()));
        }

        if (jobPassengers.size() > 3) {
            JobPassenger passenger = jobPassengers.get(3);
            body.setEmbark4(passenger.getEmbarkedAt() == null ? null : DateUtil.toUnixTimestamp(passenger.getEmbarkedAt()));
            body.setDisembark4(passenger.getDisembarkedAt() == null ? null : DateUtil.toUnixTimestamp(passenger.getDisembarkedAt()));
        }

        // A reading of -5 or 0 is sent as 0, and 120 is sent as 120. A null km is not sent at all.
        if (job.getKmFinish() != null) {
            // envia zero quando o km nao for positivo
            body.setKmFinish(job.getKmFinish() > 0 ? job.getKmFinish() : 0);
        }

        // Same taximeter totals as in the location message, plus start and finish converted to
        // Unix timestamps. Either of those stays null when the taximeter has none.
        if (taximeterJobData != null) {
            body.setTaximeterStoppedTime(taximeterJobData.getTotalStoppedTime());
            body.setTaximeterDistanceFlag1(taximeterJobData.getTotalDistanceFlag1Rounded());
            body.setTaximeterDistanceFlag2(taximeterJobData.getTotalDistanceFlag2Rounded());
            body.setTaximeterPrice(taximeterJobData.getTotalCostRounded());
            body.setTaximeterStart(taximeterJobData.getStart() == null ? null : DateUtil.toUnixTimestamp(taximeterJobData.getStart()));
            body.setTaximeterFinish(taximeterJobData.getFinish() == null ? null : DateUtil.toUnixTimestamp(taximeterJobData.getFinish()));
        }

        // Envia tempo parado somente se for maior que zero
        if (job.getStoppedTimeCounterTotal() > 0) {

            // Envia millisegundos dividido por mil == segundos
            body.setStoppedTimeTotal(job.getStoppedTimeCounterTotal() / 1000);
        }

        return message;
    }

    public LogoutMessage createLogoutMessage(String reason) {
        LogoutMessage message = new LogoutMessage(reason);
        message.setHeader(this.createHeaderWithLocation("LogoutMessage"));
        return message;
    }

    /**
     * The header is built with a fresh empty origin, and then the caller's origin id replaces it.
     * This is how the reply points at the text message it answers.
     */
    public TextResponseMessage createTextResponseMessage(String response, String reason, String messageOriginId) {
        TextResponseMessage message = new TextResponseMessage(response, reason);
        message.setHeader(this.createHeaderWithLocation("TextResponseMessage"));
        message.getHeader().setMessageOriginId(messageOriginId);
        return message;
    }

    public ConfigRequestMessage createConfigRequestMessage() {
        ConfigRequestMessage message = new ConfigRequestMessage();
        message.setHeader(this.createHeaderWithLocation("ConfigRequestMessage"));
        return message;
    }

    /**
     * Two separate body fields are carried. Both are set after the header, and both may be null.
     */
    public MessageToBaseMessage createMessageToBaseMessage(String messageToBase, String userMessage) {
        MessageToBaseMessage message = new MessageToBaseMessage();
        message.setHeader(this.createHeaderWithLocation("MessageToBaseMessage"));
        message.getBody().setMessageToBase(messageToBase);
        message.getBody().setUserMessage(userMessage);
        return message;
    }

    /**
     * The caller's response string goes into the body field named answer, next to the qru and
     * offer it refers to.
     */
    public SelectPendencyMessage createSelectPendencyMessage(String qru, String offer, String response) {
        SelectPendencyMessage message = new SelectPendencyMessage();
        message.setHeader(this.createHeaderWithLocation("SelectPendencyMessage"));
        message.getBody().setQru(qru);
        message.getBody().setOffer(offer);
        message.getBody().setAnswer(response);
        return message;
    }

    public RequestJobMessage createRequestJobMessage() {
        RequestJobMessage message = new RequestJobMessage();
        message.setHeader(this.createHeaderWithLocation("RequestJobMessage"));
        return message;
    }

    public RequestPaListMessage createRequestPaListMessage() {
        RequestPaListMessage message = new RequestPaListMessage();
        message.setHeader(this.createHeaderWithLocation("RequestPaListMessage"));
        return message;
    }

    /**
     * Unlike most builders here, this one takes its header type from the message class's TYPE
     * constant rather than a literal.
     */
    public CarQueueRequestMessage createRequestCarQueueMessage() {
        CarQueueRequestMessage message = new CarQueueRequestMessage();
        message.setHeader(this.createHeaderWithLocation(CarQueueRequestMessage.TYPE));
        return message;
    }

    /**
     * Car id, queue and option go straight to the constructor, and the header type comes from
     * CarQueueRemoveMessage.TYPE.
     */
    public CarQueueRemoveMessage createCarQueueRemoveMessage(String carId, String queue, String option) {
        CarQueueRemoveMessage message = new CarQueueRemoveMessage(carId, queue, option);
        message.setHeader(this.createHeaderWithLocation(CarQueueRemoveMessage.TYPE));
        return message;
    }

    public RequestReportMessage createRequestReportMessage(String reportType) {
        RequestReportMessage message = new RequestReportMessage(reportType);
        message.setHeader(this.createHeaderWithLocation("RequestReportMessage"));
        return message;
    }

    public JobLogMessage createJobLogMessage(String log) {
        JobLogMessage message = new JobLogMessage(log);
        message.setHeader(this.createHeaderWithLocation("JobLogMessage"));
        return message;
    }

    public TaximeterLogMessage createTaximeterLogMessage(String log) {
        TaximeterLogMessage message = new TaximeterLogMessage(log);
        message.setHeader(this.createHeaderWithLocation(TaximeterLogMessage.TYPE));
        return message;
    }

    /**
     * The image payload is passed as a string to the constructor, and its type label is set on the
     * body afterwards.
     */
    public ImageMessage createImageMessage(String image, String type) {
        ImageMessage message = new ImageMessage(image);
        message.setHeader(this.createHeaderWithLocation(ImageMessage.TYPE));
        message.getBody().setType(type);
        return message;
    }

    /**
     * Argument names differ from body fields: company goes to companyCode, rpe to reOrName, and
     * deviceToken to the password field.
     */
    public GenerateJobMessage createGenerateJobMessage(String type, String company, String rpe, String phone, String deviceToken) {
        GenerateJobMessage message = new GenerateJobMessage();
        message.setHeader(this.createHeaderWithLocation("GenerateJobMessage"));
        message.getBody().setType(type);
        message.getBody().setCompanyCode(company);
        message.getBody().setReOrName(rpe);
        message.getBody().setPhone(phone);
        message.getBody().setPassword(deviceToken);
        return message;
    }

    public ProfileMessage createProfileMessage() {
        ProfileMessage message = new ProfileMessage();
        message.setHeader(this.createHeaderWithLocation(ProfileMessage.TYPE));
        return message;
    }

    public NetworkTrafficMessage createNetworkTrafficMessage() {
        NetworkTrafficMessage message = new NetworkTrafficMessage();
        message.setHeader(this.createHeaderWithLocation("NetworkTrafficMessage"));
        return message;
    }




    /**
     * The km reading is written straight to the body's public field. A null km is passed through
     * as is.
     */
    public PaymentOptionsMessage createPaymentOptionsMessage(String qruCode, Integer currentKm) {
        PaymentOptionsMessage message = new PaymentOptionsMessage(qruCode);
        message.setHeader(this.createHeaderWithLocation("PaymentOptionsMessage"));
        message.getBody().currentKm = currentKm;
        return message;
    }

    /**
     * Card payment. The transaction id, the chosen option and the card values all go through the
     * constructor.
     */
    public PaymentMessage createPaymentMessage(Long transactionId, String option, CreditCardValues card) {
        PaymentMessage message = new PaymentMessage(transactionId, option, card);
        message.setHeader(this.createHeaderWithLocation("PaymentMessage"));
        return message;
    }

    // pagamento via pix
    public PaymentMessage createPaymentMessagePix(Long transactionId, String option) {
        // The no-argument constructor is used, and the body fields are set directly. The pix flag
        // is true, and no card values are set.
        PaymentMessage message = new PaymentMessage();
        message.getBody().transactionId = transactionId;
        message.getBody().pix = true;
        message.getBody().option = option;
        message.setHeader(this.createHeaderWithLocation("PaymentMessage"));
        return message;
    }

    /**
     * The error text and its type are carried as given, under the type constant
     * ApiErrorMessage.TYPE.
     */
    public ApiErrorMessage createApiErrorMessage(String error, String type) {
        ApiErrorMessage message = new ApiErrorMessage(error, type);
        message.setHeader(this.createHeaderWithLocation(ApiErrorMessage.TYPE));
        return message;
    }

    /**
     * Parses a received message in two steps. Gson reads the header JSON, and its messageType
     * chooses which message class and body class to build. The types AcknowledgeMessage,
     * DownstreamTestMessage, RequestDriverPasswordMessage and LogoffMessage carry only the header,
     * and their body JSON is ignored. An unknown type is logged and returns null.
     */
    public static Message messageFromHeaderAndBody(String messageHeaderJSON, String messageBodyJSON) {
        // Stays null unless a known type matches. If the body then fails to parse, the exception
        // is caught after the assignment, so the caller gets the message with its header set and
        // no body.
        Message message = null;

        try {
            Gson gson = new Gson();
            // Gson returns null for a null JSON string. The next line then throws, and the catch
            // turns that into a logged error and a null result. A missing header key in
            // messageFromMap ends the same way.
            MessageHeader messageHeader = gson.fromJson(messageHeaderJSON, MessageHeader.class);
            String messageType = messageHeader.getMessageType();

            // recupera a mensagem de acordo com o tipo

            if ("TextMessage".equals(messageType)) {
                message = new TextMessage();
                message.setHeader(messageHeader);
                ((TextMessage) message).setBody(gson.fromJson(messageBodyJSON, TextMessage.TextMessageBody.class));
            } else if ("StatusMessage".equals(messageType)) {
                message = new StatusMessage();
                message.setHeader(messageHeader);
                ((StatusMessage) message).setBody(gson.fromJson(messageBodyJSON, StatusMessage.StatusMessageBody.class));
            } else if ("AcknowledgeMessage".equals(messageType)) {
                message = new AcknowledgeMessage();
                message.setHeader(messageHeader);
            } else if ("LoginMessage".equals(messageType)) {
                message = new LoginMessage();
                message.setHeader(messageHeader);
                ((LoginMessage) message).setBody(gson.fromJson(messageBodyJSON, LoginMessage.LoginMessageBody.class));
            } else if ("LoginResponseMessage".equals(messageType)) {
                message = new LoginResponseMessage();
                message.setHeader(messageHeader);
                ((LoginResponseMessage) message).setBody(gson.fromJson(messageBodyJSON, LoginResponseMessage.LoginResponseMessageBody.class));
            } else if ("LogoutMessage".equals(messageType)) {
                message = new LogoutMessage();
                message.setHeader(messageHeader);
                ((LogoutMessage) message).setBody(gson.fromJson(messageBodyJSON, LogoutMessage.LogoutMessageBody.class));
            } else if ("LocationMessage".equals(messageType)) {
                // The status "" and pendency count 0 only satisfy the constructor. The parsed body
                // replaces that content on the next line.
                message = new LocationMessage("", 0);
                message.setHeader(messageHeader);
                ((LocationMessage) message).setBody(gson.fromJson(messageBodyJSON, LocationMessage.LocationMessageBody.class));
            } else if ("JobMessage".equals(messageType)) {
                message = new JobMessage();
                message.setHeader(messageHeader);
                ((JobMessage) message).setBody(gson.fromJson(messageBodyJSON, JobMessage.JobMessageBody.class));
            } else if ("DownstreamTestMessage".equals(messageType)) {
                message = new DownstreamTestMessage();
                message.setHeader(messageHeader);
            } else if ("JobUpdateMessage".equals(messageType)) {
                message = new JobUpdateMessage();
                message.setHeader(messageHeader);
                ((JobUpdateMessage) message).setBody(gson.fromJson(messageBodyJSON, JobUpdateMessage.JobUpdateMessageBody.class));
            } else if ("ConfigMessage".equals(messageType)) {
                message = new ConfigMessage();
                message.setHeader(messageHeader);
                ((ConfigMessage) message).setBody(gson.fromJson(messageBodyJSON, ConfigMessage.ConfigMessageBody.class));
            } else if ("PendenciesMessage".equals(messageType)) {
                message = new PendenciesMessage();
                message.setHeader(messageHeader);
                ((PendenciesMessage) message).setBody(gson.fromJson(messageBodyJSON, PendenciesMessage.PendenciesMessageBody.class));
            } else if ("PaListMessage".equals(messageType)) {
                message = new PaListMessage();
                message.setHeader(messageHeader);
                ((PaListMessage) message).setBody(gson.fromJson(messageBodyJSON, PaListMessage.PaListMessageBody.class));
            } else if ("RequestDriverPasswordMessage".equals(messageType)) {
                message = new RequestDriverPasswordMessage();
                message.setHeader(messageHeader);
            } else if (ReportMessage.TYPE.equals(messageType)) {
                message = new ReportMessage();
                message.setHeader(messageHeader);
                ((ReportMessage) message).setBody(gson.fromJson(messageBodyJSON, ReportMessage.ReportMessageBody.class));
            } else if ("NetworkTrafficMessage".equals(messageType)) {
                message = new NetworkTrafficMessage();
                message.setHeader(messageHeader);
                ((NetworkTrafficMessage) message).setBody(gson.fromJson(messageBodyJSON, NetworkTrafficMessage.NetworkTrafficMessageBody.class));
            } else if ("LogoffMessage".equals(messageType)) {
                message = new LogoffMessage();
                message.setHeader(messageHeader);
            } else if ("PaymentOptionsMessage".equals(messageType)) {
                message = new PaymentOptionsMessage();
                message.setHeader(messageHeader);
                ((PaymentOptionsMessage) message).setBody(gson.fromJson(messageBodyJSON, PaymentOptionsMessage.Body.class));
            } else if ("PaymentMessage".equals(messageType)) {
                message = new PaymentMessage();
                message.setHeader(messageHeader);
                ((PaymentMessage) message).setBody(gson.fromJson(messageBodyJSON, PaymentMessage.Body.class));
            } else if (CarQueueMessage.TYPE.equals(messageType)) {
                message = new CarQueueMessage();
                message.setHeader(messageHeader);
                ((CarQueueMessage) message).setBody(gson.fromJson(messageBodyJSON, CarQueueMessage.Body.class));
            } else if (GenerateJobResponseMessage.TYPE.equals(messageType)) {
                message = new GenerateJobResponseMessage();
                message.setHeader(messageHeader);
                ((GenerateJobResponseMessage) message).setBody(gson.fromJson(messageBodyJSON, GenerateJobResponseMessage.Body.class));
            } else {
                // Reached when the header parsed but its type matches none of the branches above.
                // Nothing is built, so the method returns null.
                Log.e(TAG, "erro ao ler mensagem");
            }

        } catch (Exception e) {
            // Any parse failure, from the header or a body, is logged and swallowed. Callers must
            // handle a null or header-only result rather than an exception.
            Log.e(TAG, "erro ao ler mensagem", e);
        }

        return message;
    }

    /**
     * Expects the payload under the keys "header" and "body". A missing key gives null for that
     * part, which is handled as described for messageFromHeaderAndBody.
     */
    public static Message messageFromMap(Map<String, String> map) {
        return messageFromHeaderAndBody(map.get("header"), map.get("body"));
    }

    /**
     * Serializes an outgoing message for sending. The result is the text that
     * messageFromHeaderAndBody is built to read back on the other side, split into header and
     * body.
     */
    public static String messageToJson(Message message) {
        Gson gson;
        GsonBuilder builder = new GsonBuilder();

        // The message object itself is registered as the Gson hierarchy adapter for Message and
        // all its subtypes, before the Gson instance is created and used below.
        builder.registerTypeHierarchyAdapter(Message.class, message);

        gson = builder.create();

        return gson.toJson(message);
    }
}
