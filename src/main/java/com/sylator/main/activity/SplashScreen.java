/*
 * Launch screen that routes at once, with no delay, to MainActivity when ZemSettings records a
 * created account and to SignInActivity otherwise, then finishes itself.
 */
package com.sylator.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylator.app.R;
import com.sylator.main.utils.ZemSettings;

public class SplashScreen extends Activity {

    private static int SPLASH_TIME_OUT = 1000;
    ZemSettings settings;

    void navigateNext() {
        if (settings.isAccountCreated()) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of creating a
            // second one.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
        } else {
            Intent i = new Intent(SplashScreen.this, SignInActivity.class);
            startActivity(i);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        settings = new ZemSettings(this);
        navigateNext();
    }
}
