package br.com.raldazo.taxifonedriver.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.DeviceUtil;

/**
 * Finish of a ride charged on the Recebaaki card terminal. The terminal is a separate device: the
 * driver charges the ride's total on it and types the transaction code it prints. The code is
 * stored in the ride (recebaakiTransaction, sent with the finish message) and the ride is marked
 * as paid on the terminal; then it returns RESULT_OK with no extras.
 */
public class JobRecebaakiTerminalFinishActivity extends MessageAwareActivity {

    private static final String TAG = "JobRecebaakiTerminalFinishActivity";

    public static final String EXTRA_IN_QRU = "EXTRA_IN_QRU";

    /**
     * Payment type code of the Recebaaki terminal (see Job).
     */
    private static final String PAYMENT_TYPE_RECEBAAKI = "RBK";

    private Job job;

    public static Intent intent(String qru, Context context) {
        Intent intent = new Intent(context, JobRecebaakiTerminalFinishActivity.class);
        intent.putExtra(EXTRA_IN_QRU, qru);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_recebaaki_terminal_finish_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.recebaaki_title);

        job = Job.findByQru(getIntent().getStringExtra(EXTRA_IN_QRU));
        if (job == null) {
            AppToast.show(this, R.string.ride_not_found);
            finish();
            return;
        }

        TextView messageTextView = findViewById(R.id.messageTextView);
        messageTextView.setText(String.format(getString(R.string.recebaaki_charge_value), getString(R.string.RS), job.getTotalPrice()));

        EditText transactionEditText = findViewById(R.id.transactionEditText);
        transactionEditText.setText(job.getRecebaakiTransaction());

        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> finish());

        Button confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(v -> {
            DeviceUtil.hideKeyboard(this);

            String transaction = transactionEditText.getText().toString().trim();
            if (transaction.isEmpty()) {
                AppToast.show(this, R.string.recebaaki_transaction_required);
                return;
            }

            // A typed-card finish routed to the terminal is paid on the terminal, so the finish
            // message carries the transaction and no card.
            job.setRecebaakiTransaction(transaction);
            if (!Job.isPaymentTypeRecebaaki(job.getSelectedPaymentType())) {
                job.setSelectedPaymentType(PAYMENT_TYPE_RECEBAAKI);
            }
            job.save();

            setResult(RESULT_OK, new Intent());
            finish();
        });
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
