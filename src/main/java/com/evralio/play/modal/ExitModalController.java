/*
 * Turns Back into a toggle for the exit question. OK finishes the hosting activity.
 */
package com.evralio.play.modal;

import android.app.Activity;

import com.evralio.play.R;

/** The exit question: Sair finishes the activity. */
public class ExitModalController extends ModalOverlay {

    public ExitModalController(Activity activity) {
        super(activity, R.string.exit_question, R.string.exit);
    }

    /**
     * A second Back while the question is showing closes it, just as Cancel does.
     */
    public void onBackPressed() {
        if (isShowing()) hide();
        else show();
    }

    @Override
    protected void onOk() { activity.finish(); }
}
