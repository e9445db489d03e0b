// Stand-in for the SIP SDK the app imports; SIP is handed to JAIN-SIP.
package org.abtollc.sdk;

import org.abtollc.api.SipMessage;

public interface OnTextMessageStatusListener {
    void onTextMessageStatus(SipMessage message);
}
