/*
 * Runs the screen for one SIP call, outgoing or incoming, working on the shared SipProfile call
 * and receiving PjSipService callbacks. onCreate binds the views. It then either dials the number
 * from the intent or shows the drag-to-answer controls with a ringtone, renders the current state
 * and registers itself as the call listener. Each state change from notifyCallState is drawn by
 * updateCallState on the UI thread. CONFIRMED starts the duration timer and proximity handling;
 * DISCONNECTED restores audio, writes the call log, clears the shared call and closes the screen.
 * onDestroy releases the sensors, the player and the call service.
 */
package com.sylator.dialpad;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.sylator.app.R;
import com.sylator.calllog.db.DBHandlerCallLog;
import com.sylator.calllog.utils.StoreCallLog;
import com.sylator.contacts.utils.ContactUtils;
import com.sylator.contacts.utils.StoredContacts;
import com.sylator.main.Application;
import com.sylator.sipcore.engine.SipProfile;
import com.sylator.sipcore.service.PjSipService;
import com.skyfishjy.library.RippleBackground;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class CallActivity extends AppCompatActivity implements SensorEventListener, View.OnClickListener,
        PjSipService.CallListener {

    @Bind(R.id.callview_callerName)
    TextView callerNameView;
    @Bind(R.id.callview_callDuration)
    TextView callStatusView;
    @Bind(R.id.icon)
    CircleImageView calleePhotoView;
    @Bind(R.id.callview_hangup_button)
    ImageButton hangupButton;
    @Bind(R.id.call_loudSpeaker_button)
    Button loudspeakerButton;
    @Bind(R.id.call_mute_button)
    Button muteButton;
    @Bind(R.id.call_dtmf_button)
    Button dtmfButton;

    @Bind(R.id.container_accept)
    ConstrainedDragAndDropView acceptContainer;

    @Bind(R.id.image_accept)
    View acceptImageView;

    @Bind(R.id.content)
    RippleBackground rippleBackground;

    @Bind(R.id.container_call_control)
    LinearLayout callControlContainer;

    @Bind(R.id.call_hold_button)
    Button callHoldButton;

    /**
     * These flags mirror the mute, speaker and hold buttons; each toggle method reads its flag to
     * pick the direction, then flips it.
     */
    boolean speakerOn = false;
    boolean muted = false;
    boolean onHold = false;

    Animation shakeAnimation;
    private AudioManager audio;
    /**
     * The sensor and wake-lock objects are static, so every instance of this screen shares them;
     * initSensors fills them, and registerSensor and unregisterSensor use them.
     */
    private static Sensor mSensor;
    private static PowerManager powerManager;
    private static PowerManager.WakeLock wakeLock;
    /**
     * Holds the last call info seen, so refreshCallState can still render a state after the shared
     * call has been cleared; registerSensor also checks it.
     */
    private static CallInfo lastCallInfo;
    private static SensorManager mSensorManager;
    /**
     * Text form of the elapsed timer; each tick writes it, and updateCallLog reads it and then
     * resets it.
     */
    private String CallDuration = "00:00:00";
    private int time_counter = 0;
    /**
     * Fallback wake-lock level for older platforms, used only when the reflective lookup in
     * initSensors fails.
     */
    private int proximityWakeLockType = 32;
    /**
     * Set once in onCreate, so the logged date is when this screen opened, not when the call
     * connected.
     */
    private String CallInitiatedTime = "";
    public static Handler handler_;
    MediaPlayer mediaPlayer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        ButterKnife.bind(this);

        // The permission request is asynchronous; onCreate carries on without waiting for the
        // user's answer.
        getAudioPermission();
        CallInitiatedTime = getTimeDate();
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        hangupButton.setOnClickListener(this);
        loudspeakerButton.setOnClickListener(this);
        dtmfButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        callHoldButton.setOnClickListener(this);

        String DialedNumber = getIntent().getStringExtra("DialedNumber");

        // The shared profile decides the direction. Without a DialedNumber extra, an incoming call
        // still shows its answer controls but no name, and an outgoing call is never placed.
        if (SipProfile.getInstance().isInComingCall()) {
            setupIncomingCall();
            if (DialedNumber != null) {
                UpdateUI(DialedNumber);
            }
        } else {
            if (DialedNumber != null) {
                SipProfile.getInstance().makeCallWithOptions(DialedNumber);
                UpdateUI(DialedNumber);
            }
        }
        // Renders whatever state the call already has before any callback arrives, so a state
        // reached before the listener was set is still shown.
        refreshCallState();
        PjSipService.setCallListener(this);
        initSensors();
        // The service is started here and stopped in onDestroy, so it runs for as long as this
        // screen exists.
        startService(new Intent(CallActivity.this, CallService.class));

    }

    /**
     * Formatting in UTC makes the epoch-based Date read as a plain duration: 3725 seconds gives
     * 01:02:05. HH wraps at 24 hours, so 86400 seconds shows 00:00:00.
     */
    private String convertSecondsToHHMMSS(int seconds) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(tz);
        return df.format(new Date(seconds * 1000L));
    }

    private Handler timerHandler = new Handler();

    /**
     * Each tick adds one to time_counter, shows it as HH:mm:ss and reschedules itself. The delay
     * comes from the profile's minInSec as round(value / 60 * 1000) ms: "60" gives 1000 ms and
     * "30" gives 500 ms, while a blank or unparsable value keeps 1000 ms. The counter still
     * advances by one per tick, whatever the delay.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            time_counter++;

            CallDuration = convertSecondsToHHMMSS(time_counter);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callStatusView.setVisibility(View.VISIBLE);
                    callStatusView.setText(convertSecondsToHHMMSS(time_counter));
                }
            });

            // onDestroy sets timerHandler to null, so a tick that runs after that ends the chain
            // instead of rescheduling.
            if (timerHandler != null) {
                int interval = 1000;
                String minInSec = SipProfile.getInstance().getMinInSec().trim();
                if (!TextUtils.isEmpty(minInSec)) {
                    try {
                        float fvalue = Float.parseFloat(minInSec);
                        interval = Math.round((fvalue / 60) * 1000);
                        Log.e("interval", "" + interval);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                timerHandler.postDelayed(this, interval);
            }
        }
    };


    /**
     * Reduces the number from SIP URI form, then shows the contact's name and photo when contacts
     * may be read, and the bare number otherwise. Any exception from the lookup is logged and
     * leaves the views as they were.
     */
    private void UpdateUI(String number) {
        try {
            number = formatPhoneNumber(number);
            String[] permissions = {Manifest.permission.READ_CONTACTS};
            ContactUtils contactUtils = new ContactUtils(CallActivity.this);
            if (hasPermissions(CallActivity.this, permissions)) {
                String Name = contactUtils.getName(number);

                // A null or empty name falls back to the number; a missing photo leaves the
                // layout's default image.
                if (Name != null && !Name.equals("")) {
                    callerNameView.setText(Name);
                } else {
                    callerNameView.setText(number);
                }
                Bitmap photo = contactUtils.getLargeContactsPhoto(number);
                if (photo != null) {
                    calleePhotoView.setImageBitmap(photo);
                }
            } else {
                callerNameView.setText(number);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Flips the microphone mute and swaps the icon; the ic_mute_on icon marks the muted state.
     */
    private void enableMuteButton() {
        if (!muted) {
            audio.setMicrophoneMute(true);
            Drawable top = getResources().getDrawable(R.mipmap.ic_mute_on);
            muteButton.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            muted = true;
        } else {
            audio.setMicrophoneMute(false);
            muted = false;
            Drawable top = getResources().getDrawable(R.mipmap.ic_mute);
            muteButton.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
        }
    }

    /**
     * Both branches keep the communication mode; only the speaker route, the icon and the flag
     * change.
     */
    private void enableSpeakerPhone() {
        if (!speakerOn) {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            Drawable top = getResources().getDrawable(R.mipmap.ic_speaker_off);
            loudspeakerButton.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            audio.setSpeakerphoneOn(true);
            speakerOn = true;
        } else {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            Drawable top = getResources().getDrawable(R.mipmap.ic_speaker);
            loudspeakerButton.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            audio.setSpeakerphoneOn(false);
            speakerOn = false;
        }
    }

    /**
     * Reduces a SIP address to its user part: for a quoted name followed by <sip:1001@...>, group
     * 2 is 1001 and that is returned. If the user part is empty, the display name in group 1 is
     * used. Input that does not match the whole pattern, such as a plain 1001, is returned
     * unchanged.
     */
    private String formatPhoneNumber(String phoneNumber) {
        Pattern p = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@[^>]*(?:>)?");
        Matcher m = p.matcher(phoneNumber);
        if (m.matches()) {
            if (!TextUtils.isEmpty(m.group(2))) {
                phoneNumber = m.group(2);
            } else {
                if (!TextUtils.isEmpty(m.group(1))) {
                    phoneNumber = m.group(1);
                }
            }
        }
        return phoneNumber;
    }

    /**
     * Returns false at the first permission that is not granted. Below API 23, or with a null
     * context or array, nothing is checked and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * The dialog is built for the given call id; onClick opens it only while a shared call exists.
     */
    private void showDialpad(int callId) {
        DtmfDialogFragment dialpadFragment = DtmfDialogFragment.newInstance(callId);
        FragmentManager fm = getSupportFragmentManager();
        dialpadFragment.show(fm, "dialog");
    }


    /**
     * Last non-empty status message; updateCallState shows it again when a state produces no text
     * of its own.
     */
    String statusText = "Calling..";

    /**
     * Builds one call-log row and adds it to the database. The name is the contact name or,
     * failing that, the reduced number. A leading 000 is then stripped from the stored number
     * only, so 000123 is stored as 123 while a fallback name keeps 000123. Incoming calls with a
     * zero duration are logged as missed, other incoming calls as incoming, and every outgoing
     * call as dialed.
     */
    private void updateCallLog(CallInfo ci) {

        Log.e("inserted number--", ci.getRemoteUri() + "-duration-" + CallDuration);
        String remoteContact = formatPhoneNumber(ci.getRemoteUri());
        // The duration is read before the reset, so this row gets the elapsed time and the next
        // read starts from 00:00:00.
        String duration = CallDuration;
        CallDuration = "00:00:00";
        StoreCallLog logcl = new StoreCallLog();
        StoredContacts contact = ContactUtils.getContactNameAndPhotoUri(remoteContact);
        DBHandlerCallLog mDb = new DBHandlerCallLog(getApplicationContext());
        if (contact.name == null || contact.name.equalsIgnoreCase("")) {
            logcl.setName(remoteContact);
        } else {
            logcl.setName(contact.name);
        }
        if (remoteContact.startsWith("000")) {
            remoteContact = remoteContact.substring(3);
        }
        logcl.setNumber(remoteContact);
        logcl.setImageUri(contact.photoUri);
        logcl.setDatetime(CallInitiatedTime);
        Log.e("CallInitiatedTime-", CallInitiatedTime);
        logcl.setDuration(duration);
        if (SipProfile.getInstance().isInComingCall()) {
            if (duration.equalsIgnoreCase("00:00:00")) {
                logcl.setCallType("Missed call");
            } else {
                logcl.setCallType("Incoming call");
            }
        } else {
            logcl.setCallType("Dialed call");
        }

        mDb.add(logcl);


    }

    /**
     * Maps the PJSIP invite state and last status code to status text and layout changes. A state
     * with no branch leaves msgText empty, and so does an EARLY state whose code is neither 183
     * nor 180. A null ci also leaves it empty, because its getState throws and the exception is
     * caught. In each of these cases the previous statusText is shown again.
     */
    private void updateCallState(CallInfo ci) {
        String msgText = "";
        try {
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                msgText = getString(R.string.call_in_calling_state);
                callStatusView.setText(msgText);
            } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {

                if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_PROGRESS) {
                    msgText = getString(R.string.call_in_calling_state);
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_RINGING) {
                    msgText = getString(R.string.call_ringing_state);
                }

                callStatusView.setText(msgText);
            } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                msgText = getString(R.string.call_in_connecting_state);
                callStatusView.setText(msgText);
            } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                // Once the call is confirmed, the in-call controls replace the answer slider and
                // proximity handling starts.
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                msgText = getString(R.string.call_in_confirmed_state);
                callStatusView.setText(msgText);
                callControlContainer.setVisibility(View.VISIBLE);
                hangupButton.setVisibility(View.VISIBLE);
                acceptContainer.setVisibility(View.GONE);
                registerSensor();
            } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {

                // Audio is reset to normal first, so mute, speaker routing and communication mode
                // do not outlive the call.
                audio.setMicrophoneMute(false);
                audio.setSpeakerphoneOn(false);
                audio.setMode(AudioManager.MODE_NORMAL);
                unregisterSensor();

                if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_DECLINE) {
                    msgText = getString(R.string.call_disconnected_by_caller);
                    callStatusView.setText(msgText);
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_OK) {
                    msgText = getString(R.string.call_disconnected_by_other_side);
                    callStatusView.setText(msgText);
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_NOT_FOUND) {
                    msgText = getString(R.string.not_found);
                    callStatusView.setText(msgText);
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR) {
                    msgText = "internal server error";
                    callStatusView.setText(msgText);
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_PAYMENT_REQUIRED) {
                    msgText = "Payment Required";

                    callStatusView.setText(msgText);
                    Thread.sleep(1000);
                } else {
                    msgText = "call disconnected..Please Wait";

                    callStatusView.setText(msgText);
                }

                // Posts message 6 to PjSipService's handler, as hangUpCall also does.
                Message msg = Message.obtain(PjSipService.handler, 6);
                msg.sendToTarget();

                // Removing the listener stops a further hang-up click from running hangUpCall
                // while the screen closes.
                hangupButton.setOnClickListener(null);
                // The row is written before the shared call is cleared and the screen finishes.
                updateCallLog(ci);
                SipProfile.getInstance().setCall(null);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (msgText.length() > 0) {

            statusText = msgText;
        } else {

            callStatusView.setText(statusText);
        }
    }

    /**
     * When a shared call exists, reads fresh info from it and caches that info in lastCallInfo.
     * Otherwise it renders the cached info, which may be null.
     */
    void refreshCallState() {
        if (SipProfile.getInstance().getCall() != null) {
            try {
                CallInfo ci = SipProfile.getInstance().getCall().getInfo();
                lastCallInfo = ci;
                updateCallState(ci);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            updateCallState(lastCallInfo);
        }
    }


    /**
     * Shows the slider and hides the call controls and hang-up button until the call is answered;
     * answerCall reverses this.
     */
    void setupIncomingCall() {
        acceptContainer.setVisibility(View.VISIBLE);
        callControlContainer.setVisibility(View.GONE);
        hangupButton.setVisibility(View.INVISIBLE);
        rippleBackground.startRippleAnimation();
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shakeanim);
        acceptImageView.startAnimation(shakeAnimation);

        // The accept image is the drag handle and the three containers are the drop targets;
        // dropping on them produces the actions handled below.
        acceptContainer.setDragHandle(findViewById(R.id.image_accept));
        acceptContainer.addDropTarget(findViewById(R.id.container_middle));
        acceptContainer.addDropTarget(findViewById(R.id.container_right));
        acceptContainer.addDropTarget(findViewById(R.id.container_left));
        // 0: dropped on no target, 1: answer, 2: reject
        acceptContainer.setDropListener((action, dropTarget) -> {
            if (action == 0) {
                // A drop on no target restores the handle's normal background, and the call keeps
                // ringing.
                acceptImageView.setBackgroundResource(R.mipmap.btn_normal);
            } else if (action == 1) {
                acceptImageView.clearAnimation();
                answerCall();
            } else if (action == 2) {
                acceptImageView.clearAnimation();
                rejectCall();
            }
        });

        startRingtone();

    }

    /**
     * Outgoing calls only switch to communication mode with the earpiece. Incoming calls loop a
     * ringtone on the ring stream. The system default is used when both checked permissions are
     * granted, and the bundled raw resource otherwise. Nothing plays when the ring volume is zero.
     */
    void startRingtone() {

        if (!SipProfile.getInstance().isInComingCall()) {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audio.setSpeakerphoneOn(false);

        } else {
            mediaPlayer = new MediaPlayer();
            if (hasPermissions(this, Manifest.permission.SEND_SMS, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                try {
                    mediaPlayer.setDataSource(this, ringtoneUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Uri uri = Uri.parse("android.resource://dialer.example/" + R.raw.ringtone);
                    mediaPlayer.setDataSource(this, uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (audio.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setLooping(true);
                try {
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the proximity wake lock and looks up the proximity sensor; registering for readings
     * happens later, in registerSensor. Any failure is logged and leaves the static fields as they
     * were, and the null checks in registerSensor and unregisterSensor allow for that.
     */
    void initSensors() {
        Log.e("Sensor", "Sensor Enabled");
        try {

            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= 21) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getLocalClassName());
            } else {
                try {
                    // On older platforms the constant is read by reflection; if that fails, the
                    // field's preset value is kept.
                    proximityWakeLockType = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
                wakeLock = powerManager.newWakeLock(proximityWakeLockType, getLocalClassName());
            }
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Answers with 200 OK and stops the ringtone. The layout switches to the in-call controls even
     * if answering throws.
     */
    void answerCall() {
        CallOpParam lParam = new CallOpParam();
        lParam.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

        try {
            SipProfile.getInstance().getCall().answer(lParam);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        acceptContainer.setVisibility(View.GONE);
        callControlContainer.setVisibility(View.VISIBLE);
        hangupButton.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for microphone access with request code 2, only when it is not already granted. A toast
     * comes first when the platform says a rationale should be shown.
     */
    public void getAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {

                Toast.makeText(getApplicationContext(), "Please let me permission", Toast.LENGTH_SHORT).show();

            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    2);
        }
    }

    /**
     * Uses the default locale and time zone, a 12-hour clock and an AM/PM marker.
     */
    public String getTimeDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
        return dateFormat.format(Calendar.getInstance().getTime());
    }


    /**
     * Declines the call with 486 Busy Here and clears the shared call. This method does not finish
     * the screen; that is left to the DISCONNECTED branch of updateCallState.
     */
    void rejectCall() {
        audio.setMicrophoneMute(false);
        audio.setSpeakerphoneOn(false);
        audio.setMode(AudioManager.MODE_NORMAL);

        if (SipProfile.getInstance().getCall() != null) {
            CallOpParam lParam = new CallOpParam();
            lParam.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
            try {
                SipProfile.getInstance().getCall().hangup(lParam);
                SipProfile.getInstance().setCall(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets audio, then logs the call while its info can still be read. It then sends 603
     * Decline, deletes the call and clears it from the profile. The handler message goes out only
     * if a call existed, and the screen finishes in every case.
     */
    void hangUpCall() {
        audio.setMicrophoneMute(false);
        audio.setSpeakerphoneOn(false);
        audio.setMode(AudioManager.MODE_NORMAL);

        if (SipProfile.getInstance().getCall() != null) {
            CallOpParam lParam = new CallOpParam();
            lParam.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            try {
                CallInfo ci = SipProfile.getInstance().getCall().getInfo();
                updateCallLog(ci);
                SipProfile.getInstance().getCall().hangup(lParam);
                SipProfile.getInstance().getCall().delete();
                SipProfile.getInstance().setCall(null);

            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = Message.obtain(PjSipService.handler, 6);
            msg.sendToTarget();
        }
        finish();
    }

    /**
     * SipProfile does the hold signalling; this method only calls it, flips the flag and swaps the
     * icon.
     */
    void toggleHold() {

        if (!onHold) {
            SipProfile.getInstance().holdCall();
            Drawable top = getResources().getDrawable(R.mipmap.ic_hold_off);
            callHoldButton.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            onHold = true;
        } else {
            SipProfile.getInstance().unHoldCall();
            Drawable top = getResources().getDrawable(R.mipmap.ic_hold);
            callHoldButton.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            onHold = false;
        }
    }


    /**
     * Caches the info and posts the rendering to the UI thread. On CONFIRMED, the first tick is
     * scheduled after the same minInSec-based delay that later ticks use. On DISCONNECTED, pending
     * ticks are removed, so the shown duration stops.
     */
    @Override
    public void notifyCallState(CallInfo ci) {
        try {
            lastCallInfo = ci;
            // The posted task renders this callback's info, so each state is shown once, in order.
            runOnUiThread(() -> updateCallState(ci));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ci != null && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            Log.e(getClass().getName(), "PJSIP_INV_STATE_CONFIRMED");
            int interval = 1000;
            String minInSec = SipProfile.getInstance().getMinInSec().trim();
            if (!TextUtils.isEmpty(minInSec)) {
                try {
                    float fvalue = Float.parseFloat(minInSec);
                    interval = Math.round((fvalue / 60) * 1000);
                    Log.e("interval", "" + interval);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            timerHandler.postDelayed(runnable, interval);
        } else if (ci != null && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            Log.e(getClass().getName(), "PJSIP_INV_STATE_DISCONNECTED");
            timerHandler.removeCallbacks(runnable);
        }
    }

    /**
     * A reading of 0 acquires the proximity wake lock to turn the screen off; any other reading
     * releases it. Each path checks isHeld first, so repeated readings never stack acquires or
     * release an unheld lock.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.e("Distance of face", " " + event.values[0]);
        if (event.values[0] == 0.0) {
            if (!wakeLock.isHeld()) {
                Log.e("Wake Lock", "Wake Lock Acquired");
                wakeLock.acquire();
            }
        } else {
            if (wakeLock.isHeld()) {
                Log.e("Wake Lock", "Wake Lock Released");
                wakeLock.release();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Dispatches on the view id; ids not listed here are ignored.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.callview_hangup_button:
                hangUpCall();
                break;
            case R.id.call_mute_button:
                enableMuteButton();
                break;
            case R.id.call_loudSpeaker_button:
                enableSpeakerPhone();
                break;
            case R.id.call_dtmf_button:
                if (SipProfile.getInstance().getCall() != null) {
                    showDialpad(SipProfile.getInstance().getCall().getId());
                }
                break;
            case R.id.call_hold_button:
                toggleHold();
                break;
        }
    }

    /**
     * Tears down the proximity and CPU holds, the call listener, the timer, the ringtone player,
     * the audio mode and the call service. Setting timerHandler to null also ends the tick chain.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterSensor();
        handler_ = null;
        PjSipService.removeCallListener();
        timerHandler = null;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        audio.setMode(AudioManager.MODE_NORMAL);
        stopService(new Intent(CallActivity.this, CallService.class));
    }


    /**
     * Volume keys change the voice-call stream and are consumed; every other key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                result = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                result = true;
                break;
        }
        return result;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Starts proximity handling only after some call info has been seen. The wake lock is acquired
     * at once and then follows the readings in onSensorChanged, and the application is asked to
     * keep the CPU running.
     */
    public void registerSensor() {
        if (lastCallInfo != null) {
            Log.e("Sensor", "Sensor Registered");
            if (mSensorManager != null) {
                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            Application.getInstance().keepCpuRun(true);
        } else {
            Log.e("Sensor", "Last Call Info Null");
        }
    }

    /**
     * Runs from both DISCONNECTED and onDestroy; the isHeld check prevents releasing a lock that
     * is no longer held.
     */
    public void unregisterSensor() {
        Log.e("Sensor", "Sensor Unregistered");
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        Application.getInstance().keepCpuRun(false);
    }
}
