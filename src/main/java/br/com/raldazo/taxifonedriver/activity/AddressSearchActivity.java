package br.com.raldazo.taxifonedriver.activity;

import android.os.Bundle;
import android.view.MenuItem;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.fragment.AddressPlaceSearchFragment;

/**
 * Address search screen. It hosts AddressPlaceSearchFragment, which sets the result: RESULT_OK
 * with the chosen android.location.Address in EXTRA_ADDRESS.
 */
public class AddressSearchActivity extends MessageAwareActivity {
    private static final String TAG = "AddressSearchActivity";

    /**
     * Input: the place search key of the company (may be absent).
     */
    public static final String EXTRA_PLACE_SEARCH_KEY = AddressSearchActivity.class.getName() + ".EXTRA_PLACE_SEARCH_KEY";

    /**
     * Output: the chosen address (android.location.Address, Parcelable).
     */
    public static final String EXTRA_ADDRESS = AddressSearchActivity.class.getName() + ".EXTRA_ADDRESS";

    @Override
    protected boolean keepScreenOn() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_search_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.address_search_title);

        // After a recreation the fragment manager restores the fragment by itself.
        if (savedInstanceState == null) {
            String placeSearchKey = getIntent().getStringExtra(EXTRA_PLACE_SEARCH_KEY);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.addressSearchFragmentContainer, AddressPlaceSearchFragment.newInstance(placeSearchKey))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
