// Stand-in for the SIP SDK the app imports; SIP is handed to JAIN-SIP.
package org.abtollc.api;

public class SipMessage {
    private final String body;
    private final String from;
    private final String to;

    public SipMessage(String body, String from, String to) {
        this.body = body;
        this.from = from;
        this.to = to;
    }

    public String getBody() {
        return body;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
