// Stand-in for pjsua2, which no registry here serves: an account's address, registrar and credentials.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AccountConfig {
    String idUri;
    String registrarUri;
    final List<AuthCredInfo> authCreds = new ArrayList<>();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }

    public void addAuthCred(AuthCredInfo cred) {
        authCreds.add(cred);
    }
}
