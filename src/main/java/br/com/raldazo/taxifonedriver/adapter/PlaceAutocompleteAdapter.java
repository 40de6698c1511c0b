package br.com.raldazo.taxifonedriver.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompletePrediction;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of place autocomplete suggestions. Its filter asks the suggestions for the typed
 * text on the filter's worker thread (getAutocomplete) and shows them as two lines: the main text,
 * with the typed words in bold, and the secondary text. Empty text gives an empty list.
 */
public abstract class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {
    private static final String TAG = "PlaceAutocompleteAdapter";

    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    private List<AutocompletePrediction> resultList = new ArrayList<>();

    private Filter filter;

    public PlaceAutocompleteAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    /**
     * The suggestions for the text. Called on the filter's worker thread, so it may block.
     */
    protected abstract List<AutocompletePrediction> getAutocomplete(CharSequence constraint);

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        AutocompletePrediction item = getItem(position);
        TextView textView1 = row.findViewById(android.R.id.text1);
        TextView textView2 = row.findViewById(android.R.id.text2);
        textView1.setText(item.getPrimaryText(STYLE_BOLD));
        textView2.setText(item.getSecondaryText(STYLE_BOLD));

        return row;
    }

    /**
     * One filter for the adapter, so a new text cancels the queries not yet run for older ones.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<AutocompletePrediction> predictions = new ArrayList<>();
                    if (constraint != null && constraint.toString().trim().length() > 0) {
                        predictions = getAutocomplete(constraint);
                    }
                    FilterResults results = new FilterResults();
                    results.values = predictions;
                    results.count = predictions.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    resultList = results != null && results.values != null
                            ? (List<AutocompletePrediction>) results.values
                            : new ArrayList<>();
                    if (!resultList.isEmpty()) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    if (resultValue instanceof AutocompletePrediction) {
                        return ((AutocompletePrediction) resultValue).getPrimaryText(null);
                    }
                    return super.convertResultToString(resultValue);
                }
            };
        }
        return filter;
    }
}
