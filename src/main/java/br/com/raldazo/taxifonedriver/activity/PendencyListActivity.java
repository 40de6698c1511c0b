/*
 * Shows the driver the pendencies held by OnPendenciesMessageAction and lets them pick one after a
 * confirmation dialog. onCreate reads that list into the pendencies field and binds it through
 * showPendencies. onMessage replaces the field and rebinds whenever a PendenciesMessage arrives,
 * beeping when the count changes. A confirmed pick is posted to the server by a task that
 * selectPendency queues on TaskExecutor, and the result is shown as a toast; the scroll position
 * survives recreation through the saved instance state.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.action.OnPendenciesMessageAction;
import br.com.raldazo.taxifonedriver.adapter.PendencyAdapter;
import br.com.raldazo.taxifonedriver.androidservice.SoundService;
import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.message.PendenciesMessage;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.service.RemoteService;
import br.com.raldazo.taxifonedriver.service.RemoteServiceResponse;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.TaxifoneAlertDialogBuilder;
import br.com.raldazo.taxifonedriver.util.taskexecutor.ProgressDialogTask;
import br.com.raldazo.taxifonedriver.util.taskexecutor.TaskExecutor;

import java.util.List;

/**
 * Esta classe é responsável por mostrar ao motorista uma lista de pendencias
 * para que ele possa selecionar uma
 */
public class PendencyListActivity extends MessageAwareActivity {
    private static final String TAG = PendencyListActivity.class.getSimpleName();

    private TextView noItemTextView;
    private ListView itemsListView;

    /**
     * The adapter is always built from this same list in showPendencies, so a click position
     * indexes it directly; onMessage replaces it as a whole.
     */
    private List<PendenciesMessage.Pendency> pendencies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pendency_list_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        noItemTextView = findViewById(R.id.noItemTextView);
        itemsListView = findViewById(R.id.itemsListView);
        itemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Captured as final so the OK handler acts on the row that was tapped, even if
                // onMessage swaps the list before the driver confirms.
                final PendenciesMessage.Pendency pendency = pendencies.get(position);

                new TaxifoneAlertDialogBuilder(PendencyListActivity.this)
                    .setTitle(R.string.attention)
                    .setMessage(getString(R.string.pendency_confirm_selection))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectPendency(pendency);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            }
        });

        // The list comes from OnPendenciesMessageAction, not from the intent, and must be non-null
        // because showPendencies calls isEmpty on it.
        pendencies = OnPendenciesMessageAction.getPendencies();
        showPendencies();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the first visible row and how far its top sits below the list's top padding, so
        // the list returns to the same pixel position and not just the same row. Example: row 7
        // whose view top is 40 with padding 16 gives offset 24.
        int firstVisibleItem = itemsListView.getFirstVisiblePosition();
        int topOffset = 0;
        View v = itemsListView.getChildAt(0);
        // An empty list has no child, so the offset stays 0.
        if (v != null) {
            topOffset = v.getTop() - itemsListView.getPaddingTop();
        }

        outState.putInt("firstVisibleItem", firstVisibleItem);
        outState.putInt("topOffset", topOffset);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        int firstVisibleItem = savedInstanceState.getInt("firstVisibleItem", 0);
        int topOffset = savedInstanceState.getInt("topOffset", 0);
        // This runs after onCreate has set the adapter, so the saved row already exists; missing
        // keys give row 0 at offset 0.
        itemsListView.setSelectionFromTop(firstVisibleItem, topOffset);
    }

    private void selectPendency(final PendenciesMessage.Pendency pendency) {
        TaskExecutor.getInstance().queue(new ProgressDialogTask<RemoteServiceResponse>(this, R.string.loading) {
            @Override
            public RemoteServiceResponse doInBackgroundOverride() {
                String qru = pendency.getQru();
                // Posts the pendency's qru together with two fixed string arguments, using the
                // HTTP total timeout from Preferences that is passed to queue.
                return RemoteService.postMessage(new MessageBuilder(activity)
                        .createSelectPendencyMessage(qru, "false", "yes."), activity);
            }

            @Override
            public void onCompleteOverride(RemoteServiceResponse remoteServiceResponse) {
                // Either way the screen stays open and the list is unchanged; only a toast reports
                // the result.
                if (remoteServiceResponse.isSuccess()) {
                    AppToast.show(activity, R.string.pendency_selected_successfuly);
                } else {
                    AppToast.show(activity, remoteServiceResponse.getErrorMessage());
                }
            }
        }, Preferences.getInstance().getHttpTotalTimeout());
    }

    private void showPendencies() {
        // The empty-state label is toggled, but the adapter is set in both cases so that an empty
        // update clears old rows.
        if (!pendencies.isEmpty()) {
            noItemTextView.setVisibility(View.GONE);
        } else {
            noItemTextView.setVisibility(View.VISIBLE);
        }

        itemsListView.setAdapter(new PendencyAdapter(pendencies, this));
    }

    @Override
    protected void onMessage(Message message) {
        if (message instanceof PendenciesMessage) {
            List<PendenciesMessage.Pendency> _pendencies = OnPendenciesMessageAction.getPendencies();

            // Beeps only when the number of pendencies changes; an update with the same count but
            // different items is silent.
            if (this.pendencies.size() != _pendencies.size()) {
                SoundService.play(R.raw.beep3, this);
            }

            this.pendencies = _pendencies;

            showPendencies();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
