// Stand-in for pjsua2, which no registry here serves: the argument of Call.onCallState.
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
