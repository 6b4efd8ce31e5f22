/*
 * Drives MainActivity with a stored account: openMain builds and sets up the activity, then
 * fulfills the SIP service start the activity requested and lets the registrar accept. tab() finds
 * a fragment by its tag ("account" or "dialer") and returns its view, and
 * setBottomNavigationPosition(0) brings the account tab forward. Logging in again from the account
 * tab is checked through the far end's registrations, and leaving during a login through RxJava's
 * global error handler. The menu helpers locate the popup's list among the window manager's views,
 * because a popup is not part of the activity's own view tree.
 */
package com.sylator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sylator.app.R;
import com.sylator.dialpad.CallActivity;
import com.sylator.main.activity.MainActivity;
import com.sylator.main.utils.ZemSettings;
import com.sylator.sipcore.service.PjSipService;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The main screen, logging in again from the account tab, the menu, and dialing a number. */
public class MainScreenTest extends AppTestCase {

    /**
     * Kept so a test can drive the activity's lifecycle, as when it destroys the screen mid-login.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    /**
     * startSipService must follow setup, since it expects the activity to have asked for the
     * service already.
     */
    private MainActivity openMain() {
        storeAccount("1001");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        startSipService(pjsip_status_code.PJSIP_SC_OK);
        return main;
    }

    private View tab(String tag) {
        // Throws a NullPointerException if no fragment has the tag.
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void loginFromAccountTabSwitchesToDialerAndRegistersAgain() throws Exception {
        openMain();
        // At start the dialer is shown and the account tab is not.
        assertTrue(tab("account").getVisibility() != View.VISIBLE && tab("dialer").isShown());
        main.setBottomNavigationPosition(0);
        View account = tab("account");
        assertTrue(account.isShown());
        type(account, R.id.et_pin, "2002");
        account.findViewById(R.id.radio_conf_2).performClick();
        account.findViewById(R.id.btn_login_pin).performClick();
        // await keeps idling the main looper while the provisioning request completes on another
        // thread; settle then lets the new registration go out.
        await(() -> tab("dialer").isShown());
        settle();
        // The newest registration is checked, as the first one belongs to the stored account 1001;
        // port 5064 is what choosing configuration 2 leads to.
        assertEquals("sip:2002@127.0.0.1:5064", FarEnd.registrations().get(FarEnd.registrations().size() - 1));
    }

    @Test
    public void leavingWhileTheLoginLoadsIgnoresItsLateAnswer() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Errors RxJava cannot deliver go to this handler instead of being thrown; reset restores
        // the default before the assertion so other tests are not affected, and an empty list
        // prints as "[]".
        RxJavaPlugins.setErrorHandler(crashes::add);
        openMain();
        main.setBottomNavigationPosition(0);
        tab("account").findViewById(R.id.radio_conf_2).performClick();
        tab("account").findViewById(R.id.btn_login_pin).performClick();
        ShadowDialog.getLatestDialog().cancel();
        screen.pause().stop().destroy();
        // The saved port 5064 shows the late answer has arrived; the sleep and a final idle give
        // any remaining callbacks time to run against the destroyed screen.
        await(() -> "5064".equals(new ZemSettings(app).getSipPort()));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        RxJavaPlugins.reset();
        assertEquals("[]", crashes.toString());
    }

    /** Clicks the account tab's menu button, then the item at position in the popup. */
    private void chooseMenuItem(int position) {
        main.setBottomNavigationPosition(0);
        tab("account").findViewById(R.id.btn_menu).performClick();
        settle();
        WindowManager windows = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
        ListView list = null;
        // When more than one window holds a list, the last one scanned wins.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (findList(view) != null) list = findList(view);
        }
        // Throws a NullPointerException if no window holds a list.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        settle();
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView in child order, or null.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private String dialogText() {
        // Reads the message view of the newest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void menuShowsAboutAndPrivacyAndQuits() {
        openMain();
        // Item 0 shows the about text, item 1 the privacy text, and item 2 quits: the screen
        // finishes, PjSipService is stopped, and the far end's next call gets -1.
        chooseMenuItem(0);
        assertEquals(main.getString(R.string.about_us_text), dialogText());
        chooseMenuItem(1);
        assertEquals(main.getString(R.string.privacy_policy_text), dialogText());
        chooseMenuItem(2);
        assertTrue(main.isFinishing());
        assertEquals(PjSipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(-1, FarEnd.call("sip:3003@127.0.0.1"));
    }

    @Test
    public void dialerOpensCallScreenWithTheNumberUnlessEmpty() {
        openMain();
        View dialer = tab("dialer");
        // A number of blanks starts nothing, so no activity intent is queued.
        type(dialer, R.id.dialer_number, "  ");
        dialer.findViewById(R.id.dialer_call).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        type(dialer, R.id.dialer_number, "2002");
        dialer.findViewById(R.id.dialer_call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("2002", call.getStringExtra("DialedNumber"));
    }
}
