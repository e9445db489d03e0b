/*
 * Plays the remote SIP user in tests: it registers its own account at the PBX, places or accepts
 * one call at a time, and lets tests block until a request or response arrives. The test thread
 * calls the action and await methods, while the JAIN-SIP stack calls processRequest and
 * processResponse, which answer what they can, store what arrives and wake waiters with notifyAll.
 * Call state (inviteTx, toTag, outInviteTx, dialog) is touched only under synchronized(this). An
 * incoming INVITE must come before ring, answer or busy, and call must come before cancel.
 */
package com.teltevex.sipphone;


import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The second SIP party of the tests, on JAIN-SIP (not through the app's SDK): a user of the
 * kamailio at 127.0.0.1:5060 on its own UDP port. It records every request it receives and every
 * response to its own requests; tests wait for them with awaitRequest / awaitResponse. One call
 * at a time. In-dialog requests are answered by themselves: re-INVITE 200 with SDP, BYE, INFO,
 * NOTIFY 200, REFER 202; out of dialog MESSAGE and OPTIONS 200; CANCEL 200 and 487.
 */
public final class FarEnd implements SipListener, AutoCloseable {

    private static final String PBX = "127.0.0.1";
    private static final int PBX_PORT = 5060;
    /**
     * Counter for stack names, so each FarEnd's stack name differs even for the same user, as in
     * farend-102-1 then farend-102-2.
     */
    private static final AtomicInteger STACKS = new AtomicInteger();

    private final String user;
    private final String password;
    private final int port;
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    /**
     * Kept for the unregister in close, so both REGISTERs share one Call-ID as one registration
     * with rising CSeq.
     */
    private final String registerCallId;
    /**
     * Next CSeq for a new request, advanced only inside synchronized newRequest.
     */
    private long cseq = 1;

    /**
     * Guarded by this; the await methods remove what they return, so each message is handed out
     * once.
     */
    private final LinkedList<Request> requests = new LinkedList<>();
    private final LinkedList<Response> responses = new LinkedList<>();

    // the current call
    private ServerTransaction inviteTx;
    /**
     * Hex of System.nanoTime, chosen when the INVITE arrives; every response to that INVITE
     * carries it, so its 180, 200 or 487 all name the same dialog.
     */
    private String toTag;
    private ClientTransaction outInviteTx;
    /**
     * Dialog of the latest call or REFER, used by hangUp and notifyRefer.
     */
    private Dialog dialog;

    public FarEnd(String user, final String password, int port) throws Exception {
        this.user = user;
        this.password = password;
        this.port = port;
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "farend-" + user + "-" + STACKS.incrementAndGet());
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        stack = factory.createSipStack(p);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        ListeningPoint lp = stack.createListeningPoint(PBX, port, ListeningPoint.UDP);
        provider = stack.createSipProvider(lp);
        provider.addSipListener(this);
        stack.start();
        registerCallId = provider.getNewCallId().getCallId();
    }

    /** REGISTERs at kamailio (answering its digest challenge); returns the final status. */
    public int register() throws Exception {
        // Registers with a 3600 s expiry; close sends the same REGISTER with 0.
        return sendRegister(3600);
    }

    /** Unregisters and frees the port. */
    @Override
    public void close() throws Exception {
        // The stack stops even when the unregister throws, so the port is freed for the next test.
        try {
            sendRegister(0);
        } finally {
            stack.stop();
        }
    }

    private int sendRegister(int expires) throws Exception {
        // REGISTER goes to the registrar URI with no user part; the To header below is this user
        // itself.
        SipURI uri = addresses.createSipURI(null, PBX);
        uri.setPort(PBX_PORT);
        Request r = newRequest(Request.REGISTER, uri, user, registerCallId);
        r.addHeader(headers.createExpiresHeader(expires));
        provider.getNewClientTransaction(r).sendRequest();
        // A 401 or 407 is answered in processResponse and never stored, so status 0 waits for the
        // final answer to the authenticated retry; 0 is returned when none comes within 5 s.
        Response res = awaitResponse(Request.REGISTER, 0, 5000);
        return res == null ? 0 : res.getStatusCode();
    }

    /** Sends INVITE with an SDP offer to user@127.0.0.1:5060; responses are recorded, 2xx ACKed. */
    public void call(String to) throws Exception {
        SipURI uri = addresses.createSipURI(to, PBX);
        uri.setPort(PBX_PORT);
        // A fresh Call-ID is used for each call, and the To user is the callee.
        Request r = newRequest(Request.INVITE, uri, to, provider.getNewCallId().getCallId());
        r.setContent(sdp("sendrecv"), headers.createContentTypeHeader("application", "sdp"));
        ClientTransaction tx = provider.getNewClientTransaction(r);
        // Published before sending, because processResponse may replace both with the retry's if
        // the PBX challenges the INVITE.
        synchronized (this) {
            outInviteTx = tx;
            dialog = tx.getDialog();
        }
        tx.sendRequest();
    }

    /** Cancels the call started by call() (send it after a provisional response). */
    public void cancel() throws Exception {
        ClientTransaction tx;
        synchronized (this) {
            tx = outInviteTx;
        }
        // After a challenge, outInviteTx holds the authenticated retry, so the CANCEL matches the
        // INVITE the PBX accepted.
        provider.getNewClientTransaction(tx.createCancel()).sendRequest();
    }

    /** Sends MESSAGE with the text to user@127.0.0.1:5060. */
    public void message(String to, String text) throws Exception {
        SipURI uri = addresses.createSipURI(to, PBX);
        uri.setPort(PBX_PORT);
        Request r = newRequest(Request.MESSAGE, uri, to, provider.getNewCallId().getCallId());
        r.setContent(text, headers.createContentTypeHeader("text", "plain"));
        // The reply lands in responses; tests read it with awaitResponse(Request.MESSAGE, ...).
        provider.getNewClientTransaction(r).sendRequest();
    }

    /** Answers the received INVITE 180. */
    public void ring() throws Exception {
        respondInvite(Response.RINGING, null);
    }

    /** Answers the received INVITE 200 with SDP and returns its ACK (null if none came). */
    public Request answer(long timeoutMs) throws Exception {
        respondInvite(Response.OK, sdp("sendrecv"));
        // processRequest records the ACK, so awaitRequest finds it.
        return awaitRequest(Request.ACK, timeoutMs);
    }

    /** Refuses the received INVITE with 486 Busy Here. */
    public void busy() throws Exception {
        respondInvite(Response.BUSY_HERE, null);
    }

    /** Ends the current call with BYE. */
    public void hangUp() throws Exception {
        Dialog d;
        synchronized (this) {
            d = dialog;
        }
        // Sent inside the stored dialog, so the Call-ID, tags and route come from it.
        ClientTransaction tx = provider.getNewClientTransaction(d.createRequest(Request.BYE));
        d.sendRequest(tx);
    }

    /** Sends the transfer progress of a received REFER: NOTIFY with a message/sipfrag status line. */
    public void notifyRefer(int status, String reason) throws Exception {
        Dialog d;
        synchronized (this) {
            d = dialog;
        }
        Request n = d.createRequest(Request.NOTIFY);
        n.addHeader(headers.createEventHeader("refer"));
        // A final status ends the subscription: notifyRefer(200, "OK") sends terminated with the
        // body SIP/2.0 200 OK, while 180 keeps it active.
        n.addHeader(headers.createSubscriptionStateHeader(status >= 200 ? "terminated" : "active"));
        n.setContent("SIP/2.0 " + status + " " + reason, headers.createContentTypeHeader("message", "sipfrag"));
        d.sendRequest(provider.getNewClientTransaction(n));
    }

    /** Waits for the next received request of the method; null on timeout. */
    public synchronized Request awaitRequest(String method, long timeoutMs) throws InterruptedException {
        // The deadline is fixed once, so wake-ups for other methods do not extend the wait.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Scans oldest first; requests of other methods stay for later callers.
            for (Iterator<Request> i = requests.iterator(); i.hasNext(); ) {
                Request r = i.next();
                if (r.getMethod().equals(method)) {
                    i.remove();
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            // A timeout of 0 checks the list once and returns null at once if nothing matches.
            if (left <= 0) {
                return null;
            }
            // wait releases the monitor so record can add and call notifyAll; the loop then scans
            // again.
            wait(left);
        }
    }

    /**
     * Waits for the next response to a request of the method with the status (0: the next final
     * one); the other responses to that method before it are dropped. Null on timeout.
     */
    public synchronized Response awaitResponse(String method, int status, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Iterator<Response> i = responses.iterator(); i.hasNext(); ) {
                Response r = i.next();
                // Matched by the CSeq method, since a response carries no method of its own.
                if (((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod().equals(method)) {
                    // Every matching response passed is removed: awaiting INVITE 200 also drops a
                    // queued 180 before it.
                    i.remove();
                    if (status == 0 ? r.getStatusCode() >= 200 : r.getStatusCode() == status) {
                        return r;
                    }
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** The body of a request or response as text. */
    public static String body(Message m) {
        byte[] b = m.getRawContent();
        // No body gives an empty string rather than null.
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    @Override
    public void processRequest(RequestEvent e) {
        Request r = e.getRequest();
        String method = r.getMethod();
        try {
            // ACK gets no response, so it is only recorded.
            if (method.equals(Request.ACK)) {
                record(r);
                return;
            }
            ServerTransaction st = e.getServerTransaction();
            // When the stack has not made a server transaction, one is created here to answer
            // through.
            if (st == null) {
                st = provider.getNewServerTransaction(r);
            }
            // A To tag means the request belongs to an existing dialog; an INVITE without one
            // starts a call.
            boolean inDialog = ((ToHeader) r.getHeader(ToHeader.NAME)).getTag() != null;
            // An initial INVITE is not answered here; the test answers it later through ring,
            // answer or busy, which read inviteTx and toTag.
            if (method.equals(Request.INVITE) && !inDialog) {
                synchronized (this) {
                    inviteTx = st;
                    toTag = Long.toHexString(System.nanoTime());
                    dialog = st.getDialog();
                }
            } else if (method.equals(Request.INVITE)) {
                // re-INVITE: answer the offered direction (hold: sendonly -> recvonly)
                String offer = body(r);
                // Answers the offered direction: an offer with a=sendonly gets recvonly,
                // a=inactive gets inactive, and anything else gets sendrecv.
                String dir = offer.contains("a=sendonly") ? "recvonly"
                        : offer.contains("a=inactive") ? "inactive" : "sendrecv";
                st.sendResponse(withContact(messages.createResponse(Response.OK, r), sdp(dir)));
            } else if (method.equals(Request.CANCEL)) {
                // The CANCEL gets its 200 first, then the pending INVITE gets 487 with the same To
                // tag as its earlier 180.
                st.sendResponse(messages.createResponse(Response.OK, r));
                ServerTransaction invite;
                String tag;
                synchronized (this) {
                    invite = inviteTx;
                    tag = toTag;
                    inviteTx = null;
                }
                // After a final answer inviteTx is null, so only the 200 to the CANCEL is sent.
                if (invite != null) {
                    Response t = messages.createResponse(Response.REQUEST_TERMINATED, invite.getRequest());
                    ((ToHeader) t.getHeader(ToHeader.NAME)).setTag(tag);
                    invite.sendResponse(t);
                }
            } else if (method.equals(Request.REFER)) {
                synchronized (this) {
                    // Keeps the REFER's dialog so that notifyRefer sends its NOTIFY in it.
                    dialog = st.getDialog();
                }
                st.sendResponse(withContact(messages.createResponse(Response.ACCEPTED, r), null));
            } else {
                // Everything else, such as BYE, INFO, NOTIFY, MESSAGE and OPTIONS, gets 200
                // without a body.
                st.sendResponse(messages.createResponse(Response.OK, r));
            }
            // Recorded after the answer is sent, so a test that sees the request also sees it
            // answered.
            record(r);
        } catch (Exception ex) {
            // The listener may not throw checked exceptions, so they are wrapped.
            throw new IllegalStateException(ex);
        }
    }

    /** The request again with a digest answer to the challenge (by hand: JAIN-SIP's helper is
     *  loaded outside Robolectric's sandbox). */
    private ClientTransaction answerChallenge(Response r, Request sent) throws Exception {
        // 407 is answered with Proxy-Authorization built from Proxy-Authenticate, and 401 with
        // Authorization built from WWW-Authenticate.
        boolean proxy = r.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
        WWWAuthenticateHeader c = (WWWAuthenticateHeader) r.getHeader(
                proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        Request req = (Request) sent.clone();
        // The clone still holds the first transaction's Via; a new one without a branch is put in
        // its place, so the retry opens a fresh transaction.
        req.removeHeader(ViaHeader.NAME);
        req.addHeader(headers.createViaHeader(PBX, port, ListeningPoint.UDP, null));
        CSeqHeader cseq = (CSeqHeader) req.getHeader(CSeqHeader.NAME);
        // One above the challenged request: a REGISTER sent with CSeq 1 is retried with 2.
        cseq.setSeqNumber(cseq.getSeqNumber() + 1);
        // Digest without qop: response = MD5(HA1:nonce:HA2), with HA1 = MD5(user:realm:password)
        // and HA2 = MD5(method:request URI).
        String ha1 = md5(user + ":" + c.getRealm() + ":" + password);
        String ha2 = md5(req.getMethod() + ":" + req.getRequestURI());
        AuthorizationHeader a = proxy ? headers.createProxyAuthorizationHeader("Digest")
                : headers.createAuthorizationHeader("Digest");
        a.setUsername(user);
        a.setRealm(c.getRealm());
        a.setNonce(c.getNonce());
        a.setURI(req.getRequestURI());
        a.setAlgorithm("MD5");
        a.setResponse(md5(ha1 + ":" + c.getNonce() + ":" + ha2));
        req.addHeader(a);
        return provider.getNewClientTransaction(req);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, so the 16-byte digest becomes 32 characters.
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Override
    public void processResponse(ResponseEvent e) {
        Response r = e.getResponse();
        ClientTransaction tx = e.getClientTransaction();
        if (tx == null) {
            return; // a retransmission
        }
        int status = r.getStatusCode();
        Request sent = tx.getRequest();
        try {
            // Only a request without credentials is answered; a second challenge to the retry
            // falls through and is stored as its final response.
            if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
                    && sent.getHeader(AuthorizationHeader.NAME) == null
                    && sent.getHeader(ProxyAuthorizationHeader.NAME) == null) {
                ClientTransaction retry = answerChallenge(r, sent);
                // An INVITE retry becomes the current outgoing INVITE, so cancel and hangUp act on
                // it.
                if (sent.getMethod().equals(Request.INVITE)) {
                    synchronized (this) {
                        outInviteTx = retry;
                        dialog = retry.getDialog();
                    }
                }
                retry.sendRequest();
                // The challenge itself is not recorded.
                return;
            }
            // A 2xx to INVITE is ACKed here with the response's CSeq number; the dialog comes from
            // the event, or else from the transaction.
            if (sent.getMethod().equals(Request.INVITE) && status / 100 == 2) {
                Dialog d = e.getDialog() != null ? e.getDialog() : tx.getDialog();
                synchronized (this) {
                    dialog = d;
                }
                d.sendAck(d.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        // Every other response, provisional ones included, is stored and waiters are woken.
        synchronized (this) {
            responses.add(r);
            notifyAll();
        }
    }

    /**
     * Timeouts and transport errors are dropped; a test sees them only as an await returning null.
     */
    @Override
    public void processTimeout(TimeoutEvent e) {
    }

    @Override
    public void processIOException(IOExceptionEvent e) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent e) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent e) {
    }

    private synchronized void record(Request r) {
        requests.add(r);
        notifyAll();
    }

    private void respondInvite(int status, String sdp) throws Exception {
        ServerTransaction st;
        String tag;
        synchronized (this) {
            st = inviteTx;
            tag = toTag;
            // A final status ends the pending INVITE, so a later CANCEL sends no 487.
            if (status >= 200) {
                inviteTx = null;
            }
        }
        Response res = messages.createResponse(status, st.getRequest());
        ((ToHeader) res.getHeader(ToHeader.NAME)).setTag(tag);
        st.sendResponse(withContact(res, sdp));
    }

    private Response withContact(Response res, String sdp) throws Exception {
        // The Contact header carries this user's own port, so in-dialog requests come back to this
        // stack.
        res.addHeader(headers.createContactHeader(address(user, port)));
        if (sdp != null) {
            res.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
        }
        return res;
    }

    private synchronized Request newRequest(String method, SipURI uri, String to, String callId)
            throws Exception {
        CallIdHeader id = headers.createCallIdHeader(callId);
        // From gets a fresh nanoTime tag and To gets none, because the request starts outside a
        // dialog; Max-Forwards is 70.
        Request r = messages.createRequest(uri, method, id, headers.createCSeqHeader(cseq++, method),
                headers.createFromHeader(address(user, 0), Long.toHexString(System.nanoTime())),
                headers.createToHeader(address(to, 0), null),
                new ArrayList<>(Collections.singletonList(headers.createViaHeader(PBX, port, "udp", null))),
                headers.createMaxForwardsHeader(70));
        r.addHeader(headers.createContactHeader(address(user, port)));
        return r;
    }

    private Address address(String name, int atPort) throws Exception {
        SipURI uri = addresses.createSipURI(name, PBX);
        // Port 0 leaves the port out, as in From and To; Contact passes the real port.
        if (atPort > 0) {
            uri.setPort(atPort);
        }
        return addresses.createAddress(uri);
    }

    private String sdp(String direction) {
        // Audio is offered at this instance's port plus 2 (5077 for port 5075), with PCMU as
        // payload 0; direction fills the last a= line.
        return "v=0\r\n"
                + "o=" + user + " 1 1 IN IP4 " + PBX + "\r\n"
                + "s=-\r\n"
                + "c=IN IP4 " + PBX + "\r\n"
                + "t=0 0\r\n"
                + "m=audio " + (port + 2) + " RTP/AVP 0\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n"
                + "a=" + direction + "\r\n";
    }
}
