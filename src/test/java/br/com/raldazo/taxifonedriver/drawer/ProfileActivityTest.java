/*
 * Robolectric test of the profile screen opened from the drawer. It checks that each of the seven
 * items is shown with the widget and input type of its kind, edits every item, saves, and checks
 * the values the server then holds for the company and prefix, keyed by label.
 */
package br.com.raldazo.taxifonedriver.drawer;

import android.app.DatePickerDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.ProfileActivity;

import static br.com.raldazo.taxifonedriver.drawer.DrawerScreens.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The profile opened from the home drawer: items by type, edits sent to and kept by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Rule
    public AppTestSupport app = new AppTestSupport();

    @After
    public void closeScreens() {
        DrawerScreens.closeAll();
    }

    @Test
    public void itemsShowByTypeAndEditsAreKeptByTheServer() {
        ProfileActivity screen = DrawerScreens.openFromDrawer(app, R.string.home_drawer_profile, ProfileActivity.class);
        LinearLayout rows = screen.findViewById(R.id.itemsLayout);
        // Seven rows in server order: nickname, vehicle year, pets switch, vehicle type spinner,
        // phone, licence date and CPF; the indexes below rely on it.
        assertEquals(7, rows.getChildCount());
        EditText nickname = value(rows, 0);
        EditText year = value(rows, 1);
        Switch pets = rows.getChildAt(2).findViewById(R.id.valueSwitch);
        Spinner vehicle = rows.getChildAt(3).findViewById(R.id.valueSpinner);
        EditText phone = value(rows, 4);
        EditText licence = value(rows, 5);
        EditText cpf = value(rows, 6);
        assertEquals("Apelido", ((TextView) rows.getChildAt(0).findViewById(R.id.labelTextView)).getText().toString());
        assertEquals("2020", year.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, year.getInputType());
        assertEquals("Aceita animais", pets.getText().toString());
        assertFalse(pets.isChecked());
        assertEquals(3, vehicle.getCount());
        assertEquals("Hatch", vehicle.getSelectedItem());
        assertEquals(InputType.TYPE_CLASS_PHONE, phone.getInputType());
        // The licence field can't be typed into; a tap opens a date picker instead.
        assertFalse(licence.isFocusableInTouchMode());
        assertEquals(InputType.TYPE_CLASS_NUMBER, cpf.getInputType());

        nickname.setText("Zé do Táxi");
        year.setText("2021");
        pets.setChecked(true);
        vehicle.setSelection(2);
        phone.setText("(11) 98765-4321");
        licence.performClick();
        DatePickerDialog picker = shownDialog(DatePickerDialog.class);
        // DatePicker months start at 0, so 4 is May, shown as 09/05/2031.
        picker.updateDate(2031, 4, 9);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        app.waitUntil("date picked", () -> "09/05/2031".equals(licence.getText().toString()));
        // Twelve digits are typed, while the server is expected to keep the first eleven.
        cpf.setText("123456789012");
        screen.findViewById(R.id.saveButton).performClick();

        // Saving finishes the screen once the server has answered.
        app.waitUntil("saved", screen::isFinishing);
        assertEquals(screen.getString(R.string.profile_data_change), ShadowToast.getTextOfLatestToast());
        Map<String, String> expected = new HashMap<>();
        expected.put("Apelido", "Zé do Táxi");
        expected.put("Ano do veículo", "2021");
        // The checked switch is stored as "1".
        expected.put("Aceita animais", "1");
        // Selection 2 is the third of the three vehicle types.
        expected.put("Tipo de veículo", "Minivan");
        // Only the phone's digits reach the server, with no mask.
        expected.put("Celular", "11987654321");
        expected.put("Validade da CNH", "09/05/2031");
        expected.put("CPF", "12345678901");
        assertEquals(expected, app.server.state().profileItems(AppTestSupport.COMPANY_ID, AppTestSupport.PREFIX));
    }

    private static EditText value(LinearLayout rows, int index) {
        // Returns null for a row without a text field, such as the switch or spinner rows.
        return rows.getChildAt(index).findViewById(R.id.valueEditText);
    }
}
