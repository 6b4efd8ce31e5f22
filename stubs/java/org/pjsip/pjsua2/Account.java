// Stand-in for pjsua2, which no registry here serves: a SIP account that registers with the
// registrar that FarEnd plays.
package org.pjsip.pjsua2;

public class Account {
    AccountConfig config;
    pjsip_status_code regStatus;
    boolean registering;

    /** Sends REGISTER; onRegState follows once FarEnd's registrar answers. */
    public void create(AccountConfig config) {
        modify(config);
    }

    public void modify(AccountConfig config) {
        synchronized (FarEnd.lock) {
            if (!Endpoint.started) throw new IllegalStateException("the library is not started");
            this.config = config;
            FarEnd.register(this);
        }
    }

    public void delete() {
        synchronized (FarEnd.lock) {
            FarEnd.accounts.remove(this);
        }
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }
}
