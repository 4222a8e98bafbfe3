/*
 * A PIN overlay that shows the text input and saves to PreferenceHelper only when the entry is
 * exactly four digits.
 */
package com.evralio.play.parental;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.modal.ModalOverlay;

/** Sets a new 4-digit parental PIN. */
public class ModalPinReset extends ModalOverlay {

    public ModalPinReset(Activity activity) {
        super(activity, R.string.pin_text, R.string.save);
        input.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onOk() {
        String pin = input.getText().toString();
        // matches needs the whole text to fit, so "123", "12345" and "12a4" are all refused.
        if (!pin.matches("\\d{4}")) {
            Toast.makeText(activity, R.string.pin_invalid, Toast.LENGTH_SHORT).show();
            // Returns without hiding, so the user can correct the entry in place.
            return;
        }
        new PreferenceHelper(activity).setParentalPin(pin);
        Toast.makeText(activity, R.string.pin_saved, Toast.LENGTH_SHORT).show();
        // Cleared so the next time this overlay opens, the field starts empty.
        input.setText("");
        hide();
    }
}
