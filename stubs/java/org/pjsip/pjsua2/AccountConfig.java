// Stand-in for pjsua2, which no registry here serves: an account's address, registrar and
// credentials. The stand-in's registrar answers as FarEnd is told, so only the address is kept.
package org.pjsip.pjsua2;

public class AccountConfig {
    String idUri;

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public void setRegistrarUri(String registrarUri) {
    }

    public void addAuthCred(AuthCredInfo cred) {
    }
}
