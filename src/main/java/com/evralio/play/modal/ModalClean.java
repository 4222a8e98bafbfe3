package com.evralio.play.modal;

import android.app.Activity;
import android.content.Intent;

import com.evralio.play.R;
import com.evralio.play.auth.LoginActivity;
import com.evralio.play.helper.PreferenceHelper;

/** The logout question: confirming clears the saved settings and goes back to the login. */
public class ModalClean extends ModalOverlay {

    public ModalClean(Activity activity) {
        super(activity, R.string.logout_question, R.string.exit);
    }

    @Override
    protected void onOk() {
        new PreferenceHelper(activity).clearAll();
        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }
}
