/*
 * A confirmation overlay whose OK runs the logout action supplied by the activity.
 */
package com.evralio.play.modal;

import android.app.Activity;

import com.evralio.play.R;

/** The logout question: confirming runs the activity's logout. */
public class ModalClean extends ModalOverlay {

    private final Runnable logout;

    public ModalClean(Activity activity, Runnable logout) {
        super(activity, R.string.logout_question, R.string.exit);
        this.logout = logout;
    }

    /**
     * Unlike the base onOk, this does not hide the overlay; the logout action decides what happens
     * next.
     */
    @Override
    protected void onOk() { logout.run(); }
}
