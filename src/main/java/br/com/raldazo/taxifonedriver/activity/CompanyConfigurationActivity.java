/*
 * Lets a driver link the app to a taxi company before logging in. On create it reads the fixed and
 * main company id string resources. If either is set, it fetches that company's remote properties
 * in the background, which can fill a company spinner and show the new-driver button. The OK
 * button then takes one of two paths: a token longer than five characters goes to
 * driverAuthentication against the company's service URL, and anything else goes to
 * validateCompanyAndContinue, which checks a password worked out from the company id and the day
 * of the month. Both paths end in saveCompanyAndContinue, which stores the Company and the remote
 * properties and opens LoginActivity in a cleared task. The spinner position, the parsed company
 * rows and the property values live in fields that the UI callbacks and background tasks all read.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.androidservice.MyFirebaseMessagingService;
import br.com.raldazo.taxifonedriver.entity.Company;
import br.com.raldazo.taxifonedriver.entity.SessionStatus;
import br.com.raldazo.taxifonedriver.message.LoginResponseMessage;
import br.com.raldazo.taxifonedriver.messagejob.LoginMessageJob;
import br.com.raldazo.taxifonedriver.messagejob.MessageJob;
import br.com.raldazo.taxifonedriver.messagejob.MessageJobResult;
import br.com.raldazo.taxifonedriver.service.AppThemeService;
import br.com.raldazo.taxifonedriver.service.AuthenticationService;
import br.com.raldazo.taxifonedriver.service.DriverAuthenticationResponse;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.service.RemoteServiceResponse;
import br.com.raldazo.taxifonedriver.service.TaxifoneServiceClient;
import br.com.raldazo.taxifonedriver.util.AlertDialogUtil;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.DeviceUtil;
import br.com.raldazo.taxifonedriver.util.HttpRequestResult;
import br.com.raldazo.taxifonedriver.util.ProgressDialogAsyncTask;
import br.com.raldazo.taxifonedriver.util.StringUtil;
import br.com.raldazo.taxifonedriver.util.taskexecutor.ProgressDialogTask;
import br.com.raldazo.taxifonedriver.util.taskexecutor.TaskExecutor;

import com.annimon.stream.Stream;
import com.google.gson.Gson;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CompanyConfigurationActivity extends MessageAwareActivity {

    private static final String TAG = CompanyConfigurationActivity.class.getSimpleName();

    /**
     * Intent extra key. Its value is JSON that Gson reads into LoginData to prefill the token and
     * password fields.
     */
    public static final String EXTRA_LOGIN_DATA = CompanyConfigurationActivity.class.getName() + ".EXTRA_LOGIN_DATA";

    /**
     * Raw value of the remote showDriverFormButton property. Any non-empty value makes the
     * new-driver button visible.
     */
    private String showDriverFormButton;
    /**
     * Rows of {companyId, companyName}. After showCompanyIdSpinner runs, row 0 is a placeholder
     * with an empty id, so row indexes match spinner positions.
     */
    private List<String[]> companyIdAndNameList;
    /**
     * Last position reported by the spinner listener. The registration flow uses it to look up the
     * chosen row.
     */
    private int selectedCompanyId;
    /**
     * Remote companyIdList property: entries separated by '|', each an id and a name split by ';'.
     * When it is empty the spinner gets one row built from main_company_id.
     */
    private String fixedCompanyIdListString;
    private LinearLayout driverRegistrationLayout;
    private Button newDriverAccountButton;
    private EditText companyIdEditText;
    private Spinner companyIdSpinner;
    private LinearLayout companyIdLayout;
    private EditText requesterIdEditText;
    private EditText remoteIdEditText;
    private EditText passwordEditText;
    private boolean isPropertiesDataObtained;
    /**
     * Names taken from column 1 of companyIdAndNameList. The spinner adapter and the registration
     * dialog share this array, so their positions agree with the rows.
     */
    private String[] companyNameArray;
    /**
     * Remote LinkMenu URL. A non-empty value makes the company site layout visible, and
     * showPopTaxiLink opens it.
     */
    private String PopTaxiLink;
    private Button showCompanyWebSiteButton;
    private TextView showCompanyWebSiteTextView;
    private Preferences instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_configuration_activity);

        // Remote properties are fetched only when a fixed or main company id resource is set. With
        // neither, the spinner is never filled and the id comes from the free-text field.
        if(!getString(R.string.fixed_company_id).equals("")) {
            getDataProperties();
        }else{
            if(!getString(R.string.main_company_id).equals("")) {
                getDataProperties();
            }
        }

        companyIdLayout = findViewById(R.id.companyIdLayout);
        companyIdEditText = findViewById(R.id.companyIdEditText);
        companyIdSpinner = findViewById(R.id.companyIdSpinner);
        requesterIdEditText = (EditText) findViewById(R.id.tokenEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        driverRegistrationLayout = findViewById(R.id.driverRegistrationLayout);
        newDriverAccountButton = findViewById(R.id.newDriverAccountButton);
        showCompanyWebSiteButton = findViewById(R.id.showCompanyWebSiteButton);
        showCompanyWebSiteTextView = findViewById(R.id.showCompanyWebSiteTextView);

        // Must run after the views are looked up, because it changes their visibility. The spinner
        // it hides is shown again by showCompanyIdSpinner once properties arrive.
        setupCompanyIdWithRemoteConfig();

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Hides the keyboard as soon as the typed text matches the expected password for the
            // current company. For example, company "0002" on the 15th gives "30".
            @Override
            public void afterTextChanged(Editable s) {
                String password = s.toString();
                Integer calculatedPassword = calculatePassword(getCompanyId());
                String calculatedPasswordString = calculatedPassword == null ? "" : calculatedPassword.toString();
                if (password.equals(calculatedPasswordString)) {
                    DeviceUtil.hideKeyboard(CompanyConfigurationActivity.this);
                }

            }
        });
        // Choosing any real row (position above 0) refetches properties for that company. That
        // fetch sets notUpdateSpinner, so the adapter is not rebuilt and the selection is not
        // reset. Position 0 is the placeholder and triggers nothing.
        companyIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCompanyId = position;
                if(position != -1){
                    if(position != 0) {
                        getDataProperties();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // In debuggable builds without a fixed id, the id field is prefilled with "0002" and the
        // password with the value calculatePassword gives for that id.
        if (TaxifoneDriverApplication.getInstance().isDebuggable()) {
            String companyId = this.getFixedCompanyId();
            if (StringUtil.isNullOrEmpty(companyId)) {
                companyId = "0002";
                companyIdEditText.setText("0002");
            }

            requesterIdEditText.setText("");
            passwordEditText.setText(calculatePassword(companyId).toString());

        }
        // In night mode the inputs get white backgrounds.
        if((this.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES){
            companyIdEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            companyIdSpinner.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            requesterIdEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            passwordEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }

        // A token longer than five characters uses remote driver authentication. A shorter or
        // empty token goes through the local password check.
        findViewById(R.id.okButton).setOnClickListener(v -> {
            if(requesterIdEditText.getText().toString().length() > 5){
                driverAuthentication();
            }else {
                validateCompanyAndContinue();
            }
        });
        newDriverAccountButton.setOnClickListener(v -> checkCompanyIdAndContinueDriverRegistration());

        // Only builds whose fixed_company_id resource equals one of these literals get a custom
        // site label and click action.
        if(getString(R.string.fixed_company_id).equals("0160")){
            TextView textView = findViewById(R.id.companySiteTextView);
            textView.setText("www.taxi-company.example");
            textView.setOnClickListener((v)-> {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://taxi-portal.example/app/")));
            });
        }
        if(getString(R.string.fixed_company_id).equals("0187")){
            TextView textView = findViewById(R.id.companySiteTextView);
            textView.setText("Conta SuperDigital");
            textView.setOnClickListener((v)-> {
                showPopTaxiLink();
            });
            findViewById(R.id.companySiteLayout).setVisibility(View.GONE);
        }else {
            findViewById(R.id.companySiteLayout).setVisibility(View.GONE);
        }

        String fixedCompanyId = getFixedCompanyId();
        String mainCompanyId = getMainCompanyId();
        // && binds tighter than ||, so registration is hidden when the flag is false or when both
        // the fixed and main ids are empty.
        if (!getResources().getBoolean(R.bool.has_driver_registration)
                || StringUtil.isNullOrEmpty(fixedCompanyId) && StringUtil.isNullOrEmpty(mainCompanyId)) {
            driverRegistrationLayout.setVisibility(View.GONE);
        }

        // When a LoginData JSON extra is present, it fills the token and password fields.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String loginDataJson = extras.getString(EXTRA_LOGIN_DATA);
            if (StringUtil.isNotNullOrEmpty(loginDataJson)) {
                LoginData loginData = new Gson().fromJson(loginDataJson, CompanyConfigurationActivity.LoginData.class);
                requesterIdEditText.setText(loginData.token);
                passwordEditText.setText(loginData.remoteId);
            }
        }

        if (TaxifoneDriverApplication.getInstance().isDebuggable()) {
            Log.d(TAG, "firebase instance id: " + MyFirebaseMessagingService.getFirebaseInstanceToken());
        }

        // An empty URL resource hides both the web-site button and its caption.
        String companyWebSiteUrl = getString(R.string.show_company_web_site_url);
        if (companyWebSiteUrl.isEmpty()) {
            showCompanyWebSiteButton.setVisibility(View.GONE);
            showCompanyWebSiteTextView.setVisibility(View.GONE);
        } else {
            showCompanyWebSiteButton.setText(R.string.show_company_web_site_button_text);
            showCompanyWebSiteButton.setOnClickListener((v) -> {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(companyWebSiteUrl)));
            });
            showCompanyWebSiteTextView.setText(R.string.show_company_web_site_text);
        }
    }

    /**
     * A fixed id hides the whole company id area. Otherwise the spinner starts hidden until
     * properties load, and with a main id the free-text field is hidden too, so the choice comes
     * only from the spinner.
     */
    private void setupCompanyIdWithRemoteConfig() {
        String fixedCompanyId = getFixedCompanyId();
        if(!StringUtil.isNullOrEmpty(fixedCompanyId)){
            companyIdLayout.setVisibility(View.GONE);
        }else {
            companyIdSpinner.setVisibility(View.GONE);
            String mainCompanyId = getMainCompanyId();
            if(!StringUtil.isNullOrEmpty(mainCompanyId)){
                companyIdEditText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches one company's properties behind a progress dialog. It is called on create, from the
     * spinner listener and from the retry dialog, and each call parses the body into the shared
     * fields.
     */
    private void getDataProperties(){
        new ProgressDialogAsyncTask<HttpRequestResult>(this, getString(R.string.initial_config_loading)) {
            // Set in the background when a real spinner row supplied the company id. It tells
            // onSuccess to keep the current adapter and button state.
            boolean notUpdateSpinner = false;
            @Override
            protected HttpRequestResult doInBackground() {
                try {
                    String companyId;
                    // The fixed id resource wins, then the main id, unless the spinner is visible
                    // with a row above 0. In that case the id comes from that row.
                    if (companyIdSpinner == null || companyIdSpinner.getSelectedItemPosition() <= 0 || companyIdSpinner.getVisibility() == View.GONE) {
                        if(!getString(R.string.fixed_company_id).equals("")) {
                            companyId = getString(R.string.fixed_company_id);
                        }else{
                            companyId = getString(R.string.main_company_id);
                        }
                    }else{
                        int companyIdSelected = companyIdSpinner.getSelectedItemPosition();
                        companyId = companyIdAndNameList.get(companyIdSelected)[0];
                        notUpdateSpinner = true;
                    }
                    Log.d("doInBackground", "doInBackground: " + companyId);
                    AuthenticationService authenticationService = new AuthenticationService(CompanyConfigurationActivity.this);
                    return authenticationService.requestCompanyProperties(companyId, 20000, 20000, false);
                } catch (Exception e) {
                    // Any exception makes the task return null instead of a result.
                    Log.e(TAG, errorMessage, e);
                    return null;
                }
            }

            @Override
            protected void onSuccess(HttpRequestResult result) {
                try {
                    if (result.isSuccess()) {
                        String body = result.getBody();
                        Properties properties = new Properties();
                        properties.load(new StringReader(body));

                        // Missing keys default to empty, so a company with no companyIdList gets
                        // the single main-company row, and one with no showDriverFormButton hides
                        // the button.
                        fixedCompanyIdListString = properties.getProperty("companyIdList", "");
                        showDriverFormButton = properties.getProperty("showDriverFormButton", "");
                        PopTaxiLink = properties.getProperty("LinkMenu", "");
                        if(!StringUtil.isNullOrEmpty(PopTaxiLink)){
                            findViewById(R.id.companySiteLayout).setVisibility(View.VISIBLE);
                        }
                        // checkDevMode is stored as sent, and set to "true" when the key is
                        // absent.
                        if (properties.containsKey("checkDevMode")) {
                            Preferences.getInstance(CompanyConfigurationActivity.this).setCheckDevMode(properties.getProperty("checkDevMode", "true"));
                        }else{
                            Preferences.getInstance(CompanyConfigurationActivity.this).setCheckDevMode("true");
                        }

                        showCompanyIdSpinner(notUpdateSpinner);
                        if(!notUpdateSpinner) {
                            showRegistrationButton();
                        }
                    } else {
                        // The dialog cannot be dismissed. Yes reruns the whole fetch and No closes
                        // this screen.
                        new AlertDialog.Builder(activity)
                                .setCancelable(false)
                                .setTitle(R.string.attention)
                                .setMessage(R.string.initial_config_loading_try_again)
                                .setPositiveButton(R.string.yes, (dialog, which) -> getDataProperties())
                                .setNegativeButton(R.string.no, (dialog, which) -> CompanyConfigurationActivity.this.finish())
                                .show();
                    }
                } catch (Exception e) {
                    // Any exception while reading the result, including a malformed list entry,
                    // shows the same retry dialog.
                    new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.initial_config_loading_try_again)
                            .setPositiveButton(R.string.yes, (dialog, which) -> getDataProperties())
                            .setNegativeButton(R.string.no, (dialog, which) -> CompanyConfigurationActivity.this.finish())
                            .show();
                }
            }
        }.execute();
    }

    /**
     * Rebuilds the rows and adapter unless a spinner choice caused the fetch. Example:
     * "0001;A|0002;B" becomes rows [["","Select"],["0001","A"],["0002","B"]] and names
     * ["Select","A","B"], using the select string for the placeholder.
     */
    private void showCompanyIdSpinner(boolean notUpdateSpinner) {
        if(!notUpdateSpinner) {
            if (StringUtil.isNullOrEmpty(fixedCompanyIdListString)) {
                companyIdAndNameList = new ArrayList<>();
                companyIdAndNameList.add(new String[]{getString(R.string.main_company_id), getString(R.string.app_name)});
            } else {
                companyIdAndNameList = parseCompanyIdAndNameList();
            }
            companyIdAndNameList.add(0, new String[]{"", getString(R.string.select)});
            companyNameArray = Stream.of(companyIdAndNameList).map(row -> row[1]).toArray(String[]::new);

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, companyNameArray);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            companyIdSpinner.setAdapter(spinnerArrayAdapter);
            companyIdSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Button visibility depends only on whether showDriverFormButton is non-empty.
     */
    private void showRegistrationButton(){
        if(!StringUtil.isNullOrEmpty(showDriverFormButton)){
            newDriverAccountButton.setVisibility(View.VISIBLE);
        }else{
            newDriverAccountButton.setVisibility(View.GONE);
        }
    }
    /**
     * Does nothing until a non-empty LinkMenu has been received.
     */
    public void showPopTaxiLink(){
        if(!StringUtil.isNullOrEmpty(PopTaxiLink)){
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(PopTaxiLink)));
        }
    }

    /**
     * With a fixed id, registration opens directly with a null company name. Otherwise the user
     * picks a company in the dialog.
     */
    private void checkCompanyIdAndContinueDriverRegistration() {
        String fixedCompanyId =  getFixedCompanyId();
        if (!StringUtil.isNullOrEmpty(fixedCompanyId)) {
            showNewDriverAccountScreen(fixedCompanyId, null);
        } else  {
            if(StringUtil.isNullOrEmpty(fixedCompanyIdListString)){
                if(companyIdAndNameList.get(selectedCompanyId)[0] == ""){
                    return;
                }else {
                    showCompanyDialogAndContinueDriverRegistration();
                }

            }else {
                showCompanyDialogAndContinueDriverRegistration();
            }
        }
    }

    /**
     * Opens a single-choice dialog that starts on the spinner's position. If the user taps no row,
     * or taps the placeholder, OK falls back to the spinner row when that is not the placeholder,
     * and shows the invalid-company toast when it is.
     */
    private void showCompanyDialogAndContinueDriverRegistration() {
        // An array so that the dialog lambdas can change values captured from this method.
        final String[] selectedCompany = {"", ""};
        int spinnerSelectedCompanyPosition = companyIdSpinner.getSelectedItemPosition();
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.company)
                .setSingleChoiceItems(companyNameArray, spinnerSelectedCompanyPosition, (dialog, which) -> {
                    selectedCompany[0] = companyIdAndNameList.get(which)[0];
                    selectedCompany[1] = companyIdAndNameList.get(which)[1];
                })
                .setPositiveButton("OK", (dialog, which) -> {
                    if (selectedCompany[0].equals("") && spinnerSelectedCompanyPosition != 0) {
                        selectedCompany[0] = companyIdAndNameList.get(spinnerSelectedCompanyPosition)[0];
                        selectedCompany[1] = companyIdAndNameList.get(spinnerSelectedCompanyPosition)[1];
                        showNewDriverAccountScreen(selectedCompany[0], selectedCompany[1]);
                    }else if(selectedCompany[0].equals("")) {
                        AppToast.show(this, R.string.company_invalid);
                    }else {
                        showNewDriverAccountScreen(selectedCompany[0], selectedCompany[1]);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showNewDriverAccountScreen(String companyId, String companyName) {
        startActivity(NewDriverAccountActivity.intent(companyId, companyName, this));
    }

    /**
     * Splits on '|', then each trimmed part on ';', keeping the trimmed first two fields. Example:
     * " 0001 ; A | 0002;B " gives [["0001","A"],["0002","B"]]. A part without ';' throws
     * ArrayIndexOutOfBoundsException.
     */
    private List<String[]> parseCompanyIdAndNameList() {
        String[] split = fixedCompanyIdListString.split("\\|");
        return Stream.of(split)
        .map(s -> s.trim().split(";"))
        .map(ss -> new String[] { ss[0].trim(), ss[1].trim() })
        .toList();
    }

    private String getFixedCompanyId() {
        return getString(R.string.fixed_company_id);
    }

    private String getMainCompanyId() {
        return getString(R.string.main_company_id);
    }

    /**
     * Order of choice: the fixed id, then a real spinner row, then the spinner's current row when
     * a remote list exists, then the typed text. With the placeholder selected in the third case,
     * the result is the empty id of row 0.
     */
    private String getCompanyId() {
        String fixedCompanyId = getFixedCompanyId();
        if (!StringUtil.isNullOrEmpty(fixedCompanyId)) {
            return fixedCompanyId;
        } else if(companyIdSpinner.getSelectedItemPosition()>0){
            return companyIdAndNameList.get(companyIdSpinner.getSelectedItemPosition())[0];
        }else if(!StringUtil.isNullOrEmpty(fixedCompanyIdListString)){
            return companyIdAndNameList.get(companyIdSpinner.getSelectedItemPosition())[0];
        }
        else {
            return companyIdEditText.getText().toString();
        }
    }

    /**
     * The id is parsed as a decimal int and multiplied by the day of the month of the stored
     * server time, using the default Calendar. Example: "0002" on the 15th gives 30. A non-numeric
     * or empty id returns null.
     */
    private Integer calculatePassword(String companyId) {
        try {
            int companyIdNumber = Integer.parseInt(companyId);
            Calendar calendar = Calendar.getInstance();
            long serverTimeMS = Preferences.getInstance(CompanyConfigurationActivity.this).getServerTime();
            calendar.setTime(new Date(serverTimeMS));

            return companyIdNumber * calendar.get(Calendar.DAY_OF_MONTH);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks the token, then the password, then the spinner choice, before any network work. Each
     * check stops with an alert.
     */
    private void driverAuthentication() {
        String token = requesterIdEditText.getText().toString();
        if (token.isEmpty()) {
            AlertDialogUtil.showAlert(this, getString(R.string.auth_token_required));
            return;
        }

        String password = passwordEditText.getText().toString();
        // Resets the password text to the theme's default color before validating.
        Integer defaultColor = AppThemeService.isAppThemeLight(this) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite);
        setTextColor(passwordEditText, defaultColor);
        if (password.isEmpty()) {
            AlertDialogUtil.showAlert(this, getString(R.string.auth_password_required));
            return;
        }

        // Spinner selection is required only while the spinner is visible.
        if(companyIdSpinner.getVisibility() == View.VISIBLE && companyIdSpinner.getSelectedItemPosition()<=0){
            AlertDialogUtil.showAlert(this, "É necessário selecionar o ID da Companhia.");
            return;
        }

        new ProgressDialogAsyncTask<Void>(this, getString(R.string.loading)) {
            @Override
            protected Void doInBackground() {
                try {
                    String fixedCompanyId = getString(R.string.fixed_company_id);
                    int companyIdSelected = companyIdSpinner.getSelectedItemPosition();
                    // A real spinner row wins. With no fixed id the choice falls to getCompanyId,
                    // otherwise to the fixed id.
                    String companyId = companyIdSpinner.getSelectedItemPosition()>0 ? companyIdAndNameList.get(companyIdSelected)[0] : (fixedCompanyId.equals("")) ?  getCompanyId() : fixedCompanyId;
                    // A null service URL for the company ends with the retry toast.
                    String companyUrl = TaxifoneServiceClient.fetchServiceUrl(companyId);
                    if (companyUrl != null) {
                        // LinkedHashMap keeps the request fields in insertion order.
                        Map<String, String> authTokenRequest = new LinkedHashMap<>();
                        authTokenRequest.put("companyId", companyId);
                        authTokenRequest.put("version", "100");
                        authTokenRequest.put("token", token);
                        authTokenRequest.put("password", password);

                        TaxifoneServiceClient taxifoneServiceClient = new TaxifoneServiceClient(companyUrl);
                        DriverAuthenticationResponse response = taxifoneServiceClient.driverAuthentication(authTokenRequest);

                        if (response != null) {
                            if (response.isStatusSuccess()) {
                                Company company = new Company();
                                company.setCompanyId(companyId);
                                // The company's remote id comes from the response's prefixo value.
                                company.setRemoteId(response.getPrefixo());

                                AuthenticationService authenticationService = new AuthenticationService(activity);
                                HttpRequestResult propertiesRequestResult = authenticationService.requestCompanyProperties(companyId, 20000, 20000, true);
                                if (propertiesRequestResult.isSuccess()) {
                                    String propertiesResponseText = propertiesRequestResult.getBody();
                                    Properties properties = new Properties();
                                    properties.load(new StringReader(propertiesResponseText));

                                    company.setCompanyName(properties.getProperty("companyNamePref"));
                                    company.setInstallationToken(properties.getProperty("installationTokenPref"));

                                    String middlewareUrlPrefProperty = properties.getProperty("middlewareUrlPref");
                                    List<String>  middlewareUrlList= new ArrayList<>();
                                    // middlewareUrlPref is split on commas and each URL trimmed.
                                    // If the property is missing, the split throws and the catch
                                    // below shows the retry toast.
                                    for (String middlewareUrl : middlewareUrlPrefProperty.split(",")) {
                                        middlewareUrlList.add(middlewareUrl.trim());
                                    }
                                    company.setMiddlewareUrlList(middlewareUrlList);

                                    // The web app name falls back to a default when the property
                                    // is empty, and is trimmed.
                                    company.setWebAppName(StringUtil.notEmptyOrElse(properties.getProperty("webAppNamePref"), "TaxifoneDriverServer").trim());
                                    company.setLicenseKey(properties.getProperty("licenseKeyPref"));

                                    if (!company.isRemotePreferencesValid()) {
                                        AppToast.show(activity, R.string.initial_config_invalid);
                                    } else {
                                        // Saving opens another activity, so it is posted to the UI
                                        // thread from this background method.
                                        runOnUiThread(() -> saveCompanyAndContinue(company, properties));
                                    }
                                } else {
                                    AppToast.show(activity, R.string.auth_error_try_again);
                                }

                            } else {
                                // Shows the server's error text, or a generic invalid
                                // token/password message when that text is empty.
                                String error = response.getError();
                                if (StringUtil.isNullOrEmpty(error)) {
                                    error = getString(R.string.auth_toker_or_password_invalid);
                                }
                                AppToast.show(activity, error);
                            }
                        } else {
                            AppToast.show(activity, R.string.auth_error_try_again);
                        }
                    } else {
                        AppToast.show(activity, R.string.auth_error_try_again);
                    }

                } catch (Exception e) {
                    Log.d(TAG, "erro inesperado", e);
                    AppToast.show(activity, R.string.auth_error_try_again);
                }
                return null;
            }
        }.execute();
    }

    /**
     * A null color falls back to black.
     */
    private void setTextColor(TextView textView, Integer color) {
        if (color == null) {
            color = Color.parseColor("#000000");
        }
        textView.setTextColor(color);
    }

    private void validateCompanyAndContinue() {
        if(requesterIdEditText.getText().toString().equals("65259")) {
            if(this.passwordEditText.getText().toString().equals("65259")){
                this.startActivity(HomeActivity.showGooglePlayInTest(true, this));
                this.finish();
                return;
            }
        }

        // An empty id, including the placeholder's, stops here with an alert.
        String companyId = getCompanyId();
        if (companyId.isEmpty()) {
            AlertDialogUtil.showAlert(this, getString(R.string.auth_company_id_required));
            return;
        }

        String requesterId = requesterIdEditText.getText().toString();
        if (requesterId.isEmpty()) {
            AlertDialogUtil.showAlert(this, getString(R.string.auth_token_required));
            return;
        }

        String password = passwordEditText.getText().toString();
        if (password.isEmpty()) {
            AlertDialogUtil.showAlert(this, getString(R.string.auth_password_required));
            return;
        }

        // Only an exact string match with the calculated password continues. A null result, from
        // an unparsable id, always fails.
        Integer calculatedPassword = calculatePassword(companyId);


        if(calculatedPassword != null && calculatedPassword.toString().equals(password)) {

        }else{
            AlertDialogUtil.showAlert(this, getString(R.string.auth_password_incorrect));
            return;
        }

        // The typed requester id is stored as the installation token and later compared with the
        // remote installationTokenPref.
        final Company company = new Company();
        company.setCompanyId(companyId);
        company.setInstallationToken(requesterId);
        company.setPassword(password);
        new ProgressDialogAsyncTask<HttpRequestResult>(this, getString(R.string.initial_config_loading)) {
            @Override
            protected HttpRequestResult doInBackground() {
                try {
                    AuthenticationService authenticationService = new AuthenticationService(CompanyConfigurationActivity.this);
                    HttpRequestResult result = authenticationService.requestCompanyProperties(companyId, 20000, 20000, false);
                    return result;
                } catch (Exception e) {
                    AppToast.show(CompanyConfigurationActivity.this, "Erro ao ler company properties.");
                    Log.e(TAG, "Erro ao ler company properties.", e);
                    return null;
                }
            }

            @Override
            protected void onSuccess(HttpRequestResult result) {
                try {
                    if (result.isSuccess()) {
                        String body = result.getBody();
                        Properties properties = new Properties();
                        properties.load(new StringReader(body));

                        company.setCompanyName(properties.getProperty("companyNamePref"));
                        String middlewareUrlPrefProperty = properties.getProperty("middlewareUrlPref");

                        List<String> middlewareUrlList = new ArrayList<>();
                        for (String middlewareUrl : middlewareUrlPrefProperty.split(",")) {
                            middlewareUrlList.add(middlewareUrl.trim());
                        }
                        company.setMiddlewareUrlList(middlewareUrlList);
                        String webAppName = StringUtil.notEmptyOrElse(properties.getProperty("webAppNamePref"), "TaxifoneDriverServer").trim();
                        company.setWebAppName(webAppName);
                        company.setLicenseKey(properties.getProperty("licenseKeyPref"));

                        // Invalid remote preferences or a token mismatch stop before anything is
                        // saved.
                        if (!company.isRemotePreferencesValid()) {
                            activity.runOnUiThread(() -> AppToast.show(activity, "Configurações Iniciais ausentes ou inválidas para a empresa " + companyId + "."));
                            return;
                        }

                        if (!company.getInstallationToken().equals(properties.getProperty("installationTokenPref"))) {
                            activity.runOnUiThread(() -> AppToast.show(activity, "Token inválido"));

                            return;
                        }

                        saveCompanyAndContinue(company, properties);
                    } else {
                        activity.runOnUiThread(() -> AppToast.show(CompanyConfigurationActivity.this, "Não foi possível obter Configurações Iniciais."));
                    }

                } catch (Exception e) {
                    // Parse or other failures are reported through acraHandleException and also
                    // shown as a toast.
                    TaxifoneDriverApplication.acraHandleException(new Exception("Não foi possível obter Configurações Iniciais.", e));
                    activity.runOnUiThread(() -> AppToast.show(CompanyConfigurationActivity.this, "Não foi possível obter Configurações Iniciais."));
                }
            }
        }.execute();
    }

    /**
     * Marks the session as not authenticated, stores the company, then merges the remote
     * properties into local preferences before opening the login screen.
     */
    private void saveCompanyAndContinue(Company company, Properties properties) {
        TaxifoneDriverApplication.getInstance().setSessionStatus(SessionStatus.AUTH_UNDONE);
        Preferences.getInstance(this).setCompany(company);
        Preferences.getInstance(this).updateLocalPropertiesWithRemoteProperties(properties, this);
        goToLoginActivity();
    }

    /**
     * Queues mobile registration with the preferences' total HTTP timeout. On success it stores
     * the company the same way saveCompanyAndContinue does, then starts doLogin.
     */
    private void registerMobileAndContinue(Company company) {
        TaskExecutor.getInstance().queue(new ProgressDialogTask<RemoteServiceResponse>(this, "Registrando dispositivo...") {
            @Override
            public RemoteServiceResponse doInBackgroundOverride() {
                return new AuthenticationService(activity).registerMobile(company);
            }

            @Override
            public void onCompleteOverride(RemoteServiceResponse response) {
                if (response.isSuccess()) {
                    TaxifoneDriverApplication.getInstance().setSessionStatus(SessionStatus.AUTH_UNDONE);
                    Preferences.getInstance(activity).setCompany(company);
                    doLogin();
                } else {
                    AppToast.show(activity, response.getErrorMessage());
                }
            }
        }, Preferences.getInstance().getHttpTotalTimeout());
    }

    private void goToLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task removes this screen from the back stack once login opens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
    }

    /**
     * Posts a LoginMessageJob. Its outcome arrives in onReceiveMessageJob or onMessageJobTimeout.
     */
    private void doLogin() {
        boolean usePlainPassword = true;
        LoginMessageJob loginMessageJob = new LoginMessageJob(new LoginMessageJob.Params("111", "abc", true, usePlainPassword));
        postMessageJob(loginMessageJob, getString(R.string.authenticating));
    }

    @Override
    protected void onReceiveMessageJob(MessageJob messageJob) {
        MessageJobResult messageJobResult = messageJob.getResult();
        if (messageJobResult.isSucess()) {
            AppToast.show(this, "Autenticação realizada com sucesso.");
            goToHomeActivity();

        } else if (messageJobResult.isRequestFail()) {
            AppToast.show(this, R.string.message_send_generic_error);
        } else if (messageJobResult.isResponseFail()) {
            LoginResponseMessage responseMessage = (LoginResponseMessage) messageJobResult.getResponseMessage();
            AlertDialogUtil.showAlert(this, responseMessage.getBody().getResponseError());
        }
    }

    @Override
    protected void onMessageJobTimeout(MessageJob messageJob) {
        AppToast.show(this, getString(R.string.auth_error));
    }

    private void goToHomeActivity() {
        startActivity(HomeActivity.showIntent(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the application is closing, this screen finishes as soon as it resumes.
        if (TaxifoneDriverApplication.getInstance().isClosingApp()) {
            finish();
        }
    }

    @Override
    protected boolean keepScreenOn() {
        return false;
    }

    /**
     * Gson target for EXTRA_LOGIN_DATA. The field names must match the JSON keys.
     */
    public static class LoginData {
        public String token;
        public String remoteId;
    }
}
