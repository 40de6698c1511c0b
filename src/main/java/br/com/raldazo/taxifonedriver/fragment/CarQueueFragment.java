/*
 * Shows car queues as up to five columns of car buttons and keeps them refreshed while the
 * fragment is resumed. A refresh sends a queue request upstream and arms a 10-second retry. The
 * reply arrives as a CarQueueMessage through EventBus; it cancels the retry, redraws the columns
 * and starts a once-per-second countdown that triggers the next request. The shared handler, the
 * two cancelable runnables and the isResumed flag together keep these timers from acting after
 * onPause. Queue admins can also tap a column title to move a car to a position in that queue, or
 * tap a car to remove or call it.
 */
package br.com.raldazo.taxifonedriver.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.androidservice.UpstreamMessageService;
import br.com.raldazo.taxifonedriver.event.MessageEvent;
import br.com.raldazo.taxifonedriver.event.ViewUpdateEvent;
import br.com.raldazo.taxifonedriver.message.CarQueueMessage;
import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.service.RemoteService;
import br.com.raldazo.taxifonedriver.service.RemoteServiceResponse;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.TaxifoneAlertDialogBuilder;
import br.com.raldazo.taxifonedriver.util.UIUtil;
import br.com.raldazo.taxifonedriver.util.taskexecutor.TaskExecutor;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.materialdrawer.Drawer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CarQueueFragment extends Fragment {

    private static final String TAG = "CarQueueFragment";

    /**
     * Milliseconds to wait for a queue reply before UpdateTimeoutRunnable re-runs update(); a
     * reply arriving first cancels that retry through stopUpdating.
     */
    private static final int UPDATE_TIMEOUT = 10*1000;

    private Drawer drawer;
    private Handler handler;

    private TextView noItemTextView;
    private TextView loadingTextView;
    private FloatingActionButton toggleFab;

    private LinearLayout column1Layout, column1CarsLayout;
    private LinearLayout column2Layout, column2CarsLayout;
    private LinearLayout column3Layout, column3CarsLayout;
    private LinearLayout column4Layout, column4CarsLayout;
    private LinearLayout column5Layout, column5CarsLayout;
    private Button column1TitleButton, column2TitleButton, column3TitleButton;
    private Button column4TitleButton, column5TitleButton;

    private TextView updateTimeTextView;
    private TextView updateSecsTextView;
    /**
     * Counts requests in the current cycle, starting at 1. Each timeout retry raises it, and
     * update() appends one dot per retry, so a value of 3 shows "Atualizando..." followed by two
     * extra dots. The countdown resets it to 1 before a fresh request.
     */
    private int updateTries = 1;
    /**
     * Seconds ticked by UpdateRunnable since the last rendered reply; startUpdating zeroes it and
     * each tick compares it with the configured interval.
     */
    private int updateCurrentSecs;

    /**
     * Mirrors onResume/onPause so that runnables already queued on the handler return without
     * acting once the fragment is paused.
     */
    private boolean isResumed;

    /**
     * Initialized here so stopUpdating always has instances to cancel, even when onPause comes
     * before any reply has started the countdown.
     */
    private UpdateRunnable updateRunnable = new UpdateRunnable();
    private UpdateTimeoutRunnable updateTimeoutRunnable = new UpdateTimeoutRunnable();

    /**
     * Latest reply, kept so render() can rebuild every column from it.
     */
    private CarQueueMessage carQueueMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.car_queue_fragment, container, false);

        loadingTextView = rootView.findViewById(R.id.loadingTextView);
        noItemTextView = rootView.findViewById(R.id.noItemTextView);
        updateTimeTextView = rootView.findViewById(R.id.updateTimeTextView);
        updateSecsTextView = rootView.findViewById(R.id.updateSecsTextView);

        // Stays hidden until a reply actually carries an empty queue list.
        noItemTextView.setVisibility(View.GONE);

        column1Layout = rootView.findViewById(R.id.column1Layout);
        column1CarsLayout = rootView.findViewById(R.id.column1CarsLayout);
        column1TitleButton = rootView.findViewById(R.id.column1TitleButton);

        column2Layout = rootView.findViewById(R.id.column2Layout);
        column2CarsLayout = rootView.findViewById(R.id.column2CarsLayout);
        column2TitleButton = rootView.findViewById(R.id.column2TitleButton);

        column3Layout = rootView.findViewById(R.id.column3Layout);
        column3CarsLayout = rootView.findViewById(R.id.column3CarsLayout);
        column3TitleButton = rootView.findViewById(R.id.column3TitleButton);

        column4Layout = rootView.findViewById(R.id.column4Layout);
        column4CarsLayout = rootView.findViewById(R.id.column4CarsLayout);
        column4TitleButton = rootView.findViewById(R.id.column4TitleButton);

        column5Layout = rootView.findViewById(R.id.column5Layout);
        column5CarsLayout = rootView.findViewById(R.id.column5CarsLayout);
        column5TitleButton = rootView.findViewById(R.id.column5TitleButton);

        toggleFab = rootView.findViewById(R.id.toggleFab);

        // All columns stay hidden until render() fills them from a reply; until then only the
        // loading text shows.
        column1Layout.setVisibility(View.GONE);
        column2Layout.setVisibility(View.GONE);
        column3Layout.setVisibility(View.GONE);
        column4Layout.setVisibility(View.GONE);
        column5Layout.setVisibility(View.GONE);

        // Each title button passes its current text, which renderQueue sets to the queue name, so
        // the dialog always targets the queue shown in that column.
        column1TitleButton.setOnClickListener((v) -> showcolumnTitleButtonDialog(column1TitleButton.getText().toString()));
        column2TitleButton.setOnClickListener((v) -> showcolumnTitleButtonDialog(column2TitleButton.getText().toString()));
        column3TitleButton.setOnClickListener((v) -> showcolumnTitleButtonDialog(column3TitleButton.getText().toString()));
        column4TitleButton.setOnClickListener((v) -> showcolumnTitleButtonDialog(column4TitleButton.getText().toString()));
        column5TitleButton.setOnClickListener((v) -> showcolumnTitleButtonDialog(column5TitleButton.getText().toString()));

        // The button asks HomeActivity, through an event, to switch to the PA list tab; it only
        // shows when the car-queue preference is on.
        toggleFab.setOnClickListener((v) -> EventBus.getDefault().post(new ViewUpdateEvent(HomeActivity.EVENT_SHOW_TAB_PA_LIST)));
        toggleFab.setVisibility(Preferences.getInstance().isShowCarQueue() ?  View.VISIBLE : View.GONE);

        // A Handler built without a Looper binds to the calling thread, here the main thread, so
        // every posted runnable may touch views; update() relies on this handler already existing
        // when onResume runs.
        handler = new Handler();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers before update() sends its request so the reply can be delivered; EventBus
        // rejects a second registration, so the unregister in onPause must keep each resume and
        // pause paired.
        EventBus.getDefault().register(this);

        isResumed = true;
        // Requests the queues at once on every resume instead of waiting for a countdown.
        update();

        HomeActivity activity = HomeActivity.getInstance();
        if (activity != null) {
            activity.setCurrentTabFragmentClass(ContainerFragment.class);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the bus first means replies arriving while paused are dropped, and no render
        // touches the views.
        EventBus.getDefault().unregister(this);

        isResumed = false;
        stopUpdating();
    }

    /**
     * Zeroes the counter and runs the first tick synchronously. With an interval of 10, that tick
     * sets the counter to 1 and shows "Atualizando em 9...". Later ticks follow each second, and
     * the tenth calls update(), about nine seconds after the reply.
     */
    private void startUpdating() {
        updateCurrentSecs = 0;
        updateRunnable = new UpdateRunnable();
        updateRunnable.run();
    }

    /**
     * Both steps are needed: the cancel flag stops an instance that is already executing or
     * posted, and removeCallbacks drops the pending posts of the current instances from the queue.
     */
    private void stopUpdating() {
        if (updateRunnable != null) {
            updateRunnable.cancel();
        }
        if (updateTimeoutRunnable != null) {
            updateTimeoutRunnable.cancel();
        }
        // The handler is null before onCreateView, and nothing can be posted yet.
        if (handler == null)
            return;

        handler.removeCallbacks(updateRunnable);
        handler.removeCallbacks(updateTimeoutRunnable);
    }

    /**
     * One countdown tick per run; it keeps itself going by reposting until the interval is
     * reached.
     */
    private class UpdateRunnable implements Runnable {

        boolean canceled;

        void cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            if (canceled)
                return;

            if (!isResumed)
                return;

            updateCurrentSecs++;

            final int updateIntervalSecs = Preferences.getInstance().getCarQueueUpdateInterval();

            // Equality is reached only by counting up from zero. With an interval of 10, ticks 1
            // to 9 show 9 down to 1 seconds remaining, and tick 10 sends the request instead of
            // reposting.
            if (updateCurrentSecs == updateIntervalSecs) {
                updateTries = 1;
                update();

            } else {
                updateSecsTextView.setText("Atualizando em " + (updateIntervalSecs - updateCurrentSecs) + "...");
                // Reposts the field, which startUpdating has just set to this same instance, so
                // stopUpdating can remove it by reference.
                handler.postDelayed(updateRunnable, 1000);
            }
        }
    }

    /**
     * Fires when no reply has cancelled it within UPDATE_TIMEOUT after a request, and sends the
     * request again with one more dot of progress.
     */
    private class UpdateTimeoutRunnable implements Runnable {

        boolean canceled;

        void cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            if (canceled)
                return;

            if (!isResumed)
                return;

            updateTries++;
            update();
        }
    }

    /**
     * Shows the progress text, sends the queue request and arms a fresh timeout. Every call
     * replaces updateTimeoutRunnable, so stopUpdating cancels the one armed most recently.
     */
    private void update() {
        StringBuilder sb = new StringBuilder();
        sb.append("Atualizando...");
        for (int i = 1; i < updateTries; i++) {
            sb.append(".");
        }
        updateSecsTextView.setText(sb);

        UpstreamMessageService.send(new MessageBuilder(getContext()).createRequestCarQueueMessage(), getContext());

        updateTimeoutRunnable = new UpdateTimeoutRunnable();
        handler.postDelayed(updateTimeoutRunnable, UPDATE_TIMEOUT);
    }

    /**
     * MAIN delivery keeps onMessage, which changes views, on the UI thread whatever thread posted
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        onMessage(event.getMessage());
    }

    private void onMessage(Message message) {

        // Other messages on the bus leave the timers untouched, so a pending retry still fires.
        if (!(message instanceof CarQueueMessage)) {
            return;
        }

        // Drops the pending retry and any running countdown before starting a new one, so only one
        // timer chain runs at a time.
        stopUpdating();

        loadingTextView.setVisibility(View.GONE);
        carQueueMessage = (CarQueueMessage) message;
        render();

        startUpdating();
    }

    private void render() {
        // The clock shows the stored server time, not the device clock, followed by " - " so it
        // reads as a prefix to the countdown text in the next view.
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        final Date now = new Date(Preferences.getInstance(getActivity()).getServerTime());

        updateTimeTextView.setText(timeFormat.format(now) + " - ");

        List<CarQueueMessage.Queue> queues = carQueueMessage.getBody().getQueues();

        // An empty list reveals the no-item text, and every column is hidden below (getQueue
        // returns null for each). A list with queues hides the text again.
        if (queues.isEmpty()) {
            noItemTextView.setVisibility(View.VISIBLE);
        } else {
            noItemTextView.setVisibility(View.GONE);
        }
        // 5 coluna
        renderQueue(column1Layout, column1TitleButton, column1CarsLayout, getQueue(0, queues));
        renderQueue(column2Layout, column2TitleButton, column2CarsLayout, getQueue(1, queues));
        renderQueue(column3Layout, column3TitleButton, column3CarsLayout, getQueue(2, queues));
        renderQueue(column4Layout, column4TitleButton, column4CarsLayout, getQueue(3, queues));
        renderQueue(column5Layout, column5TitleButton, column5CarsLayout, getQueue(4, queues));
    }

    /**
     * Does nothing for a column whose title is "N/D" or for users who are not queue admins. Admins
     * get, after a 250 ms delay, a dialog that takes a car prefix and a target position.
     */
    private void showcolumnTitleButtonDialog(String columnTitle) {
        if (Objects.equals(columnTitle, "N/D"))
            return;
        if (Preferences.getInstance().isCarQueueAdmin()) {
            handler.postDelayed(() -> {
                View dialogView = getLayoutInflater().inflate(R.layout.alertdialog_carqueuefragment, null);
                EditText prefixoEditText = dialogView.findViewById(R.id.prefixoEditText);
                EditText posicaoEditText = dialogView.findViewById(R.id.posicaoEditText);
                prefixoEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                posicaoEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(columnTitle)
                        .setView(dialogView)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                            final String prefixo = prefixoEditText.getText().toString();
                            final String posicao = posicaoEditText.getText().toString();
                            // The OK button of an AlertDialog dismisses it after this listener
                            // runs, so when a check fails the user sees the toast and must tap the
                            // title again. TYPE_CLASS_NUMBER keeps the minus sign out, so the
                            // second check catches entries such as "0" or "00".
                            if (prefixoEditText.getText().toString().equals("") || posicaoEditText.getText().toString().equals("")) {
                                AppToast.show(getActivity(), "Prefixo e Posição não podem ficar em branco");
                            } else if (Integer.parseInt(prefixoEditText.getText().toString()) <= 0 || Integer.parseInt(posicaoEditText.getText().toString()) <= 0) {
                                AppToast.show(getActivity(), "Prefixo e Posição não podem ser menores ou iguais a 0");
                            } else {

                                // The column title is sent as the queue identifier along with the
                                // raw digit strings.
                                changePrefixoPositionOnPa(columnTitle, prefixo, posicao);
                            }
                        }).setNegativeButton(android.R.string.cancel, null)
                        .create();

                UIUtil.addAppStandardWindowFlags(alertDialog.getWindow());
                // Forces the soft keyboard up so the focused prefix field can be typed into at
                // once.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                prefixoEditText.requestFocus();
                alertDialog.show();
            }, 250);
        }

    }

    /**
     * Sends the request on the TaskExecutor's background thread, with the HTTP total timeout as
     * the task limit. The result is only reported as a toast; the queue view updates through the
     * normal countdown.
     */
    private void changePrefixoPositionOnPa(final String pa, final String prefixo, final String position) {

        TaskExecutor.getInstance().queue(new TaskExecutor.Task<RemoteServiceResponse>() {


            @Override
            public RemoteServiceResponse doInBackground() {
                return RemoteService.postMessage(new MessageBuilder(getActivity()).createCheckInMessage2(pa, prefixo, position), getActivity());
            }

            @Override
            public void onComplete(RemoteServiceResponse response) {
                // The answer may come after the fragment is detached (its getString would throw), or
                // be null when the task timed out.
                if (response != null && response.isSuccess()) {
                    AppToast.show(getActivity(), String.format(TaxifoneDriverApplication.getContext().getString(R.string.note_pa_change_request), prefixo, pa));
                } else {
                    AppToast.show(getActivity(), R.string.message_send_generic_error);
                }
            }
        }, Preferences.getInstance().getHttpTotalTimeout());
    }

    /**
     * Maps a column index to a queue, or to null when there are too few. With three queues,
     * indexes 3 and 4 give null and columns 4 and 5 are hidden.
     */
    private CarQueueMessage.Queue getQueue(int index, List<CarQueueMessage.Queue> queues) {
        CarQueueMessage.Queue queue = null;

        if (queues != null && queues.size() > index) {
            queue = queues.get(index);
        }

        return queue;
    }

    /**
     * Rebuilds a column from scratch: old car buttons are removed first, so a redraw never adds to
     * the previous list.
     */
    private void renderQueue(LinearLayout columnLayout, Button titleButton, LinearLayout carsLayout, CarQueueMessage.Queue queue) {
        carsLayout.removeAllViews();

        if (queue == null) {
            columnLayout.setVisibility(View.GONE);

        } else {
            columnLayout.setVisibility(View.VISIBLE);
            titleButton.setText(queue.getName());

            for (int i = 0; i < queue.getCars().size(); i++) {
                Button carButton = new Button(getContext());
                // An array of size i is always shorter than the list here, so toArray allocates a
                // full-size copy on each pass. Colors are indexed in step with cars, so the color
                // list needs at least as many entries as the car list.
                String[] cars = queue.getCars().toArray(new String[i]);
                String[] colors = queue.getColors().toArray(new String[i]);
                final String car = cars[i];
                carButton.setText(cars[i]);

                // car is a per-iteration final copy, so each button's listener keeps its own car.
                carButton.setOnClickListener((v) -> showCarChangeQueueDialog(car, queue));

                carsLayout.addView(carButton);


                // Color codes "1" to "7" are applied only when the fixed_company_id resource
                // equals the compared value; other codes and other builds keep the default text
                // color and typeface. Color.parseColor accepts both "#RRGGBB" and names such as
                // "BLUE" or "RED".
                if (colors[i].equals("1") && getString(R.string.fixed_company_id).equals("0216")) {
                    carButton.setTextColor(Color.parseColor("#8B8000"));
                    carButton.setTypeface(Typeface.DEFAULT_BOLD);
                } else if (colors[i].equals("2") && getString(R.string.fixed_company_id).equals("0216")) {
                    carButton.setTextColor(Color.parseColor("BLUE"));
                    carButton.setTypeface(Typeface.DEFAULT_BOLD);
                } else if (colors[i].equals("3") && getString(R.string.fixed_company_id).equals("0216")) {
                    carButton.setTextColor(Color.parseColor("RED"));
                    carButton.setTypeface(Typeface.DEFAULT_BOLD);
                } else if (colors[i].equals("4") && getString(R.string.fixed_company_id).equals("0216")) {
                    carButton.setTextColor(Color.parseColor("#3BC027"));
                    carButton.setTypeface(Typeface.DEFAULT_BOLD);
                } else if (colors[i].equals("5") && getString(R.string.fixed_company_id).equals("0216")) {
                    carButton.setTextColor(Color.parseColor("#702963"));
                    carButton.setTypeface(Typeface.DEFAULT_BOLD);
                } else if (colors[i].equals("6") && getString(R.string.fixed_company_id).equals("0216")) {
                    carButton.setTextColor(Color.parseColor("#F700FF"));
                    carButton.setTypeface(Typeface.DEFAULT_BOLD);
                } else if (colors[i].equals("7") && getString(R.string.fixed_company_id).equals("0216")) {
                    carButton.setTextColor(Color.parseColor("#FF4500"));
                    carButton.setTypeface(Typeface.DEFAULT_BOLD);
                }
            }

        }
    }

    /**
     * Only queue admins get a dialog; for everyone else a tap on a car does nothing.
     */
    private void showCarChangeQueueDialog(final String car, final CarQueueMessage.Queue currentQueue) {

        if (!Preferences.getInstance().isCarQueueAdmin()) {
            return;
        }

        if (getString(R.string.fixed_company_id).equals("0216")) {
            new TaxifoneAlertDialogBuilder(getContext()).setTitle(R.string.attention)
                    .setItems(new CharSequence[]{
                                    "Remover o " + car + " da fila",
                                    "Chamar " + car + " Piso Superior",
                                    "Chamar " + car + " Piso Inferior"},
                            new DialogInterface.OnClickListener() {


                                public void onClick(DialogInterface dialog, int i) {
                                    // The item index picks the third argument: the first item
                                    // sends "0" (remove), the second "1" and the third "2". Any
                                    // other index also falls to "2".
                                    if (i == 0) {
                                        sendCarQueueRemoveMessage(car, currentQueue.getName(), "0");
                                    } else if (i == 1) {
                                        sendCarQueueRemoveMessage(car, currentQueue.getName(), "1");
                                    } else {
                                        sendCarQueueRemoveMessage(car, currentQueue.getName(), "2");
                                    }
                                }
                            })
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            // All other builds offer only a yes/no confirmation, which always sends "0".
            new AlertDialog.Builder(getContext()).setCancelable(false)
                    .setTitle(R.string.attention)
                    .setMessage(getString(R.string.monitor_remove_car, car))
                    .setPositiveButton(R.string.yes, (dialog, which) -> sendCarQueueRemoveMessage(car, currentQueue.getName(), "0"))
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    /**
     * Stops the timers, sends the request without waiting for an answer, then restarts the
     * countdown from zero, so the next automatic refresh comes a full interval later.
     */
    private void sendCarQueueRemoveMessage(String car, String queueName, String piso) {
        stopUpdating();
        UpstreamMessageService.send(new MessageBuilder(getContext()).createCarQueueRemoveMessage(car, queueName, piso), getContext());
        startUpdating();

    }
}
