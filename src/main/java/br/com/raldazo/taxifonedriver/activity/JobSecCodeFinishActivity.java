/*
 * Three checkout modes share one form. onCreate reads the mode and hides the fields that mode does
 * not use, and confirm() branches on the same mode, so each mode stores one kind of signed-price
 * entry in the Job. In typed-card mode, readCreditCard() and the two static checks validate the
 * fields in a fixed order and stop at the first bad one. The ride is saved and the screen closes
 * only after every check passes; a failed check leaves the Job untouched and the screen open.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.DeviceUtil;
import br.com.raldazo.taxifonedriver.util.StringUtil;
import br.com.raldazo.taxifonedriver.valueobject.CreditCard;

import java.util.Calendar;
import java.util.Date;

/**
 * Confirms the finish of a ride paid by card or PayPal, for the total stored in the ride. Mode 0
 * (card registered before): the passenger types the card's security code, kept as the signed
 * price's code. Mode 1 (card typed now): the card is typed (holder, number, network, expiration,
 * security code) and kept as the signed price's card, which the finish message sends. Mode 2
 * (PayPal): the passenger confirms the total, kept as a signed price. On confirmation it returns
 * RESULT_OK with no extras.
 */
public class JobSecCodeFinishActivity extends MessageAwareActivity {

    private static final String TAG = "JobSecCodeFinishActivity";

    public static final String EXTRA_IN_QRU = "EXTRA_IN_QRU";
    public static final String EXTRA_IN_MODE = "EXTRA_IN_MODE";

    public static final int MODE_CARD_PRE = 0;
    public static final int MODE_CARD_TYPED = 1;
    public static final int MODE_PAYPAL = 2;

    /**
     * Loaded from the QRU extra in onCreate; confirm() updates and saves this same instance.
     */
    private Job job;
    /**
     * Any value other than MODE_CARD_TYPED or MODE_PAYPAL is handled as MODE_CARD_PRE, both in
     * onCreate and in confirm().
     */
    private int mode;

    /**
     * Kept as fields because confirm() and readCreditCard() read them after onCreate. The security
     * code field serves both the pre-registered card and the typed card.
     */
    private EditText secCodeEditText;
    private EditText holderEditText;
    private EditText cardNumberEditText;
    private Spinner networkSpinner;
    private EditText expirationEditText;

    /**
     * The mode should be one of the MODE_ constants; an unknown value gives the
     * pre-registered-card form.
     */
    public static Intent intent(String qru, int mode, Context context) {
        Intent intent = new Intent(context, JobSecCodeFinishActivity.class);
        intent.putExtra(EXTRA_IN_QRU, qru);
        intent.putExtra(EXTRA_IN_MODE, mode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_sec_code_finish_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        job = Job.findByQru(getIntent().getStringExtra(EXTRA_IN_QRU));
        // The mode is read before the null check and falls back to MODE_CARD_PRE when the extra is
        // missing.
        mode = getIntent().getIntExtra(EXTRA_IN_MODE, MODE_CARD_PRE);
        if (job == null) {
            AppToast.show(this, R.string.ride_not_found);
            finish();
            return;
        }

        TextView messageTextView = findViewById(R.id.messageTextView);
        TextView registeredCardTextView = findViewById(R.id.registeredCardTextView);
        LinearLayout typedCardLayout = findViewById(R.id.typedCardLayout);
        TextView secCodeLabelTextView = findViewById(R.id.secCodeLabelTextView);
        secCodeEditText = findViewById(R.id.secCodeEditText);
        holderEditText = findViewById(R.id.holderEditText);
        cardNumberEditText = findViewById(R.id.cardNumberEditText);
        networkSpinner = findViewById(R.id.networkSpinner);
        expirationEditText = findViewById(R.id.expirationEditText);

        // The amount shown is the ride's total price, formatted with the currency symbol string.
        messageTextView.setText(String.format(getString(R.string.job_confirm_ride_finish_value), getString(R.string.RS), job.getTotalPrice()));

        if (mode == MODE_CARD_TYPED) {
            setTitle(R.string.sec_code_finish_title_card_typed);
            registeredCardTextView.setVisibility(View.GONE);
            // The network spinner is filled only in typed-card mode, the only mode in which
            // readCreditCard() reads it.
            ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(this, R.array.credit_card_networks,
                    android.R.layout.simple_spinner_item);
            networkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            networkSpinner.setAdapter(networkAdapter);
        } else if (mode == MODE_PAYPAL) {
            setTitle(R.string.sec_code_finish_title_paypal);
            registeredCardTextView.setVisibility(View.GONE);
            typedCardLayout.setVisibility(View.GONE);
            secCodeLabelTextView.setVisibility(View.GONE);
            secCodeEditText.setVisibility(View.GONE);
        } else {
            setTitle(R.string.sec_code_finish_title_card_pre);
            typedCardLayout.setVisibility(View.GONE);
            // Joins the card's code name and number. When both parts give empty text, the trimmed
            // result is empty and the label is hidden rather than showing blank text.
            String card = (StringUtil.notEmptyOrElse(job.getCcCodeName(), "") + " " + StringUtil.notEmptyOrElse(job.getCcNumber(), "")).trim();
            if (card.isEmpty()) {
                registeredCardTextView.setVisibility(View.GONE);
            } else {
                registeredCardTextView.setText(card);
            }
        }

        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> finish());

        Button confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(v -> confirm());
    }

    /**
     * Checks what was typed, records the signed price and returns RESULT_OK. The card and the
     * security code are kept for the total price, the amount charged; the PayPal confirmation for
     * the price, as JobBeFinishActivity does.
     */
    private void confirm() {
        DeviceUtil.hideKeyboard(this);

        // The branches match the ones in onCreate, so the fields read here are the ones visible in
        // the current mode.
        if (mode == MODE_CARD_TYPED) {
            CreditCard creditCard = readCreditCard();
            if (creditCard == null) {
                return;
            }
            // The typed card is stored against the total price, the same amount shown in the
            // message.
            job.addToSignedPriceCreditCards(job.getTotalPrice(), creditCard);
        } else if (mode == MODE_PAYPAL) {
            job.addToSignedTotalPrices(job.getPrice());
        } else {
            String secCode = secCodeEditText.getText().toString().trim();
            if (!isSecCode(secCode)) {
                AppToast.show(this, R.string.credit_card_cvv_invalid);
                return;
            }
            job.addToSignedPriceSecCodes(job.getTotalPrice(), secCode);
        }
        // Reached only after valid input; each early return above skips the save and keeps the
        // screen open for correction.
        job.save();

        // The result carries no extras; the caller reads the stored entries back from the saved
        // Job.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * The typed card, or null (with a toast) when a field is invalid.
     */
    private CreditCard readCreditCard() {
        String holder = holderEditText.getText().toString().trim();
        // Removes spaces, dots and hyphens before the digit check, so "4111 1111-1111.1111"
        // becomes 16 digits and passes the 13-to-19 digit rule.
        String number = cardNumberEditText.getText().toString().replaceAll("[\\s.-]", "");
        String expiration = expirationEditText.getText().toString().trim();
        String cvv = secCodeEditText.getText().toString().trim();
        Object network = networkSpinner.getSelectedItem();

        // The checks run in screen order, and only the first failing field's toast is shown.
        if (holder.isEmpty()) {
            AppToast.show(this, R.string.credit_card_holder_required);
            return null;
        }
        if (!number.matches("\\d{13,19}")) {
            AppToast.show(this, R.string.credit_card_number_invalid);
            return null;
        }
        if (network == null) {
            AppToast.show(this, R.string.sec_code_network_required);
            return null;
        }
        // Expiration is compared with the server date kept in Preferences, not the device clock.
        if (!isValidExpiration(expiration, Preferences.getInstance(this).getServerDate())) {
            AppToast.show(this, R.string.sec_code_invalid_expiration);
            return null;
        }
        if (!isSecCode(cvv)) {
            AppToast.show(this, R.string.credit_card_cvv_invalid);
            return null;
        }

        CreditCard creditCard = new CreditCard();
        creditCard.setHolder(holder);
        creditCard.setNumber(number);
        creditCard.setNetwork(network.toString());
        creditCard.setExpiration(expiration);
        creditCard.setCvv(cvv);
        return creditCard;
    }

    private static boolean isSecCode(String secCode) {
        // Accepts exactly three or four digits: "123" and "1234" pass; "12", "12a" and "12345"
        // fail. Callers trim the input first.
        return secCode.matches("\\d{3,4}");
    }

    /**
     * "MM/yy" of a month not yet past at the given date.
     */
    private static boolean isValidExpiration(String expiration, Date date) {
        // Requires two digits, a slash and two digits, so "1/27" and "01/2027" are rejected before
        // any parsing.
        if (!expiration.matches("\\d{2}/\\d{2}")) {
            return false;
        }
        int month = Integer.parseInt(expiration.substring(0, 2));
        // The two-digit year is taken as 20yy, so "08/27" gives month 8 of year 2027.
        int year = 2000 + Integer.parseInt(expiration.substring(3, 5));
        if (month < 1 || month > 12) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to compare with the 1-to-12 month that was
        // typed.
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        // A card stays valid through its whole expiration month. In the same year with a current
        // month of 5, "05/yy" passes (5 >= 5) and "04/yy" fails.
        return year > currentYear || (year == currentYear && month >= currentMonth);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
