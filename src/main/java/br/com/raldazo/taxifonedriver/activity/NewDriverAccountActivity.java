/*
 * Runs the sign-up form a prospective driver fills in for one company, and submits it with scanned
 * document photos. Startup reads the company id from the launching Intent, fetches a place-search
 * key for the address picker, and asks for camera permission. Each document button fills a private
 * temp file, from the camera or from a gallery copy made in onActivityResult, and the shared
 * useGallery flag tells that callback which picker was used. Pressing OK validates every field and
 * photo in a fixed order. It then uploads the photos one after another, each starting the next
 * from its completion callback. The chain ends in a single registration call to the company's
 * service.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Consumer;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.androidservice.MyFirebaseMessagingService;
import br.com.raldazo.taxifonedriver.asynctask.HttpImageUploadAsyncTask;
import br.com.raldazo.taxifonedriver.service.AddressService;
import br.com.raldazo.taxifonedriver.service.GenericResponse;
import br.com.raldazo.taxifonedriver.service.PlaceSearchKeyResponse;
import br.com.raldazo.taxifonedriver.service.TaxifoneServiceClient;
import br.com.raldazo.taxifonedriver.util.AlertDialogUtil;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.BrazilUtils;
import br.com.raldazo.taxifonedriver.util.DeviceUtil;
import br.com.raldazo.taxifonedriver.util.ImageFilePath;
import br.com.raldazo.taxifonedriver.util.LangUtil;
import br.com.raldazo.taxifonedriver.util.MaskEditTextChangedListener;
import br.com.raldazo.taxifonedriver.util.ProgressDialogAsyncTask;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The activity owns all form state in instance fields. These are read in three places: by the
 * validation chain, by the upload callbacks and by the background registration task.
 */
public class NewDriverAccountActivity extends MessageAwareActivity {

    private static final String TAG = NewDriverAccountActivity.class.getSimpleName();
    /**
     * Each photo slot has its own request code so onActivityResult can route the result to the
     * right temp file. The value 1 is shared with PERMISSION_REQUEST_CAMERA, but the two arrive in
     * different callbacks, so they do not collide.
     */
    private static final int REQUEST_CODE_SCAN_LICENSE = 1;
    private static final int REQUEST_CODE_SCAN_PROOF_OF_RESIDENCE = 2;
    private static final int REQUEST_CODE_SCAN_DRIVER_LICENSE = 3;
    private static final int REQUEST_CODE_SCAN_VEHICLE_LICENSE = 4;
    /**
     * Condutax uses code 0 and is matched like the others in onActivityResult.
     */
    private static final int REQUEST_CODE_SCAN_CONDUTAX = 0;
    /**
     * Result code for AddressSearchActivity. Only a RESULT_OK reply with an Address extra is
     * handled.
     */
    private static final int REQUEST_CODE_SEARCH_ADDRESS = 5;
    private static final int REQUEST_CODE_IMAGE_GALLERY = 6;

    public static final String EXTRA_IN_COMPANY_ID = "EXTRA_IN_COMPANY_ID";
    public static final String EXTRA_IN_COMPANY_NAME = "EXTRA_IN_COMPANY_NAME";

    /**
     * Upload target is this prefix followed by the company id, so every photo of a company lands
     * in one folder.
     */
    private static final String UPLOAD_DIRECTORY = "driver/";

    /**
     * These counters are static, so they keep counting across new instances of this screen in the
     * same process. A second visit that takes one more photo shows "comprovante_residencia2.jpg".
     */
    private static int proofOfResidenceCount = 0;
    private static int driverLicenseCount = 0;
    private static int vehicleLicenseCount = 0;


    /**
     * onActivityResult only receives the request code. This flag records whether the last picker
     * launched was the gallery, which needs a copy, or the camera, which wrote straight to the
     * file.
     */
    private boolean useGallery = false;

    private static final int PERMISSION_REQUEST_CAMERA = 1;

    private String companyId;
    /**
     * Stays null until the startup fetch succeeds. It is passed as-is to AddressSearchActivity, so
     * an early tap sends a null key.
     */
    private String placeSearchKey;

    private TextView companyNameTextView;
    private EditText nameEditText;
    private EditText rgEditText;
    private EditText cpfEditText;
    private EditText addressEditText;
    private EditText mobileEditText;
    private EditText emailEditText;
    private EditText proofOfAddressEditText;
    private EditText driverLicenseEditText;
    private EditText vehicleLicenseEditText;
    private EditText condutaxEditText;
    private EditText licenseEditText;
    private TextView licenseTextView;
    private TextView condutaxTextView;

    private ImageButton scanCondutaxButton;
    private ImageButton scanLicenseButton;

    /**
     * Set only from the address search result. The address text field is display-only, and
     * validation and registration read this object instead.
     */
    private Address selectedAddress;
    /**
     * Each photo field points to a temp file under getFilesDir() created when its button is
     * pressed. Null, or a file that no longer exists, means no photo. Files are deleted once their
     * upload completes.
     */
    private File proofOfResidencePhotoFile;
    private File driverLicensePhotoFile;
    private File vehicleLicensePhotoFile;
    private File condutaxPhotoFile;
    private File licensePhotoFile;


    /**
     * Builds the launch Intent. A null or empty company name is left out, which makes onCreate
     * hide the company label.
     */
    public static Intent intent(String companyId, String companyName, Context context) {
        Intent intent = new Intent(context, NewDriverAccountActivity.class);
        intent.putExtra(EXTRA_IN_COMPANY_ID, companyId);

        if (!StringUtil.isNullOrEmpty(companyName)) {
            intent.putExtra(EXTRA_IN_COMPANY_NAME, companyName);
        }
        return intent;
    }

    @Override
    protected boolean keepScreenOn() {
        // Returns false to the MessageAwareActivity hook for this screen.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_driver_account_activity);
        // A missing or empty id shows a toast and calls finish(). finish() does not return, so the
        // rest of onCreate still runs for this instance.
        companyId = getIntent().getStringExtra(EXTRA_IN_COMPANY_ID);

        if (StringUtil.isNullOrEmpty(companyId)) {
            AppToast.show(this, R.string.invalid_company);
            finish();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        companyNameTextView = findViewById(R.id.companyNameTextView);
        nameEditText = findViewById(R.id.nameEditText);
        rgEditText = findViewById(R.id.rgEditText);
        cpfEditText = findViewById(R.id.cpfEditText);
        addressEditText = findViewById(R.id.addressEditText);
        mobileEditText = findViewById(R.id.mobileEditText);
        emailEditText = findViewById(R.id.emailEditText);
        proofOfAddressEditText = findViewById(R.id.proofOfAddressEditText);
        driverLicenseEditText = findViewById(R.id.driverLicenseEditText);
        vehicleLicenseEditText = findViewById(R.id.vehicleLicenseEditText);
        condutaxTextView = findViewById(R.id.condutaxTextView);
        condutaxEditText = findViewById(R.id.condutaxEditText);
        scanCondutaxButton = findViewById(R.id.scanCondutaxButton);
        licenseEditText = findViewById(R.id.licenseEditText);
        licenseTextView = findViewById(R.id.licenseTextView);
        scanLicenseButton = findViewById(R.id.scanLicenseButton);

        // When the fixed_company_id resource is "0220", the license label becomes "Prefixo/Alvará"
        // and the condutax label, field and button are hidden.
        if (getString(R.string.fixed_company_id).equals("0220")) {
            licenseTextView.setText("Prefixo/Alvará");
            condutaxTextView.setVisibility(View.GONE);
            condutaxEditText.setVisibility(View.GONE);
            scanCondutaxButton.setVisibility(View.GONE);
        }

        // In night mode the input fields get a forced white background; the check masks only the
        // night bits of uiMode. The proof-of-address field is not in this list.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            nameEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            rgEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            cpfEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            addressEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            mobileEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            emailEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            driverLicenseEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            vehicleLicenseEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            condutaxEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            licenseEditText.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }

        // An absent extra and an empty one are treated alike, and both hide the label.
        String companyName = getIntent().getStringExtra(EXTRA_IN_COMPANY_NAME);
        if (StringUtil.isNullOrEmpty(companyName)) {
            companyNameTextView.setVisibility(View.GONE);
        } else {
            companyNameTextView.setText(companyName);
        }

        // mask para CPF
        final MaskEditTextChangedListener cpfMask = new MaskEditTextChangedListener("###.###.###-##", cpfEditText);
        // Only onTextChanged is forwarded to the mask. The pattern has 11 # slots laid out like
        // "123.456.789-09".
        cpfEditText.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cpfMask.onTextChanged(s, start, before, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the address field opens the search screen instead of typing. The reply is
        // handled under REQUEST_CODE_SEARCH_ADDRESS.
        addressEditText.setOnClickListener(v -> {
            Intent intent = new Intent(this, AddressSearchActivity.class);
            intent.putExtra(AddressSearchActivity.EXTRA_PLACE_SEARCH_KEY, placeSearchKey);
            startActivityForResult(intent, REQUEST_CODE_SEARCH_ADDRESS);
        });

        // campo preenchido apenas pela foto
        proofOfAddressEditText.setEnabled(false);

        // mask para telefone
        mobileEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // foto comprovante de residencia
        findViewById(R.id.scanProofOfAddressButton).setOnClickListener(v -> {
            try {
                // The counter goes up on every press, even if the picker is later cancelled, so
                // the displayed name can skip numbers.
                proofOfResidenceCount++;
                // A fresh temp file is created on each press and replaces the previous reference.
                // The camera or the gallery copy will write into it.
                proofOfResidencePhotoFile = File.createTempFile("comprovante_residencia", "jpg", getFilesDir());

                // The dialog cannot be dismissed without a choice. Each button hands the same
                // request code and file to the chosen picker.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.info)
                        .setCancelable(false)
                        .setMessage("Selecione a opção.")
                        .setPositiveButton("Usar Câmera", (dialog, which) -> takePhoto(REQUEST_CODE_SCAN_PROOF_OF_RESIDENCE, proofOfResidencePhotoFile))
                        .setNegativeButton("Escolher na galeria", (dialog, which) -> getPhotoGallery(REQUEST_CODE_SCAN_PROOF_OF_RESIDENCE, proofOfResidencePhotoFile)).show();
            } catch (Exception e) {
                // Failures such as createTempFile throwing are only logged, and the slot keeps
                // whatever it had.
                Log.d(TAG, "erro inesperado");
            }
        });

        // foto habilitacao
        findViewById(R.id.scanDriverLicenseButton).setOnClickListener(v -> {
            // The driver license number must be typed before its photo can be taken.
            if (driverLicenseEditText.getText().toString().isEmpty()) {
                AlertDialogUtil.showAlert(this, R.string.fill_field_qualification);
            } else {
                try {
                    driverLicensePhotoFile = File.createTempFile("habilitacao", "jpg", getFilesDir());
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.info)
                            .setCancelable(false)
                            .setMessage("Selecione a opção.")
                            .setPositiveButton("Usar Câmera", (dialog, which) -> takePhoto(REQUEST_CODE_SCAN_DRIVER_LICENSE, driverLicensePhotoFile))
                            .setNegativeButton("Escolher na galeria", (dialog, which) -> getPhotoGallery(REQUEST_CODE_SCAN_DRIVER_LICENSE, driverLicensePhotoFile)).show();
                } catch (Exception e) {
                    Log.d(TAG, "erro inesperado");
                }
            }
        });

        // foto documento do veiculo
        findViewById(R.id.scanvehicleLicenseButton).setOnClickListener(v -> {
            // Same rule for the vehicle document: no number, no photo.
            if (vehicleLicenseEditText.getText().toString().isEmpty()) {
                AlertDialogUtil.showAlert(this, R.string.fill_field_vehicle_document);
            } else {
                try {
                    vehicleLicensePhotoFile = File.createTempFile("documento_veiculo", "jpg", getFilesDir());

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.info)
                            .setCancelable(false)
                            .setMessage("Selecione a opção.")
                            .setPositiveButton("Usar Câmera", (dialog, which) -> takePhoto(REQUEST_CODE_SCAN_VEHICLE_LICENSE, vehicleLicensePhotoFile))
                            .setNegativeButton("Escolher na galeria", (dialog, which) -> getPhotoGallery(REQUEST_CODE_SCAN_VEHICLE_LICENSE, vehicleLicensePhotoFile)).show();
                } catch (Exception e) {
                    Log.d(TAG, "erro inesperado");
                }
            }
        });

        // condutax
        findViewById(R.id.scanCondutaxButton).setOnClickListener(v -> {
            // The condutax photo needs a typed number, subject to the company-id rule on the next
            // line.
            String condutaxString = condutaxEditText.getText().toString();
            // The alert fires when the field is empty and the id is "0212", or empty and the id is
            // not "0220". With id "0220" an empty field still opens the picker, though that button
            // is hidden for that id.
            if (condutaxString.isEmpty() && getString(R.string.fixed_company_id).equals("0212") || condutaxString.isEmpty() && !getString(R.string.fixed_company_id).equals("0220")) {
                AlertDialogUtil.showAlert(this, R.string.fill_field_condutax_field);
            } else {
                try {
                    condutaxPhotoFile = File.createTempFile("condutax", "jpg", getFilesDir());
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.info)
                            .setCancelable(false)
                            .setMessage("Selecione a opção.")
                            .setPositiveButton("Usar Câmera", (dialog, which) -> takePhoto(REQUEST_CODE_SCAN_CONDUTAX, condutaxPhotoFile))
                            .setNegativeButton("Escolher na galeria", (dialog, which) -> getPhotoGallery(REQUEST_CODE_SCAN_CONDUTAX, condutaxPhotoFile)).show();
                } catch (Exception e) {
                    Log.d(TAG, "erro inesperado");
                }
            }
        });

        // alvara ou license (depende de cada empresa)
        findViewById(R.id.scanLicenseButton).setOnClickListener(v -> {
            String licenseString = licenseEditText.getText().toString();
            {
                // No id can equal both "0212" and "0220", so for every id an empty license field
                // shows the alert and blocks the picker.
                if (licenseString.isEmpty() && !getString(R.string.fixed_company_id).equals("0212") || licenseString.isEmpty() && !getString(R.string.fixed_company_id).equals("0220")) {
                    AlertDialogUtil.showAlert(this, R.string.fill_field_license_field);
                } else {
                    try {
                        licensePhotoFile = File.createTempFile("license", "jpg", getFilesDir());
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.info)
                                .setCancelable(false)
                                .setMessage("Selecione a opção.")
                                .setPositiveButton("Usar Câmera", (dialog, which) -> takePhoto(REQUEST_CODE_SCAN_LICENSE, licensePhotoFile))
                                .setNegativeButton("Escolher na galeria", (dialog, which) -> getPhotoGallery(REQUEST_CODE_SCAN_LICENSE, licensePhotoFile)).show();
                    } catch (Exception e) {
                        Log.d(TAG, "erro inesperado");
                    }
                }
            }
        });

        // ok
        findViewById(R.id.okButton).setOnClickListener(v -> validateAndContinue());

        // Debug builds prefill most text fields with sample data. Address, document photos, driver
        // license, condutax and license are still left for the tester.
        if (TaxifoneDriverApplication.getInstance().isDebuggable()) {
            nameEditText.setText("Motorista Teste");
            rgEditText.setText("12.345.678-9");
            vehicleLicenseEditText.setText("12345");
            cpfEditText.setText("123.456.789-09");
            mobileEditText.setText("11900000000");
            emailEditText.setText("motorista@example.com");
        }


        // Asked on every creation. A denial ends the activity through onRequestPermissionsResult
        // or the rationale dialog.
        requestCameraPermission();

        // Fetches the place-search key in the background behind a progress dialog, resolving the
        // company's service URL first.
        new ProgressDialogAsyncTask<PlaceSearchKeyResponse>(this) {
            @Override
            protected PlaceSearchKeyResponse doInBackground() {
                try {
                    String serviceUrl = TaxifoneServiceClient.fetchServiceUrl(companyId);
                    TaxifoneServiceClient client = new TaxifoneServiceClient(serviceUrl);
                    return client.getPlaceSearchKey(companyId);
                } catch (Exception e) {
                    // errorMessage comes from ProgressDialogAsyncTask. The method falls through to
                    // return null.
                    Log.e(TAG, errorMessage, e);
                }
                return null;
            }

            @Override
            protected void onSuccess(PlaceSearchKeyResponse response) {
                try {
                    // A null response from a failed fetch throws here, lands in the catch, and
                    // shows the same toast as a failure status.
                    if (response.isStatusSuccess()) {
                        placeSearchKey = response.getKey();
                    } else {
                        AppToast.show(NewDriverAccountActivity.this, R.string.new_driver_unable_to_fetch_config);
                    }
                } catch (Exception e) {
                    AppToast.show(NewDriverAccountActivity.this, R.string.new_driver_unable_to_fetch_config);
                }
            }
        }.execute();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Focus returns to the name field on every resume, including after camera or gallery
        // screens close.
        nameEditText.requestFocus();

    }

    // request para permissão de acesso a câmera
    private void requestCameraPermission() {
        // Runtime permissions exist from API 23. Below that, the camera permission is granted at
        // install and nothing happens here.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, OK re-enters this method to request again and Cancel
                // closes the screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.attention)
                            .setMessage(getString(R.string.msssage_enable_camera_1) + getString(R.string.msssage_enable_camera_1))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> requestCameraPermission())
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // An empty result array, which happens when the request is interrupted, is treated as
            // a denial and also closes the screen.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    // iniciar camera
    private void takePhoto(int requestCode, File imgFile) {
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Cleared before launching, so onActivityResult knows the file was written by the camera
        // and needs no copy.
        useGallery = false;
        try {

            // Exposes the temp file through the app's FileProvider, whose authority is the package
            // name plus ".provider". The camera app writes the full image there.
            Uri uri = FileProvider.getUriForFile(NewDriverAccountActivity.this, getApplicationContext().getPackageName() + ".provider", imgFile);

            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The result Intent is not read for camera captures, because the image is already in
            // imgFile.
            startActivityForResult(photoIntent, requestCode);

        } catch (Exception e) {
            // getUriForFile throws when the file is outside the provider's configured paths. The
            // user then gets a toast and no camera starts.
            Log.d(TAG, "erro inesperado", e);
            AppToast.show(this, R.string.could_not_get_photo);
        }
    }

    // iniciar galeria
    public void getPhotoGallery(int requestCode, File imgFile) {
        Intent photoGalleryIntent = new Intent();
        // Set before launching, so the result handler copies the picked image into imgFile.
        useGallery = true;
        try {
            Uri uri = FileProvider.getUriForFile(NewDriverAccountActivity.this, getApplicationContext().getPackageName() + ".provider", imgFile);
            photoGalleryIntent.setType("image/*");
            photoGalleryIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            photoGalleryIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            photoGalleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(photoGalleryIntent, "Selecionar imagem"), requestCode);

        } catch (Exception e) {
            Log.d(TAG, "erro inesperado", e);
        }
    }

    /**
     * Copies source into dest byte for byte. FileOutputStream truncates dest first, so the temp
     * file holds only the picked image.
     */
    private static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            // Reads 1024 bytes at a time. The loop ends when read returns -1 at end of file.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            // The streams are closed in finally, so a failed read or write still releases them
            // before the IOException reaches the caller.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The five photo branches follow one pattern. On OK a gallery pick is copied into the
        // slot's file, while a camera shot is already in place and only gets a toast. Any other
        // result code drops the file reference.
        if (requestCode == REQUEST_CODE_SCAN_PROOF_OF_RESIDENCE) {
            if (resultCode == RESULT_OK) {
                // Gallery picks are copied into the slot's temp file, so the upload code always
                // reads from the same file whether the camera or the gallery was used. A failed
                // copy is printed and leaves the slot with no photo, as a cancel does.
                if (useGallery) {
                    Uri selectedImageUri = data.getData();
                    // ImageFilePath turns the content Uri into a filesystem path, which
                    // copyFileUsingStream needs as a File.
                    String tempPath = (ImageFilePath.getPath(getApplicationContext(), selectedImageUri));
                    String destPath = proofOfResidencePhotoFile.toString();
                    // The label is set before the copy. If the copy fails, the field shows a name
                    // while the file reference is null, and validation still rejects the slot.
                    proofOfAddressEditText.setText("comprovante_residencia" + proofOfResidenceCount + ".jpg");
                    Log.d(TAG, "pathSrc foto: " + tempPath);
                    Log.d(TAG, "pathDest foto: " + destPath);
                    try {
                        copyFileUsingStream(new File(tempPath), new File(destPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        proofOfResidencePhotoFile = null;
                    }

                } else {
                    AppToast.show(this, R.string.get_photo_success);
                    proofOfAddressEditText.setText("comprovante_residencia" + proofOfResidenceCount + ".jpg");
                }
                // Reset only on success. The next takePhoto or getPhotoGallery sets it again
                // anyway.
                useGallery = false;
            } else {
                // A cancel clears both the file and the label, so validation asks for this photo
                // again.
                proofOfResidencePhotoFile = null;
                proofOfAddressEditText.setText("");
            }
        } else if (requestCode == REQUEST_CODE_SCAN_DRIVER_LICENSE) {
            if (resultCode == RESULT_OK) {
                if (useGallery) {
                    Uri selectedImageUri = data.getData();
                    String tempPath = (ImageFilePath.getPath(getApplicationContext(), selectedImageUri));
                    String destPath = driverLicensePhotoFile.toString();
                    Log.d(TAG, "pathSrc foto: " + tempPath);
                    Log.d(TAG, "pathDest foto: " + destPath);
                    try {
                        copyFileUsingStream(new File(tempPath), new File(destPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        driverLicensePhotoFile = null;
                    }
                } else {
                    AppToast.show(this, R.string.get_photo_success);
                }
                useGallery = false;
            } else {
                // The driver license slot has no label field, so only the file reference is
                // cleared.
                driverLicensePhotoFile = null;
            }
        } else if (requestCode == REQUEST_CODE_SCAN_VEHICLE_LICENSE) {
            if (resultCode == RESULT_OK) {
                if (useGallery) {
                    Uri selectedImageUri = data.getData();
                    String tempPath = (ImageFilePath.getPath(getApplicationContext(), selectedImageUri));
                    String destPath = vehicleLicensePhotoFile.toString();
                    Log.d(TAG, "pathSrc foto: " + tempPath);
                    Log.d(TAG, "pathDest foto: " + destPath);
                    try {
                        copyFileUsingStream(new File(tempPath), new File(destPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        vehicleLicensePhotoFile = null;
                    }
                } else {
                    AppToast.show(this, R.string.get_photo_success);
                }
                useGallery = false;
            } else {
                vehicleLicensePhotoFile = null;
            }
        } else if (requestCode == REQUEST_CODE_SCAN_CONDUTAX) {
            if (resultCode == RESULT_OK) {
                if (useGallery) {
                    Uri selectedImageUri = data.getData();
                    String tempPath = (ImageFilePath.getPath(getApplicationContext(), selectedImageUri));
                    String destPath = condutaxPhotoFile.toString();
                    Log.d(TAG, "pathSrc foto: " + tempPath);
                    Log.d(TAG, "pathDest foto: " + destPath);
                    try {
                        copyFileUsingStream(new File(tempPath), new File(destPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        condutaxPhotoFile = null;
                    }
                } else {
                    AppToast.show(this, R.string.get_photo_success);
                }
                useGallery = false;
            } else {
                condutaxPhotoFile = null;
            }
        } else if (requestCode == REQUEST_CODE_SCAN_LICENSE) {
            if (resultCode == RESULT_OK) {
                if (useGallery) {
                    Uri selectedImageUri = data.getData();
                    String tempPath = (ImageFilePath.getPath(getApplicationContext(), selectedImageUri));
                    String destPath = licensePhotoFile.toString();
                    Log.d(TAG, "pathSrc foto: " + tempPath);
                    Log.d(TAG, "pathDest foto: " + destPath);
                    try {
                        copyFileUsingStream(new File(tempPath), new File(destPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        licensePhotoFile = null;
                    }
                } else {
                    AppToast.show(this, R.string.get_photo_success);
                }
                useGallery = false;
            } else {
                licensePhotoFile = null;
            }
        } else if (requestCode == REQUEST_CODE_SEARCH_ADDRESS && resultCode == RESULT_OK) {
            // The Address arrives as an extra under AddressSearchActivity.EXTRA_ADDRESS and is
            // kept whole. Registration sends its individual fields.
            selectedAddress = (Address) data.getExtras().get(AddressSearchActivity.EXTRA_ADDRESS);
            String addressString = AddressService.formatAddress(selectedAddress);
            addressEditText.setText(addressString);
        }


    }

    // envia a foto para o servidor, se o arquivo existir
    private void processAndSendPhoto(File imagefile, String directory, final String uploadFileName, String caption, Consumer<Boolean> onComplete, Consumer<Throwable> onError) {

        // A null or deleted file shows a toast and calls neither callback, so any upload chain
        // stops here.
        if (imagefile != null && imagefile.exists()) {
            // The builder's caption is the progress text. onComplete receives the upload's success
            // flag, and onError receives an exception.
            new HttpImageUploadAsyncTask.Builder(NewDriverAccountActivity.this, caption)
                    .setImageFile(imagefile)
                    .setUploadDirectory(directory)
                    .setUploadFileName(uploadFileName)
                    .setOnCompleteCallback(onComplete)
                    .setOnErrorCallback(onError)
                    .execute();
        } else {
            AppToast.show(NewDriverAccountActivity.this, R.string.image_not_found);
        }
    }

    private void validateAndContinue() {

        // The keyboard is hidden first so the alert dialog is not covered.
        DeviceUtil.hideKeyboard(this);

        // Checks run in form order, and only the first failing check shows an alert. Fields must
        // all pass before any upload starts.
        if (nameEditText.getText().toString().isEmpty()) {
            AlertDialogUtil.showAlert(this, R.string.name_field_required);
        } else if (getRg().isEmpty()) {
            AlertDialogUtil.showAlert(this, R.string.rg_field_required);
        } else {
            String cpf = cpfEditText.getText().toString();
            if (cpf.isEmpty()) {
                AlertDialogUtil.showAlert(this, R.string.cpf_field_required);
            } else if (!BrazilUtils.isCPF(cpf)) {
                AlertDialogUtil.showAlert(this, R.string.invalid_cpf_number);
            } else {
                if (selectedAddress == null) {
                    AlertDialogUtil.showAlert(this, R.string.address_field_required);
                } else {
                    if (mobileEditText.getText().toString().isEmpty()) {
                        AlertDialogUtil.showAlert(this, R.string.cellular_field_required);
                    } else {
                        if (emailEditText.getText().toString().isEmpty()) {
                            AlertDialogUtil.showAlert(this, R.string.email_field_required);
                        } else {
                            // Photo checks use exists() as well as null. A file already deleted by
                            // an earlier upload counts as missing and must be taken again.
                            if (proofOfResidencePhotoFile == null || !proofOfResidencePhotoFile.exists()) {
                                AlertDialogUtil.showAlert(this, R.string.proof_Address_field_required);
                            } else if (driverLicenseEditText.getText().toString().isEmpty()) {
                                AlertDialogUtil.showAlert(this, R.string.qualification_field_required);
                            } else if (driverLicensePhotoFile == null || !driverLicensePhotoFile.exists()) {
                                AlertDialogUtil.showAlert(this, R.string.take_picture_qualification);
                            } else if (vehicleLicenseEditText.getText().toString().isEmpty()) {
                                AlertDialogUtil.showAlert(this, R.string.vehicle_document_field_required);
                            } else if (vehicleLicensePhotoFile == null || !vehicleLicensePhotoFile.exists()) {
                                AlertDialogUtil.showAlert(this, R.string.take_picture_vehicle_document);
                            } else {
                                // Condutax is required only when the boolean resource says so.
                                // Otherwise a condutax photo, if taken, is still uploaded later.
                                if (getResources().getBoolean(R.bool.driver_registration_condutax_required)) {
                                    if (condutaxEditText.getText().toString().isEmpty()) {
                                        AlertDialogUtil.showAlert(this, R.string.condutax_field_required);
                                        return;
                                    }
                                    if (condutaxPhotoFile == null || !condutaxPhotoFile.exists()) {
                                        AlertDialogUtil.showAlert(this, R.string.take_picture_condutax);
                                        return;
                                    }
                                }
                                // The license number is required only for company id "0212". Its
                                // photo is never required.
                                if (licenseEditText.getText().toString().isEmpty() && getString(R.string.fixed_company_id).equals("0212")) {
                                    AlertDialogUtil.showAlert(this, R.string.license_field_required);
                                    return;
                                }
                                // Starts the upload chain. Each step triggers the next from its
                                // completion callback, ending in doDriverRegistration.
                                uploadProofOfResidencePhoto();
                            }
                        }
                    }
                }
            }
        }
    }

    private void uploadProofOfResidencePhoto() {
        String message = getString(R.string.could_not_send_proof_residence);
        // Uploaded under a name built from the masked CPF text, e.g.
        // "compr_res_123.456.789-09.jpg".
        processAndSendPhoto(proofOfResidencePhotoFile,
                UPLOAD_DIRECTORY + companyId,
                "compr_res_" + cpfEditText.getText().toString() + ".jpg",
                getString(R.string.send_proof_residence),
                success -> {
                    // The temp file is deleted whether or not the upload succeeded. After a false
                    // result the user must retake this photo before OK passes validation again.
                    proofOfResidencePhotoFile.delete();
                    // Only success moves on to the driver license photo. A false result stops the
                    // chain with a toast.
                    if (success) {
                        uploadDriverLicensePhoto();
                    } else {
                        AppToast.show(this, message);
                    }
                },
                error -> AppToast.show(this, String.format("%s: %s", message, error instanceof HttpImageUploadAsyncTask.UploadException ? error.getMessage() : LangUtil.createThrowableSummary(error))));
    }

    /**
     * Same step for the driver license photo, named "habilitacao_" plus the CPF. Its failure
     * message is a literal instead of a string resource.
     */
    private void uploadDriverLicensePhoto() {
        String message = "Não foi possível enviar Habilitação";
        processAndSendPhoto(driverLicensePhotoFile,
                UPLOAD_DIRECTORY + companyId,
                "habilitacao_" + cpfEditText.getText().toString() + ".jpg",
                "Enviando Habilitação",
                success -> {
                    // On the error callback the file is not deleted, so pressing OK again retries
                    // with the same photo.
                    driverLicensePhotoFile.delete();
                    if (success) {
                        uploadVehicleLicensePhoto();
                    } else {
                        AppToast.show(this, message);
                    }
                },
                error -> AppToast.show(this, String.format("%s: %s", message, error instanceof HttpImageUploadAsyncTask.UploadException ? error.getMessage() : LangUtil.createThrowableSummary(error))));
    }

    /**
     * Vehicle document step, named "doc_veiculo_" plus the CPF. It leads into the optional
     * condutax step.
     */
    private void uploadVehicleLicensePhoto() {
        String message = getString(R.string.could_not_send_vehicle_document);
        processAndSendPhoto(vehicleLicensePhotoFile,
                UPLOAD_DIRECTORY + companyId,
                "doc_veiculo_" + cpfEditText.getText().toString() + ".jpg",
                getString(R.string.send_vehicle_document),
                success -> {
                    vehicleLicensePhotoFile.delete();
                    if (success) {
                        uploadCondutaxPhoto();
                    } else {
                        AppToast.show(this, message);
                    }
                },
                error -> AppToast.show(this, String.format("%s: %s", message, error instanceof HttpImageUploadAsyncTask.UploadException ? error.getMessage() : LangUtil.createThrowableSummary(error))));
    }

    private void uploadCondutaxPhoto() {
        String message = getString(R.string.could_not_send_condutax);
        // With no condutax photo the step is skipped and the chain goes straight to the license
        // photo.
        if (condutaxPhotoFile == null || !condutaxPhotoFile.exists()) {
            uploadLicensePhoto();
        } else {
            // The condutax upload is named by the typed condutax number, not the CPF, e.g.
            // "condutax-" followed by that number.
            processAndSendPhoto(condutaxPhotoFile,
                    UPLOAD_DIRECTORY + companyId,
                    "condutax-" + condutaxEditText.getText().toString() + ".jpg",
                    getString(R.string.sending_condutax),
                    success -> {
                        condutaxPhotoFile.delete();
                        if (success) {
                            uploadLicensePhoto();
                        } else {
                            AppToast.show(this, message);
                        }
                    },
                    error -> AppToast.show(this, String.format("%s: %s", message, error instanceof HttpImageUploadAsyncTask.UploadException ? error.getMessage() : LangUtil.createThrowableSummary(error))));
        }
    }

    private void uploadLicensePhoto() {
        String message = getString(R.string.could_not_send_license);
        // The license photo is optional. Without it the chain goes straight to registration.
        if (licensePhotoFile == null || !licensePhotoFile.exists()) {
            doDriverRegistration();
        } else {
            processAndSendPhoto(licensePhotoFile,
                    UPLOAD_DIRECTORY + companyId,
                    "alvara-" + licenseEditText.getText().toString() + ".jpg",
                    getString(R.string.send_license),
                    success -> {
                        licensePhotoFile.delete();
                        if (success) {
                            doDriverRegistration();
                        } else {
                            AppToast.show(this, message);
                        }
                    },
                    error -> AppToast.show(this, String.format("%s: %s", message, error instanceof HttpImageUploadAsyncTask.UploadException ? error.getMessage() : LangUtil.createThrowableSummary(error))));
        }
    }

    /**
     * Final step: sends the form to the company's service in the background and shows the outcome
     * in a dialog.
     */
    private void doDriverRegistration() {
        new ProgressDialogAsyncTask<GenericResponse>(this, getString(R.string.loading)) {
            @Override
            protected GenericResponse doInBackground() {
                try {
                    String serviceURL = TaxifoneServiceClient.fetchServiceUrl(companyId);
                    // A null service URL is reported by toast and falls through to return null.
                    // onSuccess then does nothing.
                    if (serviceURL != null) {
                        TaxifoneServiceClient client = new TaxifoneServiceClient(serviceURL);
                        // LinkedHashMap keeps the fields in the order they are put. The "version"
                        // value is a fixed string.
                        Map<String, String> map = new LinkedHashMap<>();
                        map.put("companyId", companyId);
                        map.put("version", "100");
                        map.put("name", nameEditText.getText().toString());
                        // The RG goes out digits-only, e.g. "12.345.678-9" becomes "123456789",
                        // while the CPF keeps its mask.
                        map.put("rg", getRg());
                        map.put("cpf", cpfEditText.getText().toString());
                        map.put("addressStreet", selectedAddress.getThoroughfare());
                        map.put("addressNumber", selectedAddress.getSubThoroughfare());
                        map.put("addressNeighborhood", selectedAddress.getSubLocality());
                        map.put("addressCity", selectedAddress.getSubAdminArea());
                        map.put("addressState", selectedAddress.getAdminArea());
                        map.put("addressPostalCode", selectedAddress.getPostalCode());
                        map.put("email", emailEditText.getText().toString());
                        // The mobile number is stripped to digits, e.g. "(11) 90000-0000" becomes
                        // "11900000000".
                        map.put("mobile", mobileEditText.getText().toString().replaceAll("\\D", ""));
                        map.put("condutax", condutaxEditText.getText().toString());
                        map.put("alvara", licenseEditText.getText().toString());
                        map.put("driverLicense", driverLicenseEditText.getText().toString());
                        map.put("vehicleLicense", vehicleLicenseEditText.getText().toString());
                        // The messaging token is sent so the service can push messages to this
                        // device.
                        map.put("messagingServiceToken", MyFirebaseMessagingService.getFirebaseInstanceToken());
                        return client.driverRegistration(map);
                    } else {
                        AppToast.show(NewDriverAccountActivity.this, R.string.could_not_get_server_address);
                    }
                } catch (Exception e) {
                    // Any exception becomes a toast with a short summary, and the method returns
                    // null, so onSuccess exits without a dialog.
                    AppToast.show(NewDriverAccountActivity.this, getString(R.string.error) + LangUtil.createThrowableSummary(e));
                    Log.d(TAG, "erro inesperado", e);
                }
                return null;
            }

            @Override
            protected void onSuccess(GenericResponse response) {
                // A null means the failure was already reported in doInBackground.
                if (response == null) {
                    return;
                }
                if (response.isStatusSuccess()) {
                    // On success, the server's message is shown and OK closes the sign-up screen.
                    new AlertDialog.Builder(NewDriverAccountActivity.this)
                            .setTitle(R.string.attention)
                            .setCancelable(false)
                            .setMessage(response.getMsg())
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                            .show();

                } else {
                    // On failure, the server's error is shown, or a generic message when it is
                    // absent. The screen stays open so the user can correct and resend.
                    new AlertDialog.Builder(NewDriverAccountActivity.this)
                            .setTitle(R.string.attention)
                            .setCancelable(false)
                            .setMessage(StringUtil.valueOrElse(response.getError(),
                                    getString(R.string.unable_to_register)))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        }.execute();
    }


    private String getRg() {
        // Strips every non-digit, so the RG mask the user types does not matter to validation or
        // to the server.
        return rgEditText.getText().toString().replaceAll("\\D", "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow closes the screen. Other items go to the superclass.
        switch (id) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
