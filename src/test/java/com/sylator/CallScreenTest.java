/*
 * Exercises the call screen against the scripted far end in FarEnd. Each test gets a running SIP
 * service from startService, then a call either from the far end through incoming() or by opening
 * CallActivity with a DialedNumber extra through outgoing(). It drives the screen with clicks and
 * synthetic touch events and checks the far end's call state, the AudioManager, button icons or
 * the call log rows. The callId field links the helpers to the assertions, and settle() runs after
 * each step so SIP callbacks and main-looper work have finished before anything is checked.
 * outgoing() does not start the service itself, so startService must come first.
 */
package com.sylator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sylator.app.R;
import com.sylator.calllog.db.DBHandlerCallLog;
import com.sylator.dialpad.CallActivity;
import com.sylator.dialpad.CallService;
import com.sylator.dialpad.ConstrainedDragAndDropView;
import com.sylator.sipcore.service.PjSipService;

import java.io.IOException;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The call screen: the answer control, the in-call controls, the end of a call. */
public class CallScreenTest extends AppTestCase {

    /**
     * The far end's id for the call under test; incoming() and outgoing() overwrite it, so a test
     * that opens two calls always checks the newer one.
     */
    private int callId;
    /**
     * Only set by startService, so it is null in any test that never calls it, directly or through
     * incoming().
     */
    private AudioManager audio;

    /**
     * The explicit startService call matters: startSipService pops the app's next started-service
     * intent and throws an AssertionError if it is not for PjSipService.
     */
    private void startService() {
        storeAccount("1001");
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        app.startService(new Intent(app, PjSipService.class));
        startSipService(pjsip_status_code.PJSIP_SC_OK);
    }

    /** The packaged ringtone, as the call screen plays it. */
    private DataSource ringtone() {
        // ShadowMediaPlayer keys its media info and its exceptions by DataSource, so this URI has
        // to equal the one the screen loads, or the registrations made with it have no effect.
        return DataSource.toDataSource(app, Uri.parse("android.resource://dialer.example/" + R.raw.ringtone));
    }

    /**
     * Registers the ringtone with a 300 ms duration and no preparation delay, lets the far end
     * call in, and settles so the service can react. The screen is then built from the intent the
     * app itself started, so the extras it carried reach the activity.
     */
    private CallActivity incoming() {
        startService();
        ShadowMediaPlayer.addMediaInfo(ringtone(), new ShadowMediaPlayer.MediaInfo(300, 0));
        callId = FarEnd.call("sip:3003@127.0.0.1");
        settle();
        // getNextStartedActivity removes the intent from the queue, so a later check for a started
        // activity does not see it again.
        return Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Places the call by opening the screen for 2002; with answered false the call is left
     * unanswered, for tests that end it before an answer.
     */
    private CallActivity outgoing(boolean answered) {
        CallActivity call = Robolectric.buildActivity(CallActivity.class,
                new Intent(app, CallActivity.class).putExtra("DialedNumber", "2002")).setup().get();
        // The screen places its call during setup, so the newest id the far end has seen belongs
        // to it.
        callId = FarEnd.lastCallId();
        if (answered) FarEnd.answer(callId);
        settle();
        return call;
    }

    /**
     * getDrawingRect gives the view's bounds in its own coordinates;
     * offsetDescendantRectToMyCoords shifts them into the box's coordinates, which is what touch
     * events dispatched to the box use.
     */
    private static float[] centre(ConstrainedDragAndDropView box, View view) {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        box.offsetDescendantRectToMyCoords(view, rect);
        return new float[]{rect.exactCenterX(), rect.exactCenterY()};
    }

    /** Drags the answer handle to the given point of the control and lets go. */
    private void drag(CallActivity call, float[] to) {
        ConstrainedDragAndDropView box = call.findViewById(R.id.container_accept);
        float[] from = centre(box, call.findViewById(R.id.image_accept));
        // A down at the handle's centre, one move to the target and an up there, with event times
        // 0, 10 and 20 ms so the gesture stays in order.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to[0], to[1], 0));
        // Settling after the release lets an answer or reject reach the SIP stack before the
        // caller asserts.
        settle();
    }

    /**
     * The centre of a child of the accept control, used as a drop point.
     */
    private float[] target(CallActivity call, int id) {
        return centre(call.findViewById(R.id.container_accept), call.findViewById(id));
    }

    private String status(CallActivity call) {
        // The duration view also carries the call-state texts, which is why tests compare it with
        // state strings.
        return ((TextView) call.findViewById(R.id.callview_callDuration)).getText().toString();
    }

    /** The call log's rows, as "name|number|type|duration". */
    private String callLog() {
        // Each row's four columns are joined with '|' and end in a newline, so one dialed call
        // reads "2002|2002|Dialed call|00:00:00\n" and an empty table gives "". The try block
        // closes the cursor and then the database.
        StringBuilder rows = new StringBuilder();
        try (DBHandlerCallLog db = new DBHandlerCallLog(app); Cursor c = db.getReadableDatabase()
                .rawQuery("SELECT name, number, call_type, duration FROM call_log", null)) {
            while (c.moveToNext()) rows.append(c.getString(0)).append('|').append(c.getString(1)).append('|')
                    .append(c.getString(2)).append('|').append(c.getString(3)).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void dragToTheRightAnswersAndAReleaseElsewhereLeavesItRinging() {
        CallActivity call = incoming();
        assertEquals("3003", ((TextView) call.findViewById(R.id.callview_callerName)).getText().toString());
        assertEquals(View.VISIBLE, call.findViewById(R.id.container_accept).getVisibility());
        float[] outside = target(call, R.id.container_middle);
        // Keeps the middle column's x but puts the release 200 pixels above the control, so the
        // drop lands on no target: the call must stay early and the handle's translationY must
        // return to 0.
        drag(call, new float[]{outside[0], -200});
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, FarEnd.info(callId).getState());
        assertEquals(0f, call.findViewById(R.id.image_accept).getTranslationY(), 0f);

        // Dropping on the right target answers: the far end sees the call confirmed, the accept
        // control goes, the in-call controls appear.
        drag(call, target(call, R.id.container_right));
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, FarEnd.info(callId).getState());
        assertEquals(View.GONE, call.findViewById(R.id.container_accept).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.container_call_control).getVisibility());
    }

    @Test
    public void aRingtoneThatCannotBeLoadedStillLetsTheCallBeAnswered() {
        // Every new shadow player emulates how a real MediaPlayer reacts to calls in the wrong
        // state, and loading the ringtone throws an IOException, so the screen's failure path
        // runs; the call must still be answerable.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ShadowMediaPlayer.addException(ringtone(), new IOException("unreadable"));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        CallActivity call = incoming();
        drag(call, target(call, R.id.container_right));
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, FarEnd.info(callId).getState());
    }

    @Test
    public void dragToTheLeftRejectsBusy() {
        // Dropping on the left target rejects: the far end's last status is 486 Busy Here and the
        // screen finishes.
        CallActivity call = incoming();
        drag(call, target(call, R.id.container_left));
        assertEquals(pjsip_status_code.PJSIP_SC_BUSY_HERE, FarEnd.info(callId).getLastStatusCode());
        assertTrue(call.isFinishing());
    }

    private int iconOf(CallActivity call, int button) {
        // Index 1 of getCompoundDrawables is the top drawable; the shadow reports the resource it
        // was inflated from, which is how the icon swap on each toggle is checked.
        return shadowOf(((Button) call.findViewById(button)).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    @Test
    public void muteSpeakerHoldToggleAndVolumeKeysAreTaken() {
        startService();
        CallActivity call = outgoing(true);
        // Mute and speaker act on the AudioManager; each click flips the state and the button's
        // top icon.
        call.findViewById(R.id.call_mute_button).performClick();
        assertTrue(audio.isMicrophoneMute());
        assertEquals(R.mipmap.ic_mute_on, iconOf(call, R.id.call_mute_button));
        call.findViewById(R.id.call_mute_button).performClick();
        assertFalse(audio.isMicrophoneMute());
        assertEquals(R.mipmap.ic_mute, iconOf(call, R.id.call_mute_button));

        call.findViewById(R.id.call_loudSpeaker_button).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.mipmap.ic_speaker_off, iconOf(call, R.id.call_loudSpeaker_button));
        call.findViewById(R.id.call_loudSpeaker_button).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        // Hold is checked on the far end, since it is a change to the SIP call.
        call.findViewById(R.id.call_hold_button).performClick();
        assertTrue(FarEnd.isOnHold(callId));
        assertEquals(R.mipmap.ic_hold_off, iconOf(call, R.id.call_hold_button));
        call.findViewById(R.id.call_hold_button).performClick();
        assertFalse(FarEnd.isOnHold(callId));

        // A volume key is consumed (true) while an ordinary key is passed on (false); a null event
        // is enough here.
        assertTrue(call.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertFalse(call.onKeyDown(KeyEvent.KEYCODE_A, null));
    }

    @Test
    public void microphoneIsAskedForAgainAfterADenial() {
        startService();
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                new Intent(app, CallActivity.class).putExtra("DialedNumber", "2002"));
        // The rationale flag is set before setup, so the screen already sees a previous denial
        // when it is created.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        screen.setup();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void keypadSendsEachDigitToTheCall() {
        startService();
        CallActivity call = outgoing(true);
        call.findViewById(R.id.call_dtmf_button).performClick();
        settle();
        View keypad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (String digit : new String[]{"1", "#"}) {
            // findViewsWithText matches views whose text contains the digit, ignoring case, so the
            // first match is taken as the key.
            java.util.ArrayList<View> keys = new java.util.ArrayList<>();
            keypad.findViewsWithText(keys, digit, View.FIND_VIEWS_WITH_TEXT);
            keys.get(0).performClick();
        }
        // The far end records the digits in the order sent, so two clicks give "1#".
        assertEquals("1#", FarEnd.dtmf(callId));
    }

    @Test
    public void hangUpEndsTheCallAndLogsOneDialedCall() {
        startService();
        CallActivity call = outgoing(true);
        // Consumes the CallService start that the answered call caused before the hang-up is
        // checked.
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        call.findViewById(R.id.callview_hangup_button).performClick();
        settle();
        // Hanging up reaches the far end as 603 Decline, and exactly one dialed-call row is
        // logged.
        assertEquals(pjsip_status_code.PJSIP_SC_DECLINE, FarEnd.info(callId).getLastStatusCode());
        assertTrue(call.isFinishing());
        assertEquals("2002|2002|Dialed call|00:00:00\n", callLog());
    }

    @Test
    public void farEndEndingAnUnansweredIncomingCallLogsAMissedCall() {
        CallActivity call = incoming();
        // The far end gives up with 487 before any answer, which the screen must log as a missed
        // call.
        FarEnd.hangup(callId, pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED);
        settle();
        assertEquals("call disconnected..Please Wait", status(call));
        assertTrue(call.isFinishing());
        assertEquals("3003|3003|Missed call|00:00:00\n", callLog());
    }

    @Test
    public void disconnectTextsTellWhyTheCallEnded() {
        startService();
        // Two calls in one test: an unanswered call ended with 404 must show the not-found text,
        // and an answered call ended with 200 OK the text for a hang-up by the other side.
        CallActivity notFound = outgoing(false);
        FarEnd.hangup(callId, pjsip_status_code.PJSIP_SC_NOT_FOUND);
        settle();
        assertEquals(notFound.getString(R.string.not_found), status(notFound));

        CallActivity ended = outgoing(true);
        FarEnd.hangup(callId, pjsip_status_code.PJSIP_SC_OK);
        settle();
        assertEquals(ended.getString(R.string.call_disconnected_by_other_side), status(ended));
    }
}
