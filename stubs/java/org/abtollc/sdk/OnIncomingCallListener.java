// Stand-in for the SIP SDK the app imports; SIP is handed to JAIN-SIP.
package org.abtollc.sdk;

public interface OnIncomingCallListener {
    void OnIncomingCall(int callId, String remoteContact, long accId);
}
