/*
 * A notice with a single button. That button uses the default onOk, which only closes the overlay.
 */
package com.evralio.play.modal;

import android.app.Activity;

import com.evralio.play.R;

/** The VIP notice: its text and a button that closes it. */
public class ModalVip extends ModalOverlay {

    public ModalVip(Activity activity) {
        super(activity, R.string.vip_text, R.string.close);
        hideCancel();
    }
}
