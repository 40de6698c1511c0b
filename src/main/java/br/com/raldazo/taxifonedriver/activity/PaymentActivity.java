/*
 * Runs a payment screen that asks the server for payment options, lets the user pick an option and
 * a method (Pix or a saved credit card), sends the payment and shows the reply. onCreate builds
 * the method spinner and sends a first options request. A successful PaymentOptionsMessageJob
 * reply stores paymentOptionsMessage, rebuilds the method list, and then either opens the km
 * dialog, which sends the request again with the typed km, or fills the options spinner and
 * WebView. The pay button goes through validatePayment to a Pix send or a confirmed card send,
 * each posted from a TaskExecutor task. After a successful post a loading dialog stays up until a
 * PaymentMessage reaches onMessage, which closes it and shows a Pix sheet or a result dialog.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.entity.CreditCardValues;
import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.message.PaymentMessage;
import br.com.raldazo.taxifonedriver.message.PaymentOptionsMessage;
import br.com.raldazo.taxifonedriver.messagejob.MessageJob;
import br.com.raldazo.taxifonedriver.messagejob.MessageJobResult;
import br.com.raldazo.taxifonedriver.messagejob.PaymentMessageJob;
import br.com.raldazo.taxifonedriver.messagejob.PaymentOptionsMessageJob;
import br.com.raldazo.taxifonedriver.repository.CreditCardRepository;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.service.RemoteService;
import br.com.raldazo.taxifonedriver.service.RemoteServiceResponse;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.LangUtil;
import br.com.raldazo.taxifonedriver.util.LocaleUtil;
import br.com.raldazo.taxifonedriver.util.StringUtil;
import br.com.raldazo.taxifonedriver.util.UIUtil;
import br.com.raldazo.taxifonedriver.util.taskexecutor.ProgressDialogTask;
import br.com.raldazo.taxifonedriver.util.taskexecutor.TaskExecutor;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PaymentActivity extends MessageAwareActivity {

    private static final String TAG = PaymentActivity.class.getSimpleName();
    private static final String EXTRA_TYPE = "EXTRA_TYPE";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    /**
     * Request code for CreditCardAddScanActivity; onActivityResult only rebuilds the method list
     * when it sees this code.
     */
    private static final int REQUEST_CODE_ADD_CREDIT_CARD = 0;

    /**
     * Payment context sent as-is in every PaymentOptionsMessageJob; set from EXTRA_TYPE in
     * onCreate, and empty if that extra is absent.
     */
    private String type;
    /**
     * Last successful options reply. It is null until the first reply arrives, and validatePayment
     * will not pay while it is null. Its transactionId identifies the payment in both send paths.
     */
    private PaymentOptionsMessage paymentOptionsMessage;

    private WebView detailsWebView;
    private Spinner optionsSpinner;
    private Spinner paymentMethodSpinner;
    /**
     * Parallel lists kept index-aligned by setupPaymentMethodSpinnerValues: titles feed the
     * spinner, and values hold null for the placeholder and add-card rows, the Pix title string
     * for Pix, and the CreditCardValues for each card.
     */
    private List<String> paymentMethodsTitles = new ArrayList<>();
    private List<Object> paymentMethodsValues = new ArrayList<>();
    private Button payButton;
    private ProgressDialog progressDialog;
    /**
     * Extra value and km inputs, shown only for one company id; elsewhere they stay hidden, so
     * their fields stay empty and the two values below stay null.
     */
    private LinearLayout EscolherValorLL, KmTotalLL;
    private EditText EscolherValorlET, KmTotalET;
    /**
     * Parsed from the inputs on each pay press and sent with later options requests. An empty
     * field does not reset them, so they keep their last parsed value after the field is cleared.
     */
    private Double EscolherValor;
    private Integer KmTotal;

    /**
     * Builds the launch intent; onCreate reads both extras, so the screen should be started
     * through this method or one of the two shortcuts below.
     */
    public static Intent intent(String type, String title, Context context) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    /**
     * Shortcuts that fix the type value sent to the server and take the screen title from a string
     * resource.
     */
    public static Intent myAccountIntent(Context context) {
        return intent("minha conta", context.getString(R.string.my_account), context);
    }

    public static Intent checkoutIntent(Context context) {
        return intent("caixa", context.getString(R.string.cash_flow), context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        detailsWebView = findViewById(R.id.detailsWebView);
        optionsSpinner = findViewById(R.id.optionsSpinner);
        paymentMethodSpinner = findViewById(R.id.paymentMethodSpinner);
        payButton = findViewById(R.id.payButton);
        EscolherValorLL = findViewById(R.id.EscolherValorLL);
        KmTotalLL = findViewById(R.id.KmTotalLL);
        EscolherValorlET = findViewById(R.id.EscolherValorlET);
        KmTotalET = findViewById(R.id.KmTotalET);
        String companyID = getString(R.string.fixed_company_id);

        // The extra inputs appear only when the fixed company id resource equals this value.
        if (companyID.equals("0214")) {
            EscolherValorLL.setVisibility(View.VISIBLE);
            KmTotalLL.setVisibility(View.VISIBLE);
        }

        // getExtras() is dereferenced directly, so the activity expects the extras set by
        // intent().
        type = getIntent().getExtras().getString(EXTRA_TYPE, "");
        setTitle(getIntent().getExtras().getString(EXTRA_TITLE, ""));

        // This first build runs before any options reply, so it has no Pix row: the placeholder,
        // the saved cards and the add-card row. The list is built again once paymentOptionsMessage
        // is set.
        setupPaymentMethodSpinnerValues(new CreditCardRepository().list(), 0);
        paymentMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String) parent.getItemAtPosition(position);
                // Picking the add-card row, matched by title, opens the card scan screen.
                // onActivityResult then rebuilds the list and moves the selection off that row.
                if (selectedItem.equals(PaymentActivity.this.getString(R.string.ccard_add))) {
                    Intent intent = new Intent(PaymentActivity.this, CreditCardAddScanActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_ADD_CREDIT_CARD);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });

        payButton.setOnClickListener(view -> validatePayment());

        // Initial options request with no km; a km value is only sent after the km dialog, when
        // the server asks for it.
        sendPaymentOptionsMessage(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list is rebuilt even when the result is a cancel, so the selection leaves the
        // add-card row; with no new card, position 0 (the placeholder) is chosen.
        if (requestCode == REQUEST_CODE_ADD_CREDIT_CARD) {
            List<CreditCardValues> creditCards = new CreditCardRepository().list();
            int indexSelected = 0;
            if (resultCode == Activity.RESULT_OK) {
                CreditCardValues creditCardAdded = (CreditCardValues) data.getSerializableExtra("extraOutCreditCard");
                if (creditCardAdded != null) {
                    // The +1 skips the "select" placeholder at position 0, +2 also the Pix row. If the card is not in
                    // the repository list, indexOf gives -1 and the row before the cards is selected.
                    indexSelected = creditCards.indexOf(creditCardAdded) + (paymentMethodsTitles.contains(getString(R.string.payment_method_pix)) ? 2 : 1);
                }
            }
            setupPaymentMethodSpinnerValues(creditCards, indexSelected);
        }
    }

    /**
     * Replaces both lists and the adapter from scratch, so it can run again after each reply or
     * card addition. Example with Pix enabled and cards A and B: titles [select, Pix, A, B, add],
     * values [null, Pix title, A, B, null].
     */
    private void setupPaymentMethodSpinnerValues(List<CreditCardValues> creditCards, int indexItemToSelect) {
        paymentMethodsTitles = new ArrayList<>();
        paymentMethodsValues = new ArrayList<>();

        paymentMethodsTitles.add(getString(R.string.select));
        paymentMethodsValues.add(null);

        // The Pix row appears only once an options reply exists and its showPix is true; a null
        // showPix counts as false.
        if (paymentOptionsMessage != null && LangUtil.valueOrElse(paymentOptionsMessage.getBody().showPix, false)) {
            paymentMethodsTitles.add(getString(R.string.payment_method_pix));
            paymentMethodsValues.add(getString(R.string.payment_method_pix));
        }

        for (CreditCardValues creditCard : creditCards) {
            paymentMethodsTitles.add(creditCard.getAlias());
            paymentMethodsValues.add(creditCard);
        }
        paymentMethodsTitles.add(getString(R.string.ccard_add));
        paymentMethodsValues.add(null);

        ArrayAdapter<String> dataAdapterPaymentMethods = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, paymentMethodsTitles);
        dataAdapterPaymentMethods.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paymentMethodSpinner.setAdapter(dataAdapterPaymentMethods);
        // onCreate and onReceiveMessageJob pass 0 here, which resets the choice to the
        // placeholder.
        paymentMethodSpinner.setSelection(indexItemToSelect);
    }

    /**
     * Reads the optional extra inputs, then sends a Pix payment or confirms a card payment,
     * depending on the selected method title.
     */
    private void validatePayment() {
        // An empty field leaves the earlier value in place; a filled field is parsed with
        // Integer.valueOf or Double.valueOf, which use '.' as the decimal point in any locale.
        if (StringUtil.isNotNullOrEmpty(KmTotalET.getText().toString())) {
            KmTotal = Integer.valueOf(KmTotalET.getText().toString());
        }

        if (StringUtil.isNotNullOrEmpty(EscolherValorlET.getText().toString())) {
            EscolherValor = Double.valueOf(EscolherValorlET.getText().toString());
        }

        // Nothing can be paid before the options reply has set the transaction and the options are
        // shown (the km dialog, while the server asks for km, comes first).
        if (paymentOptionsMessage == null || optionsSpinner.getSelectedItem() == null) {
            return;
        }

        // The selected option text is sent to the server as the payment option.
        String option = optionsSpinner.getSelectedItem().toString();
        String selectedMethod = paymentMethodSpinner.getSelectedItem().toString();
        // Pix is matched by comparing the title with the same string that was put in the list, so
        // no card value is looked up.
        if (selectedMethod.equals(getString(R.string.payment_method_pix))) {
            sendPayMessagePix(paymentOptionsMessage.getBody().transactionId, option);
        } else {
            // Finds the card by alias among the values. The placeholder and add-card rows (null)
            // and the Pix row (a String) never match, and when two cards share an alias the first
            // one in list order is used.
            Optional<CreditCardValues> selectedCreditCard = Stream
                    .of(paymentMethodsValues)
                    .filter(v -> v instanceof CreditCardValues)
                    .map(v -> (CreditCardValues) v)
                    .filter(cc -> cc.getAlias().equals(selectedMethod))
                    .findFirst();
            // Empty when the placeholder or add-card row is selected, so the user is asked to
            // choose a card.
            if (selectedCreditCard.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.attention)
                        .setMessage(getString(R.string.select_credit_card))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                confirmCreditCardPayment(selectedCreditCard.get());
            }
        }
    }

    /**
     * Asks for a yes/no confirmation that names the option and the card alias; choosing no sends
     * nothing.
     */
    private void confirmCreditCardPayment(final CreditCardValues creditCard) {
        final String option = optionsSpinner.getSelectedItem().toString();

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.attention)
                .setMessage(getString(R.string.confirm_with_card, option, creditCard.getAlias()))
                .setPositiveButton(R.string.yes, (dialog, which) -> sendPayMessageCreditCard(paymentOptionsMessage.getBody().transactionId, option, creditCard))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * km is null on the first request and holds the entered value after the km dialog. KmTotal and
     * EscolherValor carry whatever validatePayment last parsed, which is null before any pay
     * press. A PaymentOptionsMessageJob reply is handled in onReceiveMessageJob.
     */
    private void sendPaymentOptionsMessage(Integer km) {
        postMessageJob(new PaymentOptionsMessageJob(type, km, KmTotal, EscolherValor), getString(R.string.get_payment_data));
    }

    /**
     * Posts the Pix payment from a TaskExecutor task. The background step builds the Pix message
     * from transactionId and the option and sends it through RemoteService, and the task is queued
     * with the HTTP total timeout from Preferences.
     */
    private void sendPayMessagePix(final Long transactionId, final String option) {
        TaskExecutor
                .getInstance()
                .queue(new ProgressDialogTask<RemoteServiceResponse>(this, R.string.loading) {
                    @Override
                    public RemoteServiceResponse doInBackgroundOverride() {
                        return RemoteService.postMessage(new MessageBuilder(activity).createPaymentMessagePix(transactionId, option), activity);
                    }

                    @Override
                    public void onCompleteOverride(RemoteServiceResponse result) {
                        // A successful post only means the message went out. The payment outcome
                        // arrives later as a PaymentMessage in onMessage, so the loading dialog
                        // opened here is closed by processResponsePaymentMessage.
                        if (result != null && result.isSuccess()) {
                            showLoadingProgressDialog(getString(R.string.loading));
                        } else {
                            new AlertDialog.Builder(PaymentActivity.this)
                                    .setCancelable(false)
                                    .setTitle(R.string.attention)
                                    .setMessage(getString(R.string.message_send_try_again_error))
                                    .setPositiveButton(R.string.yes, (dialog, which) -> sendPaymentOptionsMessage(null))
                                    .setNegativeButton(R.string.no, (dialog, which) -> finish())
                                    .show();
                        }
                    }
                }, Preferences.getInstance().getHttpTotalTimeout());
    }

    /**
     * Same flow as the Pix send, but it builds a card payment message with the chosen card.
     */
    private void sendPayMessageCreditCard(final Long transactionId, final String option, final CreditCardValues creditCard) {
        TaskExecutor
                .getInstance()
                .queue(new ProgressDialogTask<RemoteServiceResponse>(this, R.string.loading) {
                    @Override
                    public RemoteServiceResponse doInBackgroundOverride() {
                        // The message takes the transactionId held in paymentOptionsMessage at the
                        // moment the background step runs.
                        return RemoteService.postMessage(new MessageBuilder(activity).createPaymentMessage(paymentOptionsMessage.getBody().transactionId, option, creditCard), activity);
                    }

                    @Override
                    public void onCompleteOverride(RemoteServiceResponse result) {
                        if (result != null && result.isSuccess()) {
                            showLoadingProgressDialog(getString(R.string.loading));
                        } else {
                            new AlertDialog.Builder(PaymentActivity.this)
                                    .setCancelable(false)
                                    .setTitle(R.string.attention)
                                    .setMessage(getString(R.string.message_send_try_again_error))
                                    .setPositiveButton(R.string.yes, (dialog, which) -> sendPaymentOptionsMessage(null))
                                    .setNegativeButton(R.string.no, (dialog, which) -> finish())
                                    .show();
                        }
                    }
                }, Preferences.getInstance().getHttpTotalTimeout());
    }

    /**
     * Handles finished jobs: an options reply sets up the screen, and a payment reply shows its
     * outcome.
     */
    @Override
    protected void onReceiveMessageJob(MessageJob messageJob) {
        if (messageJob instanceof PaymentOptionsMessageJob) {
            MessageJobResult<PaymentOptionsMessage> jobResult = ((PaymentOptionsMessageJob) messageJob).getResult();
            // A failed options reply changes nothing, so any earlier options stay on screen.
            if (jobResult.isSucess()) {
                paymentOptionsMessage = jobResult.getResponseMessage();
                setupPaymentMethodSpinnerValues(new CreditCardRepository().list(), 0);
                // While askKm is true, the km dialog is shown instead of the options. Its OK sends
                // a new options request with the km, and the next reply decides again. A null
                // askKm counts as false.
                if (LangUtil.valueOrElse(paymentOptionsMessage.getBody().askKm, false)) {
                    showKmDialog();
                } else {
                    showOptions();
                }
            }
        } else if (messageJob instanceof PaymentMessageJob) {
            MessageJobResult<PaymentMessage> jobResult = ((PaymentMessageJob) messageJob).getResult();
            String messageToShow = jobResult.getResponseMessage().getBody().message;
            if (jobResult.isSucess()) {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.attention)
                        .setMessage(messageToShow == null ? getString(R.string.payment_successful) : messageToShow)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.attention)
                        .setMessage(messageToShow == null ? getString(R.string.could_not_pay) : messageToShow)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Replies to the payment sends arrive here as PaymentMessage; other message types are ignored.
     */
    @Override
    protected void onMessage(Message message) {
        if (message instanceof PaymentMessage) {
            processResponsePaymentMessage((PaymentMessage) message);
        }
    }

    /**
     * Fills the details view with the reply's HTML and the options spinner with its option
     * strings. Until this runs the options spinner has no items, so validatePayment returns
     * without paying.
     */
    private void showOptions() {
        detailsWebView.loadData(paymentOptionsMessage.getBody().html, "text/html", "ISO-8859-1");
        ArrayAdapter<String> optionsDataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, paymentOptionsMessage.getBody().options);
        optionsDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        optionsSpinner.setAdapter(optionsDataAdapter);
    }

    /**
     * Asks for the current km, shows the last km from the reply (0 if absent), and previews the
     * distance as the user types.
     */
    private void showKmDialog() {
        View layout = getLayoutInflater().inflate(R.layout.payment_km_dialog, null);
        TextView kmStartTextView = layout.findViewById(R.id.kmStartTextView);
        final EditText kmEditText = layout.findViewById(R.id.kmEditText);
        final TextView distanceTextView = layout.findViewById(R.id.distanceTextView);

        int lastKm = LangUtil.valueOrElse(paymentOptionsMessage.getBody().lastKm, 0);
        kmStartTextView.setText(getString(R.string.initial_km) + lastKm);
        distanceTextView.setVisibility(View.GONE);

        // Live preview: with lastKm 1000, typing 1050 shows 50, while typing 990 or 1000, or text
        // that does not parse, hides the line.
        final Runnable showDistanceRunnable = () -> {
            try {
                if (kmEditText.getText().toString().trim().isEmpty()) {
                    distanceTextView.setVisibility(View.GONE);
                } else {
                    // NumberFormat follows the current locale's grouping and decimal signs. parse
                    // reads the leading number and intValue drops any fraction, so 1050.7 gives
                    // 1050.
                    int currentKm = NumberFormat.getInstance(LocaleUtil.getCurrent(PaymentActivity.this))
                            .parse(kmEditText.getText().toString())
                            .intValue();
                    int totalDistance = currentKm - lastKm;
                    if (totalDistance > 0) {
                        distanceTextView.setText(getString(R.string.total_distance, totalDistance));
                        distanceTextView.setVisibility(View.VISIBLE);
                    } else {
                        distanceTextView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                distanceTextView.setVisibility(View.GONE);
            }
        };

        // The preview is recomputed on every text change.
        kmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not implemented
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showDistanceRunnable.run();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not implemented
            }
        });

        // OK checks the value before sending: unparseable text, a km equal to lastKm, or a lower
        // km each show a toast and send nothing. The dialog closes on either button.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.km)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    // null marks a failed parse; the catch swallows the parse error so that the
                    // toast below reports it.
                    Integer currentKm = null;
                    try {
                        currentKm = NumberFormat.getInstance(LocaleUtil.getCurrent(PaymentActivity.this))
                                .parse(kmEditText.getText().toString())
                                .intValue();
                    } catch (Exception e) {
                        // do nothing
                    }
                    if (currentKm == null) {
                        AppToast.show(PaymentActivity.this, R.string.current_km_invalid);
                    } else if (currentKm.equals(lastKm)) {
                        AppToast.show(PaymentActivity.this, R.string.current_km_cannot_be_equal_to_last_one);
                    } else if (currentKm < lastKm) {
                        AppToast.show(PaymentActivity.this, R.string.current_km_must_be_greater_than_last_one);
                    } else {
                        sendPaymentOptionsMessage(currentKm);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Window flags and a visible soft keyboard are set before show, so the km field opens
        // ready for typing.
        UIUtil.addAppStandardWindowFlags(dialog.getWindow());
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        kmEditText.requestFocus();
        dialog.show();
    }

    /**
     * Closes the loading dialog opened after a successful send, then chooses the result view. A
     * Pix key or payment URL takes priority over the success flag.
     */
    private void processResponsePaymentMessage(PaymentMessage paymentMessage) {
        dismissLoadingProgressDialog();
        String messageToShow = paymentMessage.getBody().message;
        if (StringUtil.isNotNullOrEmpty(paymentMessage.getBody().pixKey)
                || StringUtil.isNotNullOrEmpty(paymentMessage.getBody().paymentUrl)) {
            showPaymentResultPix(paymentMessage);
        } else if (paymentMessage.getBody().success) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.attention)
                    .setMessage(messageToShow == null ? getString(R.string.payment_successful) : messageToShow)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.attention)
                    .setMessage(messageToShow == null ? getString(R.string.could_not_pay) : messageToShow)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Bottom sheet with the message (hidden when empty) and either the Pix key or the payment URL,
     * with the key shown when both exist. Closing the sheet also finishes the activity.
     */
    private void showPaymentResultPix(PaymentMessage paymentMessage) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.payment_result_pix_layout);

        TextView paymentMessageTextView = dialog.findViewById(R.id.paymentMessageTextView);
        if (StringUtil.isNotNullOrEmpty(paymentMessage.getBody().message)) {
            paymentMessageTextView.setText(paymentMessage.getBody().message);
        } else {
            paymentMessageTextView.setVisibility(View.GONE);
        }

        View closeButton = dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });

        LinearLayout pixKeyLayout = dialog.findViewById(R.id.pixKeyLayout);
        LinearLayout paymentUrlLayout = dialog.findViewById(R.id.paymentUrlLayout);
        // Both the key and the URL are passed through StringUtil.urlDecode before they are
        // displayed.
        if (StringUtil.isNotNullOrEmpty(paymentMessage.getBody().pixKey)) {
            String pixKey = StringUtil.urlDecode(paymentMessage.getBody().pixKey);
            paymentUrlLayout.setVisibility(View.GONE);
            TextView pixKeyTextView = dialog.findViewById(R.id.pixKeyTextView);
            pixKeyTextView.setText(pixKey);

            View copyPixKeyButton = dialog.findViewById(R.id.copyPixKeyButton);
            copyPixKeyButton.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The key serves as both the clip label and the clip text.
                ClipData clip = ClipData.newPlainText(pixKey, pixKey);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(this, R.string.pix_key_copied, Toast.LENGTH_SHORT).show();
            });
            dialog.show();
        } else if (StringUtil.isNotNullOrEmpty(paymentMessage.getBody().paymentUrl)) {
            String paymentUrl = StringUtil.urlDecode(paymentMessage.getBody().paymentUrl);
            pixKeyLayout.setVisibility(View.GONE);
            TextView paymentUrlTextView = dialog.findViewById(R.id.paymentUrlTextView);
            paymentUrlTextView.setText(paymentUrl);

            View copyPaymentUrlButton = dialog.findViewById(R.id.copyPaymentUrlButton);
            copyPaymentUrlButton.setOnClickListener(v -> {
                // Opens the decoded URL in whatever activity handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl));
                startActivity(browserIntent);
            });
            dialog.show();
        }
    }

    /**
     * The up arrow enabled in onCreate closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps a single ProgressDialog instance. A dialog already showing is dismissed and shown
     * again with the new message, so repeated sends never stack dialogs, and any exception is
     * logged rather than thrown.
     */
    private void showLoadingProgressDialog(String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PaymentActivity.this, 0);
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.wait);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
    }

    /**
     * Does nothing when no dialog was created or the dialog is already hidden.
     */
    private void dismissLoadingProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
