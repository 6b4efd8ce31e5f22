package com.sylator.sipcore.listener;

import org.pjsip.pjsua2.pjsip_status_code;

/** Told each registration state of the SIP account, from the SIP stack's thread. */
public interface OnSipAccountRegisterListener {
    void notifyRegState(pjsip_status_code code, String statusText, int statusCode, String reasonText);
}
