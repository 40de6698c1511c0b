/*
 * Drives the ride-finish flow of JobActivity under Robolectric against the server held by the
 * AppTestSupport rule. Each test has a ride dispatched, opens it through the home screen and
 * starts it, then clicks Finish and walks the dialogs and confirmation activities that follow. The
 * helpers share the fields qru and controller, which point at the ride opened last, so a test that
 * starts a second ride reads the finish record of that newer ride. Results of the confirmation
 * screens are fed back to the ride screen with receiveResult. Waits poll until the server state
 * and the latest AlertDialog agree, and every ride screen opened here is closed after each test.
 */
package br.com.raldazo.taxifonedriver.finish;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.activity.JobActivity;
import br.com.raldazo.taxifonedriver.activity.JobBeFinishActivity;
import br.com.raldazo.taxifonedriver.activity.JobRecebaakiTerminalFinishActivity;
import br.com.raldazo.taxifonedriver.activity.JobSecCodeFinishActivity;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.entity.JobPassenger;
import br.com.raldazo.taxifonedriver.service.Preferences;

import static org.junit.Assert.assertArrayEquals;
import static br.com.raldazo.taxifonedriver.AppTestSupport.click;
import static br.com.raldazo.taxifonedriver.AppTestSupport.idle;
import static br.com.raldazo.taxifonedriver.AppTestSupport.latestDialog;
import static br.com.raldazo.taxifonedriver.AppTestSupport.ok;
import static br.com.raldazo.taxifonedriver.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finishing a ride the dispatcher sent to the logged-in driver and that the driver started on the
 * ride screen: final km, price dialog, the confirmation the ride's company and payment call for,
 * the finish message and the server's "Finalizada" reply, and the voucher photo.
 */
@RunWith(RobolectricTestRunner.class)
public class JobFinishTest {

    /**
     * One passenger with id 1, RE R1 and password 1234. startedRide appends it after the caller's
     * fields, so each fields string must end with a comma. The passenger-confirmation test checks
     * the typed RE and password against these values.
     */
    private static final String PASSENGERS = "\"passengers\":[{\"passengerId\":\"1\",\"name\":\"Ana\",\"re\":\"R1\","
            + "\"password\":\"1234\",\"addressOrigin\":\"Rua A, 10\",\"latitudeOrigin\":\"-23.5\",\"longitudeOrigin\":\"-46.6\"}]";

    @Rule
    public AppTestSupport support = new AppTestSupport();

    /**
     * Qru of the ride under test. startedRide replaces it with the one the server assigns, so
     * after a second startedRide the finish checks read the newer ride.
     */
    private String qru;
    /**
     * Controller of the ride screen opened last; tests pause, stop, restart or recreate it to act
     * out the driver leaving the screen.
     */
    private ActivityController<JobActivity> controller;
    /**
     * Every ride screen built here, so tearDown also closes the earlier ones when a test opens
     * several rides.
     */
    private final List<ActivityController<JobActivity>> controllers = new ArrayList<>();
    /**
     * Shadows of the media players created during the test, filled by the create listener set in
     * setUp.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Granted on the application before any screen starts, so the location and camera paths
        // run without a grant step.
        shadowOf(support.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // The listener records each player the app creates; the sound assertion reads the first
        // one recorded after the list is cleared.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        support.loggedInHome();
    }

    /** Closes the ride screens opened here (the support closes those it opened). */
    @After
    public void tearDown() {
        for (ActivityController<JobActivity> screen : controllers) {
            // A test may already have destroyed its screen (the leaving-the-screen test does), so
            // this check avoids running the destroy steps a second time.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void finishAsksFinalKmThenPriceWithFieldsDiscountAndCpf() throws Exception {
        // With askKmStart, openAndStart types 100 as the initial km, so a final km of 120 gives 20
        // km and a price of 5.00 + 20 × 2.0 = 45.00.
        JobActivity activity = startedRide("\"paymentType\":\"CMB\",\"askKmStart\":true,\"askKmFinish\":true,"
                + "\"costOnStart\":\"5.00\",\"pricePerKm\":2.0,\"discountValue\":\"5\",\"paymentField1\":\"Pedágio\","
                + "\"paymentField2\":\"Estacionamento\",\"paymentField3\":\"Bagagem\",\"paymentField4\":\"Taxa\",");

        click(activity, R.id.finishButton);
        AlertDialog km = latestDialog();
        assertEquals("KM inicial: 100", text(km, R.id.kmStartTextView));
        ((EditText) km.findViewById(R.id.kmEditText)).setText("120");
        // The distance updates while the final km is typed, before the dialog is accepted.
        assertEquals("Distância total: 20 KM", text(km, R.id.distanceTextView));
        ok(km);
        // The final km is stored on the local Job as soon as the km dialog is accepted, before any
        // price is chosen.
        assertEquals(120.0, Job.findByQru(qru).getKmFinish(), 0);

        AlertDialog price = latestDialog();
        assertEquals("45.00", text(price, R.id.priceEditText));
        assertEquals("Pagamento: CMB", text(price, R.id.paymentTypeTextView));
        for (int id : new int[]{R.id.paymentField1Layout, R.id.paymentField2Layout, R.id.paymentField3Layout,
                R.id.paymentField4Layout, R.id.discountValueLayout, R.id.cpfLayout}) {
            assertTrue(shown(price, id));
        }
        // The voucher block stays hidden for this payment type; the VCH ride in the voucher test
        // shows it.
        assertFalse(shown(price, R.id.voucherLayout));
        assertEquals("Pedágio", text(price, R.id.paymentField1TextView));
        assertEquals("R$ 5.00", text(price, R.id.discountValueTextView));
        ((EditText) price.findViewById(R.id.paymentField1PriceEditText)).setText("2.00");
        ((EditText) price.findViewById(R.id.paymentField4PriceEditText)).setText("3.50");
        // The total is recalculated as the fields are typed: 45.00 − 5.00 discount + 2.00 field 1
        // + 3.50 field 4 = 45.50.
        assertEquals("R$ 45.50", text(price, R.id.totalPriceTextView));
        ((EditText) price.findViewById(R.id.cpfEditText)).setText("529.982.247-25");
        ok(price);

        // Price, discount and total are stored on the Job when the price dialog is accepted,
        // before the confirm dialog is answered.
        Job job = Job.findByQru(qru);
        assertEquals(45.0, job.getPrice(), 0);
        assertEquals(5.0, job.getDiscount(), 0);
        assertEquals(45.5, job.getTotalPrice(), 0);
        assertEquals("Confirma o fim da corrida no valor de R$ 45.50?", message(latestDialog()));
        ok(latestDialog());
        awaitFinishedAlert();
        Map<String, String> finish = support.server.state().rideFinish(qru);
        // Fields left empty (2 and 3) are sent as 0.0. Price and total travel separately: 45.0
        // before the fields and the discount, 45.5 after them.
        assertEquals("45.0 45.5 120.0 2.0 0.0 0.0 3.5 CMB", finish.get("price") + " " + finish.get("totalPrice") + " "
                + finish.get("kmFinish") + " " + finish.get("paymentField1Price") + " " + finish.get("paymentField2Price") + " "
                + finish.get("paymentField3Price") + " " + finish.get("paymentField4Price") + " " + finish.get("paymentType"));
    }

    @Test
    public void confirmationScreensByPaymentType() throws Exception {
        // Payment CRP with an active registered card. Without askKmFinish, the first dialog after
        // Finish is the price dialog, which finishWithPrice relies on.
        JobActivity activity = startedRide("\"paymentType\":\"CRP\",\"ccAtive\":\"1\",\"ccCodeName\":\"Visa\",\"ccNumber\":\"**** 1111\","
                + "\"fixedPrice\":30.0,");

        // card registered before: the security code
        Intent started = finishWithPrice(activity, false);
        // With the card checkbox unchecked and a registered card, the confirmation is
        // JobSecCodeFinishActivity in mode 0, which asks for the security code of that card.
        assertEquals(JobSecCodeFinishActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra(JobSecCodeFinishActivity.EXTRA_IN_MODE, -1));
        JobSecCodeFinishActivity secCode = support.start(JobSecCodeFinishActivity.class, started);
        assertEquals("Visa **** 1111", text(secCode, R.id.registeredCardTextView));
        click(secCode, R.id.cancelButton);
        // Cancel ends the screen with RESULT_CANCELED. The result is not fed back, so the ride
        // stays unfinished for the next attempt.
        assertTrue(secCode.isFinishing() && shadowOf(secCode).getResultCode() == Activity.RESULT_CANCELED);

        // typed card with the Recebaaki terminal enabled: the terminal screen
        Preferences preferences = Preferences.getInstance(support.app);
        // The flag is stored as the string true or false and takes effect at the next price
        // dialog, so switching it between attempts changes which screen is chosen.
        preferences.putString("enableRecebaaki", "true");
        started = finishWithPrice(activity, true);
        assertEquals(JobRecebaakiTerminalFinishActivity.class.getName(), started.getComponent().getClassName());

        // typed card: the card typed on the screen goes with the finish
        preferences.putString("enableRecebaaki", "false");
        started = finishWithPrice(activity, true);
        // Mode 1 is the typed-card form.
        assertEquals(1, started.getIntExtra(JobSecCodeFinishActivity.EXTRA_IN_MODE, -1));
        JobSecCodeFinishActivity card = support.start(JobSecCodeFinishActivity.class, started);
        ((EditText) card.findViewById(R.id.holderEditText)).setText("ANA SILVA");
        ((EditText) card.findViewById(R.id.cardNumberEditText)).setText("4111 1111 1111 1111");
        ((EditText) card.findViewById(R.id.expirationEditText)).setText("12/99");
        ((EditText) card.findViewById(R.id.secCodeEditText)).setText("123");
        click(card, R.id.confirmButton);
        // The result intent carries no card data, yet the finish below sends the card. The screen
        // keeps the typed card on the Job, and the finish message takes it from there.
        shadowOf(activity).receiveResult(started, shadowOf(card).getResultCode(), new Intent());
        awaitFinishedAlert();
        Map<String, String> finish = support.server.state().rideFinish(qru);
        // The number is sent without its spaces, and the payment type becomes CRD in place of the
        // ride's CRP.
        assertEquals("CRD 4111111111111111 Visa 12/99 123 ANA SILVA", finish.get("paymentType") + " " + finish.get("ccNumber") + " "
                + finish.get("ccBrand") + " " + finish.get("ccExpiration") + " " + finish.get("ccCode") + " " + finish.get("ccHolder"));

        // rides paid with PayPal and on the Recebaaki terminal
        activity = startedRide("\"paymentType\":\"PPL\",\"fixedPrice\":30.0,");
        // startedRide opened a new ride and replaced qru, so this finish and the next act on the
        // newer rides. Mode 2 is the confirmation this PPL ride gets.
        started = finishWithPrice(activity, false);
        assertEquals(2, started.getIntExtra(JobSecCodeFinishActivity.EXTRA_IN_MODE, -1));
        // The RBK ride goes to the terminal screen with the checkbox unchecked, even though the
        // preference is false at this point.
        activity = startedRide("\"paymentType\":\"RBK\",\"fixedPrice\":30.0,");
        started = finishWithPrice(activity, false);
        JobRecebaakiTerminalFinishActivity terminal = support.start(JobRecebaakiTerminalFinishActivity.class, started);
        // The amount shown is the ride's fixed price, 30.00.
        assertEquals("Cobre R$ 30.00 no terminal Recebaaki e informe o código da transação.", text(terminal, R.id.messageTextView));
        // Confirming without a transaction code is refused with a toast and leaves the screen
        // open.
        click(terminal, R.id.confirmButton);
        assertEquals("Informe o código da transação.", ShadowToast.getTextOfLatestToast());
        ((EditText) terminal.findViewById(R.id.transactionEditText)).setText("TX-778");
        click(terminal, R.id.confirmButton);
        assertEquals(Activity.RESULT_OK, shadowOf(terminal).getResultCode());

        // The result intent is again empty; the transaction code reaches the finish message
        // through what the terminal screen stored.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        awaitFinishedAlert();
        finish = support.server.state().rideFinish(qru);
        assertEquals("RBK TX-778", finish.get("paymentType") + " " + finish.get("recebaakiTransaction"));
    }

    @Test
    public void finishConfirmedAfterTimeoutThenServerReplyEndsRide() throws Exception {
        JobActivity activity = startedRide("\"paymentType\":\"DIN\",\"fixedPrice\":27.5,");
        DataSource sound = DataSource.toDataSource(support.app,
                Uri.parse("android.resource://" + support.app.getPackageName() + "/" + R.raw.beep_cash_register));
        // Media info for the beep resource (1000 ms, no preparation delay) lets the shadow player
        // load and start it.
        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(1000, 0));

        Preferences preferences = Preferences.getInstance(support.app);
        // EM CORRIDA shows the start reached the preferences before the finish begins, so the
        // later change to LIVRE comes from the finish.
        support.waitUntil("driver on the ride", () -> "EM CORRIDA".equals(preferences.getTaxifoneDriverStatus()));
        click(activity, R.id.finishButton);
        // Fixed price without askKmFinish: the first dialog is the price dialog, accepted as
        // proposed.
        ok(latestDialog());
        AlertDialog confirm = latestDialog();
        assertEquals("Confirma o fim da corrida no valor de R$ 27.50?", message(confirm));
        // the driver confirms and leaves the screen: the server's reply (and then the driver's
        // new status) come while it is not listening
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Stopping the screen right after the click means the server's reply and the status change
        // arrive while it is in the background.
        controller.pause().stop();
        Button finishButton = activity.findViewById(R.id.finishButton);
        // The button stays disabled while the finish waits, and LIVRE shows the reply was handled
        // even though the screen was stopped.
        support.waitUntil("finish sent and answered", () -> !finishButton.isEnabled()
                && "LIVRE".equals(preferences.getTaxifoneDriverStatus()));
        assertEquals("Aguardando finalização…", finishButton.getText().toString());
        controller.restart().resume();
        // Thirty seconds of main-looper time let the resumed screen's pending timeout run. It
        // shows a fresh confirm dialog rather than reusing the one already clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AlertDialog again = latestDialog();
        assertTrue(again != confirm && again.isShowing());
        assertEquals("Confirma o fim da corrida no valor de R$ 27.50?", message(again));
        // Cleared so that players.get(0) below is the first player created after the second
        // confirmation.
        players.clear();
        ok(again);

        awaitFinishedAlert();
        // The finished alert writes the total with a comma (27,50), while the confirm dialogs use
        // a dot.
        assertEquals("Corrida " + qru + " finalizada. Total: R$ 27,50", message(latestDialog()));
        assertEquals("27.5", support.server.state().rideFinish(qru).get("totalPrice"));
        assertEquals(sound, players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Finishing also sets the disembark time of passenger 1.
        assertNotNull(JobPassenger.findByQruAndPassengerId(qru, "1").getDisembarkedAt());
        ok(latestDialog());
        // Accepting the finished alert closes the ride screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenBeforeTheFinishIsAnsweredOffersNoConfirmationLater() throws Exception {
        JobActivity activity = startedRide("\"paymentType\":\"DIN\",\"fixedPrice\":27.5,");
        click(activity, R.id.finishButton);
        ok(latestDialog());
        ok(latestDialog());
        // Both dialogs were accepted, then the screen is destroyed rather than stopped, before any
        // reply is handled.
        controller.pause().stop().destroy();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The same 30 s that bring back the confirmation on a resumed screen must add no dialog
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusedFinishReenablesButtonAndSignedPriceSkipsPassengerCheck() throws Exception {
        // a ride the server does not have: it refuses its finish
        qru = "777001";
        // Sent as a message push straight to the app, so the server never registered this qru.
        // askReFinish and askPwdFinish route the finish through the passenger screen, and
        // askDriverRating adds the rating.
        support.dispatch("message", "{\"prefix\":\"" + AppTestSupport.PREFIX + "\",\"header\":{\"messageType\":\"JobMessage\"},"
                + "\"body\":{\"qru\":\"" + qru + "\",\"qruMessage\":\"QRU 777\",\"paymentType\":\"DIN\",\"minPriceWithDiscount\":0,"
                + "\"askReFinish\":true,\"askPwdFinish\":true,\"askDriverRating\":true," + PASSENGERS + "}}");
        // openAndStart still waits for status Iniciada, so the ride starts locally even though the
        // server refuses it afterwards.
        JobActivity activity = openAndStart();
        support.waitUntil("start refused", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ("Corrida " + qru + " não encontrada.").equals(message(latestDialog())));
        ok(latestDialog());

        // Without askKmFinish the first dialog is the price dialog, where 30.00 is typed as the
        // price.
        Intent started = finishWithPrice(activity, "30.00");
        assertEquals(JobBeFinishActivity.class.getName(), started.getComponent().getClassName());
        // The screen is opened for passenger 1, whose RE and password come from PASSENGERS.
        assertEquals("1", started.getStringExtra(JobBeFinishActivity.EXTRA_IN_PASSENGER_ID));
        JobBeFinishActivity confirmation = support.start(JobBeFinishActivity.class, started);
        ((EditText) confirmation.findViewById(R.id.reEditText)).setText("R9");
        ((EditText) confirmation.findViewById(R.id.passwordEditText)).setText("1234");
        click(confirmation, R.id.confirmButton);
        // A wrong RE with the right password is refused.
        assertEquals("RE ou senha inválidos.", ShadowToast.getTextOfLatestToast());
        ((EditText) confirmation.findViewById(R.id.reEditText)).setText("R1");
        ((EditText) confirmation.findViewById(R.id.passwordEditText)).setText("4321");
        click(confirmation, R.id.confirmButton);
        // The right RE with a wrong password gets the same message, so the toast does not tell
        // which field is wrong.
        assertEquals("RE ou senha inválidos.", ShadowToast.getTextOfLatestToast());
        ((EditText) confirmation.findViewById(R.id.passwordEditText)).setText("1234");
        click(confirmation, R.id.confirmButton);
        // Once RE and password match, askDriverRating makes the rating required.
        assertEquals("Escolha a avaliação.", ShadowToast.getTextOfLatestToast());
        ((RatingBar) confirmation.findViewById(R.id.ratingBar)).setRating(4);
        click(confirmation, R.id.confirmButton);
        assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());
        // The rating is saved on the Job when the passenger confirms, before the finish is sent.
        assertEquals(Integer.valueOf(4), Job.findByQru(qru).getRating());

        // Kept so that the wait below accepts only a dialog shown after the result is delivered.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        Button finishButton = activity.findViewById(R.id.finishButton);
        support.waitUntil("refusal shown", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertEquals("Corrida " + qru + " não encontrada.", message(latestDialog()));
        // After the refusal the button is enabled again with its normal label, so the driver can
        // retry.
        assertTrue(finishButton.isEnabled());
        assertEquals("Finalizar", finishButton.getText().toString());
        ok(latestDialog());

        // the same price was signed with RE and password: only the confirm dialog
        click(activity, R.id.finishButton);
        // The proposed 30.00 matches the price the passenger signed, so the passenger screen is
        // skipped and the confirm dialog comes straight away.
        ok(latestDialog());
        assertEquals("Confirma o fim da corrida no valor de R$ 30.00?", message(latestDialog()));
        // Declined so the ride stays unfinished for the next attempt.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // another price asks the passenger again
        started = finishWithPrice(activity, "32.00");
        // 32.00 has no signature, so the passenger must confirm again.
        assertEquals(JobBeFinishActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void voucherPhotoIsUploadedByFtpAndVoucherIsRequired() throws Exception {
        // With scanVoucher, the price dialog shows the voucher field and the scan button.
        JobActivity activity = startedRide("\"paymentType\":\"VCH\",\"scanVoucher\":true,\"fixedPrice\":20.0,");
        click(activity, R.id.finishButton);
        AlertDialog price = latestDialog();
        assertTrue(shown(price, R.id.voucherEditText) && shown(price, R.id.scanVoucherButton));

        price.findViewById(R.id.scanVoucherButton).performClick();
        // Taking the next started intent removes it from the shadow's list, so later calls see
        // only newer starts.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to a content URI of the app's own provider. Its last segment
        // names a file in the files directory, and the test writes the photo bytes there itself.
        assertEquals(support.app.getPackageName() + ".provider", output.getAuthority());
        File photo = new File(activity.getFilesDir(), output.getLastPathSegment());
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), jpeg);
        // A null data intent is enough, because the screen reads the file it chose before starting
        // the camera.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        support.waitUntil("photo sent", () -> "Imagem enviada.".equals(ShadowToast.getTextOfLatestToast()));
        // The local copy is deleted once the upload is done.
        assertFalse(photo.exists());

        // Rebuilds the remote folder: the two-digit year and the pt-BR short month, lowercased
        // with dots removed, then the company id.
        String directory = "voucher/" + new SimpleDateFormat("yy_MMM", new Locale("pt", "BR")).format(new Date())
                .toLowerCase().replace(".", "") + "/" + AppTestSupport.COMPANY_ID;
        File stored = new File(support.server.workDir(), "ftp/" + directory + "/qru_" + qru + ".jpg");
        // The server's FTP store holds exactly the bytes written, under the name qru_<qru>.jpg.
        assertArrayEquals(jpeg, Files.readAllBytes(stored.toPath()));

        // no voucher typed: refused
        ok(price);
        // The photo alone does not fill the voucher, so an empty voucher field makes the price
        // dialog refuse.
        assertEquals("O campo Voucher é obrigatório.", message(latestDialog()));
        // The refusal stores nothing, so the total stays null.
        assertNull(Job.findByQru(qru).getTotalPrice());

        // the photo's path is lost when the screen is recreated behind the camera
        click(activity, R.id.scanVoucherButton);
        camera = shadowOf(activity).getNextStartedActivityForResult();
        // recreate replaces the activity instance, and the result goes to the new one, which no
        // longer knows the photo's file.
        JobActivity recreated = controller.recreate().get();
        shadowOf(recreated).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals("Imagem não encontrada.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finalKmChecksMinimumPriceDiscountsAndRefusals() throws Exception {
        // The initial km is 100 from openAndStart. Price per km is 2.5 with a 40.00 minimum, a 10
        // % discount that applies from 20.00, a second fixed discount of 1.5 and one payment
        // field.
        JobActivity activity = startedRide("\"paymentType\":\"CMB\",\"askKmStart\":true,\"askKmFinish\":true,"
                + "\"costOnStart\":\"5.00\",\"pricePerKm\":2.5,\"minPrice\":40.0,\"discountPercent\":\"10\","
                + "\"minPriceWithDiscount\":20.0,\"discountValue2\":\"1.5\",\"discountValue2Label\":\"Cupom\","
                + "\"paymentField1\":\"Pedágio\",");

        // Each pair is a typed final km and the toast it gets: empty, equal to the initial 100,
        // and below it.
        String[][] refused = {{"", "KM inválido."}, {"100", "O KM final não pode ser igual ao inicial."},
                {"90", "O KM final deve ser maior que o inicial."}};
        for (String[] km : refused) {
            click(activity, R.id.finishButton);
            ((EditText) latestDialog().findViewById(R.id.kmEditText)).setText(km[0]);
            ok(latestDialog());
            assertEquals(km[1], ShadowToast.getTextOfLatestToast());
            // A refused km leaves kmFinish null, and the next round starts again from the Finish
            // button.
            assertNull(Job.findByQru(qru).getKmFinish());
        }

        // 5.00 + 12 km x 2.50
        AlertDialog price = finalKm(activity, "112");
        // 5.00 + 12 km × 2.50 = 35.00.
        assertEquals("35.00", text(price, R.id.priceEditText));
        assertEquals("Desconto de 10% (a partir de R$ 20.00)", text(price, R.id.discountLabelTextView));
        // 10 % of 35.00.
        assertEquals("R$ 3.50", text(price, R.id.discountValueTextView));
        assertEquals("Cupom:", text(price, R.id.discountValue2LabelTextView));
        // 35.00 − 3.50 = 31.50 is below the 40.00 minimum, so the total is raised to the minimum
        // and marked as such.
        assertEquals("R$ 40.00 (mínimo)", text(price, R.id.totalPriceTextView));
        ((EditText) price.findViewById(R.id.priceEditText)).setText("0.00");
        ok(price);
        // A zero price is refused with an alert dialog, not a toast.
        assertEquals("Valor inválido.", message(latestDialog()));

        price = finalKm(activity, "112");
        ((EditText) price.findViewById(R.id.cpfEditText)).setText("123.456.789-00");
        ok(price);
        assertEquals("CPF inválido.", message(latestDialog()));
        // A refusal stores nothing: the discount is still null after the bad CPF.
        assertNull(Job.findByQru(qru).getDiscount());

        // max(35.00 - 10 %, minimum 40.00) + 2.00 of field 1, shown less discount 2
        price = finalKm(activity, "112");
        ((EditText) price.findViewById(R.id.paymentField1PriceEditText)).setText("2.00");
        ((EditText) price.findViewById(R.id.cpfEditText)).setText("529.982.247-25");
        ok(price);
        Job job = Job.findByQru(qru);
        assertEquals(3.5, job.getDiscount(), 0);
        // Stored total: the 40.00 minimum + 2.00 from field 1 = 42.00.
        assertEquals(42.0, job.getTotalPrice(), 0);
        // The confirm dialog shows 42.00 − 1.50 second discount = 40.50, which differs from the
        // stored total.
        assertEquals("Confirma o fim da corrida no valor de R$ 40.50?", message(latestDialog()));
    }

    // ---- helpers ----

    /** The dispatcher sends the ride; it opens and the driver starts it. */
    private JobActivity startedRide(String fields) throws Exception {
        // The dispatch answer is JSON carrying the qru the server assigned.
        String answer = support.dispatch("job", "{\"prefix\":\"" + AppTestSupport.PREFIX + "\",\"qruMessage\":\"QRU 900\","
                + fields + PASSENGERS + "}");
        qru = JsonParser.parseString(answer).getAsJsonObject().get("qru").getAsString();
        return openAndStart();
    }

    private JobActivity openAndStart() {
        JobActivity activity = openRide();
        click(activity, R.id.startTripButton);
        // Rides with askKmStart open a km dialog on start; the other tests compute their distances
        // from the 100 typed here.
        if (Job.findByQru(qru).isAskKmStart()) {
            ((EditText) latestDialog().findViewById(R.id.kmEditText)).setText("100");
            ok(latestDialog());
        }
        // Waits for both the local status and the visible Finish button, so callers can click
        // Finish at once.
        support.waitUntil("trip started", () -> "Iniciada".equals(Job.findByQru(qru).getStatus())
                && activity.findViewById(R.id.finishButton).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Follows the home screen the push opened to the ride screen it opens. */
    private JobActivity openRide() {
        // The push opens the home screen first, and the ride screen's intent is the one the home
        // screen starts.
        support.start(HomeActivity.class, support.awaitStarted(HomeActivity.class));
        // Built from that intent and run through setup; it replaces controller so that later
        // lifecycle calls act on this ride.
        controller = Robolectric.buildActivity(JobActivity.class, support.awaitStarted(JobActivity.class)).setup();
        controllers.add(controller);
        // Drains the main looper so that work posted during setup is done before the caller
        // clicks.
        idle();
        return controller.get();
    }

    /** Finish, the final km typed: the price dialog. */
    private AlertDialog finalKm(JobActivity activity, String km) {
        click(activity, R.id.finishButton);
        ((EditText) latestDialog().findViewById(R.id.kmEditText)).setText(km);
        ok(latestDialog());
        return latestDialog();
    }

    /** Finish, the price dialog (pay with typed card or not): the confirmation screen started. */
    private Intent finishWithPrice(JobActivity activity, boolean typedCard) {
        click(activity, R.id.finishButton);
        ((CheckBox) latestDialog().findViewById(R.id.payWithCreditCardCheckBox)).setChecked(typedCard);
        ok(latestDialog());
        // The checkbox chooses between the typed-card path and the other confirmations. Returns
        // the intent the ride screen started for result.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private Intent finishWithPrice(JobActivity activity, String price) {
        click(activity, R.id.finishButton);
        ((EditText) latestDialog().findViewById(R.id.priceEditText)).setText(price);
        ok(latestDialog());
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void awaitFinishedAlert() {
        // Polls until the server marks the ride Finalizada and the latest dialog is the finished
        // alert for this qru, since either can show up first.
        support.waitUntil("ride finished", () -> "Finalizada".equals(support.server.state().rideStatus(qru))
                && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message(latestDialog()).startsWith("Corrida " + qru + " finalizada."));
    }




    private static String message(AlertDialog dialog) {
        // AlertDialog puts its message in the platform's android.R.id.message view.
        return text(dialog, android.R.id.message);
    }






    /** The view and all its parents are visible. */
    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).isShown();
    }
}
