package br.com.raldazo.taxifonedriver.newdriver;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.AddressSearchActivity;
import br.com.raldazo.taxifonedriver.activity.NewDriverAccountActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Works the new-driver form as a driver does: typing, the address search screen, photos from the
 * camera or the gallery (the test plays the other app and writes the image) and OK.
 */
final class NewDriverForm {

    final AppTestSupport support;
    final NewDriverAccountActivity activity;

    private NewDriverForm(AppTestSupport support, NewDriverAccountActivity activity) {
        this.support = support;
        this.activity = activity;
    }

    /** The form opened with the intent, camera allowed, once its company configuration has arrived. */
    static NewDriverForm open(AppTestSupport support, Intent intent) throws Exception {
        shadowOf(support.app).grantPermissions(Manifest.permission.CAMERA);
        NewDriverForm form = new NewDriverForm(support, support.start(NewDriverAccountActivity.class, intent));
        support.waitUntil("company configuration", () -> !ShadowDialog.getLatestDialog().isShowing());
        return form;
    }

    static NewDriverForm open(AppTestSupport support) throws Exception {
        return open(support, NewDriverAccountActivity.intent("0002", "Taxi Demo", support.app));
    }

    /** Types the text one key at a time. */
    void type(int id, String text) {
        EditText editText = activity.findViewById(id);
        editText.setText("");
        for (char c : text.toCharArray()) {
            editText.append(String.valueOf(c));
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the address field; the search screen it asks for. */
    AddressSearchActivity openAddressSearch() {
        activity.findViewById(R.id.addressEditText).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return support.start(AddressSearchActivity.class, intent);
    }

    /** Types in the search screen and waits for the suggestions the text brings. */
    ListView search(AddressSearchActivity search, String text) {
        ListView listView = search.findViewById(R.id.listView);
        boolean[] published = {false};
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                published[0] = true;
            }
        };
        listView.getAdapter().registerDataSetObserver(observer);
        ((EditText) search.findViewById(R.id.addressEditText)).setText(text);
        support.waitUntil("suggestions for " + text, () -> published[0] && listView.getAdapter().getCount() > 0);
        listView.getAdapter().unregisterDataSetObserver(observer);
        return listView;
    }

    /** Hands the search screen's result back to the form, as Android does when it closes. */
    void returnFrom(AddressSearchActivity search) {
        ShadowActivity shadow = shadowOf(search);
        shadowOf(activity).receiveResult(search.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Searches the text and picks the first suggestion. */
    void chooseAddress(String text) {
        AddressSearchActivity search = openAddressSearch();
        search(search, text).performItemClick(null, 0, 0);
        support.waitUntil("address chosen", search::isFinishing);
        returnFrom(search);
    }

    /** Taps a document button, chooses camera or gallery, and returns the image the other app gave. */
    void photo(int buttonId, boolean camera, byte[] image) throws Exception {
        activity.findViewById(buttonId).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(camera ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = null;
        if (camera) {
            // the camera writes into the file the FileProvider URI names (path "files" = getFilesDir())
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.write(new File(activity.getFilesDir(), output.getLastPathSegment()).toPath(), image);
        } else {
            File picked = File.createTempFile("gallery", ".jpg", activity.getCacheDir());
            if (image == null) {
                picked.delete();
            } else {
                Files.write(picked.toPath(), image);
            }
            result = new Intent().setData(Uri.fromFile(picked));
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** Every field and the three required photos. */
    void fill(String cpf) throws Exception {
        type(R.id.nameEditText, "Maria Silva");
        type(R.id.rgEditText, "12.345.678-9");
        type(R.id.cpfEditText, cpf);
        chooseAddress("Augusta");
        type(R.id.mobileEditText, "(11) 90000-0000");
        type(R.id.emailEditText, "maria@example.com");
        type(R.id.driverLicenseEditText, "CNH123");
        type(R.id.vehicleLicenseEditText, "VEH456");
        photo(R.id.scanProofOfAddressButton, true, "proof".getBytes());
        photo(R.id.scanDriverLicenseButton, false, "cnh".getBytes());
        photo(R.id.scanvehicleLicenseButton, false, "vehicle".getBytes());
    }

    /** Taps OK and returns the message of the alert it shows. */
    String ok() {
        activity.findViewById(R.id.okButton).performClick();
        idle();
        return dialogMessage();
    }

    /** The message of the latest alert dialog (null for a progress dialog). */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** The file the server kept under its work directory. */
    File serverFile(String path) {
        return new File(support.server.workDir(), path);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
