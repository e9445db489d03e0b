// Stand-in for the SIP SDK the app imports; SIP is handed to JAIN-SIP.
package org.abtollc.sdk;

public interface OnRemoteAlertingListener {
    void onRemoteAlerting(long accId, int callId, int statusCode);
}
