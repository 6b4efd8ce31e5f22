/*
 * Keeps one shared SIP account, the current call and the last registration result in a lazily made
 * singleton whose methods lock on that instance. The settings are read fresh from ZemSettings for
 * each registration or outgoing call, and PjSipService's account and call classes feed their
 * states back in.
 */
package com.sylator.sipcore.engine;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.sylator.app.R;
import com.sylator.main.Application;
import com.sylator.main.utils.ZemSettings;
import com.sylator.sipcore.service.PjSipService;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * The SIP account and the current call, shared by the SIP service and the screens.
 */
public class SipProfile {

    private static SipProfile instance;
    private Account account;
    private Call call;
    /**
     * True while the current call came in rather than being placed; reset when a call is placed
     * and on shutdown.
     */
    private boolean inComingCall;
    /** The registrar's last answer; null until one comes. */
    private pjsip_status_code regStatus;

    public static synchronized SipProfile getInstance() {
        // Created on first use; the class lock keeps two threads from making two instances.
        if (instance == null) instance = new SipProfile();
        return instance;
    }

    public synchronized Call getCall() {
        return call;
    }

    public synchronized void setCall(Call call) {
        this.call = call;
    }

    public synchronized boolean isInComingCall() {
        return inComingCall;
    }

    public synchronized void setInComingCall(boolean inComingCall) {
        this.inComingCall = inComingCall;
    }

    public synchronized void setRegStatus(pjsip_status_code regStatus) {
        this.regStatus = regStatus;
    }

    /** The SIP server that the configuration names, as address:port. */
    private static String server(ZemSettings settings) {
        // The port is appended even when empty, giving host: when only the address is stored.
        return settings.getSipIp() + ":" + settings.getSipPort();
    }

    /** Registers the stored account with the configured server: created the first time, changed after. */
    public synchronized void register(Context context) {
        ZemSettings settings = new ZemSettings(context);
        String server = server(settings);
        AccountConfig config = new AccountConfig();
        // With user u and server host:5060 this gives sip:u@host:5060 as the identity and
        // sip:host:5060 as the registrar.
        config.setIdUri("sip:" + settings.getSipUser() + "@" + server);
        config.setRegistrarUri("sip:" + server);
        // Realm * lets the credential answer any realm's challenge; data type 0 means the password
        // is given in plain form.
        config.addAuthCred(new AuthCredInfo("digest", "*", settings.getSipUser(), 0, settings.getSipPass()));
        // Cleared first so the status colour turns grey until the new registration answers.
        regStatus = null;
        try {
            if (account == null) {
                Account created = new PjSipService.SipAccount();
                created.create(config);
                // Assigned only after create succeeds, so a failed first attempt leaves account
                // null and the next register tries create again.
                account = created;
            } else {
                account.modify(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Forgets the account and the call, once the stack shuts down. */
    public synchronized void shutdown() {
        // PjSipService.shutdown calls this before libDestroy, so the account is deleted while the
        // library still exists.
        if (account != null) account.delete();
        account = null;
        call = null;
        inComingCall = false;
        regStatus = null;
    }

    /** Calls sip:number@ the configured server. */
    public synchronized void makeCallWithOptions(String number) {
        ZemSettings settings = new ZemSettings(Application.getInstance());
        Call newCall = new PjSipService.SipCall(account);
        try {
            // The call becomes current only if makeCall does not throw; otherwise the previous
            // call stays current.
            newCall.makeCall("sip:" + number + "@" + server(settings), new CallOpParam(true));
            inComingCall = false;
            call = newCall;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void holdCall() {
        // Puts the current call on hold; with no call this does nothing.
        if (call != null) call.setHold(new CallOpParam(true));
    }

    public synchronized void unHoldCall() {
        // Sends a re-INVITE for the current call with default options; nothing happens without a
        // call.
        if (call != null) call.reinvite(new CallOpParam(true));
    }

    public String getMinInSec() {
        // Not locked: it only reads the settings, fresh on each call.
        return new ZemSettings(Application.getInstance()).getMinInSec();
    }

    /** Grey before the registrar answers, green once registered, red when refused. */
    public synchronized int getStatusColor(Context context) {
        // Any answer other than 200, such as 401 or 408, counts as refused and gives red.
        int color = regStatus == null ? R.color.reg_none
                : regStatus == pjsip_status_code.PJSIP_SC_OK ? R.color.reg_ok : R.color.reg_failed;
        return ContextCompat.getColor(context, color);
    }
}
