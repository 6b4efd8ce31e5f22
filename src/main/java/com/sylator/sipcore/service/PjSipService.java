/*
 * Owns the process-wide pjsua2 endpoint. The first start creates, initialises and starts the
 * library and registers the account; shutdown, reached through message 0 or by destroying the
 * service, deletes the account and destroys the library. The nested SipAccount and SipCall are the
 * stack's callback classes: they write results into SipProfile and pass them on to the screens.
 * Their callbacks arrive on the SIP stack's thread, so screen work is posted to the main looper.
 */
package com.sylator.sipcore.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.sylator.dialpad.CallActivity;
import com.sylator.main.Application;
import com.sylator.sipcore.engine.SipProfile;
import com.sylator.sipcore.listener.OnSipAccountRegisterListener;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Runs the SIP stack: registers the stored account and hands registration states to the
 * OnSipAccountRegisterListener listeners, incoming calls to CallActivity and call states to the
 * call listener. Its handler takes 0 (shut the stack down) and 6 (clear the ended call).
 */
public class PjSipService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so a sender such as MainActivity checks it for
     * null first.
     */
    public static Handler handler;
    /**
     * Only one call listener at a time; setting another replaces it.
     */
    private static CallListener callListener;
    /**
     * Static so that a repeated start of the service sees the library already running.
     */
    private static Endpoint endpoint;

    public interface CallListener {
        void notifyCallState(CallInfo ci);
    }

    public static void setCallListener(CallListener listener) {
        callListener = listener;
    }

    public static void removeCallListener() {
        callListener = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the main thread, as onDestroy does, so the two shutdown paths never run
                // at the same time.
                if (msg.what == 0) {
                    shutdown();
                } else if (msg.what == 6) {
                    // Message 6 forgets the ended call so that the next incoming call is not
                    // refused as busy.
                    SipProfile.getInstance().setCall(null);
                    SipProfile.getInstance().setInComingCall(false);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guarded so a repeated startService does not set the library up twice; libCreate, libInit
        // and libStart must come in this order, with registration only after them.
        if (endpoint == null) {
            endpoint = new Endpoint();
            endpoint.libCreate();
            endpoint.libInit(new EpConfig());
            endpoint.libStart();
            SipProfile.getInstance().register(this);
        }
        // Sticky: if the process is killed, the system restarts the service and this method brings
        // the library up again.
        return START_STICKY;
    }

    private static void shutdown() {
        if (endpoint != null) {
            // The account is deleted while the library still exists, then the library is
            // destroyed; clearing endpoint lets a later start build a fresh one.
            SipProfile.getInstance().shutdown();
            endpoint.libDestroy();
            endpoint = null;
        }
    }

    @Override
    public void onDestroy() {
        shutdown();
        handler = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The account: its registration states go to the screens, its incoming calls to the call screen. */
    public static class SipAccount extends Account {

        @Override
        public void onRegState(OnRegStateParam prm) {
            // Stored before the listeners run, so a screen that asks for the status colour inside
            // its callback already sees the new code.
            SipProfile.getInstance().setRegStatus(prm.getCode());
            for (OnSipAccountRegisterListener listener
                    : Application.getInstance().getUIListeners(OnSipAccountRegisterListener.class)) {
                // The reason text fills both text parameters and the code's numeric value fills
                // the int one.
                listener.notifyRegState(prm.getCode(), prm.getReason(), prm.getCode().swigValue(), prm.getReason());
            }
        }

        /** Rings (180) and opens the call screen, or answers busy (486) while a call is up. */
        @Override
        public void onIncomingCall(OnIncomingCallParam prm) {
            SipCall call = new SipCall(this, prm.getCallId());
            CallOpParam answer = new CallOpParam();
            SipProfile profile = SipProfile.getInstance();
            // Checking for a current call and taking the slot happen under the profile's lock, so
            // two calls arriving together cannot both become current.
            synchronized (profile) {
                if (profile.getCall() != null) {
                    answer.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                    // A second call is answered 486 and its wrapper deleted at once.
                    call.hangup(answer);
                    call.delete();
                    return;
                }
                profile.setInComingCall(true);
                profile.setCall(call);
            }
            answer.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            // 180 only signals ringing; the call is not answered yet.
            call.answer(answer);
            Application app = Application.getInstance();
            Intent intent = new Intent(app, CallActivity.class)
                    .putExtra("DialedNumber", call.getInfo().getRemoteUri())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The callback runs on the SIP thread, so the activity is started from the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> app.startActivity(intent));
        }
    }

    /** A call whose states go to the call listener, the call screen. */
    public static class SipCall extends Call {

        public SipCall(Account account) {
            super(account);
        }

        public SipCall(Account account, int callId) {
            super(account, callId);
        }

        @Override
        public void onCallState(OnCallStateParam prm) {
            // Read once into a local so that a removeCallListener between the check and the use
            // cannot lead to a call on null.
            CallListener listener = callListener;
            if (listener != null) {
                listener.notifyCallState(getInfo());
            }
        }
    }
}
