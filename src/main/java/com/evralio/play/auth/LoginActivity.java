/*
 * Collects the panel address and login, stores them, and replaces itself with MainActivity.
 * Nothing is checked against the panel here, so a wrong login only shows when the next screen's
 * requests fail.
 */
package com.evralio.play.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.evralio.play.LtvApp;
import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.menu.MainActivity;

/** The launcher: panel address (optional), user and password, then the TV screen. */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        EditText server = findViewById(R.id.login_server);
        EditText user = findViewById(R.id.login_user);
        EditText password = findViewById(R.id.login_password);

        findViewById(R.id.login_enter).setOnClickListener(v -> {
            String u = user.getText().toString().trim();
            String p = password.getText().toString();
            // The user name was trimmed, so a name of only spaces counts as empty. The password
            // was not trimmed, so a password of spaces passes.
            if (u.isEmpty() || p.isEmpty()) {
                Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored before MainActivity starts, because its fragments build every request from
            // this address and the saved login.
            LtvApp.setPanelBaseUrl(server.getText().toString());
            new PreferenceHelper(this).setCredentials(u, p);
            startActivity(new Intent(this, MainActivity.class));
            // Finishing takes the login off the back stack, so Back on the TV screen does not
            // return here.
            finish();
        });
    }
}
