/*
 * Builds a dialog of twelve keys that send DTMF digits, but only to the call whose id it was
 * opened with.
 */
package com.sylator.dialpad;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.GridLayout;

import com.sylator.sipcore.engine.SipProfile;

import org.pjsip.pjsua2.Call;

/** A keypad that sends each digit pressed as DTMF to one call. */
public class DtmfDialogFragment extends DialogFragment {

    private static final String CALL_ID = "callId";

    public static DtmfDialogFragment newInstance(int callId) {
        DtmfDialogFragment fragment = new DtmfDialogFragment();
        Bundle args = new Bundle();
        // Kept in the arguments, so the id survives the dialog being re-created, for example after
        // rotation.
        args.putInt(CALL_ID, callId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int callId = getArguments().getInt(CALL_ID);
        GridLayout keypad = new GridLayout(getActivity());
        keypad.setColumnCount(3);
        // Twelve keys in three columns make the usual four-row pad.
        for (String digit : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"}) {
            Button key = new Button(getActivity());
            key.setText(digit);
            key.setOnClickListener(v -> {
                Call call = SipProfile.getInstance().getCall();
                try {
                    // A digit goes out only if the current call is still the one this dialog was
                    // opened for; once it ends or another call replaces it, presses do nothing.
                    if (call != null && call.getId() == callId) call.dialDtmf(digit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            keypad.addView(key);
        }
        return new AlertDialog.Builder(getActivity()).setView(keypad).create();
    }
}
