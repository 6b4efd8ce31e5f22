// Stand-in for pjsua2, which no registry here serves: one call, whose other party FarEnd plays.
package org.pjsip.pjsua2;

public class Call {
    int id = -1;
    pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    pjsip_status_code lastStatusCode;
    String remoteUri;
    boolean onHold;
    boolean deleted;
    final StringBuilder dtmf = new StringBuilder();

    public Call(Account account) {
    }

    /** Takes up an incoming call that onIncomingCall announced. */
    public Call(Account account, int callId) {
        synchronized (FarEnd.lock) {
            id = callId;
            remoteUri = FarEnd.offered.remove(callId);
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            FarEnd.calls.put(callId, this);
        }
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        synchronized (FarEnd.lock) {
            if (!Endpoint.started) throw new IllegalStateException("the library is not started");
            id = FarEnd.nextId++;
            remoteUri = dstUri;
            FarEnd.calls.put(id, this);
            change(pjsip_inv_state.PJSIP_INV_STATE_CALLING, null);
        }
    }

    /** 180 or 183 rings, 200 connects. */
    public void answer(CallOpParam prm) {
        pjsip_status_code code = prm.getStatusCode();
        // Any code but 200 leaves the call early in this stub, even a final refusal such as 486,
        // whereas in pjsua2 a final error answer to an INVITE ends the call as disconnected.
        change(code == pjsip_status_code.PJSIP_SC_OK ? pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                : pjsip_inv_state.PJSIP_INV_STATE_EARLY, code);
    }

    public void hangup(CallOpParam prm) {
        change(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, prm.getStatusCode());
    }

    public void setHold(CallOpParam prm) {
        synchronized (FarEnd.lock) {
            onHold = true;
        }
    }

    /** Offers the media again, which takes the call off hold. */
    public void reinvite(CallOpParam prm) {
        synchronized (FarEnd.lock) {
            onHold = false;
        }
    }

    public void dialDtmf(String digits) {
        synchronized (FarEnd.lock) {
            if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) throw new IllegalStateException("call not connected");
            dtmf.append(digits);
        }
    }

    public CallInfo getInfo() {
        synchronized (FarEnd.lock) {
            return new CallInfo(state, lastStatusCode, remoteUri);
        }
    }

    public int getId() {
        return id;
    }

    /** A deleted call gets no more callbacks. */
    public void delete() {
        synchronized (FarEnd.lock) {
            deleted = true;
        }
    }

    public void onCallState(OnCallStateParam prm) {
    }

    void change(pjsip_inv_state newState, pjsip_status_code code) {
        synchronized (FarEnd.lock) {
            if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) throw new IllegalStateException("call ended");
            state = newState;
            lastStatusCode = code;
            Endpoint.post(() -> {
                if (!deleted) onCallState(new OnCallStateParam());
            });
        }
    }
}
