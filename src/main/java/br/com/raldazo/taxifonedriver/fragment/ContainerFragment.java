package br.com.raldazo.taxifonedriver.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.com.raldazo.taxifonedriver.R;

/**
 * The car queue tab of the home screen. It holds CarQueueFragment as a child, so the child follows
 * the tab's lifecycle: it polls the queues only while this tab is shown.
 */
public class ContainerFragment extends Fragment {

    private static final String TAG = "ContainerFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation the fragment manager has already restored the child.
        if (getChildFragmentManager().findFragmentById(R.id.containerFrameLayout) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.containerFrameLayout, new CarQueueFragment())
                    .commit();
        }
    }
}
