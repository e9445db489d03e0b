// Stand-in for the SIP SDK the app imports; SIP is handed to JAIN-SIP.
package org.abtollc.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import org.abtollc.api.SipMessage;
import org.abtollc.utils.codec.Codec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP phone. SIP runs on JAIN-SIP over UDP on the configured port of the local address;
 * the audio device (microphone, speaker, Bluetooth, mixing) is plain state without media.
 * Every listener is called on the main thread.
 */
public class AbtoPhone {
    private static final String TAG = "AbtoPhone";
    private static int stackCount;
    /** The phone whose stack holds the SIP port. */
    private static volatile AbtoPhone bound;

    private enum Kind { REGISTER, UNREGISTER, INVITE, REINVITE, BYE, CANCEL, MESSAGE, REFER, INFO }

    /** What a client transaction was sent for. */
    private static class Pending {
        final Kind kind;
        final AbtoPhoneCfg.Account account;
        final Call call;
        final String text;
        final String to;
        final boolean hold;

        Pending(Kind kind, AbtoPhoneCfg.Account account, Call call, String text, String to, boolean hold) {
            this.kind = kind;
            this.account = account;
            this.call = call;
            this.text = text;
            this.to = to;
            this.hold = hold;
        }
    }

    private static class Call {
        final int id;
        final AbtoPhoneCfg.Account account;
        final long accId;
        final boolean incoming;
        String callId;
        String remote;
        Dialog dialog;
        ClientTransaction inviteTx;
        ServerTransaction inviteServerTx;
        Request offer;
        String localTag;
        boolean provisional;
        boolean cancelPending;
        boolean answered;
        boolean connected;
        boolean ended;
        boolean held;
        boolean wantHeld;
        boolean reinvitePending;
        boolean referPending;
        boolean byeAfterRefer;
        long sdpVersion;
        String recordPath;
        long recordStart;

        Call(int id, AbtoPhoneCfg.Account account, boolean incoming) {
            this.id = id;
            this.account = account;
            this.accId = account != null ? account.id : -1;
            this.incoming = incoming;
        }
    }

    private final Context context;
    private final AbtoPhoneCfg config = new AbtoPhoneCfg();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Call> calls = new LinkedHashMap<>();
    private final Random random = new Random();
    private int nextCallId = 1;

    private SipStack sipStack;
    private SipProvider provider;
    private HeaderFactory headerFactory;
    private AddressFactory addressFactory;
    private MessageFactory messageFactory;
    private String localIp;
    private int localPort;
    private Timer timer;
    private ConnectivityManager.NetworkCallback networkCallback;

    private boolean microphoneMute;
    private float microphoneLevel = 1f;
    private boolean bluetoothOn;

    private volatile OnRegistrationListener registrationListener;
    private volatile OnIncomingCallListener incomingCallListener;
    private volatile OnCallConnectedListener callConnectedListener;
    private volatile OnCallDisconnectedListener callDisconnectedListener;
    private volatile OnCallHeldListener callHeldListener;
    private volatile OnRemoteAlertingListener remoteAlertingListener;
    private volatile OnToneReceivedListener toneReceivedListener;
    private volatile OnCallTransferListener callTransferListener;
    private volatile OnNotifyEventListener notifyEventListener;
    private volatile OnNetworkEventListener networkEventListener;
    private volatile OnInitializeListener initializeListener;
    private volatile OnTextMessageListener textMessageListener;
    private volatile OnTextMessageStatusListener textMessageStatusListener;
    private volatile OnSipMessageEventListener sipMessageEventListener;

    AbtoPhone(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public AbtoPhoneCfg getConfig() {
        return config;
    }

    // ---------------------------------------------------------------- stack

    /** Binds the configured SIP port over UDP and reports the result to the OnInitializeListener. */
    public synchronized void initialize() {
        if (provider != null) {
            postInitialize(OnInitializeListener.InitializeState.SUCCESS, "");
            return;
        }
        // One phone per application: a phone still bound here belongs to an application instance
        // that is gone (the host makes a new one for each run), so its stack is stopped first.
        AbtoPhone previous = bound;
        if (previous != null && previous != this) {
            synchronized (previous) {
                previous.calls.clear();
                previous.stopStack();
            }
        }
        try {
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "abto-" + (++stackCount));
            properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            // The SIP address is always the loopback address, so only peers on the same host can
            // reach the phone; the SDK uses the device's network address.
            localIp = InetAddress.getLoopbackAddress().getHostAddress();
            localPort = config.getSipPort();
            sipStack = factory.createSipStack(properties);
            headerFactory = factory.createHeaderFactory();
            addressFactory = factory.createAddressFactory();
            messageFactory = factory.createMessageFactory();
            ListeningPoint point = sipStack.createListeningPoint(localIp, localPort, ListeningPoint.UDP);
            provider = sipStack.createSipProvider(point);
            provider.addSipListener(sipListener);
            sipStack.start();
            timer = new Timer("AbtoPhone", true);
            registerNetworkCallback();
            bound = this;
            postInitialize(OnInitializeListener.InitializeState.SUCCESS, "");
        } catch (Exception e) {
            stopStack();
            postInitialize(OnInitializeListener.InitializeState.FAIL, String.valueOf(e.getMessage()));
        }
    }

    /** Ends every call and frees the SIP port. */
    public synchronized void destroy() throws RemoteException {
        for (Call call : new ArrayList<>(calls.values())) {
            endLocally(call);
        }
        stopStack();
    }

    private void stopStack() {
        if (networkCallback != null) {
            try {
                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
            networkCallback = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        for (AbtoPhoneCfg.Account account : config.accountList()) {
            account.refresh = null;
        }
        if (sipStack != null) {
            try {
                if (provider != null) {
                    provider.removeSipListener(sipListener);
                    sipStack.deleteSipProvider(provider);
                }
                for (ListeningPoint point : toList(sipStack.getListeningPoints())) {
                    sipStack.deleteListeningPoint(point);
                }
                sipStack.stop();
            } catch (Exception e) {
                android.util.Log.w(TAG, "stop: " + e);
            }
        }
        if (bound == this) {
            bound = null;
        }
        sipStack = null;
        provider = null;
    }

    private static List<ListeningPoint> toList(java.util.Iterator<?> it) {
        List<ListeningPoint> list = new ArrayList<>();
        while (it.hasNext()) {
            list.add((ListeningPoint) it.next());
        }
        return list;
    }

    // ---------------------------------------------------------------- accounts

    /** Sends REGISTER for every account to its domain. */
    public synchronized void register() throws RemoteException {
        for (AbtoPhoneCfg.Account account : config.accountList()) {
            sendRegister(account, account.expires, Kind.REGISTER);
        }
    }

    /** Removes the account at once, sends REGISTER with Expires 0, then reports onUnRegistered. */
    public synchronized void unregister(long accId) throws RemoteException {
        AbtoPhoneCfg.Account account = config.removeAccount(accId);
        if (account == null) {
            return;
        }
        account.refresh = null;
        sendRegister(account, 0, Kind.UNREGISTER);
    }

    public List<Long> getCurrentMultiAccountId() {
        return config.accountIds();
    }

    private void sendRegister(AbtoPhoneCfg.Account account, int expires, Kind kind) {
        try {
            if (provider == null) {
                throw new SipException("not initialized");
            }
            if (account.registerCallId == null) {
                account.registerCallId = provider.getNewCallId().getCallId();
            }
            URI registrar = addressFactory.createURI("sip:" + account.domain);
            Request request = newRequest(Request.REGISTER, registrar, account, aor(account),
                    account.registerCallId, ++account.registerCSeq);
            ContactHeader contact = contactHeader(account);
            contact.setExpires(expires);
            request.setHeader(contact);
            request.setHeader(headerFactory.createExpiresHeader(expires));
            send(request, new Pending(kind, account, null, null, null, false));
        } catch (Exception e) {
            if (kind == Kind.REGISTER) {
                postRegistrationFailed(account.id, 503, String.valueOf(e.getMessage()));
            } else {
                postUnRegistered(account.id);
            }
        }
    }

    private void registerResponse(Pending pending, int status, String reason, Response response) {
        AbtoPhoneCfg.Account account = pending.account;
        if (pending.kind == Kind.UNREGISTER) {
            postUnRegistered(account.id);
            return;
        }
        if (config.getAccount(account.id) != account) {
            return;
        }
        if (status >= 300) {
            postRegistrationFailed(account.id, status, reason);
            return;
        }
        int expires = grantedExpires(response, account.expires);
        scheduleRefresh(account, expires);
        postRegistered(account.id);
    }

    private int grantedExpires(Response response, int asked) {
        if (response != null) {
            ListIterator<?> it = response.getHeaders(ContactHeader.NAME);
            while (it.hasNext()) {
                ContactHeader contact = (ContactHeader) it.next();
                URI uri = contact.getAddress().getURI();
                if (uri instanceof SipURI && localIp.equals(((SipURI) uri).getHost())
                        && ((SipURI) uri).getPort() == localPort && contact.getExpires() > 0) {
                    return contact.getExpires();
                }
            }
            ExpiresHeader header = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
            if (header != null && header.getExpires() > 0) {
                return header.getExpires();
            }
        }
        return asked;
    }

    private void scheduleRefresh(final AbtoPhoneCfg.Account account, int expires) {
        if (timer == null) {
            return;
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (AbtoPhone.this) {
                    if (account.refresh == this && config.getAccount(account.id) == account) {
                        sendRegister(account, account.expires, Kind.REGISTER);
                    }
                }
            }
        };
        account.refresh = task;
        timer.schedule(task, Math.max(expires - 30, expires / 2) * 1000L);
    }

    // ---------------------------------------------------------------- calls

    /** Sends INVITE with an SDP offer; returns the call id. */
    public synchronized int startCall(String uri, long accId) throws RemoteException {
        AbtoPhoneCfg.Account account = config.getAccount(accId);
        Call call = new Call(nextCallId++, account, false);
        call.remote = "<" + uri + ">";
        calls.put(call.id, call);
        try {
            if (provider == null || account == null) {
                throw new SipException(provider == null ? "not initialized" : "no account " + accId);
            }
            String target = uri.startsWith("sip:") ? uri : "sip:" + uri;
            if (!target.contains("@")) {
                target = target + "@" + account.domain;
            }
            Address to = addressFactory.createAddress(target);
            call.remote = addressString(to);
            Request request = newRequest(Request.INVITE, to.getURI(), account, to, null, 1);
            request.setHeader(contactHeader(account));
            call.callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
            setSdp(request, sdp(call, config.enabledCodecs(), "sendrecv"));
            call.inviteTx = send(request, new Pending(Kind.INVITE, account, call, null, null, false));
            call.dialog = call.inviteTx.getDialog();
        } catch (Exception e) {
            end(call, 500, String.valueOf(e.getMessage()));
        }
        return call.id;
    }

    /** 200 answers the incoming call with SDP (connected on the ACK); 1xx is sent as is; 3xx-6xx refuse it. */
    public synchronized void answerCall(int callId, int status, boolean video) throws RemoteException {
        Call call = calls.get(callId);
        if (call == null || call.ended || !call.incoming || call.answered) {
            return;
        }
        try {
            if (status >= 300) {
                respondInvite(call, status);
                end(call, status, reasonOf(status));
                return;
            }
            Response response = messageFactory.createResponse(status, call.offer);
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.localTag);
            response.setHeader(contactHeader(call.account));
            userAgent(response);
            if (status >= 200) {
                // The video flag is ignored and the answer's SDP lists audio only, unlike the SDK,
                // which answers with video when the flag is set.
                setSdp(response, sdp(call, answerCodecs(call.offer), answerDirection(call.offer)));
                call.answered = true;
            }
            call.inviteServerTx.sendResponse(response);
        } catch (Exception e) {
            android.util.Log.w(TAG, "answerCall: " + e);
            end(call, 500, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Refuses an incoming call with 486 Busy Here; an answered call is hung up. The refused call
     * ends with no disconnect event: the app refuses it from OnIncomingCall while the call screen
     * of its current call listens for disconnects, and that screen ends on any id it gets.
     */
    public synchronized void rejectCall(int callId) throws RemoteException {
        Call call = calls.get(callId);
        if (call == null || call.ended) {
            return;
        }
        if (call.incoming && !call.answered) {
            respondInvite(call, Response.BUSY_HERE);
            call.ended = true;
            calls.remove(call.id);
        } else {
            endLocally(call);
        }
    }

    /** CANCEL while calling out, 603 Decline while ringing in, BYE once answered. */
    public synchronized void hangUp(int callId) throws RemoteException {
        Call call = calls.get(callId);
        if (call != null && !call.ended) {
            endLocally(call);
        }
    }

    private void endLocally(Call call) {
        try {
            if (call.answered && call.dialog != null) {
                // A BYE sent at once could overtake the REFER in flight, and the far end would
                // then refuse the REFER: the BYE waits for the REFER's answer.
                if (call.referPending) {
                    call.byeAfterRefer = true;
                } else {
                    sendBye(call);
                }
                end(call, Response.OK, "Normal call clearing");
            } else if (call.incoming) {
                respondInvite(call, Response.DECLINE);
                end(call, Response.DECLINE, "Decline");
            } else {
                if (call.provisional) {
                    sendCancel(call);
                } else {
                    call.cancelPending = true;
                }
                end(call, Response.REQUEST_TERMINATED, "Request Terminated");
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "hangUp: " + e);
            end(call, 500, String.valueOf(e.getMessage()));
        }
    }

    public synchronized boolean isActiveCall(int callId) {
        Call call = calls.get(callId);
        return call != null && !call.ended;
    }

    /** Puts the call on hold (re-INVITE sendonly) or takes it off hold (sendrecv), by turns. */
    public synchronized void holdRetriveCall(int callId) throws RemoteException {
        Call call = calls.get(callId);
        if (call == null || call.ended || !call.answered) {
            return;
        }
        call.wantHeld = !call.wantHeld;
        sendHoldState(call);
    }

    private void sendHoldState(Call call) {
        if (call.reinvitePending || call.wantHeld == call.held) {
            return;
        }
        try {
            Request request = call.dialog.createRequest(Request.INVITE);
            request.setHeader(contactHeader(call.account));
            setSdp(request, sdp(call, config.enabledCodecs(), call.wantHeld ? "sendonly" : "sendrecv"));
            sendInDialog(call, request, new Pending(Kind.REINVITE, call.account, call, null, null, call.wantHeld));
            call.reinvitePending = true;
        } catch (Exception e) {
            android.util.Log.w(TAG, "hold: " + e);
            call.wantHeld = call.held;
        }
    }

    /** Takes every held call off hold; mixing them is the audio device's part. */
    public synchronized void joinAllCallsToConf() throws RemoteException {
        for (Call call : new ArrayList<>(calls.values())) {
            if (!call.ended && call.answered && call.wantHeld) {
                call.wantHeld = false;
                sendHoldState(call);
            }
        }
    }

    /** Blind transfer: REFER to number, number@domain of the call's account when bare. */
    public synchronized void callXfer(int callId, String number) {
        Call call = calls.get(callId);
        if (call == null || call.ended || !call.answered || number == null || number.isEmpty()) {
            return;
        }
        String target = number.startsWith("sip:") ? number : "sip:" + number;
        if (!target.contains("@")) {
            target = target + "@" + domainOf(call);
        }
        refer(call, target);
    }

    /** Attended transfer: REFER to the party of callId, pointing at the party of otherCallId with Replaces. */
    public synchronized void attendedTransferCall(int callId, int otherCallId) throws RemoteException {
        Call call = calls.get(callId);
        Call other = calls.get(otherCallId);
        if (call == null || other == null || call.ended || other.ended || !call.answered || other.dialog == null) {
            return;
        }
        Dialog d = other.dialog;
        String replaces = other.callId + ";to-tag=" + d.getRemoteTag() + ";from-tag=" + d.getLocalTag();
        SipURI party = (SipURI) d.getRemoteParty().getURI();
        String target = "sip:" + party.getUser() + "@" + party.getHost() + (party.getPort() > 0 ? ":" + party.getPort() : "")
                + "?Replaces=" + replaces.replace("%", "%25").replace("@", "%40").replace(";", "%3B").replace("=", "%3D");
        refer(call, target);
    }

    private void refer(Call call, String target) {
        try {
            Request request = call.dialog.createRequest(Request.REFER);
            request.setHeader(headerFactory.createHeader("Refer-To", "<" + target + ">"));
            request.setHeader(contactHeader(call.account));
            sendInDialog(call, request, new Pending(Kind.REFER, call.account, call, null, target, false));
            call.referPending = true;
        } catch (Exception e) {
            android.util.Log.w(TAG, "transfer: " + e);
            postTransferState(call.id, 500, String.valueOf(e.getMessage()));
        }
    }

    /** Sends the digit as INFO application/dtmf-relay. */
    public synchronized void sendTone(int callId, char tone) throws RemoteException {
        Call call = calls.get(callId);
        if (call == null || call.ended || !call.answered) {
            return;
        }
        try {
            Request request = call.dialog.createRequest(Request.INFO);
            request.setContent("Signal=" + tone + "\r\nDuration=160\r\n",
                    headerFactory.createContentTypeHeader("application", "dtmf-relay"));
            sendInDialog(call, request, new Pending(Kind.INFO, call.account, call, null, null, false));
        } catch (Exception e) {
            android.util.Log.w(TAG, "sendTone: " + e);
        }
    }

    // ---------------------------------------------------------------- audio device (state only)

    /** The stand-in device records silence: the WAV file is written when the recording stops. */
    public synchronized void startRecording(int callId, String path) throws RemoteException {
        Call call = calls.get(callId);
        if (call == null || call.ended) {
            return;
        }
        call.recordPath = path;
        call.recordStart = SystemClock.elapsedRealtime();
    }

    public synchronized void stopRecording(int callId) throws RemoteException {
        Call call = calls.get(callId);
        if (call != null) {
            finishRecording(call);
        }
    }

    private void finishRecording(Call call) {
        if (call.recordPath == null) {
            return;
        }
        String path = call.recordPath;
        call.recordPath = null;
        int rate = config.getSoundClockRate();
        long ms = Math.max(0, SystemClock.elapsedRealtime() - call.recordStart);
        long dataLength = rate * ms / 1000 * 2;
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataLength))
                .put("WAVE".getBytes(StandardCharsets.US_ASCII)).put("fmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataLength);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(header.array());
            byte[] silence = new byte[4096];
            for (long left = dataLength; left > 0; left -= silence.length) {
                out.write(silence, 0, (int) Math.min(silence.length, left));
            }
        } catch (IOException e) {
            android.util.Log.w(TAG, "recording: " + e);
        }
    }

    public synchronized void setMicrophoneMute(boolean mute) throws RemoteException {
        // The flag is only stored and nothing reads it, while the SDK mutes the microphone in the
        // call's audio.
        microphoneMute = mute;
    }

    public synchronized float getMicrophoneLevel() throws RemoteException {
        return microphoneLevel;
    }

    public synchronized void setMicrophoneLevel(float level) throws RemoteException {
        // The level is only kept for getMicrophoneLevel, starting at 1; the SDK applies it to the
        // microphone's gain.
        microphoneLevel = level;
    }

    public synchronized void setBluetoothOn(boolean on) throws RemoteException {
        // Only stored: no audio is routed anywhere, while the SDK switches call audio to the
        // Bluetooth headset.
        bluetoothOn = on;
    }

    // ---------------------------------------------------------------- messages

    /** Sends MESSAGE; its final response is reported by the OnTextMessageStatusListener. */
    public synchronized void sendTextMessage(long accId, String text, String toUri) throws RemoteException {
        AbtoPhoneCfg.Account account = config.getAccount(accId);
        String from = account != null ? aorString(account) : "";
        try {
            if (provider == null || account == null) {
                throw new SipException(provider == null ? "not initialized" : "no account " + accId);
            }
            Address to = addressFactory.createAddress(toUri.startsWith("sip:") ? toUri : "sip:" + toUri);
            Request request = newRequest(Request.MESSAGE, to.getURI(), account, to, null, 1);
            request.setContent(text, headerFactory.createContentTypeHeader("text", "plain"));
            send(request, new Pending(Kind.MESSAGE, account, null, text, toUri, false));
        } catch (Exception e) {
            android.util.Log.w(TAG, "sendTextMessage: " + e);
            postTextMessageStatus(new SipMessage(text, from, toUri));
        }
    }

    // ---------------------------------------------------------------- listeners

    public void setRegistrationStateListener(OnRegistrationListener listener) {
        registrationListener = listener;
    }

    public void setIncomingCallListener(OnIncomingCallListener listener) {
        incomingCallListener = listener;
    }

    public void setCallConnectedListener(OnCallConnectedListener listener) {
        callConnectedListener = listener;
    }

    public void setCallDisconnectedListener(OnCallDisconnectedListener listener) {
        callDisconnectedListener = listener;
    }

    public void setOnCallHeldListener(OnCallHeldListener listener) {
        callHeldListener = listener;
    }

    public void setRemoteAlertingListener(OnRemoteAlertingListener listener) {
        remoteAlertingListener = listener;
    }

    public void setToneReceivedListener(OnToneReceivedListener listener) {
        toneReceivedListener = listener;
    }

    public void setCallTransferListener(OnCallTransferListener listener) {
        callTransferListener = listener;
    }

    public void setNotifyEventListener(OnNotifyEventListener listener) {
        notifyEventListener = listener;
    }

    public void setNetworkEventListener(OnNetworkEventListener listener) {
        networkEventListener = listener;
    }

    public void setInitializeListener(OnInitializeListener listener) {
        initializeListener = listener;
    }

    public void setInMessageListener(OnTextMessageListener listener) {
        textMessageListener = listener;
    }

    public void setTextMessageStatusListener(OnTextMessageStatusListener listener) {
        textMessageStatusListener = listener;
    }

    public void setSipMessageEventListener(OnSipMessageEventListener listener) {
        sipMessageEventListener = listener;
    }

    // Each listener is read when the posted call runs on the main thread.

    private void postInitialize(final OnInitializeListener.InitializeState state, final String message) {
        mainHandler.post(() -> {
            OnInitializeListener l = initializeListener;
            if (l != null) {
                l.onInitializeState(state, message);
            }
        });
    }

    private void postRegistered(final long accId) {
        mainHandler.post(() -> {
            OnRegistrationListener l = registrationListener;
            if (l != null) {
                l.onRegistered(accId);
            }
        });
    }

    private void postRegistrationFailed(final long accId, final int status, final String reason) {
        mainHandler.post(() -> {
            OnRegistrationListener l = registrationListener;
            if (l != null) {
                l.onRegistrationFailed(accId, status, reason);
            }
        });
    }

    private void postUnRegistered(final long accId) {
        mainHandler.post(() -> {
            OnRegistrationListener l = registrationListener;
            if (l != null) {
                l.onUnRegistered(accId);
            }
        });
    }

    private void postIncomingCall(final int callId, final String caller, final long accId) {
        mainHandler.post(() -> {
            OnIncomingCallListener l = incomingCallListener;
            if (l != null) {
                l.OnIncomingCall(callId, caller, accId);
            }
        });
    }

    private void postConnected(final int callId, final String remote) {
        mainHandler.post(() -> {
            OnCallConnectedListener l = callConnectedListener;
            if (l != null) {
                l.onCallConnected(callId, remote);
            }
        });
    }

    private void postDisconnected(final int callId, final String remote, final int status, final String reason) {
        mainHandler.post(() -> {
            OnCallDisconnectedListener l = callDisconnectedListener;
            if (l != null) {
                l.onCallDisconnected(callId, remote, status, reason);
            }
        });
    }

    private void postHeld(final int callId, final boolean held) {
        mainHandler.post(() -> {
            OnCallHeldListener l = callHeldListener;
            if (l != null) {
                l.onCallHeld(callId, held ? OnCallHeldListener.HoldState.LOCAL_HOLD : OnCallHeldListener.HoldState.ACTIVE);
            }
        });
    }

    private void postRemoteAlerting(final long accId, final int callId, final int status) {
        mainHandler.post(() -> {
            OnRemoteAlertingListener l = remoteAlertingListener;
            if (l != null) {
                l.onRemoteAlerting(accId, callId, status);
            }
        });
    }

    private void postTone(final int callId, final char tone) {
        mainHandler.post(() -> {
            OnToneReceivedListener l = toneReceivedListener;
            if (l != null) {
                l.onToneReceived(callId, tone);
            }
        });
    }

    private void postTransferRequest(final int callId, final String referTo) {
        mainHandler.post(() -> {
            OnCallTransferListener l = callTransferListener;
            if (l != null) {
                l.onCallTransferRequest(callId, referTo);
            }
        });
    }

    private void postTransferState(final int callId, final int status, final String reason) {
        mainHandler.post(() -> {
            OnCallTransferListener l = callTransferListener;
            if (l != null) {
                l.onCallTransferState(callId, status, reason);
            }
        });
    }

    private void postNotify(final String body) {
        mainHandler.post(() -> {
            OnNotifyEventListener l = notifyEventListener;
            if (l != null) {
                l.onReceivedSipNotifyMsg(body);
            }
        });
    }

    private void postNetwork(final boolean available, final String type) {
        mainHandler.post(() -> {
            OnNetworkEventListener l = networkEventListener;
            if (l != null) {
                l.onNetworkStateChanged(available, type);
            }
        });
    }

    private void postTextMessage(final String text, final String to, final String from) {
        mainHandler.post(() -> {
            OnTextMessageListener l = textMessageListener;
            if (l != null) {
                l.onTextMessageReceived(text, to, from);
            }
        });
    }

    private void postTextMessageStatus(final SipMessage message) {
        mainHandler.post(() -> {
            OnTextMessageStatusListener l = textMessageStatusListener;
            if (l != null) {
                l.onTextMessageStatus(message);
            }
        });
    }

    private void postSipUpdate(final int callId, final String message) {
        mainHandler.post(() -> {
            OnSipMessageEventListener l = sipMessageEventListener;
            if (l != null) {
                l.onReceivedSipUpdateMsg(callId, message);
            }
        });
    }

    // ---------------------------------------------------------------- network

    private void registerNetworkCallback() {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            private String type = "WIFI";

            @Override
            public void onAvailable(Network network) {
                type = networkType(cm, network);
                postNetwork(true, type);
            }

            @Override
            public void onLost(Network network) {
                postNetwork(false, type);
            }
        };
        try {
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException e) {
            networkCallback = null;
        }
    }

    private static String networkType(ConnectivityManager cm, Network network) {
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps != null) {
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "MOBILE" : "WIFI";
        }
        NetworkInfo info = cm.getNetworkInfo(network);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : "WIFI";
    }

    // ---------------------------------------------------------------- SIP helpers

    private String newTag() {
        return Integer.toHexString(random.nextInt() & 0x7fffffff);
    }

    private Address aor(AbtoPhoneCfg.Account account) throws Exception {
        Address address = addressFactory.createAddress(addressFactory.createSipURI(account.user, account.host()));
        if (account.displayName != null && !account.displayName.isEmpty()) {
            address.setDisplayName(account.displayName);
        }
        return address;
    }

    private static String aorString(AbtoPhoneCfg.Account account) {
        return "sip:" + account.user + "@" + account.host();
    }

    private String domainOf(Call call) {
        return call.account != null ? call.account.domain : localIp;
    }

    /** '"Name" <sip:user@host>' or '<sip:user@host>'. */
    private static String addressString(Address address) {
        String name = address.getDisplayName();
        return (name != null && !name.isEmpty() ? "\"" + name + "\" " : "") + "<" + address.getURI() + ">";
    }

    private ContactHeader contactHeader(AbtoPhoneCfg.Account account) throws Exception {
        SipURI uri = addressFactory.createSipURI(account != null ? account.user : null, localIp);
        uri.setPort(localPort);
        return headerFactory.createContactHeader(addressFactory.createAddress(uri));
    }

    private void userAgent(Message message) {
        String agent = config.getUserAgent();
        if (agent != null && !agent.isEmpty()) {
            try {
                message.setHeader(headerFactory.createHeader("User-Agent", agent));
            } catch (Exception e) {
                android.util.Log.w(TAG, "User-Agent: " + e);
            }
        }
    }

    private Request newRequest(String method, URI requestUri, AbtoPhoneCfg.Account account, Address to,
                               String callId, long cseq) throws Exception {
        FromHeader from = headerFactory.createFromHeader(aor(account), newTag());
        ToHeader toHeader = headerFactory.createToHeader(to, null);
        CallIdHeader callIdHeader = callId != null ? headerFactory.createCallIdHeader(callId) : provider.getNewCallId();
        CSeqHeader cseqHeader = headerFactory.createCSeqHeader(cseq, method);
        ViaHeader via = headerFactory.createViaHeader(localIp, localPort, ListeningPoint.UDP, null);
        Request request = messageFactory.createRequest(requestUri, method, callIdHeader, cseqHeader, from, toHeader,
                Collections.singletonList(via), headerFactory.createMaxForwardsHeader(70));
        userAgent(request);
        return request;
    }

    private ClientTransaction send(Request request, Pending pending) throws SipException {
        ClientTransaction transaction = provider.getNewClientTransaction(request);
        transaction.setApplicationData(pending);
        transaction.sendRequest();
        return transaction;
    }

    private void sendBye(Call call) throws SipException {
        sendInDialog(call, call.dialog.createRequest(Request.BYE), new Pending(Kind.BYE, call.account, call, null, null, false));
    }

    private void sendInDialog(Call call, Request request, Pending pending) throws SipException {
        userAgent(request);
        ClientTransaction transaction = provider.getNewClientTransaction(request);
        transaction.setApplicationData(pending);
        call.dialog.sendRequest(transaction);
    }

    private void sendCancel(Call call) throws SipException {
        Request cancel = call.inviteTx.createCancel();
        userAgent(cancel);
        ClientTransaction transaction = provider.getNewClientTransaction(cancel);
        transaction.setApplicationData(new Pending(Kind.CANCEL, call.account, call, null, null, false));
        transaction.sendRequest();
    }

    private void respondInvite(Call call, int status) {
        try {
            Response response = messageFactory.createResponse(status, call.offer);
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.localTag);
            userAgent(response);
            call.inviteServerTx.sendResponse(response);
        } catch (Exception e) {
            android.util.Log.w(TAG, "respond " + status + ": " + e);
        }
    }

    /** Answers a request; with answering set, the response carries the SDP answer to the request's offer. */
    private void respond(RequestEvent event, int status, Call answering) {
        try {
            Response response = messageFactory.createResponse(status, event.getRequest());
            ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
            if (to.getTag() == null) {
                to.setTag(newTag());
            }
            userAgent(response);
            if (answering != null) {
                response.setHeader(contactHeader(answering.account));
                setSdp(response, sdp(answering, answerCodecs(event.getRequest()), answerDirection(event.getRequest())));
            }
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null) {
                transaction = provider.getNewServerTransaction(event.getRequest());
            }
            transaction.sendResponse(response);
        } catch (Exception e) {
            android.util.Log.w(TAG, "respond " + status + ": " + e);
        }
    }

    private void end(Call call, int status, String reason) {
        if (call.ended) {
            return;
        }
        call.ended = true;
        calls.remove(call.id);
        finishRecording(call);
        postDisconnected(call.id, call.remote, status, reason);
    }

    private Call callOf(Message message) {
        String callId = ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
        for (Call call : calls.values()) {
            if (callId.equals(call.callId)) {
                return call;
            }
        }
        return null;
    }

    private AbtoPhoneCfg.Account accountFor(Request request) {
        List<AbtoPhoneCfg.Account> accounts = config.accountList();
        String user = null;
        if (request.getRequestURI() instanceof SipURI) {
            user = ((SipURI) request.getRequestURI()).getUser();
        }
        URI to = ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI();
        String toUser = to instanceof SipURI ? ((SipURI) to).getUser() : null;
        for (AbtoPhoneCfg.Account account : accounts) {
            if (account.user.equals(user) && account.refresh != null) {
                return account;
            }
        }
        for (AbtoPhoneCfg.Account account : accounts) {
            if (account.user.equals(user) || account.user.equals(toUser)) {
                return account;
            }
        }
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    private static String bodyOf(Message message) {
        byte[] raw = message.getRawContent();
        return raw == null ? "" : new String(raw, StandardCharsets.UTF_8);
    }

    private static String reasonOf(int status) {
        switch (status) {
            case Response.BUSY_HERE:
                return "Busy Here";
            case Response.DECLINE:
                return "Decline";
            case Response.TEMPORARILY_UNAVAILABLE:
                return "Temporarily Unavailable";
            default:
                return "";
        }
    }

    // ---------------------------------------------------------------- SDP (no media behind it)

    private static int payloadType(Codec codec) {
        switch (codec) {
            case G723:
                return 4;
            case G729:
                return 18;
            case PCMA:
                return 8;
            default:
                return 0;
        }
    }

    private String sdp(Call call, List<Codec> codecs, String direction) {
        StringBuilder m = new StringBuilder("m=audio " + (40000 + 2 * call.id) + " RTP/AVP");
        StringBuilder maps = new StringBuilder();
        for (Codec codec : codecs) {
            m.append(' ').append(payloadType(codec));
            maps.append("a=rtpmap:").append(payloadType(codec)).append(' ').append(codec.name()).append("/8000\r\n");
        }
        return "v=0\r\n"
                + "o=- " + (1000 + call.id) + " " + (call.sdpVersion++) + " IN IP4 " + localIp + "\r\n"
                + "s=-\r\n"
                + "c=IN IP4 " + localIp + "\r\n"
                + "t=0 0\r\n"
                + m + "\r\n"
                + maps
                + "a=" + direction + "\r\n";
    }

    private void setSdp(Message message, String sdp) throws Exception {
        ContentTypeHeader type = headerFactory.createContentTypeHeader("application", "sdp");
        message.setContent(sdp, type);
    }

    /** The enabled codecs that the offer also lists; all enabled ones when it lists none of them. */
    private List<Codec> answerCodecs(Message offer) {
        List<Codec> enabled = config.enabledCodecs();
        List<Codec> common = new ArrayList<>();
        for (String line : bodyOf(offer).split("\r?\n")) {
            if (line.startsWith("m=audio")) {
                String[] parts = line.trim().split(" ");
                for (int i = 3; i < parts.length; i++) {
                    for (Codec codec : enabled) {
                        if (String.valueOf(payloadType(codec)).equals(parts[i]) && !common.contains(codec)) {
                            common.add(codec);
                        }
                    }
                }
            }
        }
        return common.isEmpty() ? enabled : common;
    }

    private static String answerDirection(Message offer) {
        String body = bodyOf(offer);
        if (body.contains("a=sendonly")) {
            return "recvonly";
        }
        if (body.contains("a=inactive")) {
            return "inactive";
        }
        return "sendrecv";
    }

    // ---------------------------------------------------------------- events from JAIN-SIP

    private final SipListener sipListener = new SipListener() {
        @Override
        public void processRequest(RequestEvent event) {
            synchronized (AbtoPhone.this) {
                if (provider == null) {
                    return;
                }
                try {
                    handleRequest(event);
                } catch (Exception e) {
                    android.util.Log.w(TAG, "request: " + e);
                }
            }
        }

        @Override
        public void processResponse(ResponseEvent event) {
            synchronized (AbtoPhone.this) {
                if (provider == null) {
                    return;
                }
                try {
                    handleResponse(event);
                } catch (Exception e) {
                    android.util.Log.w(TAG, "response: " + e);
                }
            }
        }

        @Override
        public void processTimeout(TimeoutEvent event) {
            synchronized (AbtoPhone.this) {
                if (event.isServerTransaction()) {
                    return;
                }
                Pending pending = (Pending) event.getClientTransaction().getApplicationData();
                if (pending != null) {
                    finalResponse(pending, Response.REQUEST_TIMEOUT, "Request Timeout", null, null);
                }
            }
        }

        @Override
        public void processIOException(IOExceptionEvent event) {
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent event) {
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent event) {
            synchronized (AbtoPhone.this) {
                for (Call call : new ArrayList<>(calls.values())) {
                    if (call.dialog == event.getDialog() && call.answered && !call.ended) {
                        end(call, Response.REQUEST_TIMEOUT, "Dialog terminated");
                    }
                }
            }
        }
    };

    private void handleRequest(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        String method = request.getMethod();
        Call call = callOf(request);
        boolean inDialog = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null;
        switch (method) {
            case Request.INVITE:
                if (!inDialog) {
                    incomingInvite(event);
                } else if (call != null && !call.ended) {
                    respond(event, Response.OK, call);
                } else {
                    respond(event, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, null);
                }
                break;
            case Request.ACK:
                if (call != null && call.incoming && call.answered && !call.connected && !call.ended) {
                    call.connected = true;
                    postConnected(call.id, call.remote);
                }
                break;
            case Request.BYE:
                respond(event, Response.OK, null);
                if (call != null && !call.ended) {
                    if (call.incoming && !call.answered) {
                        respondInvite(call, Response.REQUEST_TERMINATED);
                    }
                    end(call, Response.OK, "Normal call clearing");
                }
                break;
            case Request.CANCEL:
                respond(event, Response.OK, null);
                if (call != null && call.incoming && !call.answered && !call.ended) {
                    respondInvite(call, Response.REQUEST_TERMINATED);
                    end(call, Response.REQUEST_TERMINATED, "Request Terminated");
                }
                break;
            case Request.MESSAGE:
                respond(event, Response.OK, null);
                postTextMessage(bodyOf(request),
                        addressString(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress()),
                        addressString(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress()));
                break;
            case Request.NOTIFY:
                respond(event, Response.OK, null);
                incomingNotify(call, bodyOf(request));
                break;
            case Request.INFO:
                respond(event, Response.OK, null);
                String body = bodyOf(request);
                int signal = body.indexOf("Signal=");
                if (call != null && signal >= 0 && body.length() > signal + 7) {
                    postTone(call.id, body.charAt(signal + 7));
                }
                break;
            case Request.REFER:
                // Being transferred away is not carried out by the stand-in: reported, then declined.
                respond(event, Response.DECLINE, null);
                if (call != null) {
                    postTransferRequest(call.id, String.valueOf(request.getHeader("Refer-To")).trim());
                }
                break;
            case Request.UPDATE:
                respond(event, Response.OK, bodyOf(request).isEmpty() ? null : call);
                if (call != null) {
                    postSipUpdate(call.id, bodyOf(request));
                }
                break;
            case Request.OPTIONS:
                respond(event, Response.OK, null);
                break;
            default:
                respond(event, Response.METHOD_NOT_ALLOWED, null);
                break;
        }
    }

    private void incomingInvite(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        ServerTransaction transaction = event.getServerTransaction();
        if (transaction == null) {
            transaction = provider.getNewServerTransaction(request);
        }
        Call call = new Call(nextCallId++, accountFor(request), true);
        call.callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        call.remote = addressString(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress());
        call.inviteServerTx = transaction;
        call.dialog = transaction.getDialog();
        call.offer = request;
        call.localTag = newTag();
        call.provisional = true;
        calls.put(call.id, call);
        Response ringing = messageFactory.createResponse(Response.RINGING, request);
        ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(call.localTag);
        ringing.setHeader(contactHeader(call.account));
        userAgent(ringing);
        transaction.sendResponse(ringing);
        postIncomingCall(call.id, call.remote, call.accId);
    }

    /** A NOTIFY of a transfer carries a sipfrag status line: a final 2xx ends the transferred call. */
    private void incomingNotify(Call call, String body) {
        postNotify(body);
        if (call == null || !body.startsWith("SIP/2.0 ")) {
            return;
        }
        String[] line = body.split("\r?\n")[0].split(" ", 3);
        int status;
        try {
            status = Integer.parseInt(line[1].trim());
        } catch (RuntimeException e) {
            return;
        }
        postTransferState(call.id, status, line.length > 2 ? line[2].trim() : "");
        if (status >= 200 && status < 300 && !call.ended) {
            endLocally(call);
        }
    }

    private void handleResponse(ResponseEvent event) throws Exception {
        ClientTransaction transaction = event.getClientTransaction();
        Response response = event.getResponse();
        int status = response.getStatusCode();
        if (transaction == null) {
            return;
        }
        Pending pending = (Pending) transaction.getApplicationData();
        if (pending == null) {
            return;
        }
        if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
                && transaction.getRequest().getHeader(AuthorizationHeader.NAME) == null
                && transaction.getRequest().getHeader("Proxy-Authorization") == null
                && pending.account != null && (pending.call == null || pending.kind == Kind.INVITE)) {
            if (pending.kind == Kind.INVITE && pending.call.ended) {
                return;
            }
            try {
                authenticate(transaction.getRequest(), response, pending);
                return;
            } catch (Exception e) {
                android.util.Log.w(TAG, "authentication: " + e);
            }
        }
        finalResponse(pending, status, response.getReasonPhrase(), response, event);
    }

    private void finalResponse(Pending pending, int status, String reason, Response response, ResponseEvent event) {
        Call call = pending.call;
        switch (pending.kind) {
            case REGISTER:
            case UNREGISTER:
                if (status >= 200) {
                    registerResponse(pending, status, reason, response);
                }
                break;
            case INVITE:
                inviteResponse(call, status, reason, response, event);
                break;
            case REINVITE:
                if (status < 200) {
                    break;
                }
                call.reinvitePending = false;
                if (status < 300) {
                    ack(event, response);
                    call.held = pending.hold;
                    postHeld(call.id, call.held);
                } else {
                    call.wantHeld = call.held;
                }
                if (!call.ended) {
                    sendHoldState(call);
                }
                break;
            case MESSAGE:
                if (status >= 200) {
                    postTextMessageStatus(new SipMessage(pending.text, aorString(pending.account), pending.to));
                }
                break;
            case REFER:
                if (status >= 200) {
                    call.referPending = false;
                    postTransferState(call.id, status, reason);
                    if (call.byeAfterRefer) {
                        try {
                            sendBye(call);
                        } catch (Exception e) {
                            android.util.Log.w(TAG, "bye: " + e);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void inviteResponse(Call call, int status, String reason, Response response, ResponseEvent event) {
        if (call.ended) {
            // hung up before the answer: CANCEL once a provisional response came, BYE a late 200.
            if (status < 200 && call.cancelPending) {
                call.cancelPending = false;
                try {
                    sendCancel(call);
                } catch (SipException e) {
                    android.util.Log.w(TAG, "cancel: " + e);
                }
            } else if (status >= 200 && status < 300 && event != null) {
                ack(event, response);
                try {
                    call.dialog = event.getDialog();
                    sendBye(call);
                } catch (Exception e) {
                    android.util.Log.w(TAG, "bye: " + e);
                }
            }
            return;
        }
        if (status < 200) {
            call.provisional = true;
            if (status == Response.RINGING || status == Response.SESSION_PROGRESS) {
                postRemoteAlerting(call.accId, call.id, status);
            }
            return;
        }
        if (status < 300) {
            if (event != null) {
                call.dialog = event.getDialog();
                ack(event, response);
            }
            call.answered = true;
            if (!call.connected) {
                call.connected = true;
                postConnected(call.id, call.remote);
            }
            return;
        }
        end(call, status, reason);
    }

    /** Sends the request again (next CSeq) with a digest answer to the 401/407 challenge. */
    private void authenticate(Request challenged, Response response, Pending pending) throws Exception {
        WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) response.getHeader(WWWAuthenticateHeader.NAME);
        boolean proxy = challenge == null;
        if (proxy) {
            challenge = (ProxyAuthenticateHeader) response.getHeader(ProxyAuthenticateHeader.NAME);
        }
        AbtoPhoneCfg.Account account = pending.account;
        Request request = (Request) challenged.clone();
        CSeqHeader cseq = (CSeqHeader) request.getHeader(CSeqHeader.NAME);
        cseq.setSeqNumber(cseq.getSeqNumber() + 1);
        ((ViaHeader) request.getHeader(ViaHeader.NAME)).removeParameter("branch");
        String realm = challenge.getRealm();
        String nonce = challenge.getNonce();
        String ha1 = md5(account.authId + ":" + realm + ":" + account.password);
        String ha2 = md5(request.getMethod() + ":" + request.getRequestURI());
        AuthorizationHeader authorization = proxy ? headerFactory.createProxyAuthorizationHeader("Digest")
                : headerFactory.createAuthorizationHeader("Digest");
        authorization.setUsername(account.authId);
        authorization.setRealm(realm);
        authorization.setNonce(nonce);
        authorization.setURI(request.getRequestURI());
        authorization.setAlgorithm("MD5");
        if (challenge.getOpaque() != null) {
            authorization.setOpaque(challenge.getOpaque());
        }
        if (challenge.getQop() != null && challenge.getQop().contains("auth")) {
            String cnonce = newTag();
            authorization.setQop("auth");
            authorization.setCNonce(cnonce);
            authorization.setNonceCount(1);
            authorization.setResponse(md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2));
        } else {
            authorization.setResponse(md5(ha1 + ":" + nonce + ":" + ha2));
        }
        request.setHeader(authorization);
        if (pending.kind == Kind.REGISTER || pending.kind == Kind.UNREGISTER) {
            account.registerCSeq = cseq.getSeqNumber();
        }
        ClientTransaction retry = send(request, pending);
        if (pending.kind == Kind.INVITE) {
            pending.call.inviteTx = retry;
            pending.call.dialog = retry.getDialog();
            pending.call.provisional = false;
        }
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private void ack(ResponseEvent event, Response response) {
        try {
            Dialog dialog = event.getDialog();
            Request ack = dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber());
            userAgent(ack);
            dialog.sendAck(ack);
        } catch (Exception e) {
            android.util.Log.w(TAG, "ack: " + e);
        }
    }
}
