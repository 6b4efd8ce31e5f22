// Part of the pjsua2 stand-in, with no counterpart in the library: the SIP network on the other
// side of the stand-in stack. A test or a try plays the registrar and the other party of each call
// through it; each action's callbacks reach the app on the stack's own thread.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FarEnd {
    static final Object lock = new Object();
    static final List<Account> accounts = new ArrayList<>();
    static final Map<Integer, Call> calls = new HashMap<>();
    static final Map<Integer, String> offered = new HashMap<>();
    static final List<String> registrations = new ArrayList<>();
    static pjsip_status_code registrarAnswer;
    static int nextId;

    private FarEnd() {
    }

    static void clear() {
        for (Call call : calls.values()) call.deleted = true;
        accounts.clear();
        calls.clear();
        offered.clear();
        registrations.clear();
        registrarAnswer = null;
    }

    static void register(Account account) {
        if (!accounts.contains(account)) accounts.add(account);
        registrations.add(account.config.idUri);
        account.registering = true;
        if (registrarAnswer != null) answerRegistration(account);
    }

    private static void answerRegistration(Account account) {
        account.registering = false;
        account.regStatus = registrarAnswer;
        OnRegStateParam prm = new OnRegStateParam(registrarAnswer);
        Endpoint.post(() -> account.onRegState(prm));
    }

    /** How the registrar answers each REGISTER, those still waiting included. */
    public static void setRegistrarAnswer(pjsip_status_code code) {
        synchronized (lock) {
            registrarAnswer = code;
            for (Account account : accounts) {
                if (account.registering) answerRegistration(account);
            }
        }
    }

    /** The address of record of each REGISTER received, oldest first. */
    public static List<String> registrations() {
        synchronized (lock) {
            return new ArrayList<>(registrations);
        }
    }

    /** Calls the registered account from fromUri; returns the new call's id, or -1 with no account registered. */
    public static int call(String fromUri) {
        synchronized (lock) {
            for (Account account : accounts) {
                if (account.regStatus == pjsip_status_code.PJSIP_SC_OK) {
                    int id = nextId++;
                    offered.put(id, fromUri);
                    OnIncomingCallParam prm = new OnIncomingCallParam(id);
                    Endpoint.post(() -> account.onIncomingCall(prm));
                    return id;
                }
            }
            return -1;
        }
    }

    /** The id of the newest call, either way. */
    public static int lastCallId() {
        synchronized (lock) {
            return nextId - 1;
        }
    }

    public static void ring(int callId) {
        find(callId).change(pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING);
    }

    public static void answer(int callId) {
        find(callId).change(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK);
    }

    /** Ends the call from the far side: 200 after it was answered, else the refusal's code. */
    public static void hangup(int callId, pjsip_status_code code) {
        find(callId).change(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code);
    }

    public static CallInfo info(int callId) {
        return find(callId).getInfo();
    }

    public static boolean isOnHold(int callId) {
        synchronized (lock) {
            return find(callId).onHold;
        }
    }

    /** The DTMF digits that the call has sent. */
    public static String dtmf(int callId) {
        synchronized (lock) {
            return find(callId).dtmf.toString();
        }
    }

    private static Call find(int callId) {
        synchronized (lock) {
            Call call = calls.get(callId);
            if (call == null) throw new IllegalArgumentException("no call " + callId);
            return call;
        }
    }
}
