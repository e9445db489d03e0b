// Stand-in for the SIP SDK the app imports; SIP is handed to JAIN-SIP.
package org.abtollc.sdk;

public interface OnCallHeldListener {
    enum HoldState { LOCAL_HOLD, ACTIVE }

    void onCallHeld(int callId, HoldState state);
}
