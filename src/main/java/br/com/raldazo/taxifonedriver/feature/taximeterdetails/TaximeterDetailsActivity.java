/*
 * Builds the taximeter details screen with an up arrow and a title, finds or adds the details
 * fragment in the content frame, and then binds a new presenter to that fragment on each onCreate.
 */
package br.com.raldazo.taxifonedriver.feature.taximeterdetails;

import android.os.Bundle;
import android.view.MenuItem;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.MessageAwareActivity;

/**
 * Shows the taximeter details of the current ride: hosts TaximeterDetailsFragment with its
 * presenter.
 */
public class TaximeterDetailsActivity extends MessageAwareActivity {

    private static final String TAG = "TaximeterDetailsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taximeter_details_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.taximeter_details_title);

        // After a recreation the fragment manager has already restored the fragment, so it is
        // looked up first to avoid adding a second copy; commitNow attaches it at once, before the
        // presenter is built on it.
        TaximeterDetailsFragment fragment = (TaximeterDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (fragment == null) {
            fragment = TaximeterDetailsFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contentFrame, fragment)
                    .commitNow();
        }

        // The presenter wires itself to the view; the fragment starts it on every onStart.
        new TaximeterDetailsPresenter(fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow simply finishes this activity, returning to whatever
            // screen is below it.
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
