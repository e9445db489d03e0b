// Stand-in for the SIP SDK the app imports; SIP is handed to JAIN-SIP.
package org.abtollc.sdk;

public interface OnCallTransferListener {
    void onCallTransferRequest(int callId, String referTo);

    void onCallTransferState(int callId, int statusCode, String statusText);
}
