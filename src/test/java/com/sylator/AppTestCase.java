package com.sylator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;



import com.sylator.main.Application;
import com.sylator.sipcore.engine.SipProfile;
import com.sylator.sipcore.service.PjSipService;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.FarEnd;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import provisioning.ProvisioningServer;

/** Runs the app under Robolectric with the provisioning stand-in on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    protected ProvisioningServer provisioning;
    private ServiceController<PjSipService> sipService;

    @Before
    public void startProvisioning() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        provisioning = new ProvisioningServer(0, Path.of("stubs/provisioning.csv")).start();
        prefs().edit().putString("provisioningUrl", "http://127.0.0.1:" + provisioning.getPort() + "/config").commit();
    }

    @After
    public void stopAll() {
        provisioning.stop();
        if (sipService != null) sipService.destroy();
        PjSipService.removeCallListener();
        SipProfile.getInstance().shutdown();
        new Endpoint().libDestroy();
    }

    protected android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("ZemSettings", Context.MODE_PRIVATE);
    }

    /** A stored account, as a login with operation code 7001 leaves it. */
    protected void storeAccount(String user) {
        prefs().edit().putBoolean("accountCreated", true).putString("sipUser", user).putString("sipPass", "secret")
                .putString("oppCode", "7001").putString("sipIp", "127.0.0.1").putString("sipPort", "5060")
                .putString("minInSec", "60").commit();
    }

    /** Plays the system: creates the SIP service that the app asked for, with the registrar answering. */
    protected void startSipService(pjsip_status_code registrarAnswer) {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null || !started.getComponent().getClassName().equals(PjSipService.class.getName())) {
            throw new AssertionError("the app did not start the SIP service");
        }
        sipService = Robolectric.buildService(PjSipService.class, started).create().startCommand(0, 1);
        FarEnd.setRegistrarAnswer(registrarAnswer);
        settle();
    }

    /** Lets the SIP stack's callbacks and the main looper run until neither has work left. */
    protected void settle() {
        for (int i = 0; i < 20; i++) {
            if (new Endpoint().libHandleEvents(2000) == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds, as work on other threads finishes. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The text of the snackbar shown under root, or null. */
    protected static String snackbarText(View root) {
        View text = root.getRootView().findViewById(com.sylator.app.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
