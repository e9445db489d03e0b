/*
 * Turns incoming SIP calls into the in-call screen. Each start registers the service as the
 * incoming-call listener of the application's AbtoPhone. On each call it parses the remote
 * contact, prefers a device contact name for the number, and launches ScreenCall with the call
 * details. A start intent whose "terminate" extra is true stops the service instead.
 */
package com.teltevex.sipphone;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.OnIncomingCallListener;

public class IncomingCallService extends IntentService implements OnIncomingCallListener {
    private AbtoPhone abtoPhone;
    private String accountCallerId;
    /**
     * Kept as a field, so a restart with a null intent reuses the previous value.
     */
    boolean terminate;

    public IncomingCallService() {
        super("Incoming Call Service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AbtoApplication application = (AbtoApplication) getApplication();
        abtoPhone = application.getAbtoPhone();
        // Registration happens on every start, before the terminate check.
        abtoPhone.setIncomingCallListener(this);
        if (intent != null) {
            terminate = intent.getBooleanExtra("terminate", false);
        }
        if (terminate) {
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        terminate = workIntent.getBooleanExtra("terminate", false);
        if (terminate) {
            stopSelf();
        }

    }

    @Override
    public void OnIncomingCall(int call, String remoteContact, long accountIdx) {
        Log.d("myDebug", "incoming call notification from incomingcallservice");
        if (remoteContact == null) {
            remoteContact = "";
        }
        // Example: for "Front Desk" <sip:1001@pbx>, the name is "Front Desk", and the number and
        // the caller id are the user part, "1001".
        String remoteNumber = substringOrEmpty(remoteContact, remoteContact.indexOf(':') + 1, remoteContact.indexOf('@'));
        // The search for the closing quote starts at index 1, which finds it when the opening
        // quote is at index 0. Without quotes, as in sip:1001@pbx, begin is 0 and end is -1, so
        // the name is empty.
        String remoteName = substringOrEmpty(remoteContact, remoteContact.indexOf('\"') + 1, remoteContact.indexOf('\"', 1));
        accountCallerId = substringOrEmpty(remoteContact, remoteContact.indexOf(':') + 1, remoteContact.indexOf('@'));
        Log.d("remoteArg1", String.valueOf(accountIdx));
        Log.d("remoteNumber", remoteNumber);
        Log.d("remoteContact", remoteContact);
        // A name found in the device's contacts for this number takes precedence over the SIP
        // display name.
        String newName = SipPhone.getContactName(getApplicationContext(), remoteNumber);
        String contactName;
        if (newName != null) {
            contactName = newName;
        } else {
            contactName = remoteName;
        }

        Intent intent = new Intent(this, ScreenCall.class);
        intent.putExtra("is_incoming", true);
        intent.putExtra("contactName", contactName);
        intent.putExtra("dialedNumber", remoteNumber);
        intent.putExtra("caller_id", accountCallerId);
        intent.putExtra("remote_contact", remoteContact);
        intent.putExtra("call_id", call);
        // Needed because startActivity is called from a Service context, which has no activity
        // task to join.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Show the incoming call screen
        this.startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    private static String substringOrEmpty(String s, int begin, int end) {
        // Returns an empty string instead of throwing when a delimiter is missing. For example, no
        // '@' makes end -1, which is less than begin.
        if (begin < 0 || end < begin || end > s.length()) {
            return "";
        }
        return s.substring(begin, end);
    }

}
