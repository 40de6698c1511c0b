/*
 * Checks the rules driver registration depends on, each against fixed inputs, and then drives the
 * whole form through NewDriverForm to the test server. The first three tests call BrazilUtils,
 * MaskEditTextChangedListener and AddressService directly, with no screen. The last one needs the
 * AppTestSupport rule for the app, the server and the waiting, and it reads back what the server
 * stored.
 */
package br.com.raldazo.taxifonedriver.newdriver;

import android.location.Address;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.androidservice.MyFirebaseMessagingService;
import br.com.raldazo.taxifonedriver.service.AddressService;
import br.com.raldazo.taxifonedriver.util.BrazilUtils;
import br.com.raldazo.taxifonedriver.util.MaskEditTextChangedListener;

import static br.com.raldazo.taxifonedriver.newdriver.NewDriverForm.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the registration rests on: CPF check digits, the CPF mask, which addresses the form
 * accepts, and the fields and files the server receives.
 */
@RunWith(RobolectricTestRunner.class)
public class NewDriverRulesTest {

    /**
     * Set up per test; only the registration test uses it, and the rule's setup still runs for the
     * other three.
     */
    @Rule
    public AppTestSupport support = new AppTestSupport();

    @Test
    public void cpfNeedsBothCheckDigits() {
        // Under the CPF rule, digits 1 to 9 weighted 10 down to 2 sum to 210. Since 210 mod 11 =
        // 1, a remainder below 2, the first check digit is 0. With that 0 added and weights 11
        // down to 2 the sum is 255, remainder 2, so the second digit is 11 − 2 = 9.
        assertTrue(BrazilUtils.isCPF("123.456.789-09"));  // first check digit from a remainder below 2
        assertTrue(BrazilUtils.isCPF("52998224725"));
        // Spaces and a slash must be accepted around the digits, so only the eleven digits count.
        assertTrue(BrazilUtils.isCPF(" 529 982 247/25"));
        assertFalse(BrazilUtils.isCPF("123.456.789-19"));  // first check digit wrong
        assertFalse(BrazilUtils.isCPF("123.456.789-00"));  // second check digit wrong
        assertFalse(BrazilUtils.isCPF("111.111.111-11"));  // right digits, but all the same
        // Ten digits and, below, twelve digits both fail, so the length must be exactly eleven.
        assertFalse(BrazilUtils.isCPF("123.456.789-0"));
        assertFalse(BrazilUtils.isCPF("123.456.789-091"));
        assertFalse(BrazilUtils.isCPF(""));
        // Null must give false rather than throw.
        assertFalse(BrazilUtils.isCPF(null));
    }

    @Test
    public void cpfMaskKeepsDigitsInPlace() {
        // A bare EditText is enough, because the mask works only through its text watcher.
        EditText cpf = new EditText(RuntimeEnvironment.getApplication());
        cpf.addTextChangedListener(new MaskEditTextChangedListener("###.###.###-##", cpf));
        // With eleven digits every mask slot is filled and the cursor must end after the last
        // character, at 14.
        cpf.setText("12345678909");
        assertEquals("123.456.789-09", cpf.getText().toString());
        assertEquals(14, cpf.getSelectionEnd());
        // Separators are written only up to the last digit, so four digits give one dot and
        // nothing after the 4.
        cpf.setText("1234");
        assertEquals("123.4", cpf.getText().toString());
        // A non-digit is dropped instead of taking a slot.
        cpf.append("x");
        assertEquals("123.4", cpf.getText().toString());
        // A twelfth digit has no slot and is cut off.
        cpf.setText("123456789091");
        assertEquals("123.456.789-09", cpf.getText().toString());
        // Removing positions 12 and 13, the final "09", leaves a dangling dash, which the mask
        // drops.
        cpf.getText().delete(12, 14);
        assertEquals("123.456.789", cpf.getText().toString());
        // Deleting only the dot at position 3 loses no digit, because the nine digits are laid out
        // again and the dot returns.
        cpf.getText().delete(3, 4);
        assertEquals("123.456.789", cpf.getText().toString());
    }

    @Test
    public void addressNeedsStreetCityAndPoint() {
        // Every part except the coordinates is set first, to show that a full street address alone
        // is not enough.
        Address address = new Address(new Locale("pt", "BR"));
        address.setThoroughfare("Rua Augusta");
        address.setSubThoroughfare("1500");
        address.setSubLocality("Consolação");
        address.setSubAdminArea("São Paulo");
        address.setAdminArea("SP");
        assertFalse(AddressService.isOriginOrDestinationValid(address));
        address.setLatitude(-23.5559);
        address.setLongitude(-46.6586);
        assertTrue(AddressService.isOriginOrDestinationValid(address));
        // The street and number are joined by a comma, the neighbourhood and city follow after a
        // dash, and the state comes after a second dash.
        assertEquals("Rua Augusta, 1500 - Consolação, São Paulo - SP", AddressService.formatAddress(address));

        // With neither sub-admin area nor locality there is no city. A locality alone can stand in
        // for it.
        address.setSubAdminArea(null);
        assertFalse(AddressService.isOriginOrDestinationValid(address));
        address.setLocality("São Paulo");
        assertTrue(AddressService.isOriginOrDestinationValid(address));
        // An empty street counts as missing, just as a null one does.
        address.setThoroughfare("");
        assertFalse(AddressService.isOriginOrDestinationValid(address));
        assertFalse(AddressService.isOriginOrDestinationValid(null));
    }

    @Test
    public void registrationSendsEveryFieldAfterEveryPhoto() throws Exception {
        NewDriverForm form = NewDriverForm.open(support);
        // The CPF is typed masked. It also names three of the stored photos, as checked below.
        form.fill("529.982.247-25");
        // Condutax and alvará are optional fields with their own photos, added on top of the three
        // required ones. Their typed numbers name their files.
        form.type(R.id.condutaxEditText, "CTX-77");
        form.photo(R.id.scanCondutaxButton, false, "condutax".getBytes());
        form.type(R.id.licenseEditText, "A55");
        form.photo(R.id.scanLicenseButton, true, "alvara".getBytes());
        form.activity.findViewById(R.id.okButton).performClick();
        // Waits instead of reading at once, because the answer comes from the server. A progress
        // dialog yields null and keeps the wait going.
        support.waitUntil("answer", () -> dialogMessage() != null);

        for (String name : new String[]{"compr_res_529.982.247-25", "habilitacao_529.982.247-25",
                "doc_veiculo_529.982.247-25", "condutax-CTX-77", "alvara-A55"}) {
            // Each photo must exist as a file under driver/ and the company id 0002.
            assertTrue(name, form.serverFile("driver/0002/" + name + ".jpg").isFile());
        }
        // The token must exist before the comparison, because the registration carries it.
        String token = MyFirebaseMessagingService.getFirebaseInstanceToken();
        assertNotNull(token);
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("companyId", "0002");
        expected.put("version", "100");
        expected.put("name", "Maria Silva");
        // RG and mobile reach the server as digits only, while the CPF keeps its dots and dash.
        expected.put("rg", "123456789");
        expected.put("cpf", "529.982.247-25");
        expected.put("addressStreet", "Rua Augusta");
        expected.put("addressNumber", "1500");
        expected.put("addressNeighborhood", "Consolação");
        expected.put("addressCity", "São Paulo");
        expected.put("addressState", "SP");
        // The postal code comes from the address chosen in the search, not from any typed field.
        expected.put("addressPostalCode", "01304-001");
        expected.put("email", "maria@example.com");
        expected.put("mobile", "11900000000");
        expected.put("condutax", "CTX-77");
        expected.put("alvara", "A55");
        expected.put("driverLicense", "CNH123");
        expected.put("vehicleLicense", "VEH456");
        expected.put("messagingServiceToken", token);
        // Comparing the printed maps also checks field order and that there are no extra fields.
        // Only the first registration stored is checked.
        assertEquals(expected.toString(), support.server.state().registrations().get(0).toString());
    }
}
