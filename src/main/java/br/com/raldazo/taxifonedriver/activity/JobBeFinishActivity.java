/*
 * Screen where the driver confirms finishing a ride for one job passenger, optionally proving it
 * with the passenger's registration, a password and a driver rating. The job and passenger are
 * looked up from the intent extras in onCreate, and the widgets, text watchers and buttons all
 * read those two objects. On confirm, the checks run in order and the screen closes with RESULT_OK
 * after saving the job. When the job's taximeter flag is on and the stored config is valid,
 * onStart connects a taximeter adapter behind a blocking dialog, and onStop disconnects it. Cancel
 * and the up button ask the adapter to clear a pending finalization.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.entity.Company;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.entity.JobPassenger;
import br.com.raldazo.taxifonedriver.service.JobService;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterAdapter;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterConfig;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterV1Adapter;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterV2Adapter;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.DeviceUtil;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import java.util.Objects;

public class JobBeFinishActivity extends MessageAwareActivity {

    /**
     * Extra keys read in onCreate; the intent method below fills both.
     */
    public static final String EXTRA_IN_QRU           = "EXTRA_IN_QRU";
    public static final String EXTRA_IN_PASSENGER_ID  = "PASSENGER_ID";

    public static final String EXTRA_OUT_SUCCESS      = "EXTRA_OUT_SUCCESS";

    private static final String TAG = JobBeFinishActivity.class.getSimpleName();

    private TaximeterAdapter taximeter;
    /**
     * Read once when the activity object is constructed, from the shared Preferences instance.
     */
    private Company company = Preferences.getInstance().getCompany();

    private Job job;

    private ProgressDialog progressDialog;

    /**
     * Callers must pass a qru and a passenger id that exist locally, since onCreate looks both up
     * and uses them directly.
     */
    public static Intent intent(String qru, String passengerId , Context context) {

        Intent intent = new Intent(context, JobBeFinishActivity.class);
        intent.putExtra(EXTRA_IN_QRU, qru);
        intent.putExtra(EXTRA_IN_PASSENGER_ID,passengerId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.job_be_finish_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView messageTextView       = findViewById(R.id.messageTextView);
        EditText reEditText            = findViewById(R.id.reEditText);
        EditText passwordEditText      = findViewById(R.id.passwordEditText);
        TextView driverRatingTextView  = findViewById(R.id.driverRatingTextView);
        RatingBar ratingBar            = findViewById(R.id.ratingBar);
        CheckBox willNotRateCheckBox   = findViewById(R.id.willNotRateCheckBox);

        String qru = getIntent().getStringExtra(EXTRA_IN_QRU);
        job = Job.findByQru(qru);

        String passengerId = getIntent().getStringExtra(JobBeFinishActivity.EXTRA_IN_PASSENGER_ID);
        // The screen relies on both lookups succeeding; every widget setup below reads job and
        // jobPassenger without further checks.
        JobPassenger jobPassenger = JobPassenger.findByQruAndPassengerId(qru,passengerId);

        // For company id "0210" the confirmation never shows the value, even when the job allows
        // it; otherwise the total price is shown only when isShowFinishPrice is true.
        if(job.isShowFinishPrice() && Objects.equals(company.getCompanyId(), "0210")){
            messageTextView.setText(String.format(getString(R.string.job_confirm_ride_finish)));
        }else if(job.isShowFinishPrice()) {
            messageTextView.setText(String.format(getString(R.string.job_confirm_ride_finish_value), getString(R.string.RS), job.getTotalPrice()));
        }else{
            messageTextView.setText(String.format(getString(R.string.job_confirm_ride_finish)));
        }

        reEditText.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // The keyboard is hidden once the typed registration matches and the
                        // password either matches or is not required for this job and passenger.
                        boolean reMatch = s.toString().equals(jobPassenger.getRe());
                        String   typedPassword = passwordEditText.getText().toString();
                        boolean passwordMatch = !JobService.askPasswordFinish(job,jobPassenger) || jobPassenger.passwordMatch(typedPassword);

                        if(passwordMatch && reMatch) {

                            DeviceUtil.hideKeyboard(JobBeFinishActivity.this);
                        }

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                }
        );

        // Fields that are not required are hidden; the confirm checks below skip them under the
        // same conditions.
        if (!JobService.askReFinish(job,jobPassenger)) {

            reEditText.setVisibility(View.GONE);
        }

        if (!JobService.askPasswordFinish(job,jobPassenger)) {

            passwordEditText.setVisibility(View.GONE);
        }

        // A stored password made only of digits gets a numeric password keyboard; a null or empty
        // password becomes "" and gets a text keyboard.
        if (StringUtil.notEmptyOrElse(jobPassenger.getPassword(), "").matches("\\d+")) {
            passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        passwordEditText.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        String typedPassword = s.toString();

                        // This watcher hides the keyboard on a password match alone, whatever the
                        // registration field holds.
                        if (jobPassenger.passwordMatch(typedPassword)) {

                            DeviceUtil.hideKeyboard(JobBeFinishActivity.this);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                }
        );

        // Five whole-step stars starting at zero, so zero later means no star was chosen.
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setRating(0);

        if (job.isAskDriverRating()) {

            // Prefills the stored rating, treating null as 0 and capping higher values at 5, so a
            // stored 7 shows five stars.
            float rating = ((job.getRating() != null)? job.getRating().floatValue() :  0.0F);
            ratingBar.setRating((rating > 5)? 5F : rating);

            // The opt-out checkbox stays visible only when the job allows skipping the rating.
            if(!job.isShowNotRate()){
                willNotRateCheckBox.setVisibility(View.GONE);
            }

        } else {

            driverRatingTextView.setVisibility(View.GONE);
            ratingBar.setVisibility(View.GONE);
            willNotRateCheckBox.setVisibility(View.GONE);
        }

        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(
                v -> {

                    // Clears any cancelable taximeter finalization before closing without a
                    // result.
                    cancelFinalization();
                    finish();
                }
        );

        Button confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(
                v -> {

                    DeviceUtil.hideKeyboard(JobBeFinishActivity.this);

                    // Checks run in order registration, password, then rating; the first failure
                    // shows a toast and leaves the screen open.
                    if (JobService.askReFinish(job,jobPassenger)
                            && !reEditText.getText().toString().equals(jobPassenger.getRe())) {

                        AppToast.show(JobBeFinishActivity.this, R.string.invalid_authentication);
                        return;
                    }

                    if (JobService.askPasswordFinish(job,jobPassenger)
                            && !jobPassenger.passwordMatch(passwordEditText.getText().toString())) {

                        AppToast.show(JobBeFinishActivity.this, R.string.invalid_authentication);
                        return;
                    }

                    if (job.isAskDriverRating() && !willNotRateCheckBox.isChecked()) {

                        // Unless the driver opted out, a rating of zero means no star was chosen,
                        // and confirming is refused.
                        if (ratingBar.getRating() == 0) {

                            AppToast.show(JobBeFinishActivity.this, R.string.job_select_driver_rating);
                            return;
                        }

                        // The step size of 1 keeps the rating a whole number, so the int cast
                        // drops nothing.
                        job.setRating((int) ratingBar.getRating());
                    }

                    // The job price is added to the job's signed totals and the job is saved
                    // before the result is returned.
                    job.addToSignedTotalPrices(job.getPrice());
                    job.save();

                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }
        );

        DeviceUtil.showKeyboard(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (isTaximeterActiveAndValid() && job != null) {

            // Version "2" selects the V2 adapter; any other value, including null, selects V1.
            taximeter = "2".equals(job.getTaximeterVersion()) ?
                new TaximeterV2Adapter(this, job) :
                new TaximeterV1Adapter(this, job);


            // The dialog cannot be cancelled, so the screen stays blocked until the connect
            // callback, or onStop, dismisses it.
            progressDialog = new ProgressDialog(this, 0);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.wait);
            progressDialog.setMessage(getString(R.string.taximeter_initializing));
            progressDialog.show();

            // The adapter's connect callback is what dismisses the blocking dialog.
            taximeter.connect(job, () -> progressDialog.dismiss());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onStart shows a new dialog on each return to the screen
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (taximeter != null) {

            // The adapter is disconnected on every stop and a new one is built on the next
            // onStart.
            taximeter.disconnect();
        }
    }

    private boolean isTaximeterActiveAndValid() {

        // The taximeter is used only when the job's taximeter flag is on and a valid config is
        // stored in Preferences.
        if (!job.isFlagTaximeterActive()) {
            return false;
        }

        TaximeterConfig taximeterConfig = Preferences.getInstance().getTaximeterConfig();
        return taximeterConfig != null && taximeterConfig.isValid();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The up arrow behaves like the cancel button: it clears a cancelable finalization and
            // closes without a result.
            case android.R.id.home:

                cancelFinalization();
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void cancelFinalization() {

        // The finalization is cleared only when an adapter exists and reports it as cancelable.
        if (taximeter != null && taximeter.isFinalizationCancelable()) {

            taximeter.clearFinalization();
        }
    }

}
