/*
 * Tests SignInActivity together with the provisioning server started by the base class. open()
 * builds a fresh activity each time, and fill() types the PIN, password and operation code into
 * it. Settings stay in the shared preferences across activities within a test, so a second screen
 * shows what the first one saved. The tests cover the login button's enabled rule, the
 * configuration radio group, a successful login leading to the main screen and a registration,
 * refusals that show the server's text, an unreachable server, and leaving during a load.
 */
package com.sylator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioButton;

import com.sylator.app.R;
import com.sylator.main.activity.MainActivity;
import com.sylator.main.activity.SignInActivity;
import com.sylator.main.utils.ZemSettings;
import com.sylator.sipcore.service.PjSipService;

import java.time.Duration;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The sign-in form, the configuration choice, logging in and leaving. */
public class SignInTest extends AppTestCase {

    private SignInActivity open() {
        return Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    private SignInActivity fill(String pin, String password, String code) {
        SignInActivity activity = open();
        // All three fields are typed through the window's decor view.
        type(activity.getWindow().getDecorView(), R.id.et_pin, pin);
        type(activity.getWindow().getDecorView(), R.id.et_password_pin, password);
        type(activity.getWindow().getDecorView(), R.id.et_opcode, code);
        return activity;
    }

    private boolean loginEnabled(SignInActivity activity) {
        return activity.findViewById(R.id.btn_login_pin).isEnabled();
    }

    @Test
    public void formShowsStoredValuesAndEnablesLoginOnlyWhenComplete() {
        // Values stored beforehand are shown in the form and already enable login.
        prefs().edit().putString("sipUser", "1001").putString("sipPass", "pw").putString("oppCode", "7").commit();
        SignInActivity stored = open();
        assertEquals("1001", ((android.widget.EditText) stored.findViewById(R.id.et_pin)).getText().toString());
        assertTrue(loginEnabled(stored));
        type(stored.getWindow().getDecorView(), R.id.et_pin, "");
        assertFalse(loginEnabled(stored));

        // "12", "ab", "7" enables login; a space around the PIN, a trailing space in the password
        // or a code of blanks each disables it.
        assertTrue(loginEnabled(fill("12", "ab", "7")));
        assertFalse(loginEnabled(fill(" 1 ", "ab", "7")));
        assertFalse(loginEnabled(fill("12", "a ", "7")));
        assertFalse(loginEnabled(fill("12", "ab", "  ")));
    }

    @Test
    public void configurationChoiceIsSavedAndShownAgain() {
        SignInActivity activity = open();
        // A new screen starts with the default configuration; a click on configuration 2 saves 2
        // at once, and a second screen shows that choice.
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_conf_default)).isChecked());
        activity.findViewById(R.id.radio_conf_2).performClick();
        assertEquals(2, new ZemSettings(app).getConfigurationType());
        assertFalse(((RadioButton) activity.findViewById(R.id.radio_conf_default)).isChecked());

        SignInActivity again = open();
        assertTrue(((RadioButton) again.findViewById(R.id.radio_conf_2)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.radio_conf_default)).isChecked());
    }

    @Test
    public void loginWithKnownCodeStartsSipServiceAndOpensMainScreen() throws Exception {
        SignInActivity activity = fill("1001", "secret", "7001");
        activity.findViewById(R.id.radio_conf_1).performClick();
        activity.findViewById(R.id.btn_login_pin).performClick();
        // await idles the main looper until the screen finishes, since the login answer comes from
        // another thread.
        await(activity::isFinishing);

        ZemSettings settings = new ZemSettings(app);
        assertTrue(settings.isAccountCreated());
        // These values replace what storeAccount would set: configuration 1 with code 7001 gives
        // port 5062 and 30 for minInSec.
        assertEquals("5062", settings.getSipPort());
        assertEquals("30", settings.getMinInSec());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The main screen is only checked as started; the service it asked for is then created
        // here, and the first registration uses the new port.
        startSipService(pjsip_status_code.PJSIP_SC_OK);
        assertEquals("sip:1001@127.0.0.1:5062", FarEnd.registrations().get(0));
    }

    @Test
    public void loginRefusalsShowTheServersMessage() throws Exception {
        SignInActivity activity = fill("1001", "secret", "9999");
        activity.findViewById(R.id.btn_login_pin).performClick();
        // Each refusal is waited for until a snackbar exists; code 9999 is unknown, and code 7002
        // does not offer configuration 3.
        await(() -> snackbarText(activity.getWindow().getDecorView()) != null);
        assertEquals("Unknown operation code 9999", snackbarText(activity.getWindow().getDecorView()));

        SignInActivity other = fill("1001", "secret", "7002");
        other.findViewById(R.id.radio_conf_3).performClick();
        other.findViewById(R.id.btn_login_pin).performClick();
        await(() -> snackbarText(other.getWindow().getDecorView()) != null);
        assertEquals("Configuration 3 is not offered for operation code 7002", snackbarText(other.getWindow().getDecorView()));
        // A refusal keeps the screen open and creates no account.
        assertFalse(other.isFinishing());
        assertFalse(new ZemSettings(app).isAccountCreated());
    }

    @Test
    public void unreachableServerClosesTheProgressDialog() throws Exception {
        // The server is stopped before the click, so the request fails; the test then waits for
        // the progress dialog to close while the screen stays open.
        provisioning.stop();
        SignInActivity activity = fill("1001", "secret", "7001");
        activity.findViewById(R.id.btn_login_pin).performClick();
        await(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWhileTheLoginLoadsLeavesWithoutOpeningTheMainScreen() throws Exception {
        ActivityController<SignInActivity> screen = Robolectric.buildActivity(SignInActivity.class).setup();
        android.view.View form = screen.get().getWindow().getDecorView();
        type(form, R.id.et_pin, "1001");
        type(form, R.id.et_password_pin, "secret");
        type(form, R.id.et_opcode, "7001");
        screen.get().findViewById(R.id.radio_conf_3).performClick();
        screen.get().findViewById(R.id.btn_login_pin).performClick();
        // Back is pressed while the request is loading, then the screen is destroyed; the saved
        // port 5066 from configuration 3 shows the answer still arrived, and the sleep and idle
        // let its callbacks finish without creating an account.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        await(() -> "5066".equals(new ZemSettings(app).getSipPort()));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new ZemSettings(app).isAccountCreated());
    }

    @Test
    public void backStopsTheSipServiceAndCloses() {
        storeAccount("1001");
        app.startService(new android.content.Intent(app, PjSipService.class));
        startSipService(pjsip_status_code.PJSIP_SC_OK);
        SignInActivity activity = open();
        activity.onBackPressed();
        // idleFor advances the main looper's clock by 300 ms, so work posted with a delay within
        // that span runs before the stopped service is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(PjSipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(-1, FarEnd.call("sip:2002@127.0.0.1"));
        assertTrue(activity.isFinishing());
    }
}
