package br.com.raldazo.taxifonedriver.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an EditText formatted with a mask where '#' stands for a digit and every other character
 * is a literal, e.g. "###.###.###-##" turns "12345678909" into "123.456.789-09". Literals are
 * written only when a digit follows them, so deleting works naturally; digits beyond the mask are
 * dropped.
 */
public class MaskEditTextChangedListener implements TextWatcher {

    private final String mask;
    private final EditText editText;
    private boolean updating;

    public MaskEditTextChangedListener(String mask, EditText editText) {
        this.mask = mask;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (updating) {
            return;
        }
        String masked = applyMask(s.toString().replaceAll("\\D", ""));
        if (masked.equals(s.toString())) {
            return;
        }
        updating = true;
        try {
            editText.setText(masked);
            editText.setSelection(masked.length());
        } finally {
            updating = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private String applyMask(String digits) {
        StringBuilder result = new StringBuilder();
        int digitIndex = 0;
        for (int i = 0; i < mask.length() && digitIndex < digits.length(); i++) {
            char m = mask.charAt(i);
            if (m == '#') {
                result.append(digits.charAt(digitIndex++));
            } else {
                result.append(m);
            }
        }
        return result.toString();
    }
}
