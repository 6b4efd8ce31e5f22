// Stand-in for pjsua2, which no registry here serves: one set of credentials of an account.
package org.pjsip.pjsua2;

public class AuthCredInfo {

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
    }
}
