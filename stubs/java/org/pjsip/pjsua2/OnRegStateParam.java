// Stand-in for pjsua2, which no registry here serves: the registrar's answer, for Account.onRegState.
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final pjsip_status_code code;

    OnRegStateParam(pjsip_status_code code) {
        this.code = code;
    }

    public pjsip_status_code getCode() {
        return code;
    }

    public String getReason() {
        return code.name().substring("PJSIP_SC_".length()).replace('_', ' ');
    }
}
