/*
 * Builds an editable form from the profile items in Preferences and posts the edited values to the
 * server. showProfileItems inflates one row per item, chosen by its type string (text, number,
 * switch, spinner, phone, date picker or an 11-character numeric field), and records each item
 * with its input view in profileSetsByName. save walks that map, reads each view back into a
 * string and queues a task that sends the values in a ProfileMessage. The screen closes only when
 * the server reports success, and items whose type matches no branch get no row and are not sent.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.message.ProfileMessage;
import br.com.raldazo.taxifonedriver.service.AppThemeService;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.service.RemoteService;
import br.com.raldazo.taxifonedriver.service.RemoteServiceResponse;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.taskexecutor.ProgressDialogTask;
import br.com.raldazo.taxifonedriver.util.taskexecutor.TaskExecutor;
import br.com.raldazo.taxifonedriver.valueobject.TypedPref;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileActivity extends MessageAwareActivity {
    private static final String TAG = ProfileActivity.class.getSimpleName();

    private LinearLayout itemsLayout;
    /**
     * Maps each item name to its TypedPref and the view holding its edited value; save reads only
     * from here, so a row missing from this map is never sent. When two items share a name, only
     * the later one is kept.
     */
    private Map<String, ProfileSet> profileSetsByName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        itemsLayout = findViewById(R.id.itemsLayout);
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without sending anything, so all edits on the form are dropped.
                ProfileActivity.this.finish();
            }
        });
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        showProfileItems();
    }

    private void showProfileItems() {
        // The map and the layout are both reset so that a repeated call rebuilds the form instead
        // of adding duplicate rows.
        profileSetsByName = new HashMap<>();
        itemsLayout.removeAllViews();
        // Each branch follows the same steps: inflate a row, fill its label and value, apply the
        // theme text colour, add it full width to itemsLayout, then register it in
        // profileSetsByName.
        for (final TypedPref item : Preferences.getInstance(this).getProfileItems()) {
            if ("string".equals(item.getType())) {
                View itemView = getLayoutInflater().inflate(R.layout.typed_pref_edittext, null);
                TextView labelTextView = itemView.findViewById(R.id.labelTextView);
                EditText valueEditText = itemView.findViewById(R.id.valueEditText);

                labelTextView.setText(item.getName());
                valueEditText.setText(item.getValue());
                // A light theme gets black text, any other theme white.
                setTextColor(labelTextView,
                    AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite)
                );
                setTextColor(valueEditText,
                    AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite)
                );

                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                itemsLayout.addView(itemView);

                profileSetsByName.put(item.getName(), new ProfileSet(item, valueEditText));
            } else if ("number".equals(item.getType())) {
                View itemView = getLayoutInflater().inflate(R.layout.typed_pref_edittext, null);
                TextView labelTextView = itemView.findViewById(R.id.labelTextView);
                EditText valueEditText = itemView.findViewById(R.id.valueEditText);
                // Only the keyboard is numeric; the value is still read back and sent as a string.
                valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

                labelTextView.setText(item.getName());
                valueEditText.setText(item.getValue());
                setTextColor(labelTextView,
                    AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite)
                );
                setTextColor(valueEditText,
                    AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite)
                );

                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                itemsLayout.addView(itemView);

                profileSetsByName.put(item.getName(), new ProfileSet(item, valueEditText));
            } else if ("boolean".equals(item.getType())) {
                View itemView = getLayoutInflater().inflate(R.layout.typed_pref_switch, null);
                Switch valueSwitch = itemView.findViewById(R.id.valueSwitch);

                valueSwitch.setText(item.getName());
                // Only the exact string "1" turns the switch on; any other stored value, null
                // included, shows it off, and save writes back "1" or "0".
                valueSwitch.setChecked("1".equals(item.getValue()));
                setTextColor(valueSwitch,
                    AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite)
                );

                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                itemsLayout.addView(itemView);

                // The switch carries its own label, so this row has no separate label view.
                profileSetsByName.put(item.getName(), new ProfileSet(item, valueSwitch));
            } else if ("array".equals(item.getType())) {
                View itemView = getLayoutInflater().inflate(R.layout.typed_pref_spinner, null);
                TextView labelTextView = itemView.findViewById(R.id.labelTextView);
                // The selected choice string is sent unchanged as the value.
                Spinner valueSpinner = itemView.findViewById(R.id.valueSpinner);

                labelTextView.setText(item.getName());
                // The spinner lists the item's choices and starts at item.getValue(), or at the
                // first choice when the value is not among them.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, item.getItems().toArray(new String[]{}));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                valueSpinner.setAdapter(adapter);
                valueSpinner.setSelection(Math.max(0, item.getItems().indexOf(item.getValue())));
                setTextColor(labelTextView,
                    AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite)
                );

                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                itemsLayout.addView(itemView);

                profileSetsByName.put(item.getName(), new ProfileSet(item, valueSpinner));
            } else if ("phone".equals(item.getType())) {
                View itemView = getLayoutInflater().inflate(R.layout.typed_pref_edittext, null);
                TextView labelTextView = itemView.findViewById(R.id.labelTextView);
                EditText valueEditText = itemView.findViewById(R.id.valueEditText);
                // Phone keyboard plus a watcher that formats the number while the user types; save
                // strips that formatting again.
                valueEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                valueEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

                labelTextView.setText(item.getName());
                valueEditText.setText(item.getValue());
                setTextColor(labelTextView,
                    AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite)
                );
                setTextColor(valueEditText,
                    AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite)
                );

                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                itemsLayout.addView(itemView);

                profileSetsByName.put(item.getName(), new ProfileSet(item, valueEditText));
            } else if ("date".equals(item.getType())) {
                View itemView = getLayoutInflater().inflate(R.layout.typed_pref_edittext, null);
                TextView labelTextView = itemView.findViewById(R.id.labelTextView);
                final EditText valueEditText = itemView.findViewById(R.id.valueEditText);
                // With no focus and no key listener, the text can change only through the date
                // picker that opens on click.
                valueEditText.setFocusable(false);
                valueEditText.setKeyListener(null);

                labelTextView.setText(item.getName());
                setTextColor(labelTextView,
                    AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite)
                );
                setTextColor(valueEditText,
                    AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite)
                );

                DatePickerDialog.OnDateSetListener dateDialogListener =
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // DatePicker months are zero-based
                                String date = String.format("%02d/%02d/%d", day, month + 1, year);
                                // The field shows day/month/year, e.g. day 5 with picker month 2
                                // gives "05/03/" followed by the year; save sends this field's
                                // text.
                                valueEditText.setText(date);
                                // Also writes the date into the TypedPref itself; the lookup
                                // succeeds because this item is put in the map at the end of this
                                // branch, before any click can run.
                                profileSetsByName.get(item.getName()).typedPref.setValue(date);
                            }
                        };

                valueEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker always opens on today's date, not on the date already in the
                        // field.
                        Dialog dialog = new DatePickerDialog(ProfileActivity.this, dateDialogListener,
                                Calendar.getInstance().get(Calendar.YEAR),
                                Calendar.getInstance().get(Calendar.MONTH),
                                Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                        dialog.show();
                    }
                });

                // The stored value is shown as it is, without reformatting.
                valueEditText.setText(item.getValue());

                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                itemsLayout.addView(itemView);

                profileSetsByName.put(item.getName(), new ProfileSet(item, valueEditText));
            } else if ("cpf".equals(item.getType())) {
                View itemView = getLayoutInflater().inflate(R.layout.typed_pref_edittext, null);
                TextView labelTextView = itemView.findViewById(R.id.labelTextView);
                EditText valueEditText = itemView.findViewById(R.id.valueEditText);
                valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Caps input at 11 characters on top of the numeric keyboard.
                valueEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

                labelTextView.setText(item.getName());
                valueEditText.setText(item.getValue());
                setTextColor(labelTextView,
                    AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite)
                );
                setTextColor(valueEditText,
                    AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite)
                );

                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                itemsLayout.addView(itemView);

                profileSetsByName.put(item.getName(), new ProfileSet(item, valueEditText));
            }
        }

        // Keeps the soft keyboard hidden when the form opens, even if an EditText takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void setTextColor(TextView textView, Integer color) {
        // A null colour falls back to black.
        textView.setTextColor(color != null ? color : Color.parseColor("#000000"));
    }

    private void save() {
        // Entries follow the iteration order of profileSetsByName, a HashMap, so they do not
        // follow the order of the rows on screen.
        final LinkedHashMap<String, String> items = new LinkedHashMap<>();
        for (Map.Entry<String, ProfileSet> entry : profileSetsByName.entrySet()) {
            ProfileSet profileSet = entry.getValue();
            // Stays null for a view of no handled class, and a Spinner with no selection also
            // yields null; null values go into the map as they are.
            String value = null;

            if (profileSet.valueView instanceof EditText) {
                value = ((EditText) profileSet.valueView).getText().toString();
            } else if (profileSet.valueView instanceof Switch) {
                Switch valueSwitch = (Switch) profileSet.valueView;
                value = valueSwitch.isChecked() ? "1" : "0";
            } else if (profileSet.valueView instanceof Spinner) {
                Spinner valueSpinner = (Spinner) profileSet.valueView;
                // The cast holds because the adapter is built from String choices.
                value = (String) valueSpinner.getSelectedItem();
            }

            if ("phone".equals(profileSet.typedPref.getType())) {
                if (value != null) {
                    // Keeps digits only, e.g. "(11) 98765-4321" becomes "11987654321".
                    value = value.replaceAll("\\D", "");
                }
            }

            items.put(profileSet.typedPref.getName(), value);
        }

        // All values are read from the views before queuing, so the queued task only gets the
        // finished map and builds and posts the message.
        TaskExecutor.getInstance().queue(new ProgressDialogTask<RemoteServiceResponse>(this, R.string.loading) {
            @Override
            public RemoteServiceResponse doInBackgroundOverride() {
                ProfileMessage profileMessage = new MessageBuilder(activity).createProfileMessage();
                profileMessage.getBody().setItems(items);
                return RemoteService.postMessage(profileMessage, activity);
            }

            @Override
            public void onCompleteOverride(RemoteServiceResponse remoteServiceResponse) {
                // On failure the screen stays open with the edits intact, so the driver can try
                // again.
                if (remoteServiceResponse.isSuccess()) {
                    AppToast.show(activity, R.string.profile_data_change);
                    ProfileActivity.this.finish();
                } else {
                    AppToast.show(activity, remoteServiceResponse.getErrorMessage());
                }
            }
        }, Preferences.getInstance().getHttpTotalTimeout());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                ProfileActivity.this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs a profile item with the view that edits it; save picks how to read the value by the
     * view's class and checks the item's type only to strip phone formatting.
     */
    static class ProfileSet {
        public TypedPref typedPref;
        public View valueView;

        public ProfileSet(TypedPref typedPref, View valueView) {
            this.typedPref = typedPref;
            this.valueView = valueView;
        }
    }
}
