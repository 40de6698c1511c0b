/*
 * Checks the signed-price records of Job, both directly and through JobSecCodeFinishActivity, on a
 * saved Job with qru 400, price 50.00 and total 52.00. The first test fills the three kinds of
 * record on an unsaved Job and checks that lookups match to the cent. The second opens the screen
 * in modes 0, 1 and 2 and reads the Job back after each confirmation.
 */
package br.com.raldazo.taxifonedriver.finish;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.JobSecCodeFinishActivity;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.valueobject.CreditCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The prices a ride's passenger confirmed (signed): what Job keeps and finds, and what the card
 * and PayPal confirmation screen records for the finish message.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedPriceTest {

    @Rule
    public AppTestSupport support = new AppTestSupport();

    @Test
    public void signedPricesAreFoundToTheCentInAnyList() {
        Job job = new Job();
        // An empty Job has no signed price, and a null price is not signed.
        assertFalse(job.isPriceSigned(30.0) || job.isPriceSigned(null));
        job.addToSignedTotalPrices(30.0);
        job.addToSignedPriceSecCodes(45.5, "123");
        job.addToSignedPriceCreditCards(50.0, card("4111111111111111"));
        job.addToSignedPriceCreditCards(50.001, card("5555555555554444"));
        // Matching is to the cent across all three lists: 30.004 finds 30.0, and both 50.0 and
        // 50.001 count as 50.00.
        assertTrue(job.isPriceSigned(30.004) && job.isPriceSigned(45.5) && job.isPriceSigned(50.0));
        // 30.01 is one cent away and 45.0 differs from 45.5, so neither is found.
        assertFalse(job.isPriceSigned(30.01) || job.isPriceSigned(45.0));
        // the card recorded last for the price
        assertEquals("5555555555554444", job.getPriceCreditCard(50.0).getCreditCard().getNumber());
        // A price signed without a card has no card record.
        assertNull(job.getPriceCreditCard(30.0));
        assertNull(job.getPriceCreditCard(null));
    }

    @Test
    public void secCodeScreenRecordsCodeCardOrPaypalConfirmation() {
        storedJob();

        JobSecCodeFinishActivity screen = open(0);
        // Mode 0 shows the total, 52.00, not the price.
        assertEquals("Confirma o fim da corrida no valor de R$ 52.00?", text(screen, R.id.messageTextView));
        type(screen, R.id.secCodeEditText, "1234");
        confirm(screen, null);
        // A four-digit code is accepted here and signs the total 52.0.
        assertTrue(Job.findByQru("400").isPriceSigned(52.0));

        // typed card: each field checked, then the card kept for the total (the finish message sends it)
        screen = open(1);
        type(screen, R.id.cardNumberEditText, "4111 1111 1111 1111");
        type(screen, R.id.expirationEditText, "12/99");
        type(screen, R.id.secCodeEditText, "123");
        // The holder is checked first, even though the other three fields are valid.
        confirm(screen, "Informe o nome impresso no cartão.");
        type(screen, R.id.holderEditText, "ANA SILVA");
        type(screen, R.id.cardNumberEditText, "4111 1111");
        confirm(screen, "Número do cartão inválido.");
        type(screen, R.id.cardNumberEditText, "4111 1111 1111 1111");
        type(screen, R.id.expirationEditText, "01/20");
        // An expiration in the past is refused.
        confirm(screen, "Validade inválida.");
        type(screen, R.id.expirationEditText, "12/99");
        type(screen, R.id.secCodeEditText, "12");
        // A two-digit code is refused, while three digits (below) and four (mode 0 above) pass.
        confirm(screen, "Código de segurança inválido.");
        type(screen, R.id.secCodeEditText, "123");
        confirm(screen, null);
        assertEquals("ANA SILVA", Job.findByQru("400").getPriceCreditCard(52.0).getCreditCard().getHolder());

        // PayPal: the passenger confirms the ride's price
        assertFalse(Job.findByQru("400").isPriceSigned(50.0));
        // Mode 2 signs the price 50.0, not the total 52.0 used by modes 0 and 1.
        confirm(open(2), null);
        assertTrue(Job.findByQru("400").isPriceSigned(50.0));
    }

    /**
     * Saved so that the screen, which is given only the qru, can load it.
     */
    private static void storedJob() {
        Job job = new Job();
        job.setQru("400");
        job.setStatus("Iniciada");
        job.setPrice(50.0);
        job.setTotalPrice(52.0);
        job.save();
    }

    private JobSecCodeFinishActivity open(int mode) {
        return support.start(JobSecCodeFinishActivity.class, JobSecCodeFinishActivity.intent("400", mode, support.app));
    }

    /** Confirm: refused with the toast, or (toast null) accepted with RESULT_OK. */
    private static void confirm(JobSecCodeFinishActivity screen, String toast) {
        // Cleared so that a toast from an earlier confirm cannot pass the check.
        ShadowToast.reset();
        screen.findViewById(R.id.confirmButton).performClick();
        // Runs posted work so that the toast and the finish are in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // An accepted confirm must finish with RESULT_OK, and a refused one must leave the screen
        // open.
        assertEquals(toast == null, screen.isFinishing() && shadowOf(screen).getResultCode() == Activity.RESULT_OK);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static CreditCard card(String number) {
        CreditCard card = new CreditCard();
        card.setNumber(number);
        return card;
    }
}
