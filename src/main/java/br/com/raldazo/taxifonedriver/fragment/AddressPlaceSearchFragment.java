/*
 * Lets the driver pick an address by typing into a search field whose text filters a
 * place-autocomplete adapter shown in a list. Tapping a row looks up full address details in the
 * background through GoogleGeocodeService, behind a progress dialog. The result is checked with
 * AddressService.isOriginOrDestinationValid; a valid address is returned to the host activity
 * under AddressSearchActivity.EXTRA_ADDRESS and the activity finishes. An invalid one only shows a
 * toast. The optional base point, query and key come from the factory arguments and are read when
 * the view is built.
 */
package br.com.raldazo.taxifonedriver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.AddressSearchActivity;
import br.com.raldazo.taxifonedriver.adapter.CustomPlaceAutocompleteAdapter;
import br.com.raldazo.taxifonedriver.adapter.PlaceAutocompleteAdapter;
import br.com.raldazo.taxifonedriver.service.AddressService;
import br.com.raldazo.taxifonedriver.service.GoogleGeocodeService;
import br.com.raldazo.taxifonedriver.service.GooglePlaceService;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.DeviceUtil;
import br.com.raldazo.taxifonedriver.util.LangUtil;
import br.com.raldazo.taxifonedriver.util.ProgressDialogAsyncTask;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment whose Google API client callbacks re-run or log the autocomplete search; its result is
 * handed back only through the host activity's result intent.
 */
public class AddressPlaceSearchFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "AddressPlaceSearchFragment";

    private static final String ARG_BASE_ADDRESS = "ARG_BASE_ADDRESS";
    private static final String ARG_BASE_LATLNG = "ARG_BASE_LATLNG";

    private static final String ARG_FOURSQUARE_QUERY = "ARG_FOURSQUARE_QUERY";
    private static final String ARG_FOURSQUARE_FILTER_BY_STATE = "ARG_FOURSQUARE_FILTER_BY_STATE";

    private static final String ARG_PLACE_SEARCH_KEY = "ARG_PLACE_SEARCH_KEY";

    private GoogleApiClient mGoogleApiClient;

    /**
     * Point that biases autocomplete results and geocoding; null when the factory was given no
     * base LatLng.
     */
    private LatLng baseLatLng;
    private PlaceAutocompleteAdapter mAdapter;
    private EditText addressEditText;
    private ListView listView;
    private LinearLayout searchFieldsLayout;

    /**
     * Rows used while the alternate result mode is active, indexed by list position in the
     * item-click handler.
     */
    private List<Address> addressList = new ArrayList<>();

    private String foursquareQuery;
    private boolean isShowingFoursquareResults;

    /**
     * Key passed to the geocoder in the alternate result path; set from the arguments or from
     * GooglePlaceService.GOOGLE_PLACES_API_KEY.
     */
    private String placeSearchKey;

    /**
     * Stores only the non-null arguments, so onCreateView can tell an absent value from a supplied
     * one by checking for the key.
     */
    public static AddressPlaceSearchFragment newInstance(Address baseAddress, LatLng baseLatlng, String foursquareQuery, Boolean filterByState) {
        AddressPlaceSearchFragment fragment = new AddressPlaceSearchFragment();
        Bundle args = new Bundle();
        if (baseAddress != null) {
            args.putParcelable(ARG_BASE_ADDRESS, baseAddress);
        }
        if (baseLatlng != null) {
            args.putParcelable(ARG_BASE_LATLNG, baseLatlng);
        }
        if (foursquareQuery != null) {
            args.putString(ARG_FOURSQUARE_QUERY, foursquareQuery);
        }
        // filterByState is a boxed Boolean, so null leaves the key absent rather than storing
        // false.
        if (filterByState != null) {
            args.putBoolean(ARG_FOURSQUARE_FILTER_BY_STATE, filterByState);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null or empty key is not stored, and onCreateView then falls back to
     * GooglePlaceService.GOOGLE_PLACES_API_KEY.
     */
    public static AddressPlaceSearchFragment newInstance(String placeSearchKey) {
        AddressPlaceSearchFragment fragment = new AddressPlaceSearchFragment();
        Bundle args = new Bundle();
        if (StringUtil.isNotNullOrEmpty(placeSearchKey)) {
            args.putString(ARG_PLACE_SEARCH_KEY, placeSearchKey);
        }

        fragment.setArguments(args);
        return fragment;
    }

    public AddressPlaceSearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_place_search_fragment, container, false);

        searchFieldsLayout = view.findViewById(R.id.searchFieldsLayout);
        addressEditText = view.findViewById(R.id.addressEditText);
        listView = view.findViewById(R.id.listView);

        // Masks uiMode down to its night bits so that other mode flags don't break the comparison;
        // only an explicit night mode switches the text and background colors.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            addressEditText.setTextColor(getResources().getColor(R.color.colorWhite));
            searchFieldsLayout.setBackgroundColor(getResources().getColor(R.color.md_grey_600));
            listView.setBackgroundColor(getResources().getColor(R.color.md_grey_600));
        }

        if (getArguments() != null && getArguments().containsKey(ARG_BASE_LATLNG)) {
            baseLatLng = getArguments().getParcelable(ARG_BASE_LATLNG);
        }
        if (getArguments() != null && getArguments().containsKey(ARG_FOURSQUARE_QUERY)) {
            foursquareQuery = getArguments().getString(ARG_FOURSQUARE_QUERY);
        }


        // The arguments must be read here, before any listener that uses placeSearchKey or
        // baseLatLng can fire.
        if (getArguments() != null && getArguments().containsKey(ARG_PLACE_SEARCH_KEY)) {
            placeSearchKey = getArguments().getString(ARG_PLACE_SEARCH_KEY);
        } else {
            placeSearchKey = GooglePlaceService.GOOGLE_PLACES_API_KEY;
        }

        LatLngBounds bounds = null;
        if (baseLatLng != null) {
            // The radius is 50,000 m, the same value given to the adapter below.
            double[] bBox = getBoundingBox(baseLatLng.latitude, baseLatLng.longitude, 50000);
            bounds = new LatLngBounds(
                    new LatLng(bBox[0], bBox[1]),
                    new LatLng(bBox[2], bBox[3]));
        }

        mAdapter = new CustomPlaceAutocompleteAdapter(getActivity(), baseLatLng, 50000, null);
        addressEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The prefill at the end of onCreateView sets the text before the fragment is
                // resumed, so this guard keeps that change from filtering or being counted here;
                // the explicit filter call after the prefill covers it instead.
                if (!isResumed()) {
                    return;
                }

                // Typing leaves the alternate result mode: the list goes back to the autocomplete
                // adapter, and positions then refer to predictions rather than addressList.
                if (isShowingFoursquareResults) {
                    isShowingFoursquareResults = false;
                    listView.setTextFilterEnabled(true);
                }

                listView.setAdapter(mAdapter);
                mAdapter.getFilter().filter(s.toString());

                // Counts the filter requests made by typing since the last onResume, which resets
                // it to zero.
                placeAutocompleteCallCount++;
            }
        });

        view.findViewById(R.id.clearButton).setOnClickListener(v -> addressEditText.setText(""));

        listView.setOnItemClickListener((adapterView, view1, position, id) -> {
            // The branch depends on which adapter fed the list, because the same position indexes
            // addressList in one mode and the prediction adapter in the other.
            DeviceUtil.hideKeyboard(getActivity());
            if (isShowingFoursquareResults) {
                final Address selectedAddress = addressList.get(position);
                new ProgressDialogAsyncTask<Address>(getActivity(), "Carregando...") {
                    @Override
                    protected Address doInBackground() {
                        // Reverse-geocodes the row's coordinates and uses only the first result,
                        // to fill in the locality and postal fields the row may lack.
                        return new GoogleGeocodeService(placeSearchKey, baseLatLng).findFromLocation(selectedAddress.getLatitude(), selectedAddress.getLongitude()).get(0);
                    }

                    @Override
                    protected void onSuccess(Address address) {
                        // Only these four fields are copied, so the chosen row keeps its own name,
                        // street and coordinates.
                        selectedAddress.setSubLocality(address.getSubLocality());
                        selectedAddress.setSubAdminArea(address.getSubAdminArea());
                        selectedAddress.setAdminArea(address.getAdminArea());
                        selectedAddress.setPostalCode(address.getPostalCode());

                        if (!AddressService.isOriginOrDestinationValid(selectedAddress)) {
                            AppToast.show(getContext(), R.string.address_details_error);

                        } else {
                            Intent data = new Intent();
                            data.putExtra(AddressSearchActivity.EXTRA_ADDRESS, selectedAddress);
                            // The task finishes after a background call, and by then the fragment
                            // may be detached, so getActivity can return null and the result is
                            // dropped.
                            if (getActivity() != null) {
                                getActivity().setResult(Activity.RESULT_OK, data);
                                getActivity().finish();
                            }
                        }
                    }

                    @Override
                    protected void onError() {
                        AppToast.show(activity, "Não foi possível obter endereço.");
                    }
                }.execute();
            } else {
                final AutocompletePrediction prediction = mAdapter.getItem(position);
                final String placeId = prediction.getPlaceId();

                new ProgressDialogAsyncTask<Address>(getActivity(), "Carregando...") {
                    @Override
                    protected Address doInBackground() {
                        // Resolves the prediction's place id, always with
                        // GooglePlaceService.GOOGLE_PLACES_API_KEY rather than placeSearchKey.
                        Address result = new GoogleGeocodeService(GooglePlaceService.GOOGLE_PLACES_API_KEY, baseLatLng).findFromPlaceId(placeId);
                        // When the geocoder returns no feature name, the prediction's primary text
                        // is used so that the returned address still has a display name.
                        if (StringUtil.isNullOrEmpty(result.getFeatureName())) {
                            result.setFeatureName(prediction.getPrimaryText(null).toString());
                        }
                        return result;
                    }

                    @Override
                    protected void onSuccess(Address result) {
                        if (!AddressService.isOriginOrDestinationValid(result)) {
                            AppToast.show(getContext(), R.string.address_details_error);

                        } else {
                            Intent data = new Intent();
                            data.putExtra(AddressSearchActivity.EXTRA_ADDRESS, result);
                            if (getActivity() != null) {
                                getActivity().setResult(Activity.RESULT_OK, data);
                                getActivity().finish();
                            }
                        }
                    }

                    @Override
                    protected void onError() {
                        AppToast.show(activity, "Não foi possível obter endereço.");
                    }
                }.execute();
            }
        });

        // Without a query, the field is prefilled from the base address as "thoroughfare, number":
        // for example "Main St" and "120" give "Main St, 120", with the cursor placed at the end.
        // If the street is empty, nothing is prefilled, even when a number exists. With a query,
        // the search fields are hidden instead.
        if (StringUtil.isNullOrEmpty(foursquareQuery)) {

            Address baseAddress = getArguments() != null && getArguments().containsKey(ARG_BASE_ADDRESS) ? getArguments().getParcelable(ARG_BASE_ADDRESS) : null;
            if (baseAddress != null) {
                String address = baseAddress.getThoroughfare();
                if (!StringUtil.isNullOrEmpty(address)) {
                    if (!StringUtil.isNullOrEmpty(baseAddress.getSubThoroughfare())) {
                        address += ", " + baseAddress.getSubThoroughfare();
                    }
                    addressEditText.setText(address);
                    addressEditText.setSelection(address.length());
                }
            }

        } else {
            searchFieldsLayout.setVisibility(View.GONE);
        }

        // Sets up the list in autocomplete mode and filters it once with whatever text the prefill
        // left, since the text watcher skipped that change.
        listView.setAdapter(mAdapter);
        listView.setTextFilterEnabled(true);
        mAdapter.getFilter().filter(addressEditText.getText());

        addressEditText.requestFocus();

        return view;
    }

    /**
     * Counter of filter calls triggered by typing; it is read nowhere in this class.
     */
    private int placeAutocompleteCallCount;

    @Override
    public void onResume() {
        super.onResume();

        placeAutocompleteCallCount = 0;
    }

    /**
     * Turns a Place into an Address and returns it to the activity along the same validate, set
     * result and finish path as a list tap.
     */
    private void onPlaceSelected(Place pPlace) {
        final Place place = pPlace;
        new ProgressDialogAsyncTask<Address>(getActivity(), "Carregando...") {
            @Override
            protected Address doInBackground() {
                Address address = null;
                try {
                    // With an empty key, the place's coordinates are reverse-geocoded and the
                    // first match is used; otherwise the place id is resolved directly.
                    if (StringUtil.isNullOrEmpty(GooglePlaceService.GOOGLE_PLACES_API_KEY)) {
                        List<Address> addressList = new GoogleGeocodeService(GooglePlaceService.GOOGLE_PLACES_API_KEY, baseLatLng).findFromLocation(place.getLatLng().latitude, place.getLatLng().longitude);
                        if (!addressList.isEmpty()) {
                            address = addressList.get(0);
                        }
                    } else {
                        address = new GoogleGeocodeService(GooglePlaceService.GOOGLE_PLACES_API_KEY, baseLatLng).findFromPlaceId(place.getId());
                        // When the place name differs from the street name, for example a named
                        // venue, it replaces the feature name so the name shown is the venue's. A
                        // null name is compared as "".
                        if (!LangUtil.valueOrElse(place.getName(), "")
                                .equals(address.getThoroughfare())) {
                            address.setFeatureName(place.getName().toString());
                        }
                    }

                } catch (Exception e) {
                    // Any lookup failure is logged and leaves address null, so onSuccess falls
                    // back to building the address from the Place itself.
                    Log.d(TAG, "erro inesperado", e);
                }
                return address;
            }

            @Override
            protected void onSuccess(Address result) {
                // Fallback address: the Place's name, its full address text stored as the
                // thoroughfare, and its coordinates.
                if (result == null) {
                    result = new Address(Locale.getDefault());
                    String featureName = place.getName().toString();
                    if (!StringUtil.isNullOrEmpty(featureName)) {
                        result.setFeatureName(featureName);
                    }
                    result.setThoroughfare(place.getAddress().toString());
                    result.setLatitude(place.getLatLng().latitude);
                    result.setLongitude(place.getLatLng().longitude);
                }

                if (!AddressService.isOriginOrDestinationValid(result)) {
                    AppToast.show(getContext(), R.string.address_details_error);

                } else {
                    Intent data = new Intent();
                    data.putExtra(AddressSearchActivity.EXTRA_ADDRESS, result);
                    if (getActivity() != null) {
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns an array with the sides of a bounding box around the given point, with the given radius in meters.
     *
     * @return array with [southLatitude, westLongitude, northLatitude, eastLongitude]
     */
    private double[] getBoundingBox(final double latitude, final double longitude, final int radiusInMeters) {
        // Uses a flat approximation: a degree of latitude is a fixed number of km, and a degree of
        // longitude shrinks by cos(latitude).
        double[] boundingBox = new double[4];

        final double degreeInKm = 110.572833;
        // With radius 50,000 m: 50 / 110.574235 ≈ 0.4522 degrees of latitude each way.
        final double latitudeDelta = radiusInMeters / 1000d / 110.574235;
        // At latitude 0, 50 / 110.572833 ≈ 0.4522 degrees; at latitude 60, cos is 0.5, so 50 /
        // 55.286 ≈ 0.9044 degrees. The span grows without limit as latitude nears ±90.
        final double longitudeDelta = radiusInMeters / 1000d / (degreeInKm * Math.cos(Math.toRadians(latitude)));

        boundingBox[0] = latitude - latitudeDelta;
        boundingBox[1] = longitude - longitudeDelta;
        boundingBox[2] = latitude + latitudeDelta;
        boundingBox[3] = longitude + longitudeDelta;

        return boundingBox;
    }

    /**
     * Once the client connects, re-runs the filter with the current text so that results appear
     * without further typing.
     */
    @Override
    public void onConnected(Bundle bundle) {
        mAdapter.getFilter().filter(addressEditText.getText().toString());
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "conexão suspensa");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "falha na conexão: " + connectionResult);
    }

    /**
     * Callback for results from a Places Geo Data API query that passes the first place result
     * on to {@link #onPlaceSelected(Place)}.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // The buffer is released on both the failure and success paths; after release its
            // Place entries must not be used.
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Log.e(TAG, "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);

            // freeze() copies the place out of the buffer, so the copy stays usable in the
            // background task after the release below.
            onPlaceSelected(place.freeze());

            // Release the PlaceBuffer to prevent a memory leak
            places.release();
        }
    };
}
