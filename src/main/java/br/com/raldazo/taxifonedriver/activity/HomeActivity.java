/*
 * Runs the main screen and also routes the driver elsewhere when company or login is missing.
 * onCreate returns before any view is bound when it redirects, so each later callback checks
 * statusTextView, viewPager or drawer for null first. The status area is rebuilt by showStatus on
 * resume, on each incoming message and after each status request, whose buttons post a
 * StatusMessage through TaskExecutor. Static factories build the Intents that others use to bring
 * this screen to the front with a ride, a message or a sound, and handleIntentExtras acts on them.
 * The last created instance and the last tab's fragment class are kept in static fields.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.androidservice.SoundService;
import br.com.raldazo.taxifonedriver.androidservice.TaxifoneLocationService;
import br.com.raldazo.taxifonedriver.androidservice.UpstreamMessageService;
import br.com.raldazo.taxifonedriver.entity.SessionStatus;
import br.com.raldazo.taxifonedriver.event.ViewUpdateEvent;
import br.com.raldazo.taxifonedriver.fragment.ContainerFragment;
import br.com.raldazo.taxifonedriver.fragment.PaListFragment;
import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.message.StatusMessage;
import br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.service.RemoteService;
import br.com.raldazo.taxifonedriver.service.RemoteServiceResponse;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.StringUtil;
import br.com.raldazo.taxifonedriver.util.taskexecutor.ProgressDialogTask;
import br.com.raldazo.taxifonedriver.util.taskexecutor.TaskExecutor;

import com.google.android.material.tabs.TabLayout;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher and main screen. With no company stored it sends the driver to
 * CompanyConfigurationActivity, with a company but no login to LoginActivity. Otherwise it shows
 * the driver's status with the changes the driver may ask for, the drawer with the screens nothing
 * else opens, and the tabs with the car queues and the PA list.
 */
public class HomeActivity extends MessageAwareActivity {

    private static final String TAG = "HomeActivity";

    /**
     * Event string onEvent compares with a ViewUpdateEvent to switch to the PA list tab.
     */
    public static final String EVENT_SHOW_TAB_PA_LIST = "HomeActivity.EVENT_SHOW_TAB_PA_LIST";

    public static final String EXTRA_MESSAGE = "HomeActivity.EXTRA_MESSAGE";
    public static final String EXTRA_SOUND_RES_ID = "HomeActivity.EXTRA_SOUND_RES_ID";
    /** Id of the base's TextMessage shown with EXTRA_MESSAGE: the driver's OK answers it. */
    public static final String EXTRA_TEXT_MESSAGE_ID = "HomeActivity.EXTRA_TEXT_MESSAGE_ID";
    public static final String EXTRA_QRU = "HomeActivity.EXTRA_QRU";
    public static final String EXTRA_GOOGLE_PLAY_IN_TEST = "HomeActivity.EXTRA_GOOGLE_PLAY_IN_TEST";

    /**
     * Page positions in the ViewPager; TabsPagerAdapter maps them to fragments and titles.
     */
    static final int TAB_CAR_QUEUE = 0;
    static final int TAB_PA_LIST = 1;

    /**
     * Drawer item identifiers, compared in onDrawerItemClick; each must stay distinct.
     */
    private static final long DRAWER_PROFILE = 1;
    private static final long DRAWER_MY_ACCOUNT = 2;
    private static final long DRAWER_CHECKOUT = 3;
    private static final long DRAWER_PENDENCIES = 4;
    private static final long DRAWER_TRACK_CAR = 5;
    private static final long DRAWER_LOGOUT = 6;

    /**
     * Request code checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    /**
     * Set in onCreate only after the redirect check, cleared in onDestroy; null when no home
     * screen is alive.
     */
    private static HomeActivity instance;

    /**
     * Fragment class of the tab shown last. Static, so a new home screen opens on the same tab.
     */
    private static Class<?> currentTabFragmentClass = ContainerFragment.class;

    /**
     * These views stay null when onCreate redirected and returned early.
     */
    private TextView statusTextView;
    private TextView statusDescriptionTextView;
    private LinearLayout statusButtonsLayout;
    private TextView noStatusChangeTextView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Drawer drawer;

    /**
     * Read from the starting Intent; when true the redirects, the location service and the
     * permission request are all skipped.
     */
    private boolean isGooglePlayInTest;

    public static HomeActivity getInstance() {
        return instance;
    }

    public static Intent showIntent(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        // An activity started from a context that is not an Activity must carry
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Opens the home screen without the company and login redirects when inTest is true (the
     * review mode that CompanyConfigurationActivity opens).
     */
    public static Intent showGooglePlayInTest(boolean inTest, Context context) {
        Intent intent = showIntent(context);
        intent.putExtra(EXTRA_GOOGLE_PLAY_IN_TEST, inTest);
        return intent;
    }

    /**
     * The home screen comes to the front (the screens above it close), shows the message in an
     * alert and plays the raw sound.
     */
    public static Intent showMessageIntent(String message, int rawSoundResId, Context context) {
        Intent intent = messageIntent(context);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_SOUND_RES_ID, rawSoundResId);
        return intent;
    }

    /**
     * The home screen comes to the front and opens the ride qru in JobActivity.
     */
    public static Intent showJobIntent(String qru, Context context) {
        Intent intent = messageIntent(context);
        intent.putExtra(EXTRA_QRU, qru);
        return intent;
    }

    /**
     * As showJobIntent; JobActivity shows the message and plays the sound.
     */
    public static Intent showJobWithMessageIntent(String qru, String message, int rawSoundResId, Context context) {
        Intent intent = showJobIntent(qru, context);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_SOUND_RES_ID, rawSoundResId);
        return intent;
    }

    private static Intent messageIntent(Context context) {
        Intent intent = showIntent(context);
        // With CLEAR_TOP and SINGLE_TOP a running home screen closes the screens above it and gets
        // the Intent in onNewIntent instead of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Ends the session on this device: login cleared, location service stopped, driver out of
     * service, and the login screen as the only screen.
     */
    public static void logout(Context context) {
        Preferences preferences = Preferences.getInstance(context);
        // The login flag is cleared first, so a HomeActivity created later redirects to
        // LoginActivity.
        preferences.setLoggedIn(false);
        TaxifoneDriverApplication.getInstance().setSessionStatus(SessionStatus.AUTH_UNDONE);
        TaxifoneLocationService.stop(context);
        TaxifoneDriverStatus.change(TaxifoneDriverStatus.OUT_OF_SERVICE, null, context);

        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK empties the task, so back from the login screen cannot return to the screens
        // of the ended session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isGooglePlayInTest = getIntent().getBooleanExtra(EXTRA_GOOGLE_PLAY_IN_TEST, false);
        // The redirect returns before instance is set or any view is bound.
        if (!isGooglePlayInTest && redirectIfNeeded()) {
            return;
        }

        instance = this;
        setContentView(R.layout.home_activity);

        statusTextView = findViewById(R.id.statusTextView);
        statusDescriptionTextView = findViewById(R.id.statusDescriptionTextView);
        statusButtonsLayout = findViewById(R.id.statusButtonsLayout);
        noStatusChangeTextView = findViewById(R.id.noStatusChangeTextView);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // Only on a fresh start; after a recreation the pager restores its own page.
        if (savedInstanceState == null && PaListFragment.class.equals(currentTabFragmentClass)) {
            viewPager.setCurrentItem(TAB_PA_LIST);
        }

        buildDrawer(savedInstanceState);

        if (!isGooglePlayInTest) {
            TaxifoneLocationService.start(this);
        }

        // After a recreation the same extras would be handled again, so they are read only on a
        // fresh start.
        if (savedInstanceState == null) {
            handleIntentExtras(getIntent());
        }
    }

    /**
     * Sends the driver to the company setup or to the login, and closes this screen, when either
     * is missing.
     */
    private boolean redirectIfNeeded() {
        Preferences preferences = Preferences.getInstance(this);
        Class<?> target = null;
        // The company is checked first, so with neither company nor login the driver goes to
        // company setup.
        if (preferences.getCompany() == null) {
            target = CompanyConfigurationActivity.class;
        } else if (!preferences.isLoggedIn()) {
            target = LoginActivity.class;
        }
        if (target == null) {
            return false;
        }
        Log.d(TAG, "redirecionando para " + target.getSimpleName());
        startActivity(new Intent(this, target));
        // Finishing keeps this empty screen off the back stack behind the target screen.
        finish();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest Intent instead of the one that created the
        // activity.
        setIntent(intent);
        // A redirected instance has no views to show anything in, so the extras are ignored.
        if (statusTextView != null) {
            handleIntentExtras(intent);
        }
    }

    /**
     * A qru opens the ride (JobActivity shows the message and plays the sound, if any); a message
     * alone is shown here, and the OK of a base's text sends the driver's answer. The extras are
     * removed once handled.
     */
    private void handleIntentExtras(Intent intent) {
        String qru = intent.getStringExtra(EXTRA_QRU);
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        int soundResId = intent.getIntExtra(EXTRA_SOUND_RES_ID, 0);
        String textMessageId = intent.getStringExtra(EXTRA_TEXT_MESSAGE_ID);
        // The extras are removed once read, so this Intent object cannot show the same ride or
        // message a second time.
        intent.removeExtra(EXTRA_QRU);
        intent.removeExtra(EXTRA_MESSAGE);
        intent.removeExtra(EXTRA_SOUND_RES_ID);
        intent.removeExtra(EXTRA_TEXT_MESSAGE_ID);

        if (qru != null) {
            // A sound id of 0 means no sound and is passed to JobActivity as null; the message
            // goes with the ride and is not shown here.
            startActivity(JobActivity.intent(qru, message, soundResId != 0 ? soundResId : null, this));
        } else if (message != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attention)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, textMessageId == null ? null : (dialog, which) ->
                            UpstreamMessageService.send(new MessageBuilder(this).createTextResponseMessage("OK", null, textMessageId), this))
                    .show();
            // The sound plays only on this path; with a qru, JobActivity plays it.
            if (soundResId != 0) {
                SoundService.play(soundResId, this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is shown on an instance that redirected in onCreate.
        if (statusTextView == null) {
            return;
        }
        showStatus();
        // Checked on every resume, so a driver who denied the permission is asked again each time
        // the screen comes back.
        if (!isGooglePlayInTest && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is ACCESS_FINE_LOCATION, the first permission in
        // the request.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A new start command makes the running service ask for location updates.
            TaxifoneLocationService.start(this);
        }
    }

    @Override
    protected void onDestroy() {
        // A newer home screen may already have replaced instance, and clearing it only when it is
        // still this one keeps that reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Every incoming message may follow a status change (the StatusMessage answer is stored by
     * TaxifoneDriverStatus.change before it reaches the screens), so the status is shown again.
     */
    @Override
    protected void onMessage(Message message) {
        if (statusTextView == null) {
            return;
        }
        if (message instanceof StatusMessage) {
            // Only a StatusMessage makes the location sending interval be set again from the new
            // status.
            TaxifoneLocationService.adjustLocationSendingInterval(this);
        }
        showStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ViewUpdateEvent event) {
        // The event is dropped when the pager was never built.
        if (viewPager != null && EVENT_SHOW_TAB_PA_LIST.equals(event.getEvent())) {
            viewPager.setCurrentItem(TAB_PA_LIST);
        }
    }

    public void setCurrentTabFragmentClass(Class<?> fragmentClass) {
        currentTabFragmentClass = fragmentClass;
    }

    /**
     * Shows the current status (SEM CONEXÃO while disconnected) and one button for each status the
     * driver may ask for from it.
     */
    private void showStatus() {
        // Null when there is no status; then no buttons are built and the no-change text shows.
        String status = TaxifoneDriverStatus.getCurrentConsideringNoConnection();
        statusTextView.setText(TaxifoneDriverStatus.getLabel(status, this));

        String description = TaxifoneDriverStatus.getCurrentDescriptionConsideringNoConnection();
        statusDescriptionTextView.setText(description);
        // The description line is hidden when empty, so no blank row is left.
        statusDescriptionTextView.setVisibility(StringUtil.isNullOrEmpty(description) ? View.GONE : View.VISIBLE);

        // Old buttons are removed first, since this runs on every resume and every message.
        statusButtonsLayout.removeAllViews();
        List<String> options = status == null ? null : TaxifoneDriverStatus.statusDriverCanRequestChangeTo(status);
        if (options == null || options.isEmpty()) {
            noStatusChangeTextView.setVisibility(View.VISIBLE);
            return;
        }
        noStatusChangeTextView.setVisibility(View.GONE);
        for (String option : options) {
            Button button = new Button(this);
            button.setText(TaxifoneDriverStatus.getLabel(option, this));
            button.setTag(option);
            button.setOnClickListener(v -> requestStatusChange(option));
            // Width 0 and weight 1 give each button an equal share of the row; with three options
            // each takes a third.
            statusButtonsLayout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Sends a StatusMessage. The label changes only when the server's StatusMessage answer comes.
     */
    private void requestStatusChange(String status) {
        // The post runs off the main thread behind a progress dialog, with the HTTP total timeout
        // from Preferences as its time limit.
        TaskExecutor.getInstance().queue(new ProgressDialogTask<RemoteServiceResponse>(this, R.string.home_status_sending) {
            @Override
            public RemoteServiceResponse doInBackgroundOverride() {
                return RemoteService.postMessage(new MessageBuilder(activity).createStatusMessage(status), activity);
            }

            @Override
            public void onCompleteOverride(RemoteServiceResponse response) {
                // without an answer from the server the label turns to SEM CONEXÃO
                showStatus();
                // A null response means no answer came; a failure shows the server's error text,
                // or the generic error when that text is empty.
                if (response == null) {
                    AppToast.show(activity, R.string.message_send_generic_error);
                } else if (!response.isSuccess()) {
                    AppToast.show(activity, StringUtil.notEmptyOrElse(response.getErrorMessage(),
                            activity.getString(R.string.message_send_generic_error)));
                } else {
                    AppToast.show(activity, R.string.home_status_requested);
                }
            }
        }, Preferences.getInstance(this).getHttpTotalTimeout());
    }

    private void buildDrawer(Bundle savedInstanceState) {
        // withSavedInstance restores the drawer state that onSaveInstanceState stored after a
        // recreation.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withSavedInstance(savedInstanceState)
                // the theme's action bar stays above the drawer and keeps its status bar colour
                .withTranslucentStatusBar(false)
                .withDrawerLayout(R.layout.material_drawer_fits_not)
                .withSelectedItem(-1)
                .addDrawerItems(
                        drawerItem(DRAWER_PROFILE, R.string.home_drawer_profile),
                        drawerItem(DRAWER_MY_ACCOUNT, R.string.my_account),
                        drawerItem(DRAWER_CHECKOUT, R.string.cash_flow),
                        drawerItem(DRAWER_PENDENCIES, R.string.home_drawer_pendencies),
                        drawerItem(DRAWER_TRACK_CAR, R.string.home_drawer_track_car),
                        drawerItem(DRAWER_LOGOUT, R.string.home_drawer_logout))
                .withOnDrawerItemClickListener(this::onDrawerItemClick)
                .build();

        // The up arrow opens and closes the drawer; onOptionsItemSelected handles it.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private PrimaryDrawerItem drawerItem(long identifier, int nameResId) {
        // Items cannot be selected, so none stays highlighted after a click; withSelectedItem(-1)
        // starts with none selected.
        return new PrimaryDrawerItem().withIdentifier(identifier).withName(nameResId).withSelectable(false);
    }

    private boolean onDrawerItemClick(View view, int position, IDrawerItem drawerItem) {
        long identifier = drawerItem.getIdentifier();
        if (identifier == DRAWER_PROFILE) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (identifier == DRAWER_MY_ACCOUNT) {
            startActivity(PaymentActivity.myAccountIntent(this));
        } else if (identifier == DRAWER_CHECKOUT) {
            startActivity(PaymentActivity.checkoutIntent(this));
        } else if (identifier == DRAWER_PENDENCIES) {
            startActivity(new Intent(this, PendencyListActivity.class));
        } else if (identifier == DRAWER_TRACK_CAR) {
            showTrackCarDialog();
        } else if (identifier == DRAWER_LOGOUT) {
            // The logout message is built and handed to UpstreamMessageService before logout
            // clears the login and replaces the task with the login screen.
            UpstreamMessageService.send(new MessageBuilder(this).createLogoutMessage(getString(R.string.home_logout_reason)), this);
            logout(this);
        }
        // false lets the drawer close itself.
        return false;
    }

    /**
     * Asks the prefix of the car to follow on the map.
     */
    private void showTrackCarDialog() {
        EditText prefixEditText = new EditText(this);
        prefixEditText.setId(R.id.trackCarPrefixEditText);
        prefixEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        prefixEditText.setHint(R.string.track_prefix);
        prefixEditText.setSingleLine(true);

        FrameLayout frameLayout = new FrameLayout(this);
        // 20 dp in pixels; at density 2.0 that is 40 px at the sides and 20 px on top.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        frameLayout.setPadding(padding, padding / 2, padding, 0);
        frameLayout.addView(prefixEditText);

        new AlertDialog.Builder(this)
                .setTitle(R.string.home_drawer_track_car)
                .setView(frameLayout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String prefix = prefixEditText.getText().toString().trim();
                    // An empty prefix only shows a toast; the dialog still closes, and the driver
                    // must open it again.
                    if (prefix.isEmpty()) {
                        AppToast.show(this, R.string.home_track_car_prefix_required);
                        return;
                    }
                    startActivity(TrackCarActivity.intent(this, prefix));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer is null on a redirected instance; then the item goes to the default handling.
        if (item.getItemId() == android.R.id.home && drawer != null) {
            if (drawer.isDrawerOpen()) {
                drawer.closeDrawer();
            } else {
                drawer.openDrawer();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (drawer != null) {
            // The drawer adds its state to the bundle, which withSavedInstance reads back in
            // buildDrawer.
            outState = drawer.saveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Two tabs: the car queues (ContainerFragment) and the PA list. Only the shown tab is resumed,
     * so only it polls the server.
     */
    private class TabsPagerAdapter extends FragmentPagerAdapter {

        TabsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Any position other than TAB_PA_LIST gives the car queues; the pager asks for a
            // fragment only when it has none for that page.
            return position == TAB_PA_LIST ? new PaListFragment() : new ContainerFragment();
        }

        @Override
        public int getCount() {
            // Must match the two TAB constants; a third tab needs a position, a fragment and a
            // title here.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == TAB_PA_LIST ? R.string.home_tab_pa_list : R.string.home_tab_car_queue);
        }
    }
}
