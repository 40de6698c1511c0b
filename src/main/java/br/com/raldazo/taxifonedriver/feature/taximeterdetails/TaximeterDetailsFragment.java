/*
 * Passive view for the taximeter details screen: it binds the cost, distance, stopped-time and
 * tariff text views and writes into them only what the presenter passes through the
 * TaximeterDetailsContract.View methods. The presenter must be set through setPresenter before
 * onStart, which calls its start() to fill the screen. Views are looked up in onCreateView and
 * start empty, so nothing shows until the presenter writes. The back button finishes the hosting
 * activity instead of popping the fragment.
 */
package br.com.raldazo.taxifonedriver.feature.taximeterdetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.service.AppThemeService;
import br.com.raldazo.taxifonedriver.util.AppToast;

import com.google.common.base.Preconditions;

public class TaximeterDetailsFragment extends Fragment implements TaximeterDetailsContract.View {

    /**
     * Assigned by setPresenter and never null after that call. onStart uses it without a check, so
     * starting the fragment before setPresenter throws NullPointerException.
     */
    private TaximeterDetailsContract.Presenter presenter;
    private TextView costOnStartTextView;

    private TextView totalStoppedTimeTextView;

    private TextView totalDistanceFlag1TextView;
    private TextView totalDistanceFlag2TextView;

    private LinearLayout grossCostLayout;
    private TextView     grossCostTextView;

    private LinearLayout discountLayout;
    /**
     * Bound to R.id.amountBePaidTextView; discountShow writes its text.
     */
    private TextView     discountTextView;

    private TextView totalCostLabelTextView;
    private TextView totalCostTextView;

    private TextView bandeiradaTextView;
    private TextView bandeira1TextView;
    private TextView bandeira2TextView;
    private TextView valorminimoTextView;



    public static TaximeterDetailsFragment newInstance() {
        return new TaximeterDetailsFragment();
    }

    public TaximeterDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.taximeter_details_fragment, container, false);

        costOnStartTextView = root.findViewById(R.id.costOnStartTextView);
        totalStoppedTimeTextView = root.findViewById(R.id.totalStoppedTimeTextView);
        totalDistanceFlag1TextView = root.findViewById(R.id.totalDistanceFlag1TextView);
        totalDistanceFlag2TextView = root.findViewById(R.id.totalDistanceFlag2TextView);
        grossCostLayout = root.findViewById(R.id.grossCostLayout);
        grossCostTextView = root.findViewById(R.id.grossCostTextView);
        discountLayout = root.findViewById(R.id.discountLayout);
        discountTextView = root.findViewById(R.id.amountBePaidTextView);
        totalCostLabelTextView = root.findViewById(R.id.totalCostLabelTextView);
        totalCostTextView = root.findViewById(R.id.totalCostTextView);
        bandeiradaTextView = root.findViewById(R.id.bandeiradaTextView);
        bandeira1TextView = root.findViewById(R.id.bandeira1TextView);
        bandeira2TextView = root.findViewById(R.id.bandeira2TextView);
        valorminimoTextView = root.findViewById(R.id.valorminimoTextView);

        // Clearing every field means the layout's placeholder text never shows. Fields the
        // presenter does not write stay blank, for example the discount when the job has neither a
        // percent nor a value.
        costOnStartTextView.setText("");
        totalStoppedTimeTextView.setText("");
        totalDistanceFlag1TextView.setText("");
        totalDistanceFlag2TextView.setText("");
        grossCostTextView.setText("");
        discountTextView.setText("");
        totalCostLabelTextView.setText("");
        totalCostTextView.setText("");
        bandeiradaTextView.setText("");
        bandeira1TextView.setText("");
        bandeira2TextView.setText("");
        valorminimoTextView.setText("");

        root.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so the label already exists. Light themes get
        // colorPrimary and others colorWarningLight, the same choice the presenter makes for the
        // default total colour.
        final int color = AppThemeService.isAppThemeLight(getActivity())
                ? getResources().getColor(R.color.colorPrimary)
                : getResources().getColor(R.color.colorWarningLight);

        totalCostLabelTextView.setTextColor(color);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen rereads the saved taximeter data and
        // redraws all fields.
        this.presenter.start();
    }



    @Override
    public void setPresenter(TaximeterDetailsContract.Presenter presenter) {
        // A null presenter throws NullPointerException from checkNotNull instead of failing later
        // in onStart.
        this.presenter = Preconditions.checkNotNull(presenter);
    }

    @Override
    public void showMessage(String message) {
        AppToast.show(getContext(), message);
    }

    @Override
    public void costOnStartSetText(String text) {
        costOnStartTextView.setText(text);
    }

    @Override
    public void totalStoppedTimeSetText(String text) {
        totalStoppedTimeTextView.setText(text);
    }

    @Override
    public void totalDistanceFlag1SetText(String text) {
        totalDistanceFlag1TextView.setText(text);
    }

    @Override
    public void totalDistanceFlag2SetText(String text) {
        totalDistanceFlag2TextView.setText(text);
    }

    @Override
    public void grossCostShow(String text, Boolean show) {
        showField(grossCostLayout, grossCostTextView, text, show);
    }

    @Override
    public void discountShow(String text, Boolean show) {
        showField(discountLayout, discountTextView, text, show);
    }

    /**
     * A null text keeps the current text and a null show keeps the current visibility, so
     * discountShow(null, false) hides the row without clearing it. false uses GONE, which also
     * removes the space the row took.
     */
    private void showField(LinearLayout layout, TextView textView, String text, Boolean show) {
        if (text != null) {
            textView.setText(text);
        }
        if (show != null) {
            layout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void totalCostShow(String text, int textColor) {
        totalCostTextView.setText(text);
        totalCostTextView.setTextColor(textColor);
    }

    @Override
    public void bandeiradaTextView(String text) {
        bandeiradaTextView.setText(text);
    }
    @Override
    public void bandeira1TextView(String text) {
        bandeira1TextView.setText(text);
    }

    public void bandeira2TextView(String text){bandeira2TextView.setText(text);};

    @Override
    public void valorminimoTextView(String text) {
        valorminimoTextView.setText(text);
    }
}
