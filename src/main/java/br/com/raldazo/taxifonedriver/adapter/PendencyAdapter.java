/*
 * Fills the pendency list rows from the given list, reusing a recycled row when the list view
 * passes one. The QRU line is always shown, while the title, origin and destination lines are
 * hidden when their value is empty. Origin and destination are put into format strings.
 */
package br.com.raldazo.taxifonedriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.message.PendenciesMessage;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import java.util.List;

/**
 * Rows of the pendency list: the QRU and title of each offered job, with its origin and
 * destination addresses when the server sent them.
 */
public class PendencyAdapter extends BaseAdapter {
    private static final String TAG = "PendencyAdapter";

    /**
     * Held by reference, so getCount and getItem read the list as it is at each call.
     */
    private final List<PendenciesMessage.Pendency> pendencies;
    private final Context context;

    public PendencyAdapter(List<PendenciesMessage.Pendency> pendencies, Context context) {
        this.pendencies = pendencies;
        this.context = context;
    }

    @Override
    public int getCount() {
        return pendencies.size();
    }

    @Override
    public PendenciesMessage.Pendency getItem(int position) {
        return pendencies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id does not follow its pendency when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row keeps its old texts and visibility; every line is set again below, so
        // nothing from the previous pendency remains.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.pendency_list_item, parent, false);
        }
        PendenciesMessage.Pendency pendency = getItem(position);

        TextView qruTextView = row.findViewById(R.id.qruTextView);
        TextView titleTextView = row.findViewById(R.id.titleTextView);
        TextView originTextView = row.findViewById(R.id.originTextView);
        TextView destinationTextView = row.findViewById(R.id.destinationTextView);

        // A null QRU is formatted as an empty value, so this line is never hidden.
        qruTextView.setText(context.getString(R.string.pendency_item_qru, StringUtil.valueOrElse(pendency.getQru(), "")));
        // A null format shows the title as it came.
        setOptionalText(titleTextView, pendency.getTitle(), null);
        setOptionalText(originTextView, pendency.getAddressOrigin(), R.string.pendency_item_origin);
        setOptionalText(destinationTextView, pendency.getAddressDestination(), R.string.pendency_item_destination);

        return row;
    }

    /**
     * An empty value hides its line; a format resource, when given, receives the value.
     */
    private void setOptionalText(TextView textView, String value, Integer formatResId) {
        if (StringUtil.isNullOrEmpty(value)) {
            textView.setVisibility(View.GONE);
        } else {
            // formatResId is an Integer so that null can mean "no format".
            textView.setText(formatResId == null ? value : context.getString(formatResId, value));
            textView.setVisibility(View.VISIBLE);
        }
    }
}
