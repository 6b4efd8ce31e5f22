/*
 * Covers the SIP side of the app: the account tab's registration colour, an outgoing call's states
 * and timer, an incoming call that opens the call screen, and messages sent straight to the
 * service's handler. startService stores an account, asks the app for PjSipService and creates it
 * with the registrar accepting. The far end in FarEnd scripts each remote action, and settle()
 * runs after each one so SIP callbacks and main-looper work finish before the checks.
 */
package com.sylator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylator.app.R;
import com.sylator.dialpad.CallActivity;
import com.sylator.dialpad.DialerFragment;
import com.sylator.main.activity.MainActivity;
import com.sylator.sipcore.engine.SipProfile;
import com.sylator.sipcore.service.PjSipService;

import java.time.Duration;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;

/** Registration status, placing and receiving a call on the SIP side, and the SIP service's messages. */
public class SipServiceTest extends AppTestCase {

    private void startService() {
        storeAccount("1001");
        app.startService(new Intent(app, PjSipService.class));
        startSipService(pjsip_status_code.PJSIP_SC_OK);
    }

    @Test
    public void registrationStateColoursTheAccountTab() {
        storeAccount("1001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setBottomNavigationPosition(0);
        // The icon is looked up after switching to the account tab and before the service starts,
        // so the colour change comes from the registration.
        ImageView icon = main.findViewById(R.id.regStatus);
        startSipService(pjsip_status_code.PJSIP_SC_OK);
        assertEquals(ContextCompat.getColor(app, R.color.reg_ok), ((PorterDuffColorFilter) icon.getColorFilter()).getColor());

        // The registrar now answers 403, and a SIP_RECONNECT message to the dialer's handler makes
        // the app register again, which must turn the icon to the failure colour.
        FarEnd.setRegistrarAnswer(pjsip_status_code.PJSIP_SC_FORBIDDEN);
        Message.obtain(DialerFragment.handler, DialerFragment.MSG_TYPE.SIP_RECONNECT).sendToTarget();
        settle();
        assertEquals(ContextCompat.getColor(app, R.color.reg_failed), ((PorterDuffColorFilter) icon.getColorFilter()).getColor());
    }

    @Test
    public void outgoingCallRingsConnectsAndRunsTheTimerAtTheConfiguredPace() {
        startService();
        // minInSec is changed after the service is running but before the call screen opens.
        prefs().edit().putString("minInSec", "30").commit();
        CallActivity call = Robolectric.buildActivity(CallActivity.class,
                new Intent(app, CallActivity.class).putExtra("DialedNumber", "2002")).setup().get();
        int id = FarEnd.lastCallId();
        // The dialed number gets the stored server address and port 5060 from storeAccount.
        assertEquals("sip:2002@127.0.0.1:5060", FarEnd.info(id).getRemoteUri());
        TextView name = call.findViewById(R.id.callview_callerName);
        TextView status = call.findViewById(R.id.callview_callDuration);
        assertEquals("2002", name.getText().toString());
        assertEquals(call.getString(R.string.call_in_calling_state), status.getText().toString());
        FarEnd.ring(id);
        settle();
        assertEquals(call.getString(R.string.call_ringing_state), status.getText().toString());
        FarEnd.answer(id);
        settle();
        assertEquals(call.getString(R.string.call_in_confirmed_state), status.getText().toString());
        // With minInSec at 30, one second of looper time must show as 00:00:02, so the timer
        // advances two displayed seconds per real second here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:00:02", status.getText().toString());
    }

    @Test
    public void incomingCallRingsAndOpensCallScreenAndASecondIsRefusedBusy() {
        startService();
        // The far end's first call must open the call screen with its URI as DialedNumber and be
        // answered with 180 Ringing.
        int first = FarEnd.call("sip:3003@127.0.0.1");
        settle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("sip:3003@127.0.0.1", opened.getStringExtra("DialedNumber"));
        assertTrue(SipProfile.getInstance().isInComingCall());
        assertEquals(pjsip_status_code.PJSIP_SC_RINGING, FarEnd.info(first).getLastStatusCode());

        // A second call while the first rings is refused with 486 Busy Here, opens no screen, and
        // leaves the first call early.
        int second = FarEnd.call("sip:4004@127.0.0.1");
        settle();
        assertEquals(pjsip_status_code.PJSIP_SC_BUSY_HERE, FarEnd.info(second).getLastStatusCode());
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, FarEnd.info(first).getState());
        assertNull(shadowOf(app).getNextStartedActivity());

        // After message 6 the profile holds no call and no incoming flag; after message 0 the far
        // end's next call gets -1.
        Message.obtain(PjSipService.handler, 6).sendToTarget();
        settle();
        assertNull(SipProfile.getInstance().getCall());
        assertFalse(SipProfile.getInstance().isInComingCall());
        Message.obtain(PjSipService.handler, 0).sendToTarget();
        settle();
        assertEquals(-1, FarEnd.call("sip:3003@127.0.0.1"));
    }
}
