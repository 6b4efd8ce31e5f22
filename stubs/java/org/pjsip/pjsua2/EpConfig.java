// Stand-in for pjsua2, which no registry here serves: the endpoint's settings (defaults only).
package org.pjsip.pjsua2;

public class EpConfig {
}
