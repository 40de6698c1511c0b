/*
 * Drives the new-driver registration screens under Robolectric and checks both what the user sees
 * and what the local server kept. AppTestSupport starts activities, waits on conditions and runs a
 * server that records uploaded files and registrations. NewDriverForm fills the registration form,
 * opens the address search and feeds its result back to the form. Tests fill fields, press the
 * buttons and then assert on dialogs, toasts, activity finishing, server files and registrations.
 * Background work is awaited with support.waitUntil or NewDriverForm.idle before any assertion on
 * its outcome.
 */
package br.com.raldazo.taxifonedriver.newdriver;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.places.AutocompletePrediction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.file.Files;
import java.util.Map;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.AddressSearchActivity;
import br.com.raldazo.taxifonedriver.activity.CompanyConfigurationActivity;
import br.com.raldazo.taxifonedriver.activity.NewDriverAccountActivity;

import static br.com.raldazo.taxifonedriver.newdriver.NewDriverForm.dialogMessage;
import static br.com.raldazo.taxifonedriver.newdriver.NewDriverForm.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The new-driver jobs from the company setup screen to the registration kept by the replacement
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewDriverAccountJobsTest {

    /**
     * Supplies the app, the local server and the helpers for starting activities and waiting on
     * conditions.
     */
    @Rule
    public AppTestSupport support = new AppTestSupport();

    /**
     * With the default empty main_company_id and fixed_company_id the setup screen never loads the
     * properties and hides the registration section; a build sets one of them. This plays the
     * build whose main company is 0002.
     */
    @Implements(Resources.class)
    public static class MainCompany0002 extends ShadowResources {
        /**
         * The Resources instance being shadowed, used to reach the real getText.
         */
        @RealObject
        Resources real;

        @Implementation
        protected CharSequence getText(int id) {
            // Only main_company_id is replaced. Every other id goes to the real Resources code
            // through the @Direct reflector, so the call does not come back into this shadow.
            return id == R.string.main_company_id ? "0002" : reflector(RealResources.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface RealResources {
            @Direct
            CharSequence getText(int id);
        }
    }

    @Test
    @Config(shadows = MainCompany0002.class)
    public void newDriverButtonOpensTheFormForTheChosenCompany() throws Exception {
        // With the shadowed company id the setup screen loads the company properties, and the
        // button appears only after that load, hence the wait.
        CompanyConfigurationActivity setup = support.start(CompanyConfigurationActivity.class, new Intent(support.app, CompanyConfigurationActivity.class));
        View button = setup.findViewById(R.id.newDriverAccountButton);
        support.waitUntil("new-driver button", button::isShown);

        button.performClick();
        idle();
        AlertDialog companies = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = companies.getListView();
        // The dialog lists companies by name; picking position 1 and confirming starts the form
        // with that company's id, 0002.
        assertEquals("Taxi Demo", list.getAdapter().getItem(1));
        assertEquals("Radio Taxi Exemplo", list.getAdapter().getItem(2));
        list.performItemClick(null, 1, 1);
        companies.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = support.nextStartedActivity();
        assertEquals("0002", intent.getStringExtra(NewDriverAccountActivity.EXTRA_IN_COMPANY_ID));

        NewDriverForm form = NewDriverForm.open(support, intent);
        assertEquals("Taxi Demo", form.text(R.id.companyNameTextView));
        // the company's own search key went to the address search
        assertEquals("PSK-0002-DEMO", form.openAddressSearch().getIntent().getStringExtra(AddressSearchActivity.EXTRA_PLACE_SEARCH_KEY));

        // An empty company id makes the form finish at once with the invalid_company toast.
        NewDriverAccountActivity noCompany = support.start(NewDriverAccountActivity.class, NewDriverAccountActivity.intent("", null, support.app));
        assertTrue(noCompany.isFinishing());
        assertTrue(ShadowToast.showedToast(support.app.getString(R.string.invalid_company)));
    }

    @Test
    public void cpfIsMaskedAndMissingFieldsAreRefusedInOrder() throws Exception {
        NewDriverForm form = NewDriverForm.open(support);
        // Eleven typed digits get the CPF mask, 123.456.789-09. The field is then cleared so the
        // order checks below start with it empty.
        form.type(R.id.cpfEditText, "12345678909");
        assertEquals("123.456.789-09", form.text(R.id.cpfEditText));
        form.type(R.id.cpfEditText, "");

        // Each ok() returns the message for the first field still missing, so filling fields one
        // by one pins the order in which they are checked.
        assertEquals(text(R.string.name_field_required), form.ok());
        form.type(R.id.nameEditText, "Maria Silva");
        // An RG made only of punctuation counts as empty.
        form.type(R.id.rgEditText, "-.");
        assertEquals(text(R.string.rg_field_required), form.ok());
        form.type(R.id.rgEditText, "12.345.678-9");
        assertEquals(text(R.string.cpf_field_required), form.ok());
        form.type(R.id.cpfEditText, "12345678908");
        // 12345678908 has a wrong check digit and is refused as invalid, while 12345678909 passes.
        assertEquals(text(R.string.invalid_cpf_number), form.ok());
        form.type(R.id.cpfEditText, "12345678909");
        assertEquals(text(R.string.address_field_required), form.ok());
        form.chooseAddress("Paulista");
        assertEquals(text(R.string.cellular_field_required), form.ok());
        form.type(R.id.mobileEditText, "11900000000");
        assertEquals(text(R.string.email_field_required), form.ok());
        form.type(R.id.emailEditText, "maria@example.com");
        assertEquals(text(R.string.proof_Address_field_required), form.ok());
        form.photo(R.id.scanProofOfAddressButton, true, new byte[]{1});
        assertEquals(text(R.string.qualification_field_required), form.ok());
        form.type(R.id.driverLicenseEditText, "CNH123");
        assertEquals(text(R.string.take_picture_qualification), form.ok());
        form.photo(R.id.scanDriverLicenseButton, true, new byte[]{2});
        assertEquals(text(R.string.vehicle_document_field_required), form.ok());
        form.type(R.id.vehicleLicenseEditText, "VEH456");
        assertEquals(text(R.string.take_picture_vehicle_document), form.ok());
        form.photo(R.id.scanvehicleLicenseButton, false, null); // a gallery file that can't be read
        // An unreadable gallery file leaves the vehicle document photo missing, so the same
        // message comes back.
        assertEquals(text(R.string.take_picture_vehicle_document), form.ok());
        // None of the refused attempts reached the server.
        assertTrue(support.server.state().registrations().isEmpty());
    }

    @Test
    public void addressSearchListsMatchesAndReturnsTheFullAddress() throws Exception {
        NewDriverForm form = NewDriverForm.open(support);
        AddressSearchActivity search = form.openAddressSearch();
        ListView list = form.search(search, "Rua");
        // "Rua" matches five suggestions, and "augusta" typed in lower case matches one.
        assertEquals(5, list.getAdapter().getCount());
        list = form.search(search, "augusta");
        assertEquals(1, list.getAdapter().getCount());
        AutocompletePrediction augusta = (AutocompletePrediction) list.getAdapter().getItem(0);
        assertEquals("Rua Augusta, 1500", augusta.getPrimaryText(null).toString());
        assertEquals("Consolação, São Paulo - SP", augusta.getSecondaryText(null).toString());
        list.performItemClick(null, 0, 0);
        support.waitUntil("address returned", search::isFinishing);
        form.returnFrom(search);
        // The chosen address is written as the primary text, then " - ", then the secondary text.
        assertEquals("Rua Augusta, 1500 - Consolação, São Paulo - SP", form.text(R.id.addressEditText));

        // a highway outside any city: no city, refused by the rules
        AddressSearchActivity again = form.openAddressSearch();
        list = form.search(again, "Imigrantes");
        // The secondary text is the state alone; picking it shows address_details_error as a toast
        // and leaves the search open instead of returning.
        assertEquals("SP", ((AutocompletePrediction) list.getAdapter().getItem(0)).getSecondaryText(null).toString());
        list.performItemClick(null, 0, 0);
        String error = text(R.string.address_details_error);
        support.waitUntil("details error", () -> ShadowToast.showedToast(error));
        assertFalse(again.isFinishing());
    }

    @Test
    public void leavingTheSearchWhileTheAddressIsLookedUp() throws Exception {
        NewDriverForm form = NewDriverForm.open(support);
        form.activity.findViewById(R.id.addressEditText).performClick();
        ActivityController<AddressSearchActivity> search = Robolectric.buildActivity(AddressSearchActivity.class,
                shadowOf(form.activity).getNextStartedActivityForResult().intent).setup();
        form.search(search.get(), "augusta").performItemClick(null, 0, 0);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The search activity is destroyed while the lookup behind the loading dialog is still
        // running; the test passes once that dialog closes afterwards.
        search.pause().stop().destroy();
        support.waitUntil("lookup done", () -> !loading.isShowing());
    }

    @Test
    public void photosAreUploadedThenTheRegistrationIsSentAndAnswered() throws Exception {
        NewDriverForm form = NewDriverForm.open(support);
        // fill completes the required fields with the given CPF and photos whose bytes the server
        // should receive.
        form.fill("529.982.247-25");
        // The proof-of-address field shows a generated file name with a number in it.
        assertTrue(form.text(R.id.proofOfAddressEditText).matches("comprovante_residencia\\d+\\.jpg"));

        form.activity.findViewById(R.id.okButton).performClick();
        support.waitUntil("answer", () -> dialogMessage() != null);
        // The answer text comes from the server and names the driver.
        assertEquals("Cadastro recebido, Maria Silva. A central entrará em contato.", dialogMessage());
        // Each photo is stored under driver/<company id>/ with a prefix for its kind and the CPF
        // as typed, mask included.
        assertArrayEquals("proof".getBytes(), Files.readAllBytes(form.serverFile("driver/0002/compr_res_529.982.247-25.jpg").toPath()));
        assertArrayEquals("cnh".getBytes(), Files.readAllBytes(form.serverFile("driver/0002/habilitacao_529.982.247-25.jpg").toPath()));
        assertArrayEquals("vehicle".getBytes(), Files.readAllBytes(form.serverFile("driver/0002/doc_veiculo_529.982.247-25.jpg").toPath()));
        Map<String, String> registration = support.server.state().registrations().get(0);
        assertEquals("529.982.247-25", registration.get("cpf"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the answer dialog closes the form.
        assertTrue(form.activity.isFinishing());

        // the same CPF again: the server's refusal is shown and the form stays open
        NewDriverForm second = NewDriverForm.open(support);
        second.fill("529.982.247-25");
        second.activity.findViewById(R.id.okButton).performClick();
        // A repeated CPF is refused by the server, its message is shown as sent, and no second
        // registration is kept.
        support.waitUntil("refusal", () -> "CPF já cadastrado".equals(dialogMessage()));
        assertEquals(1, support.server.state().registrations().size());
        assertFalse(second.activity.isFinishing());
    }

    @Test
    public void aFailedUploadStopsTheChainWithItsMessage() throws Exception {
        NewDriverForm form = NewDriverForm.open(support);
        form.fill("123.456.789-09");
        // a slash in the condutax number makes a file name the server refuses
        form.type(R.id.condutaxEditText, "12/34");
        form.photo(R.id.scanCondutaxButton, true, "condutax".getBytes());
        form.type(R.id.licenseEditText, "A55");
        form.photo(R.id.scanLicenseButton, true, "alvara".getBytes());

        form.activity.findViewById(R.id.okButton).performClick();
        // The toast joins the step's own message, the server refusal text and the HTTP status.
        String expected = text(R.string.could_not_send_condutax) + ": " + text(R.string.upload_server_refused) + " (HTTP 400)";
        support.waitUntil("upload error", () -> ShadowToast.showedToast(expected));
        // Uploads run one after another and stop at the first failure. The vehicle document was
        // stored before the condutax upload failed, while neither the license photo nor the
        // registration was sent.
        assertTrue(form.serverFile("driver/0002/doc_veiculo_123.456.789-09.jpg").exists());
        assertFalse(form.serverFile("driver/0002/alvara-A55.jpg").exists());
        assertTrue(support.server.state().registrations().isEmpty());
    }

    /**
     * Reads a string resource from the app, so expected messages follow the resource text.
     */
    private String text(int resId) {
        return support.app.getString(resId);
    }
}
