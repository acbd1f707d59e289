/*
 * Shows one email field filled from the stored preference. Each time the screen pauses, the
 * trimmed text is saved both to the preferences and to the app info file.
 */
package com.jalvibex.library.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.jalvibex.library.AppInfoFileHandler;
import com.jalvibex.library.JalvibexEnvironment;

/**
 * The library's settings: the reporter email that reports are sent with.
 */
public class SettingsActivity extends Activity {

    private EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEmail = new EditText(this);
        mEmail.setHint("Email");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Needs JalvibexEnvironment initialized before this activity opens.
        mEmail.setText(JalvibexEnvironment.getInstance().getPreferences().getLastEmail());
        setContentView(mEmail);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Trimming keeps leading and trailing spaces out of both the preferences and the file.
        String email = mEmail.getText().toString().trim();
        JalvibexEnvironment environment = JalvibexEnvironment.getInstance();
        environment.getPreferences().putLastEmail(email);
        AppInfoFileHandler.updateEmailInFile(environment, email);
    }
}
