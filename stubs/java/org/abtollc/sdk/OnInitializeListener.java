// Stand-in for the SIP SDK the app imports; SIP is handed to JAIN-SIP.
package org.abtollc.sdk;

public interface OnInitializeListener {
    enum InitializeState { FAIL, SUCCESS }

    void onInitializeState(InitializeState state, String message);
}
