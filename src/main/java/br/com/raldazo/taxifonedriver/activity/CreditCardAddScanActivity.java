/*
 * Reads and checks a typed card, saves it and hands it back to the calling screen. save trims the
 * fields, takes only the digits of the number and checks each field against a fixed rule, stopping
 * at the first failure with an alert. A valid card goes to CreditCardRepository; a failure there
 * keeps the form open with a toast, while success returns the card as the result and closes the
 * screen.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.entity.CreditCardValues;
import br.com.raldazo.taxifonedriver.repository.CreditCardRepository;
import br.com.raldazo.taxifonedriver.util.AlertDialogUtil;
import br.com.raldazo.taxifonedriver.util.AppToast;

/**
 * Form that adds a credit card. The card is typed (scanning needs a camera): number, holder,
 * expiration (MM/AA), security code, alias and network. Save stores it in CreditCardRepository
 * and returns RESULT_OK with the card (Serializable CreditCardValues) in EXTRA_OUT_CREDIT_CARD.
 */
public class CreditCardAddScanActivity extends MessageAwareActivity {
    private static final String TAG = "CreditCardAddScanActivity";

    public static final String EXTRA_OUT_CREDIT_CARD = "extraOutCreditCard";

    private EditText numberEditText;
    private EditText holderEditText;
    private EditText expirationEditText;
    private EditText cvvEditText;
    private EditText aliasEditText;
    private Spinner networkSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_card_add_scan_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.ccard_add);

        numberEditText = findViewById(R.id.numberEditText);
        holderEditText = findViewById(R.id.holderEditText);
        expirationEditText = findViewById(R.id.expirationEditText);
        cvvEditText = findViewById(R.id.cvvEditText);
        aliasEditText = findViewById(R.id.aliasEditText);
        networkSpinner = findViewById(R.id.networkSpinner);

        // Cancel sets RESULT_CANCELED and returns no card.
        findViewById(R.id.cancelButton).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.saveButton).setOnClickListener(v -> save());
    }

    /**
     * Checks the fields in screen order and stops at the first wrong one with its alert.
     */
    private void save() {
        // Anything but a digit is dropped, so "4111 1111-1111 1111" becomes a 16-digit number
        // before the length check.
        String number = numberEditText.getText().toString().replaceAll("[^0-9]", "");
        String holder = holderEditText.getText().toString().trim();
        String expiration = expirationEditText.getText().toString().trim();
        String cvv = cvvEditText.getText().toString().trim();
        String alias = aliasEditText.getText().toString().trim();

        // 13 to 19 digits: the lengths card numbers have.
        if (number.length() < 13 || number.length() > 19) {
            AlertDialogUtil.showAlert(this, R.string.credit_card_number_invalid);
            return;
        }
        if (holder.isEmpty()) {
            AlertDialogUtil.showAlert(this, R.string.credit_card_holder_required);
            return;
        }
        // Month 01-12, a slash and two digits of the year, e.g. "07/29".
        if (!expiration.matches("(0[1-9]|1[0-2])/[0-9]{2}")) {
            AlertDialogUtil.showAlert(this, R.string.credit_card_expiration_invalid);
            return;
        }
        // Three or four digits only; "12a" or "12345" fail.
        if (!cvv.matches("[0-9]{3,4}")) {
            AlertDialogUtil.showAlert(this, R.string.credit_card_cvv_invalid);
            return;
        }
        if (alias.isEmpty()) {
            AlertDialogUtil.showAlert(this, R.string.credit_card_alias_required);
            return;
        }

        CreditCardValues creditCard = new CreditCardValues();
        creditCard.setNumber(number);
        creditCard.setHolder(holder);
        creditCard.setExpiration(expiration);
        creditCard.setCvv(cvv);
        creditCard.setAlias(alias);
        // The spinner's items must be Strings for this cast; with nothing selected the network is
        // null.
        creditCard.setNetwork((String) networkSpinner.getSelectedItem());

        // Any exception from the repository keeps the screen open with the typed data, so the
        // driver can try again.
        try {
            new CreditCardRepository().save(creditCard);
        } catch (Exception e) {
            Log.e(TAG, "erro ao salvar o cartão", e);
            AppToast.show(this, R.string.credit_card_could_not_save);
            return;
        }

        AppToast.show(this, R.string.credit_card_saved);
        Intent data = new Intent();
        // The card with its number and security code goes out in the result Intent.
        data.putExtra(EXTRA_OUT_CREDIT_CARD, creditCard);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the form without setting a result, so the caller gets the default
        // RESULT_CANCELED and no card.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
