/*
 * Shows the number field and call button and installs a static main-thread handler through which
 * other components can ask for SIP re-registration.
 */
package com.sylator.dialpad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sylator.app.R;
import com.sylator.sipcore.engine.SipProfile;

/**
 * The dialer: a number and a call button that opens the call screen. Its handler, set while the
 * dialer exists, takes SIP_RECONNECT: the account registers again with the stored values.
 */
public class DialerFragment extends Fragment {

    /**
     * Replaced on each onCreateView and cleared in onDestroy, so a sender must check it for null.
     */
    public static Handler handler;

    public interface MSG_TYPE {
        int SIP_RECONNECT = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialer, container, false);
        EditText numberInput = rootView.findViewById(R.id.dialer_number);
        rootView.findViewById(R.id.dialer_call).setOnClickListener(v -> {
            String number = numberInput.getText().toString().trim();
            // A blank or spaces-only entry starts nothing.
            if (!number.isEmpty()) {
                // The number travels in the DialedNumber extra, the same key PjSipService uses for
                // incoming calls.
                startActivity(new Intent(getActivity(), CallActivity.class).putExtra("DialedNumber", number));
            }
        });
        // The application context is captured so the handler does not keep the activity alive.
        final Context appContext = getActivity().getApplicationContext();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_TYPE.SIP_RECONNECT) {
                    // Runs on the main thread; register reads the settings afresh, so values saved
                    // before the message are the ones used.
                    SipProfile.getInstance().register(appContext);
                }
            }
        };
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler = null;
    }
}
