/*
 * Shows one ride, looked up by the qru in the launching intent, with its passengers, and moves it
 * through its statuses: accepted, forecast, at origin, started and finished. Each step posts a
 * message through RemoteService in a background task, and only a successful reply changes and
 * saves the local Job. showJob then redraws every row and button from the job's status. While the
 * ride runs, an optional taximeter adapter feeds live price and distance. Finishing is a chain:
 * final km dialog, price dialog, confirmJobFinish, an optional confirmation screen, finishJob, and
 * then a wait for a Finalizada update or a 30 second timeout. The fields job, jobPassengers,
 * currentPassengerTab and taximeterAdapter are shared by all of these steps.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.action.OnJobMessageAction;
import br.com.raldazo.taxifonedriver.androidservice.SoundService;
import br.com.raldazo.taxifonedriver.androidservice.TaxifoneLocationService;
import br.com.raldazo.taxifonedriver.asynctask.FtpImageUploadAsyncTask;
import br.com.raldazo.taxifonedriver.entity.Company;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.entity.JobPassenger;
import br.com.raldazo.taxifonedriver.event.LocationAvailabilityEvent;
import br.com.raldazo.taxifonedriver.feature.taximeterdetails.TaximeterDetailsActivity;
import br.com.raldazo.taxifonedriver.fragment.JobPassengerFragment;
import br.com.raldazo.taxifonedriver.message.JobUpdateMessage;
import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.service.AppThemeService;
import br.com.raldazo.taxifonedriver.service.JobService;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.service.RemoteService;
import br.com.raldazo.taxifonedriver.service.RemoteServiceResponse;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterAdapter;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterConfig;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterJobData;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterV1Adapter;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterV2Adapter;
import br.com.raldazo.taxifonedriver.util.AlertDialogUtil;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.BrazilUtils;
import br.com.raldazo.taxifonedriver.util.DeviceUtil;
import br.com.raldazo.taxifonedriver.util.DoubleUtil;
import br.com.raldazo.taxifonedriver.util.IntervalUtil;
import br.com.raldazo.taxifonedriver.util.LangUtil;
import br.com.raldazo.taxifonedriver.util.LocaleUtil;
import br.com.raldazo.taxifonedriver.util.LongUtil;
import br.com.raldazo.taxifonedriver.util.MathUtil;
import br.com.raldazo.taxifonedriver.util.PeriodicTask;
import br.com.raldazo.taxifonedriver.util.StringUtil;
import br.com.raldazo.taxifonedriver.util.TaxifoneAlertDialogBuilder;
import br.com.raldazo.taxifonedriver.util.UIUtil;
import br.com.raldazo.taxifonedriver.util.taskexecutor.ProgressDialogTask;
import br.com.raldazo.taxifonedriver.util.taskexecutor.TaskExecutor;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One screen per ride. Most state lives in job and jobPassengers. After a confirmation screen or a
 * server update these are re-read from local storage with Job.findByQru, so the in-memory objects
 * are not kept across those points. onMessage, an override of the parent class, narrows incoming
 * messages to job updates.
 */
public class JobActivity extends MessageAwareActivity {

    private static final String TAG = JobActivity.class.getSimpleName();

    /**
     * Two-decimal format for km values. It is applied with the current locale, so 12.5 is written
     * as 12,50 where the locale uses a comma separator.
     */
    public static final String KM_FORMAT_DECIMAL = "%.2f";
    /**
     * Required. If this extra is missing, or names no stored job, setup closes the screen with a
     * ride-not-found toast.
     */
    public static final String EXTRA_IN_QRU = "EXTRA_IN_QRU";
    /**
     * Optional serialized JobUpdateMessage. setup passes it to onMessage before the first full
     * draw, so a status carried by the launch is applied at once.
     */
    public static final String EXTRA_IN_JOB_UPDATE_MESSAGE = "EXTRA_IN_JOB_UPDATE_MESSAGE";
    /**
     * Optional text, shown in a non-cancelable alert after setup has loaded the job. The sound
     * extra is read only when this extra is present.
     */
    public static final String EXTRA_IN_USER_MESSAGE = "EXTRA_IN_USER_MESSAGE";
    /**
     * Raw sound resource that goes with the user message. A value of 0 plays nothing.
     */
    public static final String EXTRA_IN_SOUND_RES_ID = "EXTRA_IN_SOUND_RES_ID";
    /**
     * How long finishJob waits after a successful post before onJobFinishTimeout brings the
     * confirmation back: 30 * 1000 = 30000 ms.
     */
    private static final long JOB_FINISH_TIMEOUT_MILIS = 30 * 1000;
    /**
     * Request code shared by every confirmation screen that confirmJobFinish launches. With
     * RESULT_OK, onActivityResult reloads the job and calls finishJob.
     */
    private static final int REQUEST_CODE_CONFIRM_FINISH = 0;
    /**
     * onActivityResult accepts this code but does nothing with it.
     */
    private static final int REQUEST_CODE_GET_CARD_DATA = 1;
    /**
     * Permission codes share values with the activity request codes (1 and 2). They cannot clash,
     * because permission answers and activity results arrive in separate callbacks.
     */
    private static final int PERMISSION_REQUEST_CALL_PASSENGER = 1;
    private static final int PERMISSION_REQUEST_SCAN_VOUCHER = 2;
    private static final int REQUEST_CODE_SCAN_VOUCHER = 2;

    /**
     * Holds the dialog shown while the taximeter connects. It is replaced on every
     * taximeterConnect call.
     */
    private ProgressDialog progressDialog;
    private LinearLayout jobCanceledMessageLinearLayout;
    private LinearLayout kmLinerLayout;
    private LinearLayout totalLinerLayout;
    private CardView taximeterLayout;
    private LinearLayout taximeterPriceLayout;
    private LinearLayout taximeterDistanceLayout;
    private CardView stoppedTimeCounterLayout;
    private Button stoppedTimeStartButton;
    private Button stoppedTimeStopButton;
    private TextView stoppedTimeTextView;
    private TextView warningMessageTextView;
    private TextView taximeterDistanceTextView;
    private TextView taximeterPriceLabelTextView;
    private TextView taximeterPriceTextView;
    private TextView taximeterValueTextView;
    private TextView kmTextView;
    private TextView kmPriceTextView;
    private TextView paymentTypeTextView;
    private TextView passengerTextView;
    private LinearLayout clientLayout;
    private TextView clientTextView;
    private LinearLayout passengerLayout;
    private LinearLayout originLayout;
    private LinearLayout destinationLayout;
    private LinearLayout priceLayout;
    private LinearLayout multiplePassengerLayout;
    private TabLayout passengersTabLayout;
    private ViewPager passengersViewPager;
    private LinearLayout referenceLayout;
    private LinearLayout observationLayout;
    private LinearLayout totalPriceLayout;
    private LinearLayout discountLayout;
    private LinearLayout discount2Layout;
    private LinearLayout paymentField1Layout;
    private LinearLayout paymentField2Layout;
    private LinearLayout paymentField3Layout;
    private LinearLayout voucherLayout;
    private LinearLayout paymentField4Layout;
    private LinearLayout kmStartLayout;
    private LinearLayout kmEndLayout;
    private LinearLayout kmTotalLayout;
    private LinearLayout jobStartLayout;
    private LinearLayout jobEndLayout;
    private LinearLayout statusLayout;
    private TextView originTextView;
    private TextView referenceTextView;
    private TextView destinationTextView;
    private TextView observationTextView;
    private TextView voucherTitleTextView;
    private TextView voucherValueTextView;
    private ImageButton scanVoucherButton;
    private TextView kmStartTextView;
    private TextView kmEndTextView;
    private TextView kmTotalTextView;
    private TextView priceTextView;
    private TextView amountBePaidTextView;
    private TextView discount2LabelTextView;
    private TextView discount2TextView;
    private TextView paymentField1LabelTextView;
    private TextView paymentField1TextView;
    private TextView paymentField2LabelTextView;
    private TextView paymentField2TextView;
    private TextView paymentField3LabelTextView;
    private TextView paymentField3TextView;
    private TextView paymentField4LabelTextView;
    private TextView paymentField4TextView;
    private TextView totalPriceTextView;
    private TextView jobStartTextView;
    private TextView jobEndTextView;
    private TextView jobCanceledTextView;
    private TextView statusTextView;
    private Button sendMessageToBaseButton;
    private Button forecastButton;
    private Button navigateToOriginButton;
    private Button navigateToDestinationButton;
    private Button atOriginButton;
    private Button finishButton;
    private Button closeButton;
    private Button embarkButton;
    private Button disembarkButton;

    /**
     * Created at the start of setup and used only to post and cancel the finish timeout.
     */
    private Handler handler;
    private Runnable timeoutRunnable = () -> onJobFinishTimeout();

    /**
     * Set once in setup from the status at open time. A status that changes while the screen is
     * open does not recompute it, so a ride that becomes Finalizada here still takes the
     * non-read-only branch of showJob.
     */
    private boolean isReadOnly;
    /**
     * Becomes true only when setup completes. Until then showJob returns at once. For example, a
     * Cancelada update passed in the launch intent runs before this flag is set, and the showJob
     * call that follows it draws the result.
     */
    private boolean setupDone;
    private Job job;
    /**
     * The first entry of jobPassengers, which is ordered by passenger id. setup closes the screen
     * when it is null, so later code reads it without checks. The main view's name, addresses,
     * phone and origin checks come from it, whichever tab is selected.
     */
    private JobPassenger firstPassenger;
    /**
     * Loaded once in setup. The pager's page count, tab positions and getCurrentPassenger all
     * index into this same list.
     */
    private List<JobPassenger> jobPassengers;
    /**
     * Zero-based index of the selected passenger tab. getCurrentPassenger reads it only when there
     * is more than one passenger.
     */
    private int currentPassengerTab;

    /**
     * Absolute path of the temporary file handed to the camera. processAndSendVoucherPicture reads
     * it when the capture returns.
     */
    private String voucherPhotoPath;
    /**
     * Latest taximeter distance, rounded to one decimal by updateTaximeter. The price dialog shows
     * it as the km total when values are hidden. It stays 0 until a taximeter update arrives.
     */
    private double totalDistanceRounded;

    /**
     * Released and cleared in onPause. playSound releases any earlier player before it creates a
     * new one.
     */
    private MediaPlayer mediaPlayer;

    private SectionsPagerAdapter sectionsPagerAdapter;

    /**
     * Null unless taximeterConnect found the job's taximeter flag on and a valid stored config.
     * Every use below checks for null and skips taximeter work without it.
     */
    private TaximeterAdapter taximeterAdapter;

    /**
     * Static, so every instance and any other class see one value. It is set to the device clock
     * on pause and when a trip start passes its origin check.
     */
    public static Date currentTime = new Date();

    /**
     * Read once when the instance is built. The company-id checks in showJob, the price dialog,
     * confirmJobFinish and onFinishedMessage all use this copy.
     */
    private Company company = Preferences.getInstance().getCompany();

    /**
     * Ticks every 1000 ms and refreshes the stopped-time label. It is started by onStart, onResume
     * and startStoppedTimeCounter when the counter runs, and stopped by onPause and
     * stopStoppedTimeCounter.
     */
    private PeriodicTask updateStoppedTimeTotalTask = new PeriodicTask(new Handler(), 1000, () -> {
        updateStoppedTime();
        return true;
    });

    /**
     * Opens the ride with no user message and no sound.
     */
    public static Intent intent(String qru, Context context) {
        return intent(qru, null, null, context);
    }

    /**
     * A null message or sound leaves that extra out entirely, so setup's hasExtra checks treat it
     * as absent.
     */
    public static Intent intent(String qru, String userMessage, Integer soundResId, Context context) {
        Intent intent = new Intent(context, JobActivity.class);
        intent.putExtra(EXTRA_IN_QRU, qru);
        if (userMessage != null) {
            intent.putExtra(EXTRA_IN_USER_MESSAGE, userMessage);
        }
        if (soundResId != null) {
            intent.putExtra(EXTRA_IN_SOUND_RES_ID, soundResId);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_activity_2);
        // bindViews must run before setup, because setup attaches listeners to the fields that
        // bindViews fills.
        bindViews();
        this.setup(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws on every start, so changes saved while the screen was stopped become visible.
        // Any exception closes the screen with a toast.
        try {
            showJob();
        } catch (Exception e) {
            AppToast.show(this, R.string.could_not_show_ride);
            Log.d(TAG, "erro inesperado", e);
            this.finish();
        }
        // Reconnects on every start, because onStop disconnects the adapter. Each call builds a
        // new adapter.
        this.taximeterConnect();

        if (job.isStoppedTimeCounterStarted()) {
            updateStoppedTimeTotalTask.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Matches the connect in onStart, so the taximeter link is held only while the screen is
        // visible.
        if (taximeterAdapter != null) {
            taximeterAdapter.disconnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The ticker only runs while the screen is in front. onResume restarts it when the job's
        // counter is still running.
        if (updateStoppedTimeTotalTask.isRunning()) {
            updateStoppedTimeTotalTask.stop();
        }

        // Records the device time of the pause in the shared static.
        currentTime = Calendar.getInstance().getTime();
    }

    /**
     * Restarts the ticker that onPause stopped, if the counter is still running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (job.isStoppedTimeCounterStarted()) {
            updateStoppedTimeTotalTask.start();
        }
    }

    /**
     * A finish still waiting for its answer offers no confirmation on a closed screen, and the
     * static start-trip button keeps no closed screen.
     */
    @Override
    protected void onDestroy() {
        stopJobFinishTimeout();
        // Clears the static only when it still points at this screen's button. A newer instance
        // may already have taken it over in its own bindViews.
        if (startTripButton == findViewById(R.id.startTripButton)) {
            startTripButton = null;
        }
        super.onDestroy();
    }

    /**
     * Connects only when the job's taximeter flag is on, a valid config is stored and a job is
     * loaded. Otherwise taximeterAdapter keeps its earlier value.
     */
    private void taximeterConnect() {
        if (this.isTaximeterActiveAndValid() && job != null) {
            // Version "2" selects TaximeterV2Adapter. Any other value, null included, selects
            // TaximeterV1Adapter. Each update from either adapter is passed to updateTaximeter.
            if ("2".equals(job.getTaximeterVersion())) {
                taximeterAdapter = new TaximeterV2Adapter(JobActivity.this, job);
            } else {
                taximeterAdapter = new TaximeterV1Adapter(JobActivity.this, job);
            }
            taximeterAdapter.setOnTaximeterUpdate(data -> updateTaximeter(data.getTotalCost(), data.getTotalDistanceRounded()));
            // The dialog cannot be cancelled, so the screen is blocked until connect runs its
            // callback. The callback reads the field when it runs and dismisses whatever dialog
            // the field holds then.
            progressDialog = new ProgressDialog(this, 0);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.wait);
            progressDialog.setMessage(JobActivity.this.getString(R.string.taximeter_initializing));
            progressDialog.show();
            taximeterAdapter.connect(job, () -> progressDialog.dismiss());
        }
    }

    /**
     * Sticky, so the last availability event posted is also delivered when the screen registers.
     * It runs on the main thread because it changes views.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(LocationAvailabilityEvent locationAvailabilityEvent) {
        if (locationAvailabilityEvent.isLocationAvailable()) {
            warningMessageTextView.setVisibility(View.GONE);
        } else {
            // Milliseconds without a location are cut to whole seconds: 12900 ms shows 12.
            int seconds = (int) (locationAvailabilityEvent.getMilisWithoutLocation() / 1000);
            warningMessageTextView.setText(String.format(getString(R.string.no_location_message), seconds));
            warningMessageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up every view once. All later code uses these fields instead of calling findViewById
     * again.
     */
    private void bindViews() {
        jobCanceledMessageLinearLayout = findViewById(R.id.jobCanceledMessageLinearLayout);
        kmLinerLayout = findViewById(R.id.kmLinerLayout);
        totalLinerLayout = findViewById(R.id.totalLinerLayout);
        jobCanceledTextView = findViewById(R.id.jobCanceledTextView);
        kmTextView = findViewById(R.id.kmTextView);
        kmPriceTextView = findViewById(R.id.kmPriceTextView);

        taximeterLayout = findViewById(R.id.taximeterLayout);
        taximeterPriceLayout = findViewById(R.id.taximeterPriceLayout);
        taximeterDistanceLayout = findViewById(R.id.taximeterDistanceLayout);
        taximeterDistanceTextView = findViewById(R.id.taximeterDistanceTextView);
        taximeterPriceLabelTextView = findViewById(R.id.taximeterPriceLabelTextView);
        taximeterValueTextView = findViewById(R.id.taximeterValueTextView);
        taximeterPriceTextView = findViewById(R.id.taximeterPriceTextView);

        stoppedTimeCounterLayout = findViewById(R.id.stoppedTimeCounterLayout);
        stoppedTimeTextView = findViewById(R.id.stoppedTimeTextView);
        stoppedTimeStartButton = findViewById(R.id.stoppedTimeStartButton);
        stoppedTimeStopButton = findViewById(R.id.stoppedTimeStopButton);

        paymentTypeTextView = findViewById(R.id.paymentTypeTextView);

        clientLayout = findViewById(R.id.clientLayout);
        clientTextView = findViewById(R.id.clientTextView);
        passengerLayout = findViewById(R.id.passengerLayout);
        passengerTextView = findViewById(R.id.passengerTextView);
        originLayout = findViewById(R.id.originLayout);
        originTextView = findViewById(R.id.originTextView);
        destinationLayout = findViewById(R.id.destinationLayout);
        destinationTextView = findViewById(R.id.destinationTextView);

        referenceLayout = findViewById(R.id.referenceLayout);
        referenceTextView = findViewById(R.id.referenceTextView);

        multiplePassengerLayout = findViewById(R.id.multiplePassengerLayout);
        passengersTabLayout = findViewById(R.id.passengersTabLayout);
        passengersViewPager = findViewById(R.id.viewPager);

        observationLayout = findViewById(R.id.observationLayout);
        observationTextView = findViewById(R.id.observationTextView);

        voucherLayout = findViewById(R.id.voucherLayout);
        voucherTitleTextView = findViewById(R.id.voucherTitleTextView);
        voucherValueTextView = findViewById(R.id.voucherValueTextView);
        scanVoucherButton = findViewById(R.id.scanVoucherButton);

        kmStartLayout = findViewById(R.id.kmStartLayout);
        kmStartTextView = findViewById(R.id.kmStartTextView);
        kmEndLayout = findViewById(R.id.kmEndLayout);
        kmEndTextView = findViewById(R.id.kmEndTextView);
        kmTotalLayout = findViewById(R.id.kmTotalLayout);
        kmTotalTextView = findViewById(R.id.kmTotalTextView);

        priceLayout = findViewById(R.id.priceLayout);
        priceTextView = findViewById(R.id.priceTextView);

        discountLayout = findViewById(R.id.discountLayout);
        amountBePaidTextView = findViewById(R.id.amountBePaidTextView);

        discount2Layout = findViewById(R.id.discount2Layout);
        discount2LabelTextView = findViewById(R.id.discount2LabelTextView);
        discount2TextView = findViewById(R.id.discount2TextView);

        paymentField1Layout = findViewById(R.id.paymentField1Layout);
        paymentField1LabelTextView = findViewById(R.id.paymentField1LabelTextView);
        paymentField1TextView = findViewById(R.id.paymentField1TextView);

        paymentField2Layout = findViewById(R.id.paymentField2Layout);
        paymentField2LabelTextView = findViewById(R.id.paymentField2LabelTextView);
        paymentField2TextView = findViewById(R.id.paymentField2TextView);

        paymentField3Layout = findViewById(R.id.paymentField3Layout);
        paymentField3LabelTextView = findViewById(R.id.paymentField3LabelTextView);
        paymentField3TextView = findViewById(R.id.paymentField3TextView);

        paymentField4Layout = findViewById(R.id.paymentField4Layout);
        paymentField4LabelTextView = findViewById(R.id.paymentField4LabelTextView);
        paymentField4TextView = findViewById(R.id.paymentField4TextView);

        totalPriceLayout = findViewById(R.id.totalPriceLayout);
        totalPriceTextView = findViewById(R.id.totalPriceTextView);

        jobStartLayout = findViewById(R.id.jobStartLayout);
        jobStartTextView = findViewById(R.id.jobStartTextView);
        jobEndLayout = findViewById(R.id.jobEndLayout);
        jobEndTextView = findViewById(R.id.jobEndTextView);

        statusLayout = findViewById(R.id.statusLayout);
        statusTextView = findViewById(R.id.statusTextView);

        sendMessageToBaseButton = findViewById(R.id.sendMessageToBaseButton);
        // The button label is replaced only when the fixed company id resource equals this value.
        if (getString(R.string.fixed_company_id).equals("0212")) {
            sendMessageToBaseButton.setText("OPÇÕES");
        }
        forecastButton = findViewById(R.id.forecastButton);
        // startTripButton is the static field, so this assignment takes it over from any earlier
        // instance.
        startTripButton = findViewById(R.id.startTripButton);
        navigateToOriginButton = findViewById(R.id.navigateToOriginButton);
        navigateToDestinationButton = findViewById(R.id.navigateToDestinationButton);
        atOriginButton = findViewById(R.id.atOriginButton);
        finishButton = findViewById(R.id.finishButton);
        embarkButton = findViewById(R.id.embarkButton);
        disembarkButton = findViewById(R.id.disembarkButton);
        closeButton = findViewById(R.id.closeButton);

        warningMessageTextView = findViewById(R.id.warningMessageTextView);

    }

    /**
     * Public, with a single View parameter, which is the form an onClick layout attribute needs.
     * It acts only when the fixed company id resource equals this value.
     */
    public void onPassengerTextViewClick(View view) {
        if (getString(R.string.fixed_company_id).equals("0202")) {
            whatsappPassenger();
        }
    }

    /**
     * Static, so it is shared by every instance. bindViews reassigns it on each create, and
     * onDestroy clears it when it is this screen's.
     */
    public static Button startTripButton;

    /**
     * Wires the listeners, loads the ride and its passengers, builds the passenger pager, applies
     * a job update passed in the intent, draws the screen, and shows an optional message with
     * sound. Any missing piece or exception closes the screen with a toast, and setupDone stays
     * false.
     */
    private void setup(Bundle savedInstanceState) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        handler = new Handler();

        // Tapping the taximeter card opens the taximeter details screen.
        taximeterLayout.setOnClickListener(v -> startActivity(new Intent(JobActivity.this, TaximeterDetailsActivity.class)));

        taximeterPriceTextView.setText("");
        taximeterDistanceTextView.setText("");

        stoppedTimeStartButton.setOnClickListener(v -> startStoppedTimeCounter());
        stoppedTimeStopButton.setOnClickListener(v -> stopStoppedTimeCounter());

        Preferences preferences = Preferences.getInstance(JobActivity.this);
        passengerTextView.setText(preferences.getJobPassengerLabel() + ":");
        sendMessageToBaseButton.setOnClickListener(v -> showSendMessageToBaseDialog());
        forecastButton.setOnClickListener(v -> onForecastButtonClick());
        startTripButton.setOnClickListener(v -> onStartTripButtonClick());
        navigateToOriginButton.setOnClickListener(v -> {
            // The preference is read on each tap, so a choice saved in the selection dialog
            // applies to the next navigation without reopening the screen. A null preference makes
            // navigateTo ask, when both apps are installed.
            String navigationApp = Preferences.getInstance(JobActivity.this).getString("navigationAppPref");
            this.navigateToOrigin(navigationApp);
        });
        navigateToDestinationButton.setOnClickListener(v -> {
            String navigationApp = Preferences.getInstance(JobActivity.this).getString("navigationAppPref");
            this.navigateToDestination(navigationApp);
        });
        atOriginButton.setOnClickListener(v -> onAtOriginButtonClick());
        finishButton.setOnClickListener(v -> startFinishJobProcess());
        embarkButton.setOnClickListener(v -> onEmbarkButtonClick());
        disembarkButton.setOnClickListener(v -> onDisembarkButtonClick());
        closeButton.setOnClickListener(v -> this.finish());
        warningMessageTextView.setVisibility(View.GONE);
        scanVoucherButton.setOnClickListener(v -> scanVoucher());

        // Each failure below, whether detected or thrown, ends in finish() before setupDone is
        // set.
        try {
            Intent intent = getIntent();
            if (intent == null) {
                finishJobNotFound();
                return;
            }

            String qru = intent.getStringExtra(EXTRA_IN_QRU);
            if (qru == null) {
                finishJobNotFound();
                return;
            }

            job = Job.findByQru(qru);
            if (job == null) {
                finishJobNotFound();
                return;
            }

            // These four statuses open the screen in read-only mode. A null status throws here,
            // and the catch below closes the screen.
            isReadOnly = job.getStatus().equals("Recebida")
                    || job.getStatus().equals("Finalizada")
                    || job.getStatus().equals("Sem Resposta")
                    || job.getStatus().equals("Rejeitada");
            // Passengers are sorted by passenger id, so tab positions and firstPassenger follow
            // that order.
            jobPassengers = JobPassenger.findAllByQruOrderByPassengerId(job.getQru());
            firstPassenger = jobPassengers != null && jobPassengers.size() > 0 ? jobPassengers.get(0) : null;

            if (firstPassenger == null) {
                AppToast.show(this, R.string.passenger_not_found);
                finish();
                return;
            }

            sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            passengersViewPager.setAdapter(sectionsPagerAdapter);
            // Switching tabs refreshes that passenger's page and then the whole screen. During a
            // started trip, the navigation, arrival, embark, disembark and finish buttons depend
            // on the selected passenger.
            passengersTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    currentPassengerTab = tab.getPosition();
                    showCurrentPassenger();
                    showJob();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            // Called after the listener is added, so any selection the pager makes reaches it.
            // showJob ignores those calls while setupDone is false.
            passengersTabLayout.setupWithViewPager(passengersViewPager);

            // A job update passed by the launcher is applied before the first draw. It may reload
            // the job or fill the cancel banner, and the showJob below then shows the result.
            if (intent.hasExtra(EXTRA_IN_JOB_UPDATE_MESSAGE)) {
                onMessage((JobUpdateMessage) intent.getSerializableExtra(EXTRA_IN_JOB_UPDATE_MESSAGE));
            }

            setTitle(job.getQruMessage());
            showJob();
            // Fills the stopped-time label once, so it is not blank before the ticker starts in
            // onStart.
            this.updateStoppedTime();

            if (intent.hasExtra(EXTRA_IN_USER_MESSAGE)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.attention)
                        .setMessage(intent.getStringExtra(EXTRA_IN_USER_MESSAGE))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

                // The sound is played only together with a user message. getIntExtra's default of
                // 0 means no sound.
                if (intent.hasExtra(EXTRA_IN_SOUND_RES_ID)) {
                    Integer soundResId = intent.getIntExtra(EXTRA_IN_SOUND_RES_ID, 0);
                    if (soundResId != 0) {
                        SoundService.play(soundResId, this);
                    }
                }
            }

            // Marks setup as complete. Only after this do showJob and the tab listener draw
            // anything.
            setupDone = true;
        } catch (Exception e) {
            AppToast.show(this, R.string.could_not_show_ride);
            Log.d(TAG, "erro inesperado", e);
            finish();
        }
    }

    private void finishJobNotFound() {
        AppToast.show(this, R.string.ride_not_found);
        finish();
    }

    /**
     * Prefers the total of the taximeter's last saved segment over the live totalCost. The total
     * then goes through the job's discounts and is compared with the job's minimum price. For
     * example, with no saved segment and a live cost of 18.40, 18.40 goes to
     * calculatePriceTotalWithDiscounts. If getMinPrice returns 20.00 for the result, the label
     * shows the minimum in red.
     */
    public void updateTaximeter(double totalCost, double totalDistance) {
        TaximeterJobData lastSegment = taximeterAdapter.getLastSegment();
        Double taximeterTotal = lastSegment != null ? lastSegment.getTotalCost() : null;
        if (taximeterTotal == null) {
            taximeterTotal = totalCost;
        }
        double totalWithDiscount = JobService.calculatePriceTotalWithDiscounts(job, taximeterTotal);
        int primaryColor = AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorWarningLight);
        this.setPriceTextAndColor(taximeterPriceTextView, totalWithDiscount, JobService.getMinPrice(job, totalWithDiscount), true, primaryColor);
        // Rounded to one decimal, so 3.46 becomes 3.5, then shown with the current locale and kept
        // for the price dialog.
        this.totalDistanceRounded = MathUtil.round(totalDistance, 1);
        taximeterDistanceTextView.setText(String.format(LocaleUtil.getCurrent(), "%.1f", this.totalDistanceRounded));
        // With values hidden, only the distance box is shown, whatever the job's price and
        // distance flags set in showJob.
        if (OnJobMessageAction.hideValues) {
            taximeterDistanceLayout.setVisibility(View.VISIBLE);
            taximeterPriceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The job computes the stopped total up to the stored server date, not the device clock, so
     * the label matches what start and stop save.
     */
    private void updateStoppedTime() {
        Date serverDate = Preferences.getInstance().getServerDate();
        long totalUntil = job.getStoppedTimeTotalUntil(serverDate);
        stoppedTimeTextView.setText(IntervalUtil.formatMillis(totalUntil));
    }

    /**
     * The start is stamped with the server date and saved before the ticker starts. A restarted
     * screen then sees isStoppedTimeCounterStarted and resumes the ticker in onStart.
     */
    private void startStoppedTimeCounter() {
        Preferences preferences = Preferences.getInstance(JobActivity.this);
        Date serverDate = preferences.getServerDate();
        job.stoppedTimeCounterStart(serverDate);
        job.save();
        updateStoppedTimeTotalTask.start();
        this.toggleStoppedTimeButtons(true);
    }

    /**
     * The stop is stamped with the server date and saved, so the stopped interval is closed and
     * counted in the job's total.
     */
    private void stopStoppedTimeCounter() {
        Preferences preferences = Preferences.getInstance(JobActivity.this);
        Date serverDate = preferences.getServerDate();
        job.stoppedTimeCounterStop(serverDate);
        job.save();
        updateStoppedTimeTotalTask.stop();
        this.toggleStoppedTimeButtons(false);
    }

    /**
     * Exactly one of the two buttons is visible: stop while counting, start otherwise.
     */
    private void toggleStoppedTimeButtons(boolean stoppedTimeStarted) {
        stoppedTimeStartButton.setVisibility(stoppedTimeStarted ? View.GONE : View.VISIBLE);
        stoppedTimeStopButton.setVisibility(stoppedTimeStarted ? View.VISIBLE : View.GONE);
    }

    /**
     * Called only from showJob, for started rides with more than one passenger. When exactly one
     * passenger is still not dropped off, only that passenger's tab offers an action: embark if
     * not yet on board, otherwise finish. For example, with three passengers and two dropped,
     * finish appears only on the remaining one's tab. Otherwise each tab offers embark or
     * disembark for its own passenger, and finish stays hidden. When everyone is dropped, nothing
     * is shown.
     */
    private void showCurrentPassengerButtons() {
        JobPassenger currentPassenger = jobPassengers.get(currentPassengerTab);
        List<JobPassenger> passengersToDisembark = passengersToDisembark();
        embarkButton.setVisibility(View.GONE);
        disembarkButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);

        if (passengersToDisembark.size() == 1) {
            if (currentPassenger.equals(passengersToDisembark.get(0))) {
                if (currentPassenger.getEmbarkedAt() == null) {
                    embarkButton.setVisibility(View.VISIBLE);
                } else {
                    finishButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (currentPassenger.getEmbarkedAt() == null) {
                embarkButton.setVisibility(View.VISIBLE);
            } else if (currentPassenger.getDisembarkedAt() == null) {
                disembarkButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds every row and button from job, firstPassenger, jobPassengers, isReadOnly and the
     * selected tab. The order matters, because later blocks override earlier ones. The status
     * branches hide price rows that the payment-field blocks just filled. The checks at the end
     * hide empty reference, observation and client rows for every status.
     */
    private void showJob() {
        if (!setupDone) {
            return;
        }

        int primaryColor = AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorWarningLight);

        taximeterPriceLabelTextView.setTextColor(primaryColor);
        // Starts from the job's own display flags. The read-only branch and every status branch
        // below except Iniciada hide the taximeter and stopped-time cards again.
        taximeterLayout.setVisibility(job.isFlagTaximeterActive() && job.isShowJobTaximeter() ? View.VISIBLE : View.GONE);
        stoppedTimeCounterLayout.setVisibility(job.showStoppedTimeCounter() ? View.VISIBLE : View.GONE);
        taximeterPriceLayout.setVisibility(job.isShowTaximeterPrice() ? View.VISIBLE : View.GONE);
        taximeterDistanceLayout.setVisibility(job.isShowTaximeterDistance() ? View.VISIBLE : View.GONE);
        stoppedTimeCounterLayout.setVisibility(job.showStoppedTimeCounter() ? View.VISIBLE : View.GONE);
        this.toggleStoppedTimeButtons(job.isStoppedTimeCounterStarted());

        paymentTypeTextView.setText(StringUtil.notEmptyOrElse(job.getPaymentType(), ""));
        clientTextView.setText(job.getClient());
        // The main-view name and addresses always come from the first passenger, even when another
        // tab is selected.
        passengerTextView.setText(StringUtil.notEmptyOrElse(firstPassenger.getName(), ""));
        originTextView.setText(StringUtil.notEmptyOrElse(firstPassenger.getAddressOrigin(), ""));
        referenceTextView.setText(StringUtil.notEmptyOrElse(firstPassenger.getAddressOriginReference(), ""));
        destinationTextView.setText(StringUtil.notEmptyOrElse(firstPassenger.getAddressDestination(), ""));

        // A single passenger uses the plain passenger row. More than one replaces it with the tab
        // strip and pager.
        if (jobPassengers.size() == 1) {
            passengerLayout.setVisibility(View.VISIBLE);
            multiplePassengerLayout.setVisibility(View.GONE);
            passengersTabLayout.setVisibility(View.GONE);
            passengersViewPager.setVisibility(View.GONE);
        } else {
            passengerLayout.setVisibility(View.GONE);
            multiplePassengerLayout.setVisibility(View.VISIBLE);
            passengersTabLayout.setVisibility(View.VISIBLE);
            passengersViewPager.setVisibility(View.VISIBLE);
        }
        // Reset here. Only showCurrentPassengerButtons shows them again, during a started
        // multi-passenger ride.
        embarkButton.setVisibility(View.GONE);
        disembarkButton.setVisibility(View.GONE);

        observationTextView.setText(StringUtil.notEmptyOrElse(job.getObservation(), ""));

        voucherTitleTextView.setText(Preferences.getInstance(JobActivity.this).getVoucherLabel());
        voucherValueTextView.setText(job.getVoucher());

        // The start, end and total km texts start blank. Only the read-only branch fills the
        // total.
        kmStartTextView.setText("");
        kmEndTextView.setText("");
        kmTotalTextView.setText("");

        // A null or zero price hides the field's row. A non-zero price fills the label and the
        // amount and marks the field as shown, which the price-row check below uses.
        boolean paymentField1Displayed = false;
        if (job.getPaymentField1Price() == null || job.getPaymentField1Price() == 0) {
            paymentField1Layout.setVisibility(View.GONE);
        } else {
            // The label falls back to the numbered resource text when the job gives no field name.
            paymentField1LabelTextView.setText(
                    LangUtil.valueOrElse(job.getPaymentField1(), R.string.new_job_activity_field_1) + ":");
            // Field 1 is formatted with the activity's current locale. Fields 2 to 4 below use
            // String.format's default locale.
            paymentField1TextView.setText(String.format(LocaleUtil.getCurrent(this),
                    getString(R.string.currency),
                    getString(R.string.RS),
                    job.getPaymentField1Price()));
            paymentField1Displayed = true;
        }

        boolean paymentField2Displayed = false;
        if (job.getPaymentField2Price() == null || job.getPaymentField2Price() == 0) {
            paymentField2Layout.setVisibility(View.GONE);
        } else {
            paymentField2LabelTextView.setText(
                    LangUtil.valueOrElse(job.getPaymentField2(), R.string.new_job_activity_field_2) + ":");
            paymentField2TextView.setText(String.format(getString(R.string.currency),
                    getString(R.string.RS),
                    job.getPaymentField2Price()));
            paymentField2Displayed = true;
        }

        boolean paymentField3Displayed = false;
        if (job.getPaymentField3Price() == null || job.getPaymentField3Price() == 0) {
            paymentField3Layout.setVisibility(View.GONE);
        } else {
            // For one fixed company id, the currency symbol argument is empty, so only the amount
            // part of the format is filled.
            String rs = TaxifoneDriverApplication.getContext().getResources().getString(R.string.RS);
            if (TaxifoneDriverApplication.getContext().getResources().getString(R.string.fixed_company_id).equals("0089")) {
                rs = "";
            }

            paymentField3LabelTextView.setText(LangUtil.valueOrElse(job.getPaymentField3(), R.string.new_job_activity_field_3) + ":");
            paymentField3TextView.setText(String.format(getString(R.string.currency), rs, job.getPaymentField3Price()));
            paymentField3Displayed = true;
        }

        boolean paymentField4Displayed = false;
        if (job.getPaymentField4Price() == null || job.getPaymentField4Price() == 0) {
            paymentField4Layout.setVisibility(View.GONE);
        } else {
            String rs = TaxifoneDriverApplication.getContext().getResources().getString(R.string.RS);
            if (TaxifoneDriverApplication.getContext().getResources().getString(R.string.fixed_company_id).equals("0089")) {
                rs = "";
            }

            paymentField4LabelTextView.setText(LangUtil.valueOrElse(job.getPaymentField4(), R.string.new_job_activity_field_4) + ":");
            paymentField4TextView.setText(String.format(getString(R.string.currency), rs, job.getPaymentField4Price()));
            paymentField4Displayed = true;
        }

        // A null discount counts as 0 and hides the row.
        boolean discountDisplayed = false;
        if (LangUtil.valueOrElse(job.getDiscount(), 0.0) == 0) {
            discountLayout.setVisibility(View.GONE);
        } else {
            amountBePaidTextView.setText(getString(R.string.currency, getString(R.string.RS), job.getDiscount()));
            discountDisplayed = true;
        }

        if (LangUtil.valueOrElse(job.getDiscountValue2(), 0.0) == 0) {
            discount2Layout.setVisibility(View.GONE);
        } else {
            discount2LabelTextView.setText(job.getDiscountValue2Label());
            discount2TextView.setText(getString(R.string.currency, getString(R.string.RS), job.getDiscountValue2()));
        }

        // The original price row is shown only when a shown extra field or the discount changes
        // the amount. The Displayed flags already mean a non-zero price, so the > 0 tests also
        // drop negative amounts. A null job price leaves the text empty.
        if ((paymentField1Displayed && LangUtil.valueOrElse(job.getPaymentField1Price(), 0.0) > 0)
                || (paymentField2Displayed && LangUtil.valueOrElse(job.getPaymentField2Price(), 0.0) > 0)
                || (paymentField3Displayed && LangUtil.valueOrElse(job.getPaymentField3Price(), 0.0) > 0)
                || (paymentField4Displayed && LangUtil.valueOrElse(job.getPaymentField4Price(), 0.0) > 0)
                || discountDisplayed) {

            priceTextView.setText(job.getPrice() == null ? "" : String.format(getString(R.string.currency), getString(R.string.RS), job.getPrice()));
        } else {
            priceLayout.setVisibility(View.GONE);
        }

        // The total row text is filled here. The status branches below decide whether the row is
        // visible.
        this.showBodyTotalPrice();

        // The pattern has no year and uses the default locale, so a start shows as day/month
        // hour:minute, for example 05/03 14:30.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM HH:mm");
        jobStartTextView.setText(job.getStartedAt() == null ? "" : simpleDateFormat.format(job.getStartedAt()));
        jobEndTextView.setText(job.getFinishedAt() == null ? "" : simpleDateFormat.format(job.getFinishedAt()));
        statusTextView.setText(job.getStatus());

        // Read-only keeps the summary of totals, km, times and voucher, and hides every action
        // button, Close included. Leaving then goes through the home button in
        // onOptionsItemSelected.
        if (isReadOnly) {
            taximeterLayout.setVisibility(View.GONE);
            stoppedTimeCounterLayout.setVisibility(View.GONE);

            // The voucher row is hidden for an empty voucher or one that is "0" after trimming.
            // Otherwise the scan button is hidden unless the job allows scanning.
            if (StringUtil.isNullOrEmpty(job.getVoucher()) ||
                job.getVoucher().trim().equals("0")) {
                voucherLayout.setVisibility(View.GONE);
            } else if (!job.isScanVoucher()) {
                scanVoucherButton.setVisibility(View.GONE);
            }

            kmStartLayout.setVisibility(View.GONE);
            kmEndLayout.setVisibility(View.GONE);

            // Only the total km is shown, with two decimals in the current locale: 12.5 is written
            // as 12.50 or 12,50.
            if (job.getKmTotal() != null) {
                kmTotalTextView.setText(String.format(LocaleUtil.getCurrent(this), KM_FORMAT_DECIMAL, job.getKmTotal()));
                kmTotalLayout.setVisibility(View.VISIBLE);
            } else {
                kmTotalLayout.setVisibility(View.GONE);
            }

            jobCanceledMessageLinearLayout.setVisibility(View.GONE);
            sendMessageToBaseButton.setVisibility(View.GONE);
            forecastButton.setVisibility(View.GONE);
            startTripButton.setVisibility(View.GONE);
            navigateToOriginButton.setVisibility(View.GONE);
            navigateToDestinationButton.setVisibility(View.GONE);
            atOriginButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        } else {
            // Active statuses hide every summary row. Each status below then picks its own rows
            // and buttons. A status not listed keeps whatever the flag-based settings above left.
            voucherLayout.setVisibility(View.GONE);

            kmStartLayout.setVisibility(View.GONE);
            kmEndLayout.setVisibility(View.GONE);
            kmTotalLayout.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
            discountLayout.setVisibility(View.GONE);
            paymentField1Layout.setVisibility(View.GONE);
            paymentField2Layout.setVisibility(View.GONE);
            paymentField3Layout.setVisibility(View.GONE);
            paymentField4Layout.setVisibility(View.GONE);
            totalPriceLayout.setVisibility(View.GONE);

            jobStartLayout.setVisibility(View.GONE);
            jobEndLayout.setVisibility(View.GONE);

            statusLayout.setVisibility(View.GONE);

            // Accepted. When the job asks for a forecast, the forecast button is the only way
            // forward. Otherwise arrival and start are offered, plus navigation when the first
            // passenger has origin coordinates. The destination is shown only under the
            // AfterReceive policy.
            if (job.getStatus().equals("Aceita")) {
                jobCanceledMessageLinearLayout.setVisibility(View.GONE);
                taximeterLayout.setVisibility(View.GONE);
                stoppedTimeCounterLayout.setVisibility(View.GONE);
                originLayout.setVisibility(View.VISIBLE);
                referenceLayout.setVisibility(View.VISIBLE);
                if (job.isAskForecast()) {
                    forecastButton.setVisibility(View.VISIBLE);
                    atOriginButton.setVisibility(View.GONE);
                    startTripButton.setVisibility(View.GONE);
                    navigateToOriginButton.setVisibility(View.GONE);
                } else {
                    forecastButton.setVisibility(View.GONE);
                    atOriginButton.setVisibility(View.VISIBLE);
                    startTripButton.setVisibility(View.VISIBLE);
                    if (firstPassenger.getLatitudeOrigin() != null && firstPassenger.getLongitudeOrigin() != null) {
                        navigateToOriginButton.setVisibility(View.VISIBLE);
                    }
                }
                if (StringUtil.isNullOrEmpty(firstPassenger.getAddressDestination())) {
                    destinationLayout.setVisibility(View.GONE);
                } else if ("AfterReceive".equals(job.getShowDestination())) {
                    destinationLayout.setVisibility(View.VISIBLE);
                } else {
                    destinationLayout.setVisibility(View.GONE);
                }
                sendMessageToBaseButton.setVisibility(View.VISIBLE);
                navigateToDestinationButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
            } else if (job.getStatus().equals("Previsao")) {
                jobCanceledMessageLinearLayout.setVisibility(View.GONE);
                taximeterLayout.setVisibility(View.GONE);
                stoppedTimeCounterLayout.setVisibility(View.GONE);

                originLayout.setVisibility(View.VISIBLE);
                referenceLayout.setVisibility(View.VISIBLE);
                if (StringUtil.isNullOrEmpty(firstPassenger.getAddressDestination())) {
                    destinationLayout.setVisibility(View.GONE);
                } else if ("AfterReceive".equals(job.getShowDestination()) ||
                        "AfterPrev".equals(job.getShowDestination())) {
                    destinationLayout.setVisibility(View.VISIBLE);
                } else {
                    destinationLayout.setVisibility(View.GONE);
                }
                sendMessageToBaseButton.setVisibility(View.VISIBLE);
                forecastButton.setVisibility(View.GONE);
                startTripButton.setVisibility(View.VISIBLE);
                if (firstPassenger.getLatitudeOrigin() != null && firstPassenger.getLongitudeOrigin() != null) {
                    navigateToOriginButton.setVisibility(View.VISIBLE);
                }
                navigateToDestinationButton.setVisibility(View.GONE);
                atOriginButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
            } else if (job.getStatus().equals("No Local")) {
                jobCanceledMessageLinearLayout.setVisibility(View.GONE);
                taximeterLayout.setVisibility(View.GONE);
                stoppedTimeCounterLayout.setVisibility(View.GONE);

                originLayout.setVisibility(View.VISIBLE);
                referenceLayout.setVisibility(View.VISIBLE);
                if (StringUtil.isNullOrEmpty(firstPassenger.getAddressDestination())) {
                    destinationLayout.setVisibility(View.GONE);
                } else if ("AfterReceive".equals(job.getShowDestination()) ||
                        "AfterPrev".equals(job.getShowDestination())) {
                    destinationLayout.setVisibility(View.VISIBLE);
                } else {
                    destinationLayout.setVisibility(View.GONE);
                }
                sendMessageToBaseButton.setVisibility(View.VISIBLE);
                forecastButton.setVisibility(View.GONE);
                startTripButton.setVisibility(View.VISIBLE);
                navigateToOriginButton.setVisibility(View.GONE);
                navigateToDestinationButton.setVisibility(View.GONE);
                atOriginButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
            } else if (job.getStatus().equals("Iniciada")) {
                jobCanceledMessageLinearLayout.setVisibility(View.GONE);
                if (taximeterAdapter != null && job.isShowJobTaximeter()) {
                    taximeterLayout.setVisibility(View.VISIBLE);
                }
                if (job.showStoppedTimeCounter()) {
                    stoppedTimeCounterLayout.setVisibility(View.VISIBLE);
                }
                originLayout.setVisibility(View.GONE);
                referenceLayout.setVisibility(View.GONE);
                if (StringUtil.isNullOrEmpty(firstPassenger.getAddressDestination())) {
                    destinationLayout.setVisibility(View.GONE);
                } else if ("AfterReceive".equals(job.getShowDestination()) ||
                        "AfterStart".equals(job.getShowDestination()) ||
                        "AfterPrev".equals(job.getShowDestination())) {
                    destinationLayout.setVisibility(View.VISIBLE);
                } else {
                    destinationLayout.setVisibility(View.GONE);
                }
                sendMessageToBaseButton.setVisibility(View.VISIBLE);

                forecastButton.setVisibility(View.GONE);
                startTripButton.setVisibility(View.GONE);

                // Navigation follows the selected passenger: to the origin until that passenger
                // embarks, then to the destination until that passenger is dropped off. Each
                // button needs that passenger's coordinates.
                JobPassenger currentPassenger = getCurrentPassenger();

                if (currentPassenger.getLatitudeOrigin() == null || currentPassenger.getLongitudeOrigin() == null) {
                    navigateToOriginButton.setVisibility(View.GONE);
                } else {
                    if (currentPassenger.getEmbarkedAt() == null) {
                        navigateToOriginButton.setVisibility(View.VISIBLE);
                    } else {
                        navigateToOriginButton.setVisibility(View.GONE);
                        if (currentPassenger.getLatitudeDestination() != null &&
                            currentPassenger.getLongitudeDestination() != null &&
                            currentPassenger.getDisembarkedAt() == null) {
                            navigateToDestinationButton.setVisibility(View.VISIBLE);
                        } else {
                            navigateToDestinationButton.setVisibility(View.GONE);
                        }
                    }
                }

                // Arrival can be reported per passenger only in multi-passenger rides, and only
                // while the selected passenger is not yet on board.
                if (jobPassengers.size() > 1 && currentPassenger.getEmbarkedAt() == null) {
                    atOriginButton.setVisibility(View.VISIBLE);
                } else {
                    atOriginButton.setVisibility(View.GONE);
                }

                // A single passenger always gets Finish. Several passengers leave the choice to
                // showCurrentPassengerButtons.
                if (jobPassengers.size() > 1) {
                    showCurrentPassengerButtons();
                } else {
                    finishButton.setVisibility(View.VISIBLE);
                }

                closeButton.setVisibility(View.GONE);
            } else if (job.getStatus().equals("Cancelada")) {
                jobCanceledMessageLinearLayout.setVisibility(View.VISIBLE);
                taximeterLayout.setVisibility(View.GONE);
                stoppedTimeCounterLayout.setVisibility(View.GONE);
                originLayout.setVisibility(View.GONE);
                referenceLayout.setVisibility(View.GONE);
                if (StringUtil.isNullOrEmpty(firstPassenger.getAddressDestination())) {
                    destinationLayout.setVisibility(View.GONE);
                } else {
                    destinationLayout.setVisibility(View.VISIBLE);
                }
                sendMessageToBaseButton.setVisibility(View.GONE);
                forecastButton.setVisibility(View.GONE);
                startTripButton.setVisibility(View.GONE);
                navigateToOriginButton.setVisibility(View.GONE);
                navigateToDestinationButton.setVisibility(View.GONE);
                atOriginButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
            } else if (job.getStatus().equals("Finalizada")) {
                jobCanceledMessageLinearLayout.setVisibility(View.GONE);
                taximeterLayout.setVisibility(View.GONE);
                stoppedTimeCounterLayout.setVisibility(View.GONE);

                originLayout.setVisibility(View.GONE);
                referenceLayout.setVisibility(View.GONE);
                if (StringUtil.isNullOrEmpty(firstPassenger.getAddressDestination())) {
                    destinationLayout.setVisibility(View.GONE);
                } else {
                    destinationLayout.setVisibility(View.VISIBLE);
                }
                sendMessageToBaseButton.setVisibility(View.GONE);
                forecastButton.setVisibility(View.GONE);
                startTripButton.setVisibility(View.GONE);
                navigateToOriginButton.setVisibility(View.GONE);
                navigateToDestinationButton.setVisibility(View.GONE);
                atOriginButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
            }
        }

        // These trailing checks hide empty optional rows, whatever the status branch showed.
        if (StringUtil.isNullOrEmpty(firstPassenger.getAddressOriginReference())) {
            referenceLayout.setVisibility(View.GONE);
        }

        if (StringUtil.isNullOrEmpty(job.getObservation())) {
            observationLayout.setVisibility(View.GONE);
        }

        if (StringUtil.isNullOrEmpty(job.getClient())) {
            clientLayout.setVisibility(View.GONE);
        }

        if (StringUtil.isNullOrEmpty(firstPassenger.getAddressOriginReference())) {
            referenceLayout.setVisibility(View.GONE);
        }

        // For this company id, both price rows are hidden, whatever was decided above.
        if (Objects.equals(company.getCompanyId(), "0089")) {
            totalPriceLayout.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the stored total minus the second discount, with null counted as 0. A null total
     * leaves the label empty. Example: total 50.00 with a second discount of 5.00 shows 45.00.
     */
    private void showBodyTotalPrice() {
        String totalText = "";
        Double subTotal = job.getTotalPrice();
        if (subTotal != null) {
            Double discount2 = LangUtil.valueOrElse(job.getDiscountValue2(), 0D);
            Double total = subTotal - discount2;
            totalText = getString(R.string.currency, getString(R.string.RS), total);
        }
        totalPriceTextView.setText(totalText);
    }

    /**
     * Without camera permission this only asks for it, and onRequestPermissionsResult calls this
     * method again when it is granted. With permission, it creates a file in app storage, exposes
     * it through the FileProvider authority package name + ".provider", and asks the camera to
     * write the photo there.
     */
    private void scanVoucher() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try {
                // With a null suffix, createTempFile uses ".tmp", so each scan gets a new unique
                // file whose name starts with "voucher.jpg".
                File voucherFile = File.createTempFile("voucher.jpg", null, getFilesDir());
                voucherPhotoPath = voucherFile.getAbsolutePath();

                Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", voucherFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, REQUEST_CODE_SCAN_VOUCHER);
            } catch (Exception e) {
                Log.d(TAG, "erro inesperado", e);
                AppToast.show(this, getString(R.string.could_not_scan) +
                        Preferences.getInstance(JobActivity.this).getVoucherLabel() + ".");
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_SCAN_VOUCHER);
        }
    }

    /**
     * True unless the job shows the destination only after a forecast. In that case it is true
     * only while the status is Recebida, Aceita or Rejeitada.
     */
    private boolean showDestination() {
        return !job.isShowDestinationAfterPrev() || job.getStatus().equals("Recebida") ||
                job.getStatus().equals("Aceita") ||
                job.getStatus().equals("Rejeitada");
    }

    private void onForecastButtonClick() {
        List<Integer> values = createJobForecastValues(15);
        List<String> labels = createJobForecastLabels(values);
        new AlertDialog.Builder(this)
                .setTitle(R.string.prevision)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    // The list index maps back to the minute value, so the number sent is the
                    // value, not its label.
                    Integer forecast = values.get(which);
                    selectForecast(forecast);
                })
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A fixed list of ten minute values, from 1 to 60.
     */
    private List<Integer> createJobForecastValues(int delta) {
        return Arrays.asList(1, 5, 10, 15, 20, 25, 30, 40, 50, 60);
    }

    private List<String> createJobForecastLabels(List<Integer> values) {
        List<String> labels = new ArrayList<>();

        for (Integer value : values) {
            String unit = " mins";
            // Singular unit for 1: 1 gives "1 min" and 5 gives "5 mins".
            if (value == 1) {
                unit = " min";
            }
            labels.add(value + unit);
        }

        return labels;
    }

    private void selectForecast(Integer forecast) {
        // Posts the forecast in the background with the stored HTTP total timeout. Only a
        // successful reply moves the local job to Previsao and redraws, so a failed post leaves
        // the status unchanged.
        TaskExecutor.getInstance().queue(new ProgressDialogTask<RemoteServiceResponse>(this, R.string.loading) {
            @Override
            public RemoteServiceResponse doInBackgroundOverride() {
                MessageBuilder messageBuilder = new MessageBuilder(activity);
                return RemoteService.postMessage(messageBuilder.createJobStatusMessageForecast(job.getQru(), forecast), activity);
            }

            @Override
            public void onCompleteOverride(RemoteServiceResponse remoteServiceResponse) {
                if (remoteServiceResponse.isSuccess()) {
                    job.setStatus("Previsao");
                    job.save();
                    showJob();
                } else {
                    AppToast.show(JobActivity.this, R.string.message_send_generic_error);
                }
            }
        }, Preferences.getInstance().getHttpTotalTimeout());
    }

    /**
     * When the job requires arrival first, starting is refused until the status is No Local.
     * Otherwise the chain is: RE and password check when asked, origin distance check, optional
     * start km, then startTrip.
     */
    private void onStartTripButtonClick() {
        if (job.isAskOriginBeforeStart() && !"No Local".equals(job.getStatus())) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.start_job_ask_origin_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            // Records the device time at which the start was accepted, before any dialog opens.
            currentTime = Calendar.getInstance().getTime();
            JobPassenger currentPassenger = getCurrentPassenger();
            if (JobService.askReStart(job, currentPassenger) || JobService.askPasswordStart(job, currentPassenger)) {
                // Only the dialog's text watchers set the validated flag. A match confirmed
                // through the OK button runs the start without setting it, so the check is asked
                // again on the next start.
                if (job.isReAndPwdStartValidated()) {
                    validateOriginDistanceAndThen(this::showAskKmStartDialogAndStartTrip);
                } else {
                    showReAndPasswordDialog(() -> validateOriginDistanceAndThen(this::showAskKmStartDialogAndStartTrip));
                }
            } else {
                validateOriginDistanceAndThen(this::showAskKmStartDialogAndStartTrip);
            }
        }
    }

    /**
     * Each field is shown only when the job asks for it for this passenger. Success comes one of
     * two ways. OK checks each field that is asked and shows a toast on a mismatch, and the
     * standard button closes the dialog either way. Or a text watcher sees every check pass, saves
     * the job as validated, closes the dialog and runs onSuccess itself.
     */
    private void showReAndPasswordDialog(Runnable onSuccess) {
        View passwordDialogView = getLayoutInflater().inflate(R.layout.re_password_dialog, null);
        JobPassenger currentPassenger = getCurrentPassenger();
        EditText reEditText = passwordDialogView.findViewById(R.id.reEditText);
        if (!JobService.askReStart(job, currentPassenger)) {
            reEditText.setVisibility(View.GONE);
        }
        EditText passwordEditText = passwordDialogView.findViewById(R.id.passwordEditText);
        if (!JobService.askPasswordStart(job, currentPassenger)) {
            passwordEditText.setVisibility(View.GONE);
        }

        String password = StringUtil.notEmptyOrElse(currentPassenger.getPassword(), "");
        // A stored password made only of digits switches the field to a numeric password keyboard.
        // "1234" gets the numeric keyboard, "ab12" gets text, and an empty or missing password
        // also gets text.
        boolean isNumericPassword = password.matches("\\d+");
        if (isNumericPassword) {
            passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.authentication)
                .setView(passwordDialogView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (JobService.askReStart(job, currentPassenger)) {
                            String re = reEditText.getText().toString();
                            if (!re.equals(currentPassenger.getRe())) {
                                AppToast.show(JobActivity.this, R.string.new_job_activity_invalid_authentication);
                                return;
                            }
                        }

                        if (JobService.askPasswordStart(job, currentPassenger)) {
                            String password = passwordEditText.getText().toString();
                            if (!currentPassenger.passwordMatch(password)) {
                                AppToast.show(JobActivity.this, R.string.new_job_activity_invalid_authentication);
                                return;
                            }
                        }

                        onSuccess.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        UIUtil.addAppStandardWindowFlags(alertDialog.getWindow());
        // Opens the soft keyboard together with the dialog, so the focused field below can be
        // typed into at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        if (JobService.askReStart(job, currentPassenger)) {
            reEditText.requestFocus();
        } else {
            passwordEditText.requestFocus();
        }

        alertDialog.show();

        // The watchers are added after show, so typing a matching RE, and a matching password when
        // it is asked, completes the check without pressing OK.
        reEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // This watcher fires only when the RE field is typed in, and that field is hidden
                // when RE is not asked, so the match is required without an askReStart check.
                boolean reMatches = s.toString().equals(currentPassenger.getRe());

                String password = passwordEditText.getText().toString();
                boolean passwordMatches = true;
                if (JobService.askPasswordStart(job, currentPassenger)) {
                    passwordMatches = currentPassenger.passwordMatch(password);
                }

                if (passwordMatches && reMatches) {
                    job.setReAndPwdStartValidated(true);
                    job.save();
                    alertDialog.dismiss();
                    onSuccess.run();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String re = reEditText.getText().toString();
                // The RE counts only when it is asked. The password is always compared, because
                // this field is typed in only when it is visible.
                boolean reMatches = true;
                if (JobService.askReStart(job, currentPassenger)) {
                    reMatches = re.equals(currentPassenger.getRe());
                }

                String password = s.toString();
                boolean passwordMatches = currentPassenger.passwordMatch(password);

                if (passwordMatches && reMatches) {
                    job.setReAndPwdStartValidated(true);
                    job.save();
                    alertDialog.dismiss();
                    onSuccess.run();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Needs both the job's taximeter flag and a stored config that reports itself valid. A missing
     * config leaves the taximeter off.
     */
    private boolean isTaximeterActiveAndValid() {
        boolean enabled = job.isFlagTaximeterActive();
        if (enabled) {
            TaximeterConfig config = Preferences.getInstance().getTaximeterConfig();
            return config != null && config.isValid();
        }
        return false;
    }

    /**
     * Runs the action at once unless the passenger's start distance converts to a number, a last
     * location is known and origin coordinates exist. In that case, a distance greater than the
     * limit asks the driver to confirm first. Location.distanceTo gives metres, so with a limit of
     * 200, being 350 m away opens the dialog and being 150 m away runs the action directly.
     */
    private void validateOriginDistanceAndThen(Runnable runnable) {
        JobPassenger currentPassenger = getCurrentPassenger();
        Long validateStartDistance = LongUtil.toLong(currentPassenger.getValidateStartDistance(), null);
        if (validateStartDistance != null) {
            Location lastLocation = TaxifoneLocationService.getLastLocation();
            if (lastLocation != null && currentPassenger.getLatitudeOrigin() != null && currentPassenger.getLongitudeOrigin() != null) {
                Location originLocation = new Location("app");
                originLocation.setLatitude(currentPassenger.getLatitudeOrigin());
                originLocation.setLongitude(currentPassenger.getLongitudeOrigin());
                float distanceToOrigin = lastLocation.distanceTo(originLocation);
                if (distanceToOrigin > validateStartDistance) {
                    Preferences preferences = Preferences.getInstance(JobActivity.this);
                    // With several passengers, the label gets the one-based tab number, so tab
                    // index 1 shows the label followed by " 2".
                    String passengerLabel = jobPassengers.size() == 1 ?
                            preferences.getJobPassengerLabel() :
                            (preferences.getJobPassengerLabel() + " " + (currentPassengerTab + 1));
                    new TaxifoneAlertDialogBuilder(this)
                            .setCancelable(false)
                            .setTitle(R.string.attention)
                            .setMessage(String.format(getString(R.string.you_are_not_at_the_start_charging_for_the_ride), passengerLabel))
                            .setPositiveButton(R.string.yes, (dialog, which) ->  runnable.run())
                            .setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    runnable.run();
                }
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    /**
     * Without the ask-km setting this starts the trip at once. Otherwise it asks for the start km.
     * OK saves the km and calls startTrip. An entry that cannot be parsed shows a toast, and the
     * trip does not start.
     */
    private void showAskKmStartDialogAndStartTrip() {
        if (job.isAskKmStart()) {
            final View kmDialogView = getLayoutInflater().inflate(R.layout.km_alertdialog, null);
            final EditText kmEditText = kmDialogView.findViewById(R.id.kmEditText);

            // Decimal mode uses the one-decimal mask and at most 8 characters, prefilled with the
            // stored km or 0.0. Whole mode takes digits only, at most 6, and leaves the field
            // empty while the stored km is 0.
            if (job.isKmHasDecimals()) {
                kmEditText.addTextChangedListener(createOneDecimalMask(kmEditText, null));
                kmEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                Double km = job.getKmStart() != null ? job.getKmStart() : 0;
                kmEditText.setText(String.format(LocaleUtil.getCurrent(this), "%.1f", km));
            } else {
                kmEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                kmEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                Double km = job.getKmStart() != null ? job.getKmStart() : 0;
                if (km > 0) {
                    kmEditText.setText(String.format(LocaleUtil.getCurrent(this), "%d", km.intValue()));
                }
            }

            // Puts the cursor after the prefilled text, so typing continues the number.
            kmEditText.setSelection(kmEditText.getText().length());

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.initial_km)
                    .setView(kmDialogView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        Double km = null;
                        try {
                            // NumberFormat follows the locale's separators, so in a comma locale
                            // "1234,5" gives 1234.5. It reads the longest leading number it can,
                            // so trailing non-digits are ignored.
                            km = NumberFormat.getInstance(LocaleUtil.getCurrent(this)).parse(kmEditText.getText().toString()).doubleValue();
                        } catch (Exception ignore) {
                        }

                        if (km == null) {
                            AppToast.show(this, R.string.invalid_mileage);
                        } else {
                            job.setKmStart(km);
                            job.save();
                            startTrip();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            UIUtil.addAppStandardWindowFlags(alertDialog.getWindow());
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            kmEditText.requestFocus();

            alertDialog.show();
        } else {
            startTrip();
        }
    }

    private void startTrip() {
        // In multi-passenger rides, the selected passenger's embark is saved locally before the
        // post and whatever the post's result.
        if (jobPassengers.size() > 1) {
            embarkCurrentPassenger();
        }

        TaskExecutor.getInstance().queue(new ProgressDialogTask<RemoteServiceResponse>(this, R.string.loading) {
            @Override
            public RemoteServiceResponse doInBackgroundOverride() {
                MessageBuilder messageBuilder = new MessageBuilder(activity);
                JobUpdateMessage message = messageBuilder.createJobUpdateMessage(job.getQru(), "Iniciada");
                // The start km travels in the message body. It is whatever value is stored, null
                // when it was never asked.
                message.getBody().setKmStart(job.getKmStart());
                return RemoteService.postMessage(message, activity);
            }

            @Override
            public void onCompleteOverride(RemoteServiceResponse remoteServiceResponse) {
                // On success, the ride is stamped started with the device clock and set to
                // Iniciada. The selected passenger's embark time is set to the server date. The
                // screen is redrawn before the taximeter session starts.
                if (remoteServiceResponse.isSuccess()) {
                    job.setStartedAt(new Date());
                    job.setStatus("Iniciada");
                    job.save();

                    JobPassenger currentPassenger = getCurrentPassenger();
                    currentPassenger.setEmbarkedAt(Preferences.getInstance(JobActivity.this).getServerDate());
                    currentPassenger.save();

                    showJob();

                    // The taximeter session is started through runOnUiThread, after the redraw.
                    JobActivity.this.runOnUiThread(() -> startTripTaximeter());
                } else {
                    AppToast.show(JobActivity.this, R.string.message_send_generic_error);
                }
            }
        }, Preferences.getInstance().getHttpTotalTimeout());
    }

    /**
     * A connected adapter opens a new session. One still connecting only gets a toast, and nothing
     * here starts the session later.
     */
    private void startTripTaximeter() {
        if (taximeterAdapter != null) {
            if (taximeterAdapter.isConnected()) {
                taximeterAdapter.startNewSession();
            } else {
                AppToast.show(JobActivity.this, R.string.starting_taximeter);
            }
        }
    }

    /**
     * Navigates to the selected passenger's origin. A missing passenger or missing coordinates
     * stops with a toast before any app is chosen.
     */
    private void navigateToOrigin(String navigationApp) {
        JobPassenger currentPassenger = getCurrentPassenger();
        if (currentPassenger == null) {
            AppToast.show(this, R.string.passenger_not_found);
            return;
        }

        if (currentPassenger.getLatitudeOrigin() == null || currentPassenger.getLongitudeOrigin() == null) {
            AppToast.show(this, R.string.passenger_not_found);
            return;
        }

        this.navigateTo(navigationApp, job.getNavigateOriginType(),
                currentPassenger.getLatitudeOrigin(), currentPassenger.getLongitudeOrigin(), currentPassenger.getAddressOrigin());
    }

    /**
     * Same as navigateToOrigin, but uses the destination coordinates and the job's destination
     * navigation type.
     */
    private void navigateToDestination(String navigationApp) {
        JobPassenger currentPassenger = getCurrentPassenger();
        if (currentPassenger == null) {
            AppToast.show(this, R.string.passenger_not_found);
            return;
        }

        if (currentPassenger.getLatitudeDestination() == null || currentPassenger.getLongitudeDestination() == null) {
            AppToast.show(this, R.string.passenger_not_found);
            return;
        }

        this.navigateTo(navigationApp, job.getNavigateDestType(),
                currentPassenger.getLatitudeDestination(), currentPassenger.getLongitudeDestination(), currentPassenger.getAddressDestination());
    }

    /**
     * Chooses the app, then builds a driving link by coordinates or by address.
     */
    private void navigateTo(String navigationApp, String navigationType, double lat, double lng, String address) {
        boolean isGoogleMapsInstalled = DeviceUtil.isGoogleMapsInstalled(JobActivity.this);
        boolean isWazeInstalled = DeviceUtil.isWazeInstalled(JobActivity.this);

        // When only one of the two apps is installed, that app is used whatever the saved
        // preference says. With neither installed, a toast is shown and nothing opens.
        if (!isGoogleMapsInstalled || !isWazeInstalled) {
            if (isGoogleMapsInstalled) {
                navigationApp = getString(R.string.navigation_app_google_maps_value);
            } else if (isWazeInstalled) {
                navigationApp = getString(R.string.navigation_app_waze_value);
            } else {
                AppToast.show(this, R.string.no_navigation_app);
                return;
            }
        }

        // A null type becomes "C". Only "A" with a non-empty address navigates by address. Every
        // other value uses coordinates.
        if (navigationType == null) {
            navigationType = "C";
        }

        // With both apps installed and no saved choice, the selection dialog asks and calls back
        // here with a concrete app.
        if (navigationApp == null) {
            this.showSelectNavigationAppDialog(navigationType, lat, lng, address);
        } else if (navigationApp.equals(getString(R.string.navigation_app_google_maps_value))) {
            try {
                String destination;
                if (!navigationType.equals("A") || StringUtil.isNullOrEmpty(address)) {
                    // Coordinates use eight decimals and the US locale, so the separator is always
                    // a dot: -23.5 and -46.6 become -23.50000000,-46.60000000.
                    destination = String.format(Locale.US, "%.8f,%.8f", lat, lng);
                } else {
                    destination = address;
                }

                // The destination is URL-encoded into the maps navigation scheme in driving mode,
                // and the intent is limited to the maps package. Any failure shows a toast.
                Uri uri = Uri.parse("google.navigation:mode=d&q=" + URLEncoder.encode(destination, "UTF-8"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            } catch (Exception e) {
                AppToast.show(this, R.string.could_not_display_navigation);
            }
        } else if (navigationApp.equals(getString(R.string.navigation_app_waze_value))) {
            try {
                String uri;
                if (!navigationType.equals("A") || StringUtil.isNullOrEmpty(address)) {
                    // A universal link with ll and navigate=yes. The address form below uses q
                    // with the encoded address instead.
                    uri = String.format(Locale.US, "%s?ll=%.8f,%.8f&navigate=yes", "https://waze.com/ul", lat, lng);
                } else {
                    String destination = StringUtil.urlEncode(address);
                    uri = String.format(Locale.US, "%s?q=%s&navigate=yes", "https://waze.com/ul", destination);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no app can handle the link, the store page for the app is opened instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
            } catch (Exception e) {
                AppToast.show(this, R.string.no_navigation_app);
            }
        }
    }

    /**
     * Text colours follow the theme: black on the light theme, white otherwise.
     */
    private void showSelectNavigationAppDialog(String navigationType, Double lat, Double lng, String address) {
        View navigationAppDialogView = getLayoutInflater().inflate(R.layout.navigation_app_dialog, null);
        RadioButton googleMapsButton = navigationAppDialogView.findViewById(R.id.googleMapsRadioButton);
        RadioButton wazeButton = navigationAppDialogView.findViewById(R.id.wazeRadioButton);
        CheckBox saveCheckBox = navigationAppDialogView.findViewById(R.id.saveCheckBox);
        setTextColor(googleMapsButton, AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite));
        setTextColor(wazeButton, AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite));
        setTextColor(saveCheckBox, AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite));

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.navigation_app)
                .setView(navigationAppDialogView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    boolean googleMaps = googleMapsButton.isChecked();
                    boolean waze = wazeButton.isChecked();
                    String navigationApp = null;
                    if (googleMaps) {
                        navigationApp = getString(R.string.navigation_app_google_maps_value);
                    } else if (waze) {
                        navigationApp = getString(R.string.navigation_app_waze_value);
                    }

                    // The choice is saved only when the box is ticked and an app was picked. With
                    // neither button selected, a toast asks for a choice, and the dialog is
                    // already closed.
                    if (saveCheckBox.isChecked() && navigationApp != null) {
                        Preferences.getInstance(JobActivity.this).putString("navigationAppPref", navigationApp);
                    }

                    if (!googleMaps && !waze) {
                        AppToast.show(this, R.string.select_navigation_app);
                    } else {
                        // Calls back with a concrete app, so navigateTo never opens this dialog
                        // again for the same tap.
                        JobActivity.this.navigateTo(navigationApp, navigationType, lat, lng, address);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        UIUtil.addAppStandardWindowFlags(alertDialog.getWindow());
        alertDialog.show();
    }

    private void onAtOriginButtonClick() {
        // Reports arrival for the selected passenger's id in the background. Only a successful
        // reply sets the local status to No Local and redraws.
        TaskExecutor.getInstance().queue(new ProgressDialogTask<RemoteServiceResponse>(this, R.string.loading) {
            @Override
            public RemoteServiceResponse doInBackgroundOverride() {
                MessageBuilder messageBuilder = new MessageBuilder(activity);
                JobPassenger currentPassenger = getCurrentPassenger();
                JobUpdateMessage message = messageBuilder.createJobUpdateMessage(job.getQru(), "No Local", currentPassenger.getPassengerId());
                return RemoteService.postMessage(message, activity);
            }

            @Override
            public void onCompleteOverride(RemoteServiceResponse remoteServiceResponse) {
                if (remoteServiceResponse.isSuccess()) {
                    job.setStatus("No Local");
                    job.save();
                    showJob();
                } else {
                    AppToast.show(JobActivity.this, R.string.message_send_generic_error);
                }
            }
        }, Preferences.getInstance().getHttpTotalTimeout());
    }

    /**
     * Entry point of the finish chain.
     */
    private void startFinishJobProcess() {
        // With an active taximeter, the job price becomes the finalization total, or the adapter's
        // running total when there is none, rounded to two decimals and saved before any dialog
        // opens.
        if (job.isFlagTaximeterActive() && taximeterAdapter != null) {
            TaximeterJobData finalization = taximeterAdapter.getFinalization();
            Double taximeterTotal = finalization != null ? finalization.getTotalCost() : null;
            if (taximeterTotal == null) {
                taximeterTotal = taximeterAdapter.getTotalPrice();
            }
            job.setPrice(MathUtil.round(taximeterTotal, 2));
            job.save();
        }

        // A Recebaaki payment that already has a non-empty transaction skips every dialog and
        // finishes at once. Everything else goes through the final km dialog and then the price
        // dialog.
        if (Job.isPaymentTypeRecebaaki(job.getSelectedPaymentType()) && job.getRecebaakiTransaction() != null && !"".equals(job.getRecebaakiTransaction())) {
            finishJob();
        } else {
            showAskKmFinishDialogAndContinue(() -> showPriceDialog());
        }
    }

    /**
     * Uses the same checks as a trip start, RE and password when asked and then the origin
     * distance, but asks no km and sends no message. The embark is stored only locally.
     */
    private void onEmbarkButtonClick() {
        JobPassenger currentPassenger = getCurrentPassenger();
        if (JobService.askReStart(job, currentPassenger) || JobService.askPasswordStart(job, currentPassenger)) {
            showReAndPasswordDialog(() -> validateOriginDistanceAndThen(() -> embarkCurrentPassenger()));
        } else {
            validateOriginDistanceAndThen(() -> embarkCurrentPassenger());
        }
    }

    /**
     * Stamps the server date and saves. The screen buttons and the passenger page are then both
     * refreshed, because each shows embark state.
     */
    private void embarkCurrentPassenger() {
        JobPassenger currentPassenger = getCurrentPassenger();
        currentPassenger.setEmbarkedAt(Preferences.getInstance(JobActivity.this).getServerDate());
        currentPassenger.save();
        showJob();
        showCurrentPassenger();
    }

    private void showCurrentPassenger() {
        JobPassengerFragment fragment = (JobPassengerFragment) getViewPagerFragment(currentPassengerTab);
        if (fragment != null) {
            fragment.showPassenger(job);
        }
    }

    /**
     * Disembarking asks RE and password when the job requires them, but runs no distance check.
     */
    private void onDisembarkButtonClick() {
        JobPassenger currentPassenger = getCurrentPassenger();
        if (JobService.askReStart(job, currentPassenger) || JobService.askPasswordStart(job, currentPassenger)) {
            showReAndPasswordDialog(() -> disembarkCurrentPassenger());
        } else {
            disembarkCurrentPassenger();
        }
    }

    /**
     * Stored only locally. After the redraw, Finish appears on the last remaining passenger's tab
     * once only one passenger is left to drop off.
     */
    private void disembarkCurrentPassenger() {
        JobPassenger currentPassenger = getCurrentPassenger();
        currentPassenger.setDisembarkedAt(Preferences.getInstance(JobActivity.this).getServerDate());
        currentPassenger.save();
        showJob();
    }

    /* -------------------------------------------------------------------------------------------------------------------------
     * dialog usado para km final e valor
     * -------------------------------------------------------------------------------------------------------------------------
     */

    private void showAskKmFinishDialogAndContinue(final Runnable runnable) {
        // Runs the continuation directly when the job does not ask for the final km. A null
        // continuation is skipped.
        if (job.isAskKmFinish()) {
            showAskKmFinishDialog(null, runnable);
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * When kmTotal is given, it is a distance already known: it is rounded, raised to 0 if
     * negative, shown in a disabled field, and priced as kmTotal times price per km. The one
     * caller here passes null, so the field stays editable and is prefilled from the stored final
     * km or the taximeter.
     */
    private void showAskKmFinishDialog(Double kmTotal, final Runnable runnable) {
        if (kmTotal != null) {
            kmTotal = MathUtil.round(kmTotal, 1);
            if (kmTotal < 0) {
                kmTotal = 0d;
            }
        }

        final View kmDialogView = getLayoutInflater().inflate(R.layout.km_finish_alertdialog, null);

        final TextView kmStartTextView = kmDialogView.findViewById(R.id.kmStartTextView);
        final TextView distanceTextView = kmDialogView.findViewById(R.id.distanceTextView);
        final EditText kmEditText = kmDialogView.findViewById(R.id.kmEditText);
        final TextView totalPriceTextView = kmDialogView.findViewById(R.id.totalPriceTextView);

        if (job.getKmStart() == null) {
            kmStartTextView.setVisibility(View.GONE);
        } else {
            String initialKm;
            if (job.isKmHasDecimals()) {
                initialKm = String.format(LocaleUtil.getCurrent(this), KM_FORMAT_DECIMAL, job.getKmStart());
            } else {
                initialKm = String.format(LocaleUtil.getCurrent(this), "%d", job.getKmStart().intValue());
            }
            kmStartTextView.setText(getString(R.string.initial_km) + initialKm);
        }

        // With no start km the initial value is 0, so a final of 120 counts as a distance of 120.
        double initialKm = job.getKmStart() != null ? job.getKmStart() : 0;

        distanceTextView.setVisibility(View.GONE);
        // Live hint showing final minus initial km. It is hidden when the field is empty or cannot
        // be parsed, or when the difference is zero or negative. Example: initial 1000.0 and a
        // typed 1012.5 show 12.5 KM in decimal mode, or 12 KM in whole mode, where the value is
        // truncated.
        Runnable showDistanceRunnable = () -> {
            try {
                if (kmEditText.getText().toString().trim().isEmpty()) {
                    distanceTextView.setVisibility(View.GONE);
                } else {
                    double finalKm = NumberFormat.getInstance(LocaleUtil.getCurrent(this)).parse(kmEditText.getText().toString()).doubleValue();
                    double distance = finalKm - initialKm;
                    if (distance > 0) {
                        String distanceText;
                        if (job.isKmHasDecimals()) {
                            distanceText = String.format(LocaleUtil.getCurrent(this), "%.1f", distance);
                        } else {
                            distanceText = String.format(LocaleUtil.getCurrent(this), "%d", (int) distance);
                        }
                        distanceTextView.setText(getString(R.string.new_job_activity_total_distance) + distanceText + " KM");
                        distanceTextView.setVisibility(View.VISIBLE);
                    } else {
                        distanceTextView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ignore) {
                distanceTextView.setVisibility(View.GONE);
            }
        };

        // Prefill order: the given kmTotal, else the stored final km, else 0. The value is rounded
        // to one decimal and raised to 0 if negative.
        Double kmFinalIinitial = kmTotal != null ? kmTotal : (job.getKmFinish() != null ? job.getKmFinish() : 0);
        kmFinalIinitial = MathUtil.round(kmFinalIinitial, 1);
        if (kmFinalIinitial < 0) {
            kmFinalIinitial = 0d;
        }

        // The total distance of the taximeter's last saved segment replaces that prefill when
        // there is one, without rounding.
        if (taximeterAdapter != null) {
            TaximeterJobData lastSegment = taximeterAdapter.getLastSegment();
            if (lastSegment != null) {
                kmFinalIinitial = lastSegment.getTotalDistance();
            }
        }

        if (job.isKmHasDecimals()) {
            kmEditText.addTextChangedListener(createOneDecimalMask(kmEditText, null));
            kmEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            kmEditText.setText(String.format(LocaleUtil.getCurrent(this), "%.1f", kmFinalIinitial));
        } else {
            kmEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            kmEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            // Whole-km mode leaves the field empty for a prefill below 1.
            if (kmFinalIinitial >= 1) {
                kmEditText.setText(String.format(LocaleUtil.getCurrent(this), "%d", kmFinalIinitial.intValue()));
            }
        }

        // A given distance locks the field and shows the computed price, so the driver only
        // confirms.
        if (kmTotal != null) {
            kmEditText.setEnabled(false);
            double total = kmTotal * job.getPricePerKm();
            final String totalPriceFormat = getString(R.string.total_price);
            totalPriceTextView.setText(String.format(LocaleUtil.getCurrent(this), totalPriceFormat, getString(R.string.RS), total));
        } else {
            totalPriceTextView.setVisibility(View.GONE);
        }

        // When a final km was already stored, the hint is computed at once. Otherwise it first
        // appears on the first edit.
        if (job.getKmFinish() != null) {
            showDistanceRunnable.run();
        }

        kmEditText.setSelection(kmEditText.getText().length());
        // Recomputes the hint on every change, including the mask's own rewrites.
        kmEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showDistanceRunnable.run();
            }
        });

        final Double kmTotalFinal = kmTotal;
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("KM Final")
                .setView(kmDialogView)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> {
                            // Uses the given distance, or parses the field with the current
                            // locale.
                            Double finalKm = kmTotalFinal;
                            if (finalKm == null) {
                                try {
                                    finalKm = NumberFormat.getInstance(LocaleUtil.getCurrent(this)).parse(kmEditText.getText().toString()).doubleValue();
                                } catch (Exception ignore) {
                                }
                            }

                            // Unparsable, equal or lower final km values are refused with a toast.
                            // The dialog still closes and the chain stops, so the driver starts
                            // again from Finish.
                            if (finalKm == null) {
                                AppToast.show(this, R.string.invalid_km);
                            } else if (finalKm.equals(initialKm)) {
                                AppToast.show(this, R.string.final_km_equal_initial);
                            } else if (finalKm < initialKm) {
                                AppToast.show(this, R.string.final_km_greater_initial);
                            } else {
                                job.setKmFinish(finalKm);
                                double price = LangUtil.valueOrElse(job.getCostOnStart(), 0.0);

                                // The price is always replaced here: the start cost, or 0, plus
                                // the distance times the price per km. Example: start cost 5.00,
                                // initial 1000, final 1012.5 and 2.00 per km give 5 + 12.5 × 2 =
                                // 30.00. With no price per km, only the start cost is stored.
                                if (kmTotalFinal != null && job.getPricePerKm() != null) {
                                    price += kmTotalFinal * job.getPricePerKm();
                                } else if (job.getKmFinish() != null && job.getPricePerKm() != null) {
                                    price += (job.getKmFinish() - initialKm) * job.getPricePerKm();
                                }

                                job.setPrice(MathUtil.round(price, 2));
                                job.save();
                                if (runnable != null) {
                                    runnable.run();
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        UIUtil.addAppStandardWindowFlags(alertDialog.getWindow());
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        kmEditText.requestFocus();
        alertDialog.show();
    }

    /* -------------------------------------------------------------------------------------------------------------------------
     * dialog usado para o preco
     * -------------------------------------------------------------------------------------------------------------------------
     */
    interface DecimalMaskValueChangeListener {
        /**
         * Receives the typed digits as one number, before the decimal shift: "12,34" gives 1234
         * from the two-decimal mask, and "123,4" gives 1234 from the one-decimal mask.
         */
        void execute(double value);
    }

    /**
     * A null colour falls back to black.
     */
    private void setTextColor(TextView textView, Integer color) {
        textView.setTextColor(color == null ? Color.parseColor("#000000") : color);
    }

    /**
     * A total below the minimum turns red. With showMinPrice true, the minimum is shown using
     * currency_min; with false, the actual total is shown. Example: a total of 18.00 with a
     * minimum of 20.00 shows 20.00 in red. Every call here passes true.
     */
    private void setPriceTextAndColor(TextView totalPriceTextView, double priceTotal, Double minPrice, boolean showMinPrice, Integer primaryColor) {
        int color;
        String text;
        if (minPrice != null && priceTotal < minPrice) {
            color = Color.parseColor("#FF0000");
            if (showMinPrice) {
                text = String.format(LocaleUtil.getCurrent(JobActivity.this), getString(R.string.currency_min), getString(R.string.RS), minPrice);
            } else {
                text = String.format(LocaleUtil.getCurrent(JobActivity.this), getString(R.string.currency), getString(R.string.RS), priceTotal);
            }
        } else {
            // A null primary colour falls back to black for a total at or above the minimum.
            color = primaryColor == null ? Color.parseColor("#000000") : primaryColor;
            text = String.format(LocaleUtil.getCurrent(JobActivity.this), getString(R.string.currency), getString(R.string.RS), priceTotal);
        }
        totalPriceTextView.setText(text);
        totalPriceTextView.setTextColor(color);
    }

    /**
     * The last dialog before confirmation. It saves the taximeter finalization, stops the
     * stopped-time counter, and shows the price with extra fields, discounts and voucher or CPF
     * inputs, recomputing the total as fields change. OK validates the input, writes the price,
     * discount and field prices to the job and passes control to confirmJobFinish. Cancel drops a
     * finalization that can still be cancelled and restores the live taximeter display.
     */
    private void showPriceDialog() {
        if (taximeterAdapter != null) {
            taximeterAdapter.saveFinalization();
        }
        View priceDialogView = getLayoutInflater().inflate(R.layout.job_price_dialog, null);

        final EditText priceEditText = priceDialogView.findViewById(R.id.priceEditText);

        TextView kmValueTextView = priceDialogView.findViewById(R.id.kmValueTextView);

        // Held in an AtomicReference so the OK lambda can reassign it. That lambda looks up the
        // same view again before reading it.
        AtomicReference<EditText> kmEditText = new AtomicReference<>(priceDialogView.findViewById(R.id.kmEditText));
        LinearLayout kmLinerLayout = priceDialogView.findViewById(R.id.kmLinerLayout);
        LinearLayout totalLinerLayout = priceDialogView.findViewById(R.id.totalLinerLayout);
        TextView kmTextView = priceDialogView.findViewById(R.id.kmTextView);
        // This assigns the activity field, not a local one, to this dialog's view. finishJob later
        // reads the total km from it.
        kmPriceTextView = priceDialogView.findViewById(R.id.kmPriceTextView);

        final CheckBox payWithCreditCardCheckBox = priceDialogView.findViewById(R.id.payWithCreditCardCheckBox);
        final LinearLayout stoppedTimePriceLayout = priceDialogView.findViewById(R.id.stoppedTimePriceLayout);
        final TextView stoppedTimePriceTextView = priceDialogView.findViewById(R.id.stoppedTimePriceTextView);
        final EditText stoppedTimePriceEditText = priceDialogView.findViewById(R.id.stoppedTimePriceEditText);

        final LinearLayout paymentField1Layout = priceDialogView.findViewById(R.id.paymentField1Layout);
        final TextView paymentField1TextView = priceDialogView.findViewById(R.id.paymentField1TextView);
        final EditText paymentField1PriceEditText = priceDialogView.findViewById(R.id.paymentField1PriceEditText);

        final LinearLayout paymentField2Layout = priceDialogView.findViewById(R.id.paymentField2Layout);
        final TextView paymentField2TextView = priceDialogView.findViewById(R.id.paymentField2TextView);
        final EditText paymentField2PriceEditText = priceDialogView.findViewById(R.id.paymentField2PriceEditText);

        final LinearLayout paymentField3Layout = priceDialogView.findViewById(R.id.paymentField3Layout);
        final TextView paymentField3TextView = priceDialogView.findViewById(R.id.paymentField3TextView);
        final EditText paymentField3PriceEditText = priceDialogView.findViewById(R.id.paymentField3PriceEditText);

        final LinearLayout paymentField4Layout = priceDialogView.findViewById(R.id.paymentField4Layout);
        final TextView paymentField4TextView = priceDialogView.findViewById(R.id.paymentField4TextView);
        final EditText paymentField4PriceEditText = priceDialogView.findViewById(R.id.paymentField4PriceEditText);

        final LinearLayout voucherLayout = priceDialogView.findViewById(R.id.voucherLayout);
        final EditText voucherEditText = priceDialogView.findViewById(R.id.voucherEditText);
        final LinearLayout voucherReadOnlyLayout = priceDialogView.findViewById(R.id.voucherReadOnlyLayout);
        final TextView voucherTitleTextView = priceDialogView.findViewById(R.id.voucherTitleTextView);
        final TextView voucherNumberTextView = priceDialogView.findViewById(R.id.voucherNumberTextView);
        final ImageButton scanVoucherButton = priceDialogView.findViewById(R.id.scanVoucherButton);

        final LinearLayout cpfLayout = priceDialogView.findViewById(R.id.cpfLayout);
        final EditText cpfEditText = priceDialogView.findViewById(R.id.cpfEditText);

        final LinearLayout discountValueLayout = priceDialogView.findViewById(R.id.discountValueLayout);
        final TextView discountLabelTextView = priceDialogView.findViewById(R.id.discountLabelTextView);
        final TextView discountValueTextView = priceDialogView.findViewById(R.id.discountValueTextView);

        final LinearLayout discountValue2Layout = priceDialogView.findViewById(R.id.discountValue2Layout);
        final TextView discountValue2LabelTextView = priceDialogView.findViewById(R.id.discountValue2LabelTextView);
        final TextView discountValue2TextView = priceDialogView.findViewById(R.id.discountValue2TextView);

        final TextView totalPriceTextView = priceDialogView.findViewById(R.id.totalPriceTextView);
        TextView totalTextView = priceDialogView.findViewById(R.id.totalTextView);
        final TextView taximeterValueTextView = priceDialogView.findViewById(R.id.taximeterValueTextView);
        final TextView amountBePaidTextView = priceDialogView.findViewById(R.id.amountBePaidTextView);
        final TextView paymentTypeTextView = priceDialogView.findViewById(R.id.paymentTypeTextView);

        stoppedTimePriceEditText.setEnabled(false);

        Preferences preferences = Preferences.getInstance(JobActivity.this);
        // Stopping the counter fixes the stopped time before it is priced.
        // stoppedTimeCalculatePrice then gives its cost, which OK adds to the price.
        job.stoppedTimeCounterStop(preferences.getServerDate());
        job.save();
        this.toggleStoppedTimeButtons(false);

        double stoppedTimeCost = job.stoppedTimeCalculatePrice(null);

        // Ignores its argument and rereads every field. The total is the price after job
        // discounts, plus each extra field the job names, minus the second discount when it is
        // positive, rounded to two decimals. Commas become dots before parsing. Example: price
        // 40.00 with no job discount, field 1 at 5.00 and a second discount of 3.00 give 42.00.
        final DecimalMaskValueChangeListener priceMaskListener = v -> {
            double price = DoubleUtil.toDouble(priceEditText.getText().toString().trim().replaceAll(",", "\\."), 0D);
            double totalWithDiscounts = JobService.calculatePriceTotalWithDiscounts(job, price);

            if (!StringUtil.isNullOrEmpty(job.getPaymentField1())) {
                Double paymentField1Price = DoubleUtil.toDouble(paymentField1PriceEditText.getText().toString().replaceAll(",", "\\."), 0D);
                totalWithDiscounts += paymentField1Price;
            }

            if (!StringUtil.isNullOrEmpty(job.getPaymentField2())) {
                Double paymentField2Price = DoubleUtil.toDouble(paymentField2PriceEditText.getText().toString().replaceAll(",", "\\."), 0D);
                totalWithDiscounts += paymentField2Price;
            }

            if (!StringUtil.isNullOrEmpty(job.getPaymentField3())) {
                Double paymentField3Price = DoubleUtil.toDouble(paymentField3PriceEditText.getText().toString().replaceAll(",", "\\."), 0D);
                totalWithDiscounts += paymentField3Price;
            }

            if (!StringUtil.isNullOrEmpty(job.getPaymentField4())) {
                Double paymentField4Price = DoubleUtil.toDouble(paymentField4PriceEditText.getText().toString().replaceAll(",", "\\."), 0D);
                totalWithDiscounts += paymentField4Price;
            }

            Double total = LangUtil.valueOrElse(job.getDiscountValue2(), 0D) > 0 ?
                    totalWithDiscounts - job.getDiscountValue2() : totalWithDiscounts;
            showDiscountValue(discountLabelTextView, discountValueTextView, totalPriceTextView, price, MathUtil.round(total, 2));
        };

        // The prefill is the job price set by the taximeter or the km dialog, or 0.00 when none
        // was set.
        double price = LangUtil.valueOrElse(job.getPrice(), 0.0);

        priceEditText.setText(String.format(LocaleUtil.getCurrent(this), "%.2f", price));
        // With values hidden, the price inputs give way to a km field prefilled with the taximeter
        // distance. kmPriceTextView gets a km figure, which finishJob later stores as the total
        // km.
        if (OnJobMessageAction.hideValues) {
            kmValueTextView.setVisibility(View.VISIBLE);
            kmEditText.get().setVisibility(View.VISIBLE);
            kmLinerLayout.setVisibility(View.GONE);
            priceEditText.setVisibility(View.GONE);
            taximeterValueTextView.setVisibility(View.GONE);
            amountBePaidTextView.setVisibility(View.GONE);
            totalLinerLayout.setVisibility(View.GONE);
            discountValueLayout.setVisibility(View.GONE);
            String formatDistance = String.format(LocaleUtil.getCurrent(this), KM_FORMAT_DECIMAL, totalDistanceRounded);
            kmEditText.get().setText(formatDistance);
            kmTextView.setText("Km Total:");
            if (Double.toString(totalDistanceRounded) != kmEditText.toString()) {
                Double formatDistanceSum = totalDistanceRounded + DoubleUtil.toDouble(kmEditText, 0.0);
                kmPriceTextView.setText(String.format(LocaleUtil.getCurrent(this), KM_FORMAT_DECIMAL, formatDistanceSum));
            } else {
                kmPriceTextView.setText(String.format(LocaleUtil.getCurrent(this), "Km " + KM_FORMAT_DECIMAL, totalDistanceRounded));
            }

        }
        // A blocked cost disables the price and km fields, and the price gets no mask. The
        // extra-field masks can still refresh the total.
        if (job.isBlockEditCost()) {
            priceEditText.setEnabled(false);
            kmEditText.get().setEnabled(false);
        } else {
            priceEditText.setSelection(priceEditText.getText().length());
            priceEditText.addTextChangedListener(createTwoDecimalsMask(priceEditText, priceMaskListener));
        }

        // A stopped cost of 0 hides its row. Otherwise the cost is shown in the field disabled
        // earlier.
        if (stoppedTimeCost == 0) {
            stoppedTimePriceLayout.setVisibility(View.GONE);
        } else {
            stoppedTimePriceEditText.setText(String.format(LocaleUtil.getCurrent(this), "%.2f", stoppedTimeCost));
        }

        if (StringUtil.isNullOrEmpty(job.getPaymentField1())) {
            paymentField1Layout.setVisibility(View.GONE);
        } else {
            paymentField1TextView.setText(job.getPaymentField1());
            // A missing price prefills "0,00". Commas become dots before parsing, so it counts as
            // 0.
            String value = job.getPaymentField1Price() == null ? "0,00" : String.format(LocaleUtil.getCurrent(this), "%.2f", job.getPaymentField1Price());
            paymentField1PriceEditText.setText(value);
            paymentField1PriceEditText.setSelection(paymentField1PriceEditText.getText().length());
            paymentField1PriceEditText.addTextChangedListener(createTwoDecimalsMask(paymentField1PriceEditText, priceMaskListener));
        }

        if (StringUtil.isNullOrEmpty(job.getPaymentField2())) {
            paymentField2Layout.setVisibility(View.GONE);
        } else {
            paymentField2TextView.setText(job.getPaymentField2());
            String value = job.getPaymentField2Price() == null ? "0,00" : String.format(LocaleUtil.getCurrent(this), "%.2f", job.getPaymentField2Price());
            paymentField2PriceEditText.setText(value);
            paymentField2PriceEditText.setSelection(paymentField2PriceEditText.getText().length());
            paymentField2PriceEditText.addTextChangedListener(createTwoDecimalsMask(paymentField2PriceEditText, priceMaskListener));
        }

        if (StringUtil.isNullOrEmpty(job.getPaymentField3())) {
            paymentField3Layout.setVisibility(View.GONE);
        } else {
            paymentField3TextView.setText(job.getPaymentField3());
            String value = job.getPaymentField3Price() == null ? "0,00" : String.format(LocaleUtil.getCurrent(this), "%.2f", job.getPaymentField3Price());
            paymentField3PriceEditText.setText(value);
            paymentField3PriceEditText.setSelection(paymentField3PriceEditText.getText().length());
            paymentField3PriceEditText.addTextChangedListener(createTwoDecimalsMask(paymentField3PriceEditText, priceMaskListener));
        }

        if (StringUtil.isNullOrEmpty(job.getPaymentField4())) {
            paymentField4Layout.setVisibility(View.GONE);
        } else {
            // A fixed value for field 4 is shown disabled, and it is still added into the total
            // like the other fields.
            if (job.getPaymentField4Value() != null) {
                paymentField4TextView.setText(job.getPaymentField4());
                paymentField4PriceEditText.setText(job.getPaymentField4Value());
                paymentField4PriceEditText.setEnabled(false);
                paymentField4PriceEditText.setSelection(paymentField4PriceEditText.getText().length());
                paymentField4PriceEditText.addTextChangedListener(createTwoDecimalsMask(paymentField4PriceEditText, priceMaskListener));
            } else {
                paymentField4TextView.setText(job.getPaymentField4());

                String value = job.getPaymentField4Price() == null ? "0,00" : String.format(LocaleUtil.getCurrent(this), "%.2f", job.getPaymentField4Price());
                paymentField4PriceEditText.setText(value);
                paymentField4PriceEditText.setSelection(paymentField4PriceEditText.getText().length());
                paymentField4PriceEditText.addTextChangedListener(createTwoDecimalsMask(paymentField4PriceEditText, priceMaskListener));
            }
        }

        // The discount total written here is overwritten by the full total set further down.
        if (job.hasDiscount()) {
            showDiscountValue(discountLabelTextView, discountValueTextView, totalPriceTextView, price, price);
        } else {
            discountValueLayout.setVisibility(View.GONE);
        }

        // The second discount is shown only when positive, with the job's label followed by a
        // colon.
        if (LangUtil.valueOrElse(job.getDiscountValue2(), 0.0) > 0) {
            String title = LangUtil.valueOrElse(job.getDiscountValue2Label(), "") + ":";
            discountValue2LabelTextView.setText(title);
            String value = String.format(LocaleUtil.getCurrent(this), getString(R.string.RS) + " %.2f", job.getDiscountValue2());
            discountValue2TextView.setText(value);
        } else {
            discountValue2Layout.setVisibility(View.GONE);
        }

        // The opening total repeats priceMaskListener's calculation, so the dialog opens with the
        // same figure that later edits give.
        double total = JobService.calculatePriceTotalWithDiscounts(job, price);

        if (!StringUtil.isNullOrEmpty(job.getPaymentField1())) {
            total += DoubleUtil.toDouble(paymentField1PriceEditText.getText().toString().replaceAll(",", "\\."), 0D);
        }

        if (!StringUtil.isNullOrEmpty(job.getPaymentField2())) {
            total += DoubleUtil.toDouble(paymentField2PriceEditText.getText().toString().replaceAll(",", "\\."), 0D);
        }

        if (!StringUtil.isNullOrEmpty(job.getPaymentField3())) {
            total += DoubleUtil.toDouble(paymentField3PriceEditText.getText().toString().replaceAll(",", "\\."), 0D);
        }

        if (!StringUtil.isNullOrEmpty(job.getPaymentField4())) {
            total += DoubleUtil.toDouble(paymentField4PriceEditText.getText().toString().replaceAll(",", "\\."), 0D);
        }

        total = MathUtil.round(LangUtil.valueOrElse(job.getDiscountValue2(), 0D) > 0 ? total - job.getDiscountValue2() : total, 2);
        int primaryColor = AppThemeService.isAppThemeLight(this) ? Color.parseColor("#000000") : getResources().getColor(R.color.colorWarningLight);

        // The total, extra fields included, is compared with a minimum looked up from the raw
        // price. Below that minimum, the minimum is shown in red.
        this.setPriceTextAndColor(totalPriceTextView, total, JobService.getMinPrice(job, price), true, primaryColor);
        setTextColor(taximeterValueTextView, AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite));
        setTextColor(stoppedTimePriceTextView, AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite));
        setTextColor(amountBePaidTextView, AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite));
        setTextColor(paymentTypeTextView, AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite));
        setTextColor(paymentField1TextView, AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite));
        setTextColor(paymentField2TextView, AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite));
        setTextColor(paymentField3TextView, AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite));
        setTextColor(paymentField4TextView, AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite));

        ((TextView) priceDialogView.findViewById(R.id.paymentTypeTextView)).setText(getString(R.string.payment) + job.getPaymentType());

        // The card checkbox appears only when the job allows paying with a typed card.
        if (!Job.canPayWithCardTyped(job)) {
            payWithCreditCardCheckBox.setVisibility(View.GONE);
        }

        final String voucherLabel = preferences.getVoucherLabel();
        voucherEditText.setHint(voucherLabel);
        // Voucher payments with an empty voucher need the number typed in, so the read-only row is
        // hidden. A stored voucher is shown read-only. The scan button appears only when the job
        // allows it. Other payment types hide the whole voucher block.
        if (Job.isPaymentTypeVoucher(job.getPaymentType())) {
            if (job.isVoucherEmpty()) {
                voucherReadOnlyLayout.setVisibility(View.GONE);
            } else {
                voucherEditText.setVisibility(View.GONE);
                voucherTitleTextView.setText(voucherLabel);
                voucherNumberTextView.setText(job.getVoucher());
            }

            if (!job.isScanVoucher()) {
                scanVoucherButton.setVisibility(View.GONE);
            }
        } else {
            voucherLayout.setVisibility(View.GONE);
        }

        // The CPF input appears only for one payment type, and OK validates it.
        if (!Job.isPaymentTypeCoobrasMobile(job.getPaymentType())) {
            cpfLayout.setVisibility(View.GONE);
        }

        // For this company id, the price, taximeter value, amount and total rows are hidden.
        if (Objects.equals(company.getCompanyId(), "0210")) {
            taximeterValueTextView.setVisibility(View.GONE);
            priceEditText.setVisibility(View.GONE);
            amountBePaidTextView.setVisibility(View.GONE);
            totalPriceTextView.setVisibility(View.GONE);
            totalTextView.setVisibility(View.GONE);
        }

        scanVoucherButton.setOnClickListener(v -> scanVoucher());

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.ride_value)
                .setView(priceDialogView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> {
                            // For one company id the price is read from the km field instead of
                            // the price field. Either way, the stopped-time cost is added.
                            kmEditText.set(priceDialogView.findViewById(R.id.kmEditText));
                            double totalPrice;
                            if (Objects.equals(company.getCompanyId(), "0089")) {
                                totalPrice = DoubleUtil.toDouble(kmEditText.get().getText().toString().replaceAll(",", "\\."), 0D);
                                totalPrice = totalPrice + stoppedTimeCost;
                            } else {
                                totalPrice = DoubleUtil.toDouble(priceEditText.getText().toString().replaceAll(",", "\\."), 0D);
                                totalPrice = totalPrice + stoppedTimeCost;
                            }

                            // A zero total shows an alert, and the dialog closes without changing
                            // the job.
                            if (totalPrice == 0) {
                                AlertDialogUtil.showAlert(JobActivity.this, R.string.invalid_value);
                            } else {
                                // The discount is the price minus the discounted price, rounded to
                                // two decimals. Example: 50.00 discounted to 45.00 gives 5.00.
                                double priceWithDiscounts = JobService.calculatePriceWithDiscounts(job, totalPrice);
                                double totalDiscount = totalPrice - priceWithDiscounts;
                                totalDiscount = MathUtil.round(totalDiscount, 2);

                                // Fields without a name store null rather than 0.
                                Double paymentField1Price = null;
                                if (!StringUtil.isNullOrEmpty(job.getPaymentField1())) {
                                    paymentField1Price = DoubleUtil.toDouble(paymentField1PriceEditText.getText().toString().replaceAll(",", "\\."), 0D);
                                }

                                Double paymentField2Price = null;
                                if (!StringUtil.isNullOrEmpty(job.getPaymentField2())) {
                                    paymentField2Price = DoubleUtil.toDouble(paymentField2PriceEditText.getText().toString().replaceAll(",", "\\."), 0D);
                                }

                                Double paymentField3Price = null;
                                if (!StringUtil.isNullOrEmpty(job.getPaymentField3())) {
                                    paymentField3Price = DoubleUtil.toDouble(paymentField3PriceEditText.getText().toString().replaceAll(",", "\\."), 0D);
                                }

                                Double paymentField4Price = null;
                                if (!StringUtil.isNullOrEmpty(job.getPaymentField4())) {
                                    paymentField4Price = DoubleUtil.toDouble(paymentField4PriceEditText.getText().toString().replaceAll(",", "\\."), 0D);
                                }

                                String selectedPaymentType;
                                String voucher = null;
                                String cpfNumber = null;

                                // A voucher payment without a stored voucher requires one. An
                                // empty field returns before any job value is changed.
                                if (Job.isPaymentTypeVoucher(job.getPaymentType()) && job.isVoucherEmpty()) {
                                    if (voucherEditText.getText().toString().isEmpty()) {
                                        AlertDialogUtil.showAlert(JobActivity.this, String.format(JobActivity.this.getString(R.string.the_field_is_required), voucherLabel));
                                        return;
                                    } else {
                                        voucher = voucherEditText.getText().toString();
                                    }
                                }

                                // The card checkbox changes the payment to "CRD", except for
                                // Recebaaki selections, which keep the job's payment type.
                                if (Job.canPayWithCardTyped(job) && payWithCreditCardCheckBox.isChecked()) {
                                    if (Job.isPaymentTypeRecebaaki(job.getSelectedPaymentType())) {
                                        selectedPaymentType = job.getPaymentType();
                                    } else {
                                        selectedPaymentType = "CRD";
                                    }
                                } else {
                                    selectedPaymentType = job.getPaymentType();
                                }

                                // An invalid CPF returns before any job value is changed.
                                if (Job.isPaymentTypeCoobrasMobile(job.getPaymentType())) {
                                    cpfNumber = cpfEditText.getText().toString();
                                    if (!BrazilUtils.isCPF(cpfNumber)) {
                                        AlertDialogUtil.showAlert(JobActivity.this, R.string.invalid_cpf_number);
                                        return;
                                    }
                                }

                                // These values are set but not saved here. confirmJobFinish saves
                                // them together with the computed total.
                                job.setPrice(totalPrice);
                                job.setDiscount(totalDiscount);
                                job.setPaymentField1Price(paymentField1Price);
                                job.setPaymentField2Price(paymentField2Price);
                                job.setPaymentField3Price(paymentField3Price);
                                job.setPaymentField4Price(paymentField4Price);
                                this.confirmJobFinish(selectedPaymentType, voucher);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // Cancel throws away the taximeter finalization only when the adapter allows
                    // it, then redraws the live price and distance.
                    if (taximeterAdapter != null && taximeterAdapter.isFinalizationCancelable()) {
                        taximeterAdapter.clearFinalization();
                        updateTaximeter(taximeterAdapter.getTotalPrice(), taximeterAdapter.getTotalDistance());
                    }

                })
                .create();
        UIUtil.addAppStandardWindowFlags(alertDialog.getWindow());
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        priceEditText.requestFocus();

        alertDialog.show();
    }

    /**
     * Sets the discount label, the discount amount and the total with its minimum-price colour.
     */
    private void showDiscountValue(TextView discountLabelTextView, TextView discountValueTextView, TextView totalPriceTextView, double price, double total) {
        if (job.getMinPriceWithDiscount() > 0) {
            String discountLabel;
            discountLabel = getString(R.string.new_job_activity_discount);

            // The label names the minimum price for a discount by value, or the minimum and the
            // percent for a percentage discount. The percent uses up to two decimals: 12.5 shows
            // as 12.5 and 10.0 shows as 10.
            if (job.getDiscountValue() > 0) {
                discountLabel = getString(R.string.new_job_activity_discount_from, getString(R.string.RS), job.getMinPriceWithDiscount());
            } else if (job.getDiscountPercent() > 0) {
                NumberFormat formatter = new DecimalFormat("#.##");
                discountLabel = getString(R.string.new_job_activity_discount_from_w_percent, getString(R.string.RS), job.getMinPriceWithDiscount(), formatter.format(job.getDiscountPercent()));
            }
            discountLabelTextView.setText(discountLabel);
        }

        // The discount shown is the price minus its discounted total.
        double totalDiscount = price - JobService.calculatePriceTotalWithDiscounts(job, price);
        discountValueTextView.setText(String.format(LocaleUtil.getCurrent(this), getString(R.string.RS) + " %.2f", totalDiscount));
        int primaryColor = AppThemeService.isAppThemeLight(this) ? Color.parseColor("#000000") : getResources().getColor(R.color.colorWarningLight);
        setPriceTextAndColor(totalPriceTextView, total, JobService.getMinPrice(job, price), true, primaryColor);
    }

    /**
     * Computes the total to charge: price minus discount, raised to the minimum price, plus the
     * four extra fields, and never below 0. Example: price 50, discount 5 and minimum 20 give 45,
     * and field 1 at 3 brings it to 48. It then saves the job and chooses how the finish is
     * confirmed.
     */
    private void confirmJobFinish(String selectedPaymentType, String voucher) {
        double total = job.getPrice() - LangUtil.valueOrElse(job.getDiscount(), 0D);

        total = Math.max(total, JobService.getMinPrice(job, job.getPrice()));
        total = total +
                LangUtil.valueOrElse(job.getPaymentField1Price(), 0D) +
                LangUtil.valueOrElse(job.getPaymentField2Price(), 0D) +
                LangUtil.valueOrElse(job.getPaymentField3Price(), 0D) +
                LangUtil.valueOrElse(job.getPaymentField4Price(), 0D);

        total = Math.max(total, 0);
        job.setTotalPrice(total);
        job.setSelectedPaymentType(selectedPaymentType);
        job.setVoucher(voucher);
        job.save();

        // Finish authentication uses the selected passenger, or the first passenger still on board
        // when the selected one was already dropped off.
        JobPassenger jobPassenger = getCurrentPassenger();
        if (jobPassenger.getDisembarkedAt() != null) {
            JobPassenger firstPassengerNotDisembarked = getFirstPassengerNotDisembarked();
            jobPassenger = firstPassengerNotDisembarked != null ? firstPassengerNotDisembarked : jobPassenger;
        }
        // RE or password at finish, or one fixed company id, leads to the authentication screen.
        // When the price is already signed, that screen is skipped for the confirmation dialog.
        if ("0081".equals(company.getCompanyId()) || JobService.askReFinish(job, jobPassenger) || JobService.askPasswordFinish(job, jobPassenger)) {
            if (!job.isPriceSigned(job.getPrice())) {
                startActivityForResult(JobBeFinishActivity.intent(job.getQru(), jobPassenger.getPassengerId(), this), REQUEST_CODE_CONFIRM_FINISH);
            } else {
                this.showConfirmJobFinishDialog();
            }
        } else if (Job.isPaymentTypeCardPre(job.getSelectedPaymentType())) {
            // Each payment-type check below launches its own confirmation screen, and all of them
            // return through REQUEST_CODE_CONFIRM_FINISH. Payment types with no dedicated screen
            // get the plain confirmation dialog.
            startActivityForResult(JobSecCodeFinishActivity.intent(job.getQru(), JobSecCodeFinishActivity.MODE_CARD_PRE, this),
                    REQUEST_CODE_CONFIRM_FINISH);
        } else if (Job.isPaymentTypePaypal(job.getSelectedPaymentType())) {
            startActivityForResult(JobSecCodeFinishActivity.intent(job.getQru(), JobSecCodeFinishActivity.MODE_PAYPAL, this),
                    REQUEST_CODE_CONFIRM_FINISH);
        } else if (Job.isPaymentTypeCardTyped(job.getSelectedPaymentType())) {
            // Typed-card payments use the Recebaaki terminal screen when the enableRecebaaki
            // preference is on, and the security-code screen otherwise.
            if (Preferences.getInstance(JobActivity.this).getBoolean("enableRecebaaki")) {
                startActivityForResult(JobRecebaakiTerminalFinishActivity.intent(job.getQru(), this), REQUEST_CODE_CONFIRM_FINISH);
            } else {
                startActivityForResult(JobSecCodeFinishActivity.intent(job.getQru(), JobSecCodeFinishActivity.MODE_CARD_TYPED, this),
                        REQUEST_CODE_CONFIRM_FINISH);
            }
        } else if (Job.isPaymentTypeRecebaaki(job.getSelectedPaymentType())) {
            startActivityForResult(JobRecebaakiTerminalFinishActivity.intent(job.getQru(), this), REQUEST_CODE_CONFIRM_FINISH);
        } else {
            this.showConfirmJobFinishDialog();
        }
    }

    /**
     * Also reopened by the finish timeout, so pressing OK sends the finish again.
     */
    private void showConfirmJobFinishDialog() {
        String value;
        // For one fixed company id the message carries no amount. Otherwise it shows the job's
        // total after the second discount.
        if (getString(R.string.fixed_company_id).equals("0089")) {
            value = String.format(LocaleUtil.getCurrent(JobActivity.this), getString(R.string.job_confirm_ride_finish_value_for_0210));
        } else {
            value = String.format(LocaleUtil.getCurrent(JobActivity.this), getString(R.string.job_confirm_ride_finish_value), getString(R.string.RS), job.getTotalPriceWithDiscount2());
        }
        // OK sends the finish. Cancel drops a finalization that can still be cancelled, the same
        // way as in the price dialog.
        new TaxifoneAlertDialogBuilder(JobActivity.this)
                .setTitle(R.string.attention)
                .setMessage(value)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> this.finishJob())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (taximeterAdapter != null && taximeterAdapter.isFinalizationCancelable()) {
                        taximeterAdapter.clearFinalization();
                        updateTaximeter(taximeterAdapter.getTotalPrice(), taximeterAdapter.getTotalDistance());
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_CONFIRM_FINISH:
                if (resultCode == RESULT_OK) {
                    // Re-reads the job from storage before sending, so finishJob works from the
                    // stored copy and not from this screen's object.
                    job = Job.findByQru(job.getQru());
                    finishJob();
                }
                break;
            case REQUEST_CODE_GET_CARD_DATA:
                break;
            case REQUEST_CODE_SCAN_VOUCHER:
                // A completed capture uploads the photo. A cancelled capture leaves the temporary
                // file in place.
                if (resultCode == RESULT_OK) {
                    this.processAndSendVoucherPicture();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uploads the voucher photo into a per-month, per-company folder as qru_<qru>.jpg, so every
     * scan of the same ride uses the same name. The temporary file is deleted whatever the upload
     * result.
     */
    private void processAndSendVoucherPicture() {
        if (StringUtil.isNullOrEmpty(voucherPhotoPath)) {
            AppToast.show(JobActivity.this, R.string.image_not_found);
        } else {
            // The month part is formatted in the Brazilian locale and lower-cased, and the company
            // id comes from the stored company.
            String uploadDirectory = "voucher/" +
                    (new SimpleDateFormat("yy_MMM", LocaleUtil.brazil()).format(new Date()).toLowerCase()) +
                    "/" + Preferences.getInstance().getCompany().getCompanyId();
            // Dots in the folder path are removed.
            if (uploadDirectory.contains(".")) {
                uploadDirectory = uploadDirectory.replace(".", "");
            }

            String uploadFileName = "qru_" + job.getQru() + ".jpg";

            File imageFile = new File(voucherPhotoPath);

            new FtpImageUploadAsyncTask.Builder(JobActivity.this, getString(R.string.sending_image))
                    .setImageFile(imageFile)
                    .setUploadDirectory(uploadDirectory)
                    .setUploadFileName(uploadFileName)
                    .setOnCompleteCallback(success -> {
                        // Deletes the local photo once the upload has finished, whether it worked
                        // or not.
                        imageFile.delete();
                        if (success) {
                            AppToast.show(JobActivity.this, R.string.image_uploaded);
                        } else {
                            AppToast.show(JobActivity.this, R.string.could_not_send_image);
                        }
                    })
                    .execute();
        }
    }

    /**
     * Treats every typed digit as cents: each edit removes the separators and shows digits / 100.
     * Deleting shifts to the right, so removing the last digit of "1.23" leaves "1.2", which is
     * read as 12 and shown as "0.12". The output separator follows the default locale.
     */
    public static TextWatcher createTwoDecimalsMask(final EditText editText, final DecimalMaskValueChangeListener onChangeListener) {
        return new TextWatcher() {
            // The last text this watcher wrote. The equality check skips the callback caused by
            // its own rewrite.
            String current = "";

            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
                try {
                    if (!s.toString().equals(current)) {
                        // Removed while rewriting and added back afterwards, so setText does not
                        // call this watcher again.
                        editText.removeTextChangedListener(this);
                        String text = s.toString();

                        // A separator typed among the last two characters appends a 0. For
                        // example, "12," becomes "12,0", then digits 120, shown as "1.20".
                        if (count != 0) {
                            String lastTwoChars = text.substring(Math.max(0, text.length() - 2));
                            if (lastTwoChars.contains(".") || lastTwoChars.contains(",")) {
                                text += "0";
                            }
                        }

                        text = text.replaceAll("[,.]", "");
                        // An emptied field becomes "0.0", which parses as 0 and shows as "0.00".
                        text = StringUtil.notEmptyOrElse(text, "0.0");
                        double parsed = Double.parseDouble(text);
                        String formatted = new DecimalFormat("0.00").format(parsed / 100);

                        current = formatted;
                        editText.setText(formatted);
                        editText.setSelection(formatted.length());
                        editText.addTextChangedListener(this);

                        // The listener receives the raw digit count, which the price dialog's
                        // listener ignores in favour of rereading the fields.
                        if (onChangeListener != null) {
                            onChangeListener.execute(parsed);
                        }
                    }
                } catch (Exception e) {
                    // A failure is only logged, so the field keeps the text as typed and the
                    // watcher, which may have been removed, does not run again.
                    Log.e(TAG, "erro inesperado", e);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * The same digit-shifting mask with one decimal: digits / 10. Typing "1234" shows "123.4". An
     * emptied field shows "0.0".
     */
    public static TextWatcher createOneDecimalMask(final EditText editText, final DecimalMaskValueChangeListener onChangeListener) {
        return new TextWatcher() {
            String current = "";
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                try {
                    if (!s.toString().equals(current)) {
                        editText.removeTextChangedListener(this);
                        String text = s.toString();

                        // A trailing separator appends a 0, so "12," becomes 120 in digits, shown
                        // as "12.0", and the value keeps its size.
                        if (count != 0) {
                            String lastChar = text.substring(text.length() - 1);
                            if (lastChar.contains(".") || lastChar.contains(",")) {
                                text += "0";
                            }
                        }

                        text = text.replaceAll("[,.]", "");
                        text = StringUtil.notEmptyOrElse(text, "0.0");
                        double parsed = Double.parseDouble(text);
                        // The output separator follows the default locale, while the km dialogs
                        // parse with LocaleUtil's current locale.
                        String formatted = new DecimalFormat("0.0").format(parsed / 10);

                        current = formatted;
                        editText.setText(formatted);
                        editText.setSelection(formatted.length());
                        editText.addTextChangedListener(this);

                        if (onChangeListener != null) {
                            onChangeListener.execute(parsed);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Sends the finish with the taximeter finalization and every passenger. Only acceptance of the
     * post is handled here. The ride counts as finished when a Finalizada update arrives through
     * onMessage, or the confirmation returns after 30 s.
     */
    private void finishJob() {
        // kmPriceTextView is null until a price dialog has been built on this instance. The stored
        // km total is passed as the fallback value.
        if (kmPriceTextView != null) {
            job.setKmTotal(DoubleUtil.toDouble(kmPriceTextView.getText(), job.getKmTotal()));
            job.save();
        }

        TaximeterJobData finalization = null;
        // The finalization is read before finish() is called on the adapter, and this copy goes
        // into the finish message.
        if (taximeterAdapter != null) {
            finalization = taximeterAdapter.getFinalization();
            taximeterAdapter.finish();
        }

        final TaximeterJobData finalTaximeterJobData = finalization;
        TaskExecutor.getInstance().queue(new ProgressDialogTask<RemoteServiceResponse>(this, R.string.loading) {
            @Override
            public RemoteServiceResponse doInBackgroundOverride() {
                MessageBuilder messageBuilder = new MessageBuilder(activity);
                JobUpdateMessage message = messageBuilder.createJobUpdateMessageFinish(job, jobPassengers, finalTaximeterJobData);
                return RemoteService.postMessage(message, activity);
            }

            @Override
            public void onCompleteOverride(RemoteServiceResponse remoteServiceResponse) {
                if (remoteServiceResponse != null && remoteServiceResponse.isSuccess()) {
                    // The server's reply may already have stored the finished status: reloaded,
                    // so that this save keeps it.
                    job = Job.findByQru(job.getQru());
                    job.setFinishedAt(new Date());
                    job.save();
                    // Starts the wait for the server's status update and locks Finish so it cannot
                    // be sent twice.
                    startJobFinishTimeout();
                    disableFinishButtonWaitingFinish();
                } else {
                    AppToast.show(JobActivity.this, R.string.message_send_generic_error);
                }
            }
        }, Preferences.getInstance().getHttpTotalTimeout());
    }

    @Override
    protected void onMessage(Message message) {
        // Only job updates are handled. Other message types are ignored here.
        if (message instanceof JobUpdateMessage) {
            onJobUpdateMessage((JobUpdateMessage) message);
        }
    }

    /**
     * Updates that carry a status are handled only for this screen's qru. Each one cancels the
     * finish timeout and reloads the job, but only Cancelada and Finalizada change the screen.
     */
    private void onJobUpdateMessage(JobUpdateMessage jobUpdateMessage) {
        String jobStatus = jobUpdateMessage.getBody().getStatus();
        if (!StringUtil.isNullOrEmpty(jobStatus)) {
            if (job.getQru().equals(jobUpdateMessage.getBody().getQru())) {
                stopJobFinishTimeout();
                job = Job.findByQru(job.getQru());
                if (jobStatus.equals("Cancelada")) {
                    onCanceledMessage(jobUpdateMessage);
                } else if (jobStatus.equals("Finalizada")) {
                    onFinishedMessage(jobUpdateMessage);
                }
            }
        } else if (Boolean.FALSE.equals(jobUpdateMessage.getBody().getSuccess())) {
            // An update with no status and success false is treated as a rejected request,
            // whatever qru it carries: its message is shown and Finish is enabled again.
            String message = jobUpdateMessage.getBody().getMessage();
            AlertDialogUtil.showAlert(this, message);
            this.enableFinishButton();
        }
    }

    /**
     * Prefers the server's message, otherwise a resource text with the qru. The text is shown
     * upper-cased, and showJob then reveals the banner with Close.
     */
    private void onCanceledMessage(JobUpdateMessage jobUpdateMessage) {
        String message = StringUtil.valueOrElse(jobUpdateMessage.getBody().getMessage(), String.format(
                getString(R.string.ride_qruid_canceled), job.getQru()));
        jobCanceledTextView.setText(message.toUpperCase());
        this.showJob();
    }

    private void onFinishedMessage(JobUpdateMessage jobUpdateMessage) {
        Boolean success = jobUpdateMessage.getBody().getSuccess();
        // A missing success flag counts as success.
        if (success == null || success) {
            // Every passenger not yet dropped off gets the server date, so the local records end
            // with everyone off.
            for (JobPassenger jobPassenger : this.passengersToDisembark()) {
                jobPassenger.setDisembarkedAt(Preferences.getInstance(JobActivity.this).getServerDate());
                jobPassenger.save();
            }

            if (taximeterAdapter != null) {
                taximeterAdapter.clear();
            }

            // The server's total replaces the local one when the update carries it.
            if (jobUpdateMessage.getBody().getTotalPrice() != null) {
                job.setTotalPrice(jobUpdateMessage.getBody().getTotalPrice());
                job.save();
            }

            SoundService.play(R.raw.beep_cash_register, this);

            String message;

            // For this company id the generic success text is shown instead of the server's
            // message.
            if (Objects.equals(company.getCompanyId(), "0089")) {
                message = getString(R.string.ride_finished_successfully);
            } else {
                message = StringUtil.notEmptyOrElse(jobUpdateMessage.getBody().getMessage(), getString(R.string.ride_finished_successfully));
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.attention)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> this.finish())
                    .show();
        } else {
            // Enabled at once, and again when the alert's OK is pressed.
            this.enableFinishButton();
            String message = StringUtil.notEmptyOrElse(jobUpdateMessage.getBody().getMessage(), getString(R.string.could_not_finish_ride));
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attention)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> enableFinishButton())
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen, which is also the only way out of a read-only ride.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancelled by stopJobFinishTimeout on every matching status update and on destroy, and not
     * started when the answer to the finish comes after the screen is destroyed. The runnable is
     * a single field, so removeCallbacks cancels exactly this post.
     */
    private void startJobFinishTimeout() {
        if (!isDestroyed()) {
            handler.postDelayed(timeoutRunnable, JOB_FINISH_TIMEOUT_MILIS);
        }
    }

    /**
     * Exceptions from the call, including a null handler, are swallowed.
     */
    private void stopJobFinishTimeout() {
        try {
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs when no update has arrived within 30 s. The confirmation returns so the driver can send
     * the finish again, and the Finish button stays disabled meanwhile.
     */
    private void onJobFinishTimeout() {
        this.showConfirmJobFinishDialog();
    }

    /**
     * Disabled with a waiting label until enableFinishButton runs after a failure message.
     */
    public void disableFinishButtonWaitingFinish() {
        finishButton.setEnabled(false);
        finishButton.setText(R.string.awaiting_finalization);
    }

    public void enableFinishButton() {
        finishButton.setEnabled(true);
        finishButton.setText(R.string.finish);
    }

    /**
     * The entries come from the stored list, and when none is stored a toast is shown instead.
     */
    private void showSendMessageToBaseDialog() {
        final List<String> messageToBaseList = Preferences.getInstance(JobActivity.this).getObject("jobMessageToBaseList", ArrayList.class);

        if (messageToBaseList == null) {
            AppToast.show(JobActivity.this, R.string.no_messages);
        } else {
            // While the status is Aceita, Previsao or No Local and the first passenger has a
            // mobile number, a call entry is appended for this dialog.
            if ((job.getStatus().equals("Aceita") ||
                    job.getStatus().equals("Previsao") ||
                    job.getStatus().equals("No Local")) &&
                    !StringUtil.isNullOrEmpty(firstPassenger.getMobile())) {
                messageToBaseList.add(getString(R.string.call_for_passenger));
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.message_to_base)
                    .setItems(messageToBaseList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String messageToBase = messageToBaseList.get(which);
                            // Entries containing the enter-message text, compared in lower case,
                            // open a free-text dialog. The call entry and a literal "whatsapp"
                            // entry act on the device. Every other entry is sent as it is.
                            if (messageToBase.toLowerCase().contains(JobActivity.this.getString(R.string.enter_message))) {
                                JobActivity.this.showSendMessageToBaseInputDialog(messageToBase);
                            } else {
                                if (messageToBase.equals(JobActivity.this.getString(R.string.call_for_passenger))) {
                                    JobActivity.this.callPassenger();
                                } else if (messageToBase.equals("whatsapp")) {
                                    JobActivity.this.whatsappPassenger();
                                } else {
                                    JobActivity.this.sendMessageToBase(messageToBase, null);
                                }
                            }
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * The permission is checked at runtime just below. When it is missing, the request's result
     * calls this method again. ACTION_CALL dials the first passenger's mobile directly.
     */
    @SuppressLint("MissingPermission")
    private void callPassenger() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PASSENGER);
        } else {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + firstPassenger.getMobile())));
        }
    }

    private void whatsappPassenger() {
        String mobile = firstPassenger.getMobile();
        String text = "";
        // The link puts +55 before the mobile as it is stored and sends an empty text.
        String url = "https://api.whatsapp.com/send?phone=+55%s&text=%s";
        String messageTo = String.format(url, mobile, text);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(messageTo)));
    }

    /**
     * A grant retries the action that asked for it. A denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_CALL_PASSENGER:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPassenger();
                }
                break;
            case PERMISSION_REQUEST_SCAN_VOUCHER:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanVoucher();
                }
                break;
        }
    }

    private void showSendMessageToBaseInputDialog(final String messageToBase) {
        final View messageLayout = getLayoutInflater().inflate(R.layout.alertdialog_edittext, null);
        // The layout's text field has the id priceEditText, which is reused here for the message.
        final EditText messageEditText = messageLayout.findViewById(R.id.priceEditText);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.enter_message)
                .setView(messageLayout)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String userMessage = messageEditText.getText().toString();
                                JobActivity.this.sendMessageToBase(messageToBase, userMessage);
                            }
                        })
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        UIUtil.addAppStandardWindowFlags(alertDialog.getWindow());
        alertDialog.show();
    }

    /**
     * A plain task without a progress dialog, so the screen stays usable while it runs.
     * userMessage is null for fixed entries.
     */
    private void sendMessageToBase(final String messageToBase, final String userMessage) {
        TaskExecutor.getInstance().queue(new TaskExecutor.Task<RemoteServiceResponse>() {
            @Override
            public RemoteServiceResponse doInBackground() {
                MessageBuilder messageBuilder = new MessageBuilder(JobActivity.this);
                return RemoteService.postMessage(messageBuilder.createMessageToBaseMessage(messageToBase, userMessage), JobActivity.this);
            }

            @Override
            public void onComplete(RemoteServiceResponse remoteServiceResponse) {
                if (remoteServiceResponse.isSuccess()) {
                    AppToast.show(JobActivity.this, R.string.message_send);
                } else {
                    AppToast.show(JobActivity.this, R.string.message_send_generic_error);
                }
            }
        }, Preferences.getInstance().getHttpTotalTimeout());
    }

    /**
     * Releases any earlier player first, so only one is held at a time. The new one starts at
     * once.
     */
    private void playSound(int soundResId) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        mediaPlayer = MediaPlayer.create(this, soundResId);
        mediaPlayer.start();
    }

    /**
     * Passengers with no embark time, in list order.
     */
    private List<JobPassenger> passengersToEmbark() {
        List<JobPassenger> passengers = new ArrayList<>();
        for (JobPassenger jobPassenger : jobPassengers) {
            if (jobPassenger.getEmbarkedAt() == null) {
                passengers.add(jobPassenger);
            }
        }
        return passengers;
    }

    /**
     * Passengers not yet dropped off, whether embarked or not. Used for the finish-button rule and
     * to stamp drop-off times on finish.
     */
    private List<JobPassenger> passengersToDisembark() {
        List<JobPassenger> passengers = new ArrayList<>();
        for (JobPassenger jobPassenger : jobPassengers) {
            if (jobPassenger.getDisembarkedAt() == null) {
                passengers.add(jobPassenger);
            }
        }
        return passengers;
    }

    /**
     * Passengers missing either time stamp.
     */
    private List<JobPassenger> passengersToEmbarkOrDisembark() {
        List<JobPassenger> passengers = new ArrayList<>();
        for (JobPassenger jobPassenger : jobPassengers) {
            if (jobPassenger.getEmbarkedAt() == null || jobPassenger.getDisembarkedAt() == null) {
                passengers.add(jobPassenger);
            }
        }
        return passengers;
    }

    /**
     * With one passenger the tab index is ignored and firstPassenger is returned.
     */
    private JobPassenger getCurrentPassenger() {
        return jobPassengers.size() == 1 ? firstPassenger : jobPassengers.get(currentPassengerTab);
    }

    /**
     * The first passenger in id order with no drop-off time, or null when everyone is off.
     */
    private JobPassenger getFirstPassengerNotDisembarked() {
        for (JobPassenger jobPassenger : jobPassengers) {
            if (jobPassenger.getDisembarkedAt() == null) {
                return jobPassenger;
            }
        }
        return null;
    }

    /**
     * True only when exactly one passenger is still unfinished and that passenger has the
     * argument's id, compared with equals.
     */
    private boolean isPassengerLastToEmbarkOrDisembark(JobPassenger jobPassenger) {
        List<JobPassenger> passengers = this.passengersToEmbarkOrDisembark();
        return passengers.size() == 1 && passengers.get(0).getPassengerId().equals(jobPassenger.getPassengerId());
    }

    /**
     * Also true for an empty list.
     */
    private boolean isAllPassengersAlreadyEmbarkedAndDisembarked() {
        for (JobPassenger jobPassenger : jobPassengers) {
            if (jobPassenger.getEmbarkedAt() == null || jobPassenger.getDisembarkedAt() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * One page per passenger, in list order.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page's fragment is built from the passenger at the same position.
            JobPassenger jobPassenger = jobPassengers.get(position);
            return JobPassengerFragment.newInstance(jobPassenger);
        }

        @Override
        public int getCount() {
            return jobPassengers.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are one-based positions: 1, 2, 3.
            return String.valueOf(position + 1);
        }
    }

    /**
     * Looks up a page by the tag FragmentPagerAdapter gives it, "android:switcher:" plus the pager
     * id and the position. The result is null until that page has been created.
     */
    private Fragment getViewPagerFragment(int pos) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + pos);
    }
}
