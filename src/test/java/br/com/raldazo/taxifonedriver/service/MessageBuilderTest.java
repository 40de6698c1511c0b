/*
 * Builds each kind of outgoing message with MessageBuilder, posts it through RemoteService to the
 * test server and requires the server to accept it. In the other direction, it makes the server
 * push or relay messages and waits for them as MessageEvents on EventBus. Received keeps the
 * latest message of each type, and arrived polls it through AppTestSupport.waitUntil, so a wait
 * ends as soon as any message of that type has come. Each test starts from a state the rule sets
 * up (company, login or logged-in home screen) and changes Preferences or the stored Job rows to
 * steer what the builder puts in.
 */
package br.com.raldazo.taxifonedriver.service;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.androidservice.TaxifoneLocationService;
import br.com.raldazo.taxifonedriver.entity.Company;
import br.com.raldazo.taxifonedriver.entity.CreditCardValues;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.entity.JobPassenger;
import br.com.raldazo.taxifonedriver.event.MessageEvent;
import br.com.raldazo.taxifonedriver.message.AcknowledgeMessage;
import br.com.raldazo.taxifonedriver.message.CarQueueMessage;
import br.com.raldazo.taxifonedriver.message.ConfigMessage;
import br.com.raldazo.taxifonedriver.message.DownstreamTestMessage;
import br.com.raldazo.taxifonedriver.message.GenerateJobResponseMessage;
import br.com.raldazo.taxifonedriver.message.JobMessage;
import br.com.raldazo.taxifonedriver.message.JobUpdateMessage;
import br.com.raldazo.taxifonedriver.message.LocationMessage;
import br.com.raldazo.taxifonedriver.message.LoginMessage;
import br.com.raldazo.taxifonedriver.message.LoginResponseMessage;
import br.com.raldazo.taxifonedriver.message.LogoffMessage;
import br.com.raldazo.taxifonedriver.message.LogoutMessage;
import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.message.NetworkTrafficMessage;
import br.com.raldazo.taxifonedriver.message.PaListMessage;
import br.com.raldazo.taxifonedriver.message.PaymentMessage;
import br.com.raldazo.taxifonedriver.message.PaymentOptionsMessage;
import br.com.raldazo.taxifonedriver.message.PendenciesMessage;
import br.com.raldazo.taxifonedriver.message.ReportMessage;
import br.com.raldazo.taxifonedriver.message.RequestDriverPasswordMessage;
import br.com.raldazo.taxifonedriver.message.StatusMessage;
import br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus;
import br.com.raldazo.taxifonedriver.message.TextMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messages MessageBuilder builds, as the replacement server takes them, and the messages the
 * server sends, as MessageBuilder parses them on their way to the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageBuilderTest {

    /**
     * Gives each test the app, the test server, server-side dispatch and the polling wait.
     */
    @Rule
    public final AppTestSupport support = new AppTestSupport();

    /** Collects the messages that reach the screens (EventBus MessageEvent), by type. */
    public static class Received {
        /**
         * Keyed by header message type, so a later message of the same type replaces the earlier
         * one. Synchronized so the test's polling and the event deliveries can use it together.
         */
        final Map<String, Message> byType = Collections.synchronizedMap(new LinkedHashMap<>());

        /**
         * Receives events only while registered on EventBus, which only the second test does.
         */
        @Subscribe
        public void onEvent(MessageEvent event) {
            // The key is the type named in the header, not the Java class.
            byType.put(event.getMessage().getHeader().getMessageType(), event.getMessage());
        }
    }

    private final Received received = new Received();

    private void accepted(Message message) {
        // Posts synchronously and returns the server's verdict.
        RemoteServiceResponse response = RemoteService.postMessage(message, support.app);
        // On refusal, the failure names the message type and the server's error text.
        assertTrue(message.getHeader().getMessageType() + ": " + response.getErrorMessage(), response.isSuccess());
    }


    /**
     * Looks the type up by the class's simple name, so it relies on the header type being exactly
     * that name.
     */
    @SuppressWarnings("unchecked")
    private <T extends Message> T arrived(Class<T> type) {
        // Returns as soon as one message of the type is present, which may be one that arrived
        // before the step the caller just took.
        support.waitUntil(type.getSimpleName(), () -> received.byType.get(type.getSimpleName()) != null);
        Message message = received.byType.get(type.getSimpleName());
        // Requires the exact class, not a subclass, which is what makes the unchecked cast below
        // hold.
        assertEquals(type, message.getClass());
        return (T) message;
    }

    /**
     * Company and licence key come from the stored company (registration: from the company given);
     * the driver's last fix goes in the header while he is in service, never in registration,
     * login and acknowledgement.
     */
    @Test
    public void headersCarryTheCompanyAndTheLocationWhileInService() {
        // Company first, then login, so Preferences holds a company with its licence key and a
        // logged-in driver.
        support.configureCompany();
        support.login();
        Preferences preferences = Preferences.getInstance(support.app);
        Company company = preferences.getCompany();
        // One builder for the whole test. The refusal below shows the stored company is read each
        // time a message is built, not when the builder is created.
        MessageBuilder builder = MessageBuilder.create();
        accepted(builder.createRequestJobMessage());
        // Only the licence key of the stored company changes, so the refusal that follows can come
        // only from the key.
        Company otherLicence = preferences.getCompany();
        otherLicence.setLicenseKey("LIC-0002-OUTRA");
        preferences.setCompany(otherLicence);
        RemoteServiceResponse refused = RemoteService.postMessage(builder.createRequestJobMessage(), support.app);
        // The server's own Portuguese error text is compared exactly.
        assertEquals("Licença inválida.", refused.getErrorMessage());
        // Registration carries the company it is given, so it is accepted while the stored licence
        // is wrong.
        accepted(builder.createRegistryMobileMessage(company));
        // Restores the original company, with its original key, for the rest of the test.
        preferences.setCompany(company);

        // Without this permission the service would get no fix to report.
        shadowOf(support.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Starts the location service so the simulated fix below reaches the app.
        ServiceController<TaxifoneLocationService> service = Robolectric.buildService(TaxifoneLocationService.class).create().startCommand(0, 1);
        try {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(-23.5614);
            fix.setLongitude(-46.6558);
            fix.setTime(System.currentTimeMillis());
            shadowOf(support.app.getSystemService(LocationManager.class)).simulateLocation(fix);
            // Runs the queued main-thread work so the fix is delivered before any header is built.
            shadowOf(Looper.getMainLooper()).idle();

            // Right after login the driver is out of service, and then no coordinates go in the
            // header.
            assertEquals(TaxifoneDriverStatus.OUT_OF_SERVICE, preferences.getTaxifoneDriverStatus());
            assertFalse(header(builder.createRequestJobMessage()).has("locationLatitude"));
            // Once the status is FREE the same fix appears, as strings with the four decimals set
            // above.
            preferences.setTaxifoneDriverStatus(TaxifoneDriverStatus.FREE);
            JsonObject header = header(builder.createRequestJobMessage());
            assertEquals("-23.5614", header.get("locationLatitude").getAsString());
            assertEquals("-46.6558", header.get("locationLongitude").getAsString());
            assertEquals("0002", header.get("company").getAsString());
            // This is the original key again, because of the restore before the service started.
            assertEquals("LIC-0002-DEMO", header.get("taxifoneLicenseKey").getAsString());
            // Registration, login and acknowledgement leave the fix out even while FREE.
            for (Message message : new Message[]{builder.createRegistryMobileMessage(company),
                    builder.createLoginMessage("101", "x", true), builder.createAcknowledgeMessage(null)}) {
                assertFalse(header(message).has("locationLatitude"));
            }
        } finally {
            // Done in finally so the service stops even when an assertion fails.
            service.destroy();
        }
    }

    private static JsonObject header(Message message) {
        // Reads the header from the JSON MessageBuilder produces, so the assertions see what goes
        // over the wire.
        return JsonParser.parseString(MessageBuilder.messageToJson(message)).getAsJsonObject().getAsJsonObject("header");
    }

    /**
     * Each create* method's message is accepted; the server's answers to them, its pushes and the
     * types it only relays arrive as their classes with their fields.
     */
    @Test
    public void everyBuiltMessageIsAcceptedAndEveryAnswerParses() {
        // Logged in on the home screen, whose own requests also reach the server and can produce
        // events.
        support.loggedInHome();
        // Registered after setup, so earlier events are not collected; it is unregistered near the
        // end.
        EventBus.getDefault().register(received);
        MessageBuilder builder = MessageBuilder.create();
        Location location = new Location("gps");
        location.setLatitude(-23.5614);
        location.setLongitude(-46.6558);

        accepted(builder.createRegistryMobileMessage(Preferences.getInstance(support.app).getCompany()));
        // A wrong password is still an accepted post. The server answers it with a login response
        // that carries the error.
        accepted(builder.createLoginMessage("101", "errada", true));
        assertEquals("Usuário ou senha inválidos.", arrived(LoginResponseMessage.class).getBody().getResponseError());
        accepted(builder.createStatusMessage("INICIO DE JORNADA"));
        assertEquals("LIVRE", arrived(StatusMessage.class).getBody().getStatus());
        // Acknowledges the status message that has just arrived, taken from the map.
        accepted(builder.createAcknowledgeMessage(received.byType.get("StatusMessage")));
        accepted(builder.createLocationMessage(location, location, null, "log", 30, null));
        accepted(builder.createLocationBufferMessage());
        accepted(builder.createDownstreamTestMessage());
        // The downstream test comes back from the server as a push.
        arrived(DownstreamTestMessage.class);
        accepted(builder.createCheckInMessage("PA Paulista"));
        accepted(builder.createCheckInMessage2("PA Paulista", "101", "1"));
        accepted(builder.createRequestCarQueueMessage());
        // the home screen's queue tab asks too: wait for an answer that has the car checked in
        support.waitUntil("queue with 101", () -> {
            // The map keeps only the latest answer, so the wait ends when that answer's first
            // queue holds car 101 and nothing else.
            CarQueueMessage queues = (CarQueueMessage) received.byType.get("CarQueueMessage");
            return queues != null && !queues.getBody().getQueues().isEmpty()
                    && Collections.singletonList("101").equals(queues.getBody().getQueues().get(0).getCars());
        });
        accepted(builder.createCarQueueRemoveMessage("101", "PA Paulista", "teste"));
        accepted(builder.createRequestPaListMessage());
        // The PA used for check-in must be first in the list.
        assertEquals("PA Paulista", arrived(PaListMessage.class).getBody().getPaList().get(0));

        // The server pushes an offer with one passenger under QRU 900.
        support.dispatch("pendency", "{\"qru\":\"900\",\"title\":\"Oferta\",\"passengers\":[{\"name\":\"Ana\",\"addressOrigin\":\"Rua A, 1\"}]}");
        assertEquals("900", arrived(PendenciesMessage.class).getBody().getPendencies().get(0).getQru());
        // Taking the offer makes the server send the ride itself as a JobMessage.
        accepted(builder.createSelectPendencyMessage("900", "false", "yes."));
        assertEquals("Ana", arrived(JobMessage.class).getBody().getPassengers().get(0).getName());
        // The ride is stored asynchronously. The job update, the finish and the findByQru below
        // need it stored first.
        support.waitUntil("job stored", () -> Job.findByQru("900") != null);
        accepted(builder.createJobMessage());
        accepted(builder.createJobUpdateMessage("900", "Previsao"));
        assertEquals("900", arrived(JobUpdateMessage.class).getBody().getQru());
        accepted(builder.createJobUpdateMessage("900", "No Local", "1"));
        accepted(builder.createJobStatusMessageForecast("900", 5));
        // QRU 901 has no stored ride, yet the no-answer update must still be accepted.
        accepted(builder.createJobUpdateMessageNoAnswer("901", 30));
        Job job = Job.findByQru("900");
        // Price, total and payment type are set on the stored job before the finish is built from
        // it and its passengers.
        job.setPrice(20.0);
        job.setTotalPrice(20.0);
        job.setSelectedPaymentType("DIN");
        accepted(builder.createJobUpdateMessageFinish(job, JobPassenger.findAllByQruOrderByPassengerId("900"), null));

        accepted(builder.createPaymentOptionsMessage("MINHA_CONTA", 12500));
        PaymentOptionsMessage options = arrived(PaymentOptionsMessage.class);
        // The transaction id and first option from the server's answer are used for both the PIX
        // payment and the card payment.
        String option = options.getBody().options.get(0);
        accepted(builder.createPaymentMessagePix(options.getBody().transactionId, option));
        // The PIX key is compared in its percent-encoded form.
        assertEquals("financeiro%40taxidemo.example", arrived(PaymentMessage.class).getBody().pixKey);
        CreditCardValues card = new CreditCardValues();
        card.setNumber("4111111111111111");
        card.setExpiration("12/30");
        accepted(builder.createPaymentMessage(options.getBody().transactionId, option, card));

        accepted(builder.createTextResponseMessage("sim", "", "1"));
        accepted(builder.createConfigRequestMessage());
        accepted(builder.createMessageToBaseMessage("Estou a caminho", ""));
        accepted(builder.createRequestJobMessage());
        accepted(builder.createRequestReportMessage("DIARIO"));
        accepted(builder.createJobLogMessage("log"));
        accepted(builder.createTaximeterLogMessage("log"));
        accepted(builder.createImageMessage("aW1n", "jpg"));
        accepted(builder.createGenerateJobMessage("RE", "0002", "123", "11999999999", "token"));
        accepted(builder.createProfileMessage());
        accepted(builder.createNetworkTrafficMessage());
        accepted(builder.createApiErrorMessage("erro", "teste"));

        // the types the server only relays (dispatcher's message)
        String[][] relayed = {
                {"TextMessage", "{\"text\":\"Olá\"}"}, {"AcknowledgeMessage", "{}"}, {"LoginMessage", "{\"username\":\"101\"}"},
                {"LocationMessage", "{\"status\":\"LIVRE\"}"}, {"ConfigMessage", "{}"}, {"RequestDriverPasswordMessage", "{}"},
                {ReportMessage.TYPE, "{\"reportType\":\"DIARIO\",\"report\":\"r\"}"}, {"NetworkTrafficMessage", "{}"},
                {GenerateJobResponseMessage.TYPE, "{}"}, {"LogoutMessage", "{\"reason\":\"fim\"}"}, {"LogoffMessage", "{}"}};
        // Each body is wrapped as the dispatcher sends it, with prefix 101 and a header naming
        // only the type. All are sent before any is awaited, which works because Received keeps
        // one message per type.
        for (String[] typeAndBody : relayed) {
            support.dispatch("message", "{\"prefix\":\"101\",\"header\":{\"messageType\":\"" + typeAndBody[0] + "\"},\"body\":" + typeAndBody[1] + "}");
        }
        assertEquals("Olá", arrived(TextMessage.class).getBody().getText());
        arrived(AcknowledgeMessage.class);
        arrived(LoginMessage.class);
        assertEquals("LIVRE", arrived(LocationMessage.class).getBody().status);
        arrived(ConfigMessage.class);
        arrived(RequestDriverPasswordMessage.class);
        assertEquals("r", arrived(ReportMessage.class).getBody().getReport());
        arrived(NetworkTrafficMessage.class);
        arrived(GenerateJobResponseMessage.class);
        arrived(LogoutMessage.class);
        arrived(LogoffMessage.class);

        // Logout is posted only after every relayed message has arrived.
        accepted(builder.createLogoutMessage("fim"));
        EventBus.getDefault().unregister(received);
        // the screens' copies of the last events are delivered before the test ends
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A ride of four passengers: each one's embark and disembark times reach the server in its own slot. */
    @Test
    public void finishCarriesTheTimesOfEachOfFourPassengers() {
        support.loggedInHome();
        // The server creates a ride of four passengers for car 101 and answers with JSON holding
        // its QRU, which the rest of the test uses.
        String qru = JsonParser.parseString(support.dispatch("job", "{\"prefix\":\"101\",\"passengers\":["
                + "{\"name\":\"A\"},{\"name\":\"B\"},{\"name\":\"C\"},{\"name\":\"D\"}]}")).getAsJsonObject().get("qru").getAsString();
        // The push is stored asynchronously, so waiting for all four rows avoids reading a partial
        // list.
        support.waitUntil("ride stored", () -> JobPassenger.findAllByQruOrderByPassengerId(qru).size() == 4);
        List<JobPassenger> passengers = JobPassenger.findAllByQruOrderByPassengerId(qru);
        for (int i = 0; i < 4; i++) {
            // Passenger i + 1 embarks at i + 1 minutes and disembarks at 2(i + 1) minutes after
            // the epoch, so all eight times differ.
            passengers.get(i).setEmbarkedAt(new Date((i + 1) * 60_000L));
            passengers.get(i).setDisembarkedAt(new Date((i + 1) * 120_000L));
        }
        // Passes the list with the times set, not a fresh read from storage.
        accepted(MessageBuilder.create().createJobUpdateMessageFinish(Job.findByQru(qru), passengers, null));
        // The fields the server took from the finish, by name.
        Map<String, String> finish = support.server.state().rideFinish(qru);
        // The times arrive in seconds. Passenger 3 embarks at 3 × 60 000 ms = 180 s and leaves at
        // 3 × 120 000 ms = 360 s; passenger 4 gets 240 and 480. So the third and fourth slots hold
        // their own passengers' values.
        assertEquals(Arrays.asList("180", "360", "240", "480"),
                Arrays.asList(finish.get("embark3"), finish.get("disembark3"), finish.get("embark4"), finish.get("disembark4")));
    }
}
