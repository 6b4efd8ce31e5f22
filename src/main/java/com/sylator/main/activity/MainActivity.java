/*
 * Hosts the two tabs and switches between them, starts the SIP service when an account exists, and
 * carries out the account tab's menu, either with a dialog or by shutting the SIP stack down and
 * closing every activity.
 */
package com.sylator.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.sylator.app.R;
import com.sylator.dialpad.DialerFragment;
import com.sylator.main.fragment.SigninFragment;
import com.sylator.main.listener.OnMainMenuClickListener;
import com.sylator.main.utils.ZemSettings;
import com.sylator.sipcore.service.PjSipService;

/**
 * The main screen: the account tab (position 0) and the dialer (position 1) under a bottom
 * navigation. Both tabs stay added; the navigation shows one and hides the other.
 */
public class MainActivity extends AppCompatActivity implements OnMainMenuClickListener {

    private BottomNavigationView bottomNavigation;
    private Fragment accountTab;
    private Fragment dialerTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After re-creation the fragment manager restores both tabs under these tags, so they are
        // added only when none is found.
        accountTab = getSupportFragmentManager().findFragmentByTag("account");
        dialerTab = getSupportFragmentManager().findFragmentByTag("dialer");
        if (accountTab == null) {
            accountTab = new SigninFragment();
            dialerTab = new DialerFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, accountTab, "account")
                    .add(R.id.main_container, dialerTab, "dialer")
                    .commitNow();
        }
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            // Any item other than the dialer counts as the account tab.
            boolean dialer = item.getItemId() == R.id.navigation_dialer;
            getSupportFragmentManager().beginTransaction()
                    .show(dialer ? dialerTab : accountTab)
                    .hide(dialer ? accountTab : dialerTab)
                    .commitNow();
            return true;
        });
        // Opens on the dialer: selecting the item runs the listener above, which shows dialerTab
        // and hides accountTab.
        setBottomNavigationPosition(1);
        // Without a created account the SIP service is not started, so nothing registers.
        if (new ZemSettings(this).isAccountCreated()) {
            startService(new Intent(this, PjSipService.class));
        }
    }

    public void setBottomNavigationPosition(int position) {
        // Any position other than 0 picks the dialer.
        bottomNavigation.setSelectedItemId(position == 0 ? R.id.navigation_account : R.id.navigation_dialer);
    }

    private void showText(int title, int text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void showAboutUs() {
        showText(R.string.about_us, R.string.about_us_text);
    }

    @Override
    public void showPrivacyPolicy() {
        showText(R.string.privacy_policy, R.string.privacy_policy_text);
    }

    /** Stops the SIP service as leaving the sign-in screen does, and closes the app. */
    @Override
    public void quitApp() {
        stopService(new Intent(this, PjSipService.class));
        if (PjSipService.handler != null) {
            // Message 0 makes PjSipService's handler shut the SIP stack down. That shutdown does
            // nothing once the endpoint is gone, so this message and the service's own onDestroy,
            // in either order, destroy the library only once.
            Message.obtain(PjSipService.handler, 0).sendToTarget();
        }
        // Finishes this activity and every one below it in the task.
        finishAffinity();
    }
}
