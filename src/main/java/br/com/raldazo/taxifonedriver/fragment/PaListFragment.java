/*
 * Fills the PA list tab from the server: on each resume it registers on EventBus, records itself
 * as the home screen's current tab and sends a PA list request. The PaListMessage answer arrives
 * as a MessageEvent and replaces the adapter contents. A status text shows "loading" while the
 * list is empty and a fixed message when the answer has no entries.
 */
package br.com.raldazo.taxifonedriver.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.androidservice.UpstreamMessageService;
import br.com.raldazo.taxifonedriver.event.MessageEvent;
import br.com.raldazo.taxifonedriver.message.PaListMessage;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The PA list tab of the home screen: a plain list of the PA names. Each time the tab is shown it
 * asks the server with a RequestPaListMessage; the PaListMessage answer fills the list.
 */
public class PaListFragment extends Fragment {

    private static final String TAG = "PaListFragment";

    private TextView paListStatusTextView;
    /**
     * Backed by a mutable ArrayList created in onCreateView so that clear and addAll can change it
     * in place.
     */
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pa_list_fragment, container, false);

        paListStatusTextView = rootView.findViewById(R.id.paListStatusTextView);
        ListView paListView = rootView.findViewById(R.id.paListView);

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
        paListView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fragment receives events only between onResume and onPause; an answer that arrives
        // while it is paused is lost, but the next resume asks again.
        EventBus.getDefault().register(this);

        // HomeActivity.getInstance may return null, so the current tab is recorded only when an
        // instance exists.
        HomeActivity activity = HomeActivity.getInstance();
        if (activity != null) {
            activity.setCurrentTabFragmentClass(PaListFragment.class);
        }

        // The loading text appears only for an empty list; an earlier list stays visible while the
        // new one is requested.
        if (adapter.isEmpty()) {
            paListStatusTextView.setText(R.string.loading);
            paListStatusTextView.setVisibility(View.VISIBLE);
        }
        UpstreamMessageService.send(new MessageBuilder(getActivity()).createRequestPaListMessage(), getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because it changes the adapter and views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        if (event.getMessage() instanceof PaListMessage) {
            show((PaListMessage) event.getMessage());
        }
    }

    private void show(PaListMessage message) {
        // A missing body or list is treated as an empty list, so the empty-list message is shown.
        List<String> paList = message.getBody() != null ? message.getBody().getPaList() : null;

        adapter.clear();
        if (paList != null) {
            adapter.addAll(paList);
        }
        adapter.notifyDataSetChanged();

        // The status text either explains an empty list or is removed entirely when there are
        // entries.
        if (adapter.isEmpty()) {
            paListStatusTextView.setText(R.string.pa_list_empty);
            paListStatusTextView.setVisibility(View.VISIBLE);
        } else {
            paListStatusTextView.setVisibility(View.GONE);
        }
    }
}
