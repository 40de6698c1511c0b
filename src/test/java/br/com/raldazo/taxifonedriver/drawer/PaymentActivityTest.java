/*
 * Robolectric tests of the account screen: the km dialog shown first, the payment options, cards
 * added through the card form, and paying by card or Pix. One test opens the screen from the
 * drawer; the others start it directly, with or without a login. kmDialog waits for the dialog
 * that holds the km field. addCardInForm picks the last payment row, fills and saves the form it
 * opens, and hands the form's result back to the screen. Every screen started through
 * DrawerScreens is closed after each test.
 */
package br.com.raldazo.taxifonedriver.drawer;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.CreditCardAddScanActivity;
import br.com.raldazo.taxifonedriver.activity.PaymentActivity;
import br.com.raldazo.taxifonedriver.entity.CreditCardValues;
import br.com.raldazo.taxifonedriver.repository.CreditCardRepository;

import static br.com.raldazo.taxifonedriver.drawer.DrawerScreens.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Minha conta" opened from the home drawer: km dialog, options, cards, Pix (billing answers unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    @Rule
    public AppTestSupport app = new AppTestSupport();

    @After
    public void closeScreens() {
        // Pauses, stops and destroys every screen started through DrawerScreens, so none of them
        // gets the next test's messages.
        DrawerScreens.closeAll();
    }

    @Test
    public void myAccountAsksKmThenPaysByPixOrCard() {
        PaymentActivity screen = DrawerScreens.openFromDrawer(app, R.string.my_account, PaymentActivity.class);
        assertEquals(screen.getString(R.string.my_account), screen.getTitle().toString());
        AlertDialog kmDialog = kmDialog();
        // The last km is 12000, so typing 12050 shows a distance of 12050 − 12000 = 50 km.
        assertEquals("KM inicial: 12000", ((TextView) kmDialog.findViewById(R.id.kmStartTextView)).getText().toString());
        ((EditText) kmDialog.findViewById(R.id.kmEditText)).setText("12050");
        assertEquals("Distância: 50 km", ((TextView) kmDialog.findViewById(R.id.distanceTextView)).getText().toString());
        kmDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Spinner options = screen.findViewById(R.id.optionsSpinner);
        // The options spinner gets its adapter only once the options answer has arrived after the
        // km is confirmed.
        app.waitUntil("options", () -> options.getAdapter() != null);
        assertEquals("Mensalidade - R$ 150,00", options.getSelectedItem());
        // The details page loaded into the WebView must show the km typed in the dialog.
        assertTrue(shadowOf(screen.<android.webkit.WebView>findViewById(R.id.detailsWebView)).getLastLoadData().data.contains("Km atual: 12050"));

        // a card typed in the form is listed and selected
        Spinner methods = screen.findViewById(R.id.paymentMethodSpinner);
        addCardInForm(screen, "4111 1111 1111 1111", "07/29", "Meu Visa");
        // Rows are the placeholder, PIX, the saved cards, and "Adicionar cartão" last, which
        // addCardInForm relies on.
        assertEquals(Arrays.asList("Selecione…", "PIX", "Meu Visa", "Adicionar cartão"), items(methods));
        assertEquals("Meu Visa", methods.getSelectedItem());

        screen.findViewById(R.id.payButton).performClick();
        AlertDialog confirm = shownDialog(AlertDialog.class);
        assertEquals("Pagar Mensalidade - R$ 150,00 com o cartão Meu Visa?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // billing answers unpaid: the screen shows the refusal and stays open
        app.waitUntil("card refused", () -> shownDialog(AlertDialog.class) != null && shownDialog(AlertDialog.class) != confirm);
        AlertDialog refused = shownDialog(AlertDialog.class);
        assertEquals("Pagamento não autorizado pela operadora do cartão.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitUntil("refusal closed", () -> !refused.isShowing());
        // A refused payment leaves the screen open, so another method can be tried.
        assertFalse(screen.isFinishing());

        // Position 1 is the PIX row, by the order checked above.
        methods.setSelection(1);
        assertEquals(screen.getString(R.string.payment_method_pix), methods.getSelectedItem());
        screen.findViewById(R.id.payButton).performClick();
        app.waitUntil("pix key", () -> shownDialog(BottomSheetDialog.class) != null);
        BottomSheetDialog sheet = shownDialog(BottomSheetDialog.class);
        assertEquals("financeiro@taxidemo.example", ((TextView) sheet.findViewById(R.id.pixKeyTextView)).getText().toString());
        // Copying puts the key on the clipboard as the first item of the primary clip and shows a
        // toast.
        sheet.findViewById(R.id.copyPixKeyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("financeiro@taxidemo.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(screen.getString(R.string.pix_key_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void kmDialogRefusesUnreadableEqualOrLowerKm() {
        app.configureCompany();
        app.login();
        String[][] cases = {
                {"doze mil", "current_km_invalid"},
                {"12.000", "current_km_cannot_be_equal_to_last_one"},
                {"11.999", "current_km_must_be_greater_than_last_one"}};
        for (String[] refused : cases) {
            PaymentActivity screen = DrawerScreens.start(PaymentActivity.class, PaymentActivity.myAccountIntent(app.app));
            AlertDialog kmDialog = kmDialog();
            ((EditText) kmDialog.findViewById(R.id.kmEditText)).setText(refused[0]);
            // While the value is refused, the distance line stays hidden.
            assertEquals(View.GONE, kmDialog.findViewById(R.id.distanceTextView).getVisibility());
            kmDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The expected toast text is looked up by the resource name from the table.
            String message = screen.getString(screen.getResources().getIdentifier(refused[1], "string", screen.getPackageName()));
            app.waitUntil(refused[0], () -> message.equals(ShadowToast.getTextOfLatestToast()));
            // nothing sent: no progress dialog of a new options request
            assertSame(kmDialog, ShadowDialog.getLatestDialog());
        }
        // km dialog cancelled: no options to pay, and paying does nothing
        PaymentActivity screen = DrawerScreens.start(PaymentActivity.class, PaymentActivity.myAccountIntent(app.app));
        // Cancelling the km dialog sends no options request.
        kmDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        screen.findViewById(R.id.payButton).performClick();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aCardIsTheSameCardByNumberAndExpiration() {
        app.configureCompany();
        // Two cards are stored before the screen opens, so they are listed at start.
        new CreditCardRepository().save(card("4111111111111111", "07/29", "Visa"));
        new CreditCardRepository().save(card("5555555555554444", "07/29", "Master"));
        // not logged in: no options, so no Pix row
        PaymentActivity screen = DrawerScreens.start(PaymentActivity.class, PaymentActivity.myAccountIntent(app.app));
        Spinner methods = screen.findViewById(R.id.paymentMethodSpinner);
        // Waits until the dialog shown for the refused options request has been dismissed.
        app.waitUntil("options refused", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());

        // Same number and expiration as the stored Visa: that card is replaced in its place,
        // renamed and selected.
        addCardInForm(screen, "4111 1111 1111 1111", "07/29", "Trabalho");
        assertEquals(Arrays.asList("Selecione…", "Trabalho", "Master", "Adicionar cartão"), items(methods));
        assertEquals("Trabalho", methods.getSelectedItem());

        // Same number with a different expiration: a new card, listed before "Adicionar cartão".
        addCardInForm(screen, "4111 1111 1111 1111", "08/30", "Novo");
        assertEquals(Arrays.asList("Selecione…", "Trabalho", "Master", "Novo", "Adicionar cartão"), items(methods));
        assertEquals("Novo", methods.getSelectedItem());
    }

    private void addCardInForm(PaymentActivity screen, String number, String expiration, String alias) {
        Spinner methods = screen.findViewById(R.id.paymentMethodSpinner);
        // The last row always opens the card form.
        methods.setSelection(methods.getCount() - 1);
        app.waitUntil("form opened", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        // Takes the recorded start-for-result, so that a later peek starts empty.
        Intent formIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        CreditCardAddScanActivity form = DrawerScreens.start(CreditCardAddScanActivity.class, formIntent);
        ((EditText) form.findViewById(R.id.numberEditText)).setText(number);
        ((EditText) form.findViewById(R.id.holderEditText)).setText("MOTORISTA UM");
        ((EditText) form.findViewById(R.id.expirationEditText)).setText(expiration);
        ((EditText) form.findViewById(R.id.cvvEditText)).setText("123");
        ((EditText) form.findViewById(R.id.aliasEditText)).setText(alias);
        form.findViewById(R.id.saveButton).performClick();
        assertTrue(form.isFinishing());
        // Delivers the form's result code and intent to the screen, matched to the request by the
        // same intent.
        shadowOf(screen).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /**
     * Only number, expiration and alias are set; the other fields keep their defaults.
     */
    private static CreditCardValues card(String number, String expiration, String alias) {
        CreditCardValues card = new CreditCardValues();
        card.setNumber(number);
        card.setExpiration(expiration);
        card.setAlias(alias);
        return card;
    }

    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i));
        }
        return items;
    }

    private AlertDialog kmDialog() {
        // The latest dialog can be one without the km field, so the wait requires that field.
        app.waitUntil("km dialog", () -> shownDialog(AlertDialog.class) != null
                && shownDialog(AlertDialog.class).findViewById(R.id.kmEditText) != null);
        return shownDialog(AlertDialog.class);
    }
}
