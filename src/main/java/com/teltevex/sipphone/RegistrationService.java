/*
 * Runs as a sticky foreground service that owns the SIP SDK phone for up to two stored accounts,
 * registers them and keeps them registered. On its first start, onStartCommand wires the SDK
 * listeners and reads preferences. It then initializes the phone through myAbToInitPhone and, 500
 * ms later, builds the accounts through myAbToOnCreate, adjustAbToAccount, addAbToAccount and
 * registerNow. A failed registration feeds a doubling retry delay and tryWANIfLANFails, which can
 * move an account from its Wi-Fi server to its other server. Most state is static (account ids,
 * credential arrays, flags, notification builder) so static helpers called from other classes can
 * reach it, and registration changes go to the bound Callbacks activity and to the ongoing
 * notification.
 */
package com.teltevex.sipphone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

import org.abtollc.api.SipMessage;
import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.AbtoPhoneCfg;
import org.abtollc.sdk.OnCallTransferListener;
import org.abtollc.sdk.OnIncomingCallListener;
import org.abtollc.sdk.OnInitializeListener;
import org.abtollc.sdk.OnNetworkEventListener;
import org.abtollc.sdk.OnNotifyEventListener;
import org.abtollc.sdk.OnRegistrationListener;
import org.abtollc.sdk.OnTextMessageListener;
import org.abtollc.sdk.OnTextMessageStatusListener;
import org.abtollc.utils.codec.Codec;

/**
 * Implements the SDK listener interfaces with empty methods. The handlers that act are anonymous
 * listeners set in onStartCommand and myAbToInitPhone, except OnIncomingCall, which this class
 * handles itself.
 */
public class RegistrationService extends IntentService implements
        OnNetworkEventListener,
        OnRegistrationListener,
        OnInitializeListener,
        OnNotifyEventListener,
        PreferenceManager.OnActivityDestroyListener,
        OnIncomingCallListener,
        OnCallTransferListener {


    /**
     * Connection preference read from "useData" (default 2). In the network listener, 0 skips
     * re-registering on Wi-Fi and 1 unregisters everything when mobile data appears. In
     * adjustAbToAccount, 0 keeps the Wi-Fi server from being chosen.
     */
    private static int useData;
    /**
     * When true the microphone level is set to 1.65 after a successful SDK initialize, otherwise
     * to 0.65.
     */
    private static boolean enhancedMicGain;
    private SharedPreferences loginPreferences;
    /**
     * Ringtone from preferences, falling back to the SDK's current one; it must be read before
     * myAbToInitPhone applies it.
     */
    private static String selectedRingTone;


    /**
     * Guards onStartCommand: it stays false until the first start has wired the SDK, and onDestroy
     * clears it again.
     */
    public static boolean mRunning;
    /**
     * Delay between runs of mRegStatusChecker, which reposts itself at this interval.
     */
    private int mRegInterval = 30000;    // milliseconds: 30 seconds

    /**
     * Implemented by the activity passed to registerClient; updateRegistration receives an account
     * id and whether that account is registered now.
     */
    public interface Callbacks {
        public void updateClient(String data);

        public void updateRegistration(long accessId, boolean isRegistered);
    }


    public static final String ACCID = "accId";
    public static final String STATE = "state";
    public static final String STATUSCODE = "statusCode";
    public static final String STATUSTEXT = "statusText";

    /**
     * SDK phone shared by the static helpers; set in onStartCommand and again in myAbToInitPhone
     * from the application object.
     */
    static AbtoPhone abtoPhone;
    /**
     * Handed to clients that bind, so they can call getServiceInstance.
     */
    private final IBinder mBinder = new LocalBinder();
    public static final String NOTIFICATION = "com.teltevex.sipphone";

    /**
     * Main-thread handler created in onStartCommand for mRegStatusChecker.
     */
    private Handler mRegHandler;
    public static final int REGISTER_COUNTDOWN_FUTURE = 10 * 60 * 1000;
    // future time in millis
    public static final int REGISTER_COUNTDOWN_INTVL = 1 * 1000;
    // milliseconds

    private CountDownTimer mCountDownTimerOne, mCountDownTimerTwo;
    /**
     * Starting and reset value of the registration retry delay; each failure doubles the delay
     * before it is used, up to RETRY_TIMER_MAX.
     */
    public static final int RETRY_TIMER = 2500;
    /**
     * Cap on the delay: from 2500 the delays run 5000, 10000, 20000, 40000 and 80000, then 160000
     * is clamped to 150000 and stays there.
     */
    public static final int RETRY_TIMER_MAX = 150000;
    /**
     * Id of the call this service tracks; while it is non-zero, OnIncomingCall rejects new calls.
     */
    public int nCallId = 0;
    public static final int NOTIFY_ID = 131311;

    private String accountCallerId;
    /**
     * Rows read from DBAccountHelper for accounts "1" and "2" by adjustAbToAccount. An empty index
     * 3 means the account is not configured, index 5 labels the account in notifications and
     * warnings, and indices 1 and 2 are its two server choices.
     */
    static String[] accountOneCredentials;
    static String[] accountTwoCredentials;
    /**
     * Set only through setAccountState, from the registration callbacks and the network listener;
     * read for icons, notification texts and the backoff reset.
     */
    static boolean accountOneIsRegistered;
    static boolean accountTwoIsRegistered;

    /**
     * True after any account registers and false after any account unregisters, so with two
     * accounts it reflects the last event.
     */
    public static boolean isUserRegistered;
    /**
     * Per-account Wi-Fi fallback flags. wifiIsTrying marks an account added with its index-2
     * server, and isWifiTried marks that server as already failed so the next rebuild uses index
     * 1. myAbToOnCreate clears them.
     */
    static boolean isWifiTried1, isWifiTried2, isTeltevexTaskChecked;
    static boolean registerOnTimeOne, registerOnTimeTwo;
    /**
     * Set after each registration from a scan of this process's log output; a true
     * isPurchasedFromSipPhone keeps it from being set to true.
     */
    public static boolean blockCall;
    public static boolean isPurchasedFromSipPhone;

    /**
     * Static, so one registered activity receives all updates. The callbacks call it without a
     * null check, so registerClient must run before registration events arrive.
     */
    static Callbacks activity;
    public static long nUserId;
    /**
     * Sentinels -1 and -2 mean no SDK account has been added for that slot; the network listener
     * tests for them before reporting a slot as offline.
     */
    static long accIdOne;
    static long accIdTwo;
    static boolean wifiIsTrying1, wifiIsTrying2;
    static int timeoutCountOne, retryCountOne, retryTimerOne;
    static int timeoutCountTwo, retryCountTwo, retryTimerTwo;
    static AbtoPhoneCfg configOne;
    static NotificationManager notificationManager;
    static WifiManager.WifiLock wifiLock;
    /**
     * Time of the first start, shown in the notification title.
     */
    static String serviceStartDate;
    /**
     * Last notification posted under NOTIFICATION_ID, kept for other classes.
     */
    public static Notification myGenNotification;
    private StringBuffer callId = new StringBuffer();
    private String mCallId;

    private Timer tPeriodicTimer;
    /**
     * Milliseconds until the next registration retry; starts at RETRY_TIMER.
     */
    private static int retryAfterMillis = RETRY_TIMER;
    /**
     * Main-thread handler holding at most one pending retry runnable; cleared when a network
     * returns, in myAbToOnCreate and in onDestroy.
     */
    private static Handler retryRegistrationHandler;
    /**
     * Replaced on each failure and kept so that removeCallbacks can cancel the pending one.
     */
    private static Runnable retryRegistrationRunnable;

    /**
     * Domain learned from the last registration event per account, falling back to credential
     * index 5; startMyCall appends it to numbers that have no @.
     */
    static String accountOneDomain;
    static String accountTwoDomain;
    private BroadcastReceiver mBroReceiver;

    /**
     * Network info for Wi-Fi and mobile, read once at the first start.
     */
    NetworkInfo mobile;
    NetworkInfo wifi;
    ConnectivityManager cm;


    public RegistrationService() {
        super("Registration Service");

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRegistrationFailed(long accId, int statusCode, String statusText) {

    }

    @Override
    public void onRegistered(long accId) {

    }

    @Override
    public void onUnRegistered(long accId) {

    }

    @Override
    public void onNetworkStateChanged(boolean available, String networkType) {

    }

    @Override
    public void onReceivedSipNotifyMsg(String message) {

    }

    @Override
    public void onCallTransferRequest(int callId, String refer_to) {

    }

    @Override
    public void onCallTransferState(int callId, int state, String status) {

    }

    @Override
    public void onInitializeState(InitializeState code, String error) {

    }

    @Override
    public void onActivityDestroy() {

    }

    /**
     * Handles one call at a time: if a call is tracked, the new one is rejected. Otherwise the
     * display name is the text between the first and last double quote, or the number when the
     * caller text has no quote. The number is the text between the first colon and the first @.
     * For "Desk" <sip:100@host> this gives Desk and 100; for sip:100@host both are 100.
     */
    @Override
    public void OnIncomingCall(int callId, String caller, long accId) {

        Log.d("myDebug", "incoming call here: " + accId + " : " + caller + " : " + callId);


        if (getnCallId() != 0) {
            try {
                abtoPhone.rejectCall(callId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            // Tracking this id makes the next incoming call be rejected.
            nCallId = callId;
            SipPhone.haveIncomingCall(accId, callId, caller.contains("\"") ? caller.substring(caller.indexOf('\"') + 1, caller.lastIndexOf('\"')) : caller.substring(caller.indexOf(":") + 1, caller.indexOf("@")), caller.substring(caller.indexOf(":") + 1, caller.indexOf("@")), "", "", 0);

        }
    }

    public int getnCallId() {
        return nCallId;
    }

    /**
     * Stores the activity in the static field, replacing any earlier one; the cast throws
     * ClassCastException if the activity does not implement Callbacks.
     */
    public void registerClient(Activity activity) {
        this.activity = (Callbacks) activity;
    }

    public static boolean isRunning() {
        return mRunning;

    }

    /**
     * The ongoing status notification uses NOTIFICATION_ID and text messages use
     * NOTIFICATION_ID_MESSAGE, so each kind replaces its own previous post.
     */
    static int NOTIFICATION_ID = 14;
    static int NOTIFICATION_ID_MESSAGE = 15;
    public static int NOTIFICATION_ID_MISSED_CALL = 83;
    static String CHANNEL_ID = "Teltevex";
    String CHANNEL_NAME = "Teltevex_SipPhone_Registration";
    /**
     * Builder of the ongoing notification, rebuilt by buildForegroundNotification and reused by
     * setCallNotification.
     */
    static NotificationCompat.Builder b;
    NotificationChannel channel = null;
    NotificationManager manager;

    /**
     * On Android 8 and later the low-importance channel with vibration off must exist before
     * anything is posted on CHANNEL_ID. The builder is created here so that setCallNotification
     * has one even before the first rebuild.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        // mRunning is static, so this clears any value left in the process and makes the next
        // onStartCommand do the full setup.
        mRunning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel
                    = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);

// Configure the notification channel.
            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(false);

            manager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }


        b = new NotificationCompat.Builder(SipPhone.getContext(), CHANNEL_ID);


    }

    /**
     * Selects the path in onDestroy: false schedules a restart, and true (set by exitForGood)
     * cancels it.
     */
    boolean terminate;

    /**
     * The first start does the full setup and returns START_STICKY; later starts only rebuild and
     * re-register the accounts through myAbToOnCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!mRunning) {
            Log.d("myDebug", "registration start running");
            mRunning = true;
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);


            // Placeholder runnable, so the handler has an object to remove before the first
            // failure replaces it.
            retryRegistrationRunnable = new Runnable() {
                @Override
                public void run() {

                }
            };
            retryRegistrationHandler = new Handler();

            abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();

            // The class's own registration and transfer methods are empty; the working handlers
            // for those events are set again further down.
            abtoPhone.setRegistrationStateListener(this);

            abtoPhone.setIncomingCallListener(this);

            abtoPhone.setCallTransferListener(this);

            abtoPhone.setNotifyEventListener(new OnNotifyEventListener() {
                @Override
                public void onReceivedSipNotifyMsg(String status) {

                }
            });

            abtoPhone.setNetworkEventListener(new OnNetworkEventListener() {
                @Override
                public void onNetworkStateChanged(boolean available, String networkType) {
                    // Only a network that became available causes action; losing a network changes
                    // nothing here.
                    if (available) {
                        // A new network restarts the backoff and cancels any pending retry, so a
                        // retry scheduled for the old network does not also run.
                        retryAfterMillis = RETRY_TIMER;
                        retryRegistrationHandler.removeCallbacks(retryRegistrationRunnable);

                        // For Wi-Fi, the accounts are rebuilt unless useData is 0. During a call,
                        // the call screen's reRegisterOnDestroy flag is set and the call is hung
                        // up instead.
                        if (networkType.contains("WIFI")) {
                            if (useData != 0) {
                                if (!ScreenCall.active) {
                                    Log.d("myDebug", "network state changed: " + available + " : " + networkType);
                                    Log.d("myDebug", "myAbtoOnCreate is triggered from network event listener");
                                    myAbToOnCreate();

                                } else {
                                    ScreenCall.reRegisterOnDestroy = true;
                                    ScreenCall.hangUp();
                                }
                            }

                        }

                        // For mobile, useData 1 unregisters all accounts, marks each added slot
                        // offline and shows the Wi-Fi warning; any other value rebuilds as the
                        // Wi-Fi branch does. A type text containing both words would run both
                        // branches.
                        if (networkType.contains("MOBILE")) {
                            if (useData != 1) {
                                if (!ScreenCall.active) {
                                    Log.d("myDebug", "network state changed: " + available + " : " + networkType);
                                    Log.d("myDebug", "myAbtoOnCreate is triggered from network event listener");
                                    myAbToOnCreate();
                                } else {
                                    ScreenCall.reRegisterOnDestroy = true;
                                    ScreenCall.hangUp();
                                }
                            } else {
                                unregisterAllAccounts();
                                if (accIdOne != -1) {
                                    activity.updateRegistration(accIdOne, false);
                                    setAccountState(accIdOne, false, "");
                                }
                                if (accIdTwo != -2) {
                                    activity.updateRegistration(accIdTwo, false);
                                    setAccountState(accIdTwo, false, "");
                                }
                                Toast.makeText(SipPhone.getContext(), getString(R.string.warning_wifi), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });


            // Transfer requests and states are only logged.
            abtoPhone.setCallTransferListener(new OnCallTransferListener() {
                @Override
                public void onCallTransferRequest(int srcCallId, String refer_to) {

                    Log.d("myDebug", "transfer request: " + srcCallId + " : " + refer_to);
                }

                @Override
                public void onCallTransferState(int callId, int state, String status) {

                    Log.d("myDebug", "transfer state: " + callId + " : " + state + " : " + status);
                }
            });


            abtoPhone.setRegistrationStateListener(new OnRegistrationListener() {
                @Override
                public void onRegistrationFailed(final long accId, int statusCode, String statusText) {

                    // Ids other than the two slots are only logged.
                    if (accId == accIdOne || accId == accIdTwo) {

                        // Warns, reports the slot offline, then grows the delay. The delay doubles
                        // before use, so the first retry after a reset waits 5000 ms.
                        informRegistrationStatus(accId, statusCode);
                        activity.updateRegistration(accId, false);
                        setAccountState(accId, false, "");
                        Log.d("myDebug", "onRegistrationFailed: " + accId + " error code: " + statusCode + " error text: " + statusText);
                        retryAfterMillis *= 2;
                        if (retryAfterMillis > RETRY_TIMER_MAX) {
                            retryAfterMillis = RETRY_TIMER_MAX;
                        }
                        Log.d("myDebug", "onRegistrationFailed: " + accId + " retry in " + retryAfterMillis + " ms");

                        // One retry pending at a time: the earlier one is cancelled first.
                        retryRegistrationHandler.removeCallbacks(retryRegistrationRunnable);
                        retryRegistrationRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The runnable captures this failure's accId, and reads the shared
                                // retryAfterMillis when it runs.
                                tryWANIfLANFails(accId, retryAfterMillis);
                            }
                        };
                        retryRegistrationHandler.postDelayed(retryRegistrationRunnable, retryAfterMillis);
                    } else {
                        Log.d("myDebug", "onRegistrationFailed: " + accId + " undefined user");
                    }
                }

                @Override
                public void onRegistered(long accId) {

                    // Also checks that the SDK still holds a config for the id, because the domain
                    // is read from it next.
                    if ((accId == accIdOne || accId == accIdTwo) && abtoPhone.getConfig().getAccount(accId) != null) {

                        activity.updateRegistration(accId, true);
                        setAccountState(accId, true, abtoPhone.getConfig().getAccount(accId).getSipDomain());
                        isUserRegistered = true;

                        // Resets only when both flags are set, so with a single configured account
                        // the backoff is reset by the network listener or myAbToOnCreate instead.
                        if (accountOneIsRegistered && accountTwoIsRegistered) {
                            retryAfterMillis = RETRY_TIMER;
                        }
                        // Dumps logcat once (-d) and keeps lines containing this process id and a
                        // marker word. If the kept text holds the full marker phrase, blockCall
                        // becomes false; otherwise it becomes true unless the purchase flag is
                        // set. An IOException leaves blockCall unchanged and skips the SDK log
                        // changes below.
                        int mPid = android.os.Process.myPid();
                        String processId = Integer.toString(mPid);
                        StringBuilder log = new StringBuilder();

                        try {
                            String[] cmd = {"logcat", "-d"};
                            Process process = Runtime.getRuntime().exec(cmd);

                            BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(process.getInputStream()));

                            String line;

                            // collect this process' log lines to find the product tag
                            while ((line = bufferedReader.readLine()) != null) {

                                if (line.contains(processId) && line.contains("Xymphony")) {
                                    log.append(line);
                                    log.append("\r\n");

                                }
                            }
                            Log.d("myDebug", "read log: " + log.toString());
                            if (log.toString().contains("TELTEVEX Xymphony")) {
                                blockCall = false;
                            } else {
                                if (!isPurchasedFromSipPhone) {
                                    blockCall = true;
                                }
                            }
                            // After the scan, SDK logging is set to level 0 and kept away from
                            // files.
                            org.abtollc.utils.Log.setLogLevel(0);
                            org.abtollc.utils.Log.setUseFile(false);

                            bufferedReader.close();
                            process.destroy();

                        } catch (IOException e) {

                        }

                    } else {
                        Log.d("myDebug", "non defined user: " + accId + " is registered! Start over!");
                        // An unknown id registering triggers a full rebuild of both slots.
                        adjustAbToAccount(0, false);
                    }

                }


                @Override
                public void onUnRegistered(long accId) {
                    // Unlike the other two handlers, this one does not filter by id.
                    // setAccountState changes no flag for an id of neither slot, but still
                    // refreshes the activity and the notification.
                    activity.updateRegistration(accId, false);
                    setAccountState(accId, false, "");
                    isUserRegistered = false;
                    Log.d("myDebug", "onUserUnRegistered: " + accId);
                }


            });


            // Sentinel ids stay in place until addAbToAccount returns real ones.
            accIdOne = -1;
            accIdTwo = -2;
            terminate = false;
            accountOneIsRegistered = false;
            accountTwoIsRegistered = false;


            // The notification manager and the start time must be set before
            // buildForegroundNotification and setNotificationIcon use them.
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            serviceStartDate = getCurrentDate();

            // Goes foreground with empty texts and the undefined icon until setNotificationIcon
            // reposts the notification.
            startForeground(NOTIFICATION_ID, buildForegroundNotification("", "", R.drawable.logo_mini_undefined, serviceStartDate));


            mRegHandler = new Handler();
            loginPreferences = getSharedPreferences("sipPhoneSettings", Context.MODE_PRIVATE);
            // Preferences are read before myAbToInitPhone, which applies the ringtone and, on a
            // successful initialize, the mic gain from them.
            useData = loginPreferences.getInt("useData", 2);
            enhancedMicGain = loginPreferences.getBoolean("enhancedMicGain", true);
            selectedRingTone = loginPreferences.getString("ringToneUri", abtoPhone.getConfig().getRingtone());


            android.util.Log.d("myDebug", "myAbtoOnCreate is triggered from registration service first start");
            // initialize() runs now; the accounts are added 500 ms later on the main looper.
            myAbToInitPhone();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    myAbToOnCreate();

                }
            }, 500);


            // Sticky, so the system recreates the service after killing it.
            return START_STICKY;
        } else {
            // Later starts rebuild and re-register the accounts without wiring the listeners
            // again.
            Log.d("myDebug", "Registration service is triggered XXX");
            android.util.Log.d("myDebug", "myAbtoOnCreat is triggered from registration service restart");
            myAbToOnCreate();


            // Not passed to IntentService, whose worker would stop the service after the start.
            return START_STICKY;
        }
    }


    /**
     * Unregistering a receiver that was never registered throws, and the catch absorbs it. Both
     * paths clear the listeners, destroy the SDK config and phone, and clear the notifications;
     * they differ only in the restart alarm.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(mBroReceiver);
        } catch (Exception e) {

        }
        // Cancels any pending retry before the SDK is torn down; retryRegistrationHandler exists
        // only after a first start.
        retryRegistrationHandler.removeCallbacksAndMessages(null);
        AlarmManager aManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, RegistrationService.class);
        // Built the same way on both paths, so cancel matches an alarm set by an earlier destroy.
        PendingIntent pIntent = PendingIntent.getService(this, 170705742, alarmIntent, 0);

        if (!terminate) {

            notificationManager.cancelAll();
            mRunning = false;

            abtoPhone.setInitializeListener(null);

            abtoPhone.setIncomingCallListener(null);

            abtoPhone.setRegistrationStateListener(null);

            abtoPhone.setCallTransferListener(null);

            abtoPhone.setNetworkEventListener(null);

            abtoPhone.getConfig().onDestroy();

            try {
                abtoPhone.destroy();


            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // schedule a restart of the service
            aManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pIntent);
        } else {
            // Exit path: any pending restart alarm is dropped first, then the teardown runs as
            // above.
            aManager.cancel(pIntent);
            notificationManager.cancelAll();
            mRunning = false;
            abtoPhone.setInitializeListener(null);
            abtoPhone.setIncomingCallListener(null);
            abtoPhone.setRegistrationStateListener(null);
            abtoPhone.setCallTransferListener(null);
            abtoPhone.setNetworkEventListener(null);
            abtoPhone.getConfig().onDestroy();


            try {
                abtoPhone.destroy();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            this.stopSelf();
        }
        super.onDestroy();
    }


    /**
     * Reads the SDK's list of current account ids and copies it into an array first, so the loop
     * does not walk the list while the unregister calls run; the list size is logged again after
     * each call. Without a phone it does nothing.
     */
    public static void unregisterAllAccounts() {
        if (abtoPhone != null) {
            int x = abtoPhone.getCurrentMultiAccountId().size();
            Log.d("myDebug", "unregister all accounts called: " + x);
            final long[] accountArray = new long[x];

            for (int i = 0; i < x; i++) {
                accountArray[i] = abtoPhone.getCurrentMultiAccountId().get(i);
            }
            for (int i = 0; i < accountArray.length; i++) {
                Log.d("myDebug", "unregister all accounts trying to unregister account at: " + i);
                Log.d("myDebug", "unregister all accounts trying to unregister account number: " + accountArray[i]);

                try {
                    abtoPhone.unregister(accountArray[i]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                Log.d("myDebug", "unregister all accounts called: " + abtoPhone.getCurrentMultiAccountId().size());
            }
        }
    }


    /**
     * Once started, it reposts itself every mRegInterval ms; its run does nothing else.
     */
    Runnable mRegStatusChecker = new Runnable() {
        @Override
        public void run() {

            mRegHandler.postDelayed(mRegStatusChecker, mRegInterval);

        }
    };

    /**
     * Rebuilds the ongoing notification from both slots. If account two's index 3 is null, the
     * icon stays 0. If it is empty, account one's state alone picks the icon. Otherwise each of
     * the four on/off pairs has its own icon; for example, one registered and two not gives
     * logo_mini_both_1on_2off_x.
     */
    public void setNotificationIcon(String status, String details, long accId, String server) {
        int icon = 0;
        String summary = "";


        if (accountTwoCredentials[3] != null) {
            if (accountTwoCredentials[3].isEmpty()) {

                if (accountOneIsRegistered) {
                    icon = R.drawable.logo_mini_both_1on_2und_x;

                } else {
                    icon = R.drawable.logo_mini_both_1off_2und;

                }
            } else {
                if (accountOneIsRegistered) {

                    if (accountTwoIsRegistered) {
                        icon = R.drawable.logo_mini_both_1on_2on_x;
                    } else {
                        icon = R.drawable.logo_mini_both_1on_2off_x;
                    }

                } else {
                    if (accountTwoIsRegistered) {

                        icon = R.drawable.logo_mini_both_1off_2on_x;

                    } else {
                        icon = R.drawable.logo_mini_both_1off_2off;
                    }
                }

            }
        }
        // Records the domain for the slot the event came from. The network listener passes "" for
        // offline events, which also overwrites the recorded domain.
        if (accId == accIdOne) {
            accountOneDomain = server;
        }
        if (accId == accIdTwo) {
            accountTwoDomain = server;
        }

        // Falls back to credential index 5 only while no domain has been recorded.
        if (accountOneDomain == null) {
            accountOneDomain = accountOneCredentials[5];
        }

        if (accountTwoDomain == null) {
            accountTwoDomain = accountTwoCredentials[5];
        }
        // Each configured account adds a time-stamped line and a short summary; for example,
        // account one online gives "HH:mm : label@domain" followed by the online text.
        String content = "";
        if (accountOneCredentials[3] != null) {
            if (!accountOneCredentials[3].isEmpty()) {
                if (accountOneIsRegistered) {
                    content += getCurrentTime() + " : " + accountOneCredentials[5] + "@" + accountOneDomain + " " + SipPhone.getContext().getString(R.string.notify_state_online);

                    summary += accountOneCredentials[5] + " " + SipPhone.getContext().getString(R.string.notify_state_online) + " ";
                } else {
                    content += getCurrentTime() + " : " + accountOneCredentials[5] + "@" + accountOneDomain + ": " + SipPhone.getContext().getString(R.string.notify_state_offline);
                    summary += accountOneCredentials[5] + " " + SipPhone.getContext().getString(R.string.notify_state_offline);
                }
            }
        }
        if (accountTwoCredentials[3] != null) {
            if (!accountTwoCredentials[3].isEmpty()) {
                if (accountTwoIsRegistered) {
                    content += getCurrentTime() + " : " + accountTwoCredentials[5] + "@" + accountTwoDomain + " " + SipPhone.getContext().getString(R.string.notify_state_online);

                    summary += accountTwoCredentials[5] + " " + SipPhone.getContext().getString(R.string.notify_state_online) + " ";
                } else {
                    content += getCurrentTime() + " : " + accountTwoCredentials[5] + " : " + accountTwoDomain + ": " + SipPhone.getContext().getString(R.string.notify_state_offline);
                    summary += accountTwoCredentials[5] + " " + SipPhone.getContext().getString(R.string.notify_state_offline);
                }
            }
        }

        // The summary goes into the first parameter, shown as the collapsed text, and the
        // time-stamped content goes into the expanded big text.
        Notification builder = buildForegroundNotification(summary, content, icon, serviceStartDate);
        myGenNotification = builder;
        notificationManager.notify(NOTIFICATION_ID, builder);
    }


    /**
     * Builds the ongoing notification on CHANNEL_ID with a tap intent that opens SipPhone. The
     * builder is stored in b so setCallNotification can swap its small icon later. The large icon
     * comes from iconDrawable; the small icon is fixed here.
     */
    private Notification buildForegroundNotification(String notificationContent, String notificationSummary, int iconDrawable, String dateTime) {
        String timeAdd = "";
        if (SipPhone.getContext() != null) {
            timeAdd = SipPhone.getContext().getString(R.string.notify_title) + ": " + dateTime;
        } else {
            Intent restartIntent = new Intent(SipPhone.getContext(), SipPhone.class);
            restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(restartIntent);
        }

        Intent notificationIntent = null;


        // The extras tell SipPhone the tap came from this notification with no missed call.
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent
        // that has the same code and intent.
        notificationIntent = new Intent(SipPhone.getContext(), SipPhone.class);
        notificationIntent.putExtra("From", "notifyForegroundRegistrationService");
        notificationIntent.putExtra("MissedCall", "noMissedCall");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(SipPhone.getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        b = new NotificationCompat.Builder(SipPhone.getContext(), CHANNEL_ID);
        b.setOngoing(true)
                .setContentTitle(timeAdd)
                .setSmallIcon(R.drawable.logo_mini_online)
                .setLargeIcon(BitmapFactory.decodeResource(SipPhone.getContext().getResources(),
                        iconDrawable))
                .setContentText(notificationContent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationSummary)
                )
                .setAutoCancel(false)
                .setVibrate(new long[]{0L})
                .setContentIntent(pendingIntent);
        return b.build();
    }

    /**
     * Restarts the registration cycle in full: it resets the per-account fallback flags, the retry
     * counters and the backoff, cancels any pending retry, then rebuilds both slots. It needs
     * retryRegistrationHandler, so onStartCommand must have run first.
     */
    public static void myAbToOnCreate() {

        isWifiTried1 = false;
        wifiIsTrying1 = false;
        isWifiTried2 = false;
        wifiIsTrying2 = false;
        isTeltevexTaskChecked = false;
        timeoutCountOne = 0;
        retryCountOne = 0;
        retryTimerOne = RETRY_TIMER;
        timeoutCountTwo = 0;
        retryCountTwo = 0;
        retryTimerTwo = RETRY_TIMER;
        retryAfterMillis = RETRY_TIMER;
        registerOnTimeOne = false;
        registerOnTimeTwo = false;

        Log.d("myDebug", "adjust abto triggered from myAbtoOnCreate");
        retryRegistrationHandler.removeCallbacks(retryRegistrationRunnable);

        adjustAbToAccount(0, false);

    }

    /**
     * Before initialize(), it sets the codecs (only PCMU keeps a non-zero priority), the user
     * agent, the local SIP port, the register timeout and the keep-alive; afterwards it sets the
     * ringtone and the message listeners. The result of initialize arrives through the listener: a
     * failure shows the error in a dialog, and a success applies the mic level chosen by
     * enhancedMicGain.
     */
    public static void myAbToInitPhone() {

        abtoPhone = ((AbtoApplication) SipPhone.getContext().getApplication()).getAbtoPhone();
        configOne = abtoPhone.getConfig();

        org.abtollc.utils.Log.setLogLevel(android.util.Log.WARN);
        org.abtollc.utils.Log.setUseFile(false);

        // for Codec.G723 set priority 0 to disable it
        configOne.setCodecPriority(Codec.G723, (short) 0);

        configOne.setCodecPriority(Codec.G729, (short) 0);

        configOne.setCodecPriority(Codec.PCMU, (short) 100);

        configOne.setCodecPriority(Codec.PCMA, (short) 0);

        configOne.setUserAgent("TELTEVEX SIP VoIP Softphone v2.26");

        configOne.setSipPort(31983);

        configOne.setRegisterTimeout(300);

        configOne.setKeepAliveInterval(configOne.getSignalingTransport(), 10000);


        abtoPhone.setInitializeListener(new OnInitializeListener() {
            @Override
            public void onInitializeState(InitializeState state, final String error) {
                switch (state) {
                    case FAIL:
                        new android.app.AlertDialog.Builder(SipPhone.getContext())
                                .setTitle(SipPhone.getContext().getString(R.string.title_error))
                                .setMessage(error)
                                .setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(android.content.DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                        break;

                    case SUCCESS:
                        Log.d("myDebug", "abto initialize successful");

                        try {
                            Log.d("myDebug", "mic level: " + abtoPhone.getMicrophoneLevel());
                            if (enhancedMicGain) {
                                abtoPhone.setMicrophoneLevel(1.65f);
                            } else {
                                abtoPhone.setMicrophoneLevel(0.65f);
                            }
                            Log.d("myDebug", "mic level modded: " + abtoPhone.getMicrophoneLevel());

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        break;
                    default:
                        break;
                }
            }
        });
        abtoPhone.initialize();

        // Applied after initialize(), from the selectedRingTone value read in onStartCommand.
        abtoPhone.getConfig().setRingtone(selectedRingTone);   // this ring tone will come from settings

        // Received messages and message status reports both raise the same new-message
        // notification.
        abtoPhone.setInMessageListener(new OnTextMessageListener() {
            @Override
            public void onTextMessageReceived(String newMsg, String to, String from) {

                Log.d("myDebug", "new mesage: " + newMsg + " : " + to + " : " + from);
                setNewMessageNotification(newMsg, to, from);

            }
        });

        abtoPhone.setTextMessageStatusListener(new OnTextMessageStatusListener() {
            @Override
            public void onTextMessageStatus(SipMessage sipMsg) {
                Log.d("myDebug", "new Sip mesage: " + sipMsg.getBody().toString());
                setNewMessageNotification(sipMsg.getBody().toString(), sipMsg.getTo().toString(), sipMsg.getFrom().toString());
            }
        });

    }


    /**
     * x picks the slots: 0 means both, 1 only account one, 2 only account two. skipAdd adds
     * nothing but still schedules registration. A slot is added only with a defined DB row and a
     * non-empty index 3. Account two is added 250 ms later and registerNow runs at 750 ms, after
     * both adds. The DB helper closes right away; the delayed code reads the static credential
     * arrays.
     */
    public static void adjustAbToAccount(int x, boolean skipAdd) {
        DBAccountHelper myDb = new DBAccountHelper(SipPhone.getContext().getApplication());

        accountOneCredentials = myDb.getAccountsData("1");
        accountTwoCredentials = myDb.getAccountsData("2");
        Log.d("myDebug", "adjust abto account triggered");
        if (x != 2) {
            if (myDb.accountDefined("1")) {
                if (!accountOneCredentials[3].isEmpty()) {
                    if (!skipAdd) {
                        // Picks the index-2 server when Wi-Fi is connected or connecting, index 2
                        // is non-empty, that server has not failed yet and useData is not 0;
                        // otherwise it picks index 1. Index 6 follows a colon either way. Choosing
                        // index 2 marks the slot as trying Wi-Fi for tryWANIfLANFails.
                        if (isWiFiOnline() && !accountOneCredentials[2].equals("") && !isWifiTried1 && useData != 0) {
                            accIdOne = addAbToAccount(accountOneCredentials[2] + ":" + accountOneCredentials[6], accountOneCredentials[5], accountOneCredentials[3], accountOneCredentials[4], 1);
                            wifiIsTrying1 = true;
                            Log.d("myDebug", "added user id for accIdOne is: " + accIdOne + "@" + accountOneCredentials[2]);
                        } else {
                            accIdOne = addAbToAccount(accountOneCredentials[1] + ":" + accountOneCredentials[6], accountOneCredentials[5], accountOneCredentials[3], accountOneCredentials[4], 1);
                            Log.d("myDebug", "added user id for accIdOne is: " + accIdOne + "@" + accountOneCredentials[1]);
                        }
                    }
                }
            }
        }
        if (x != 1) {
            if (myDb.accountDefined("2")) {
                if (!accountTwoCredentials[3].isEmpty()) {
                    if (!skipAdd) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isWiFiOnline() && !accountTwoCredentials[2].equals("") && !isWifiTried2 && useData != 0) {
                                    accIdTwo = addAbToAccount(accountTwoCredentials[2] + ":" + accountTwoCredentials[6], accountTwoCredentials[5], accountTwoCredentials[3], accountTwoCredentials[4], 2);
                                    wifiIsTrying2 = true;
                                    Log.d("myDebug", "added user id for accIdTwo is: " + accIdTwo + "@" + accountTwoCredentials[2]);
                                } else {
                                    accIdTwo = addAbToAccount(accountTwoCredentials[1] + ":" + accountTwoCredentials[6], accountTwoCredentials[5], accountTwoCredentials[3], accountTwoCredentials[4], 2);
                                    Log.d("myDebug", "added user id for accIdTwo is: " + accIdTwo + "@" + accountTwoCredentials[1]);
                                }

                            }
                        }, 250);

                    }
                }
            }
        }
        Handler registerHandler = new Handler(Looper.getMainLooper());
        // Reads accIdOne and accIdTwo when it runs, so it sees the id account two received at 250
        // ms.
        registerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                registerNow(accIdOne, accIdTwo);

            }
        }, 750);
        myDb.close();
    }

    /**
     * Adds one SDK account and returns its id, which is also stored in nUserId and passed to
     * SipPhone.updateAccountId. Any accountNumber other than 2 makes the account the default. The
     * sound clock rate is set to 16000 on each add, and on Android 10 and lower the SDK log file
     * is cleared.
     */
    public static long addAbToAccount(String sipServer, String extension, String password, String sipUserId, int accountNumber) {

        boolean isDefault = false;
        if (accountNumber != 2) {
            isDefault = true;
        }
        nUserId = abtoPhone.getConfig().addAccount(sipServer, null, extension, sipUserId, password, "", 330, false, isDefault);

        Log.d("myDebug", "soundClockRate is: " + abtoPhone.getConfig().getSoundClockRate());
        abtoPhone.getConfig().setSoundClockRate(16000);

        SipPhone.updateAccountId(nUserId, accountNumber);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            org.abtollc.utils.Log.clearLogFile();
        }

        Log.d("myDebug", "newly added user id is: " + nUserId);

        return nUserId;
    }


    /**
     * Counts the configured slots and the SDK accounts only for the log; the single register()
     * call covers every account that has been added.
     */
    public static void registerNow(long firstAccId, long secondAccId) {
        Log.d("myDebug", "Registration is triggered.");
        int numberOfAccounts = 0;

        if (accountOneCredentials[3] != null) {
            if (!accountOneCredentials[3].equals("")) {
                numberOfAccounts += 1;
            }
        }


        if (accountTwoCredentials[3] != null) {
            if (!accountTwoCredentials[3].equals("")) {
                numberOfAccounts += 1;
            }
        }
        int totalAccount = abtoPhone.getCurrentMultiAccountId().size();
        Log.d("myDebug", "total user: " + totalAccount);
        Log.d("myDebug", "numberOfAccounts: " + numberOfAccounts);

        try {
            abtoPhone.register();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ids of the two slots produce a warning, labelled with that slot's index 5 value and the
     * status code.
     */
    public static void informRegistrationStatus(long accId, int statusCode) {

        if (accIdOne == accId) {
            SipPhone.showWarning("Registration Failure: " + accountOneCredentials[5] + " : " + statusCode);
        } else if (accIdTwo == accId) {
            SipPhone.showWarning("Registration Failure: " + accountTwoCredentials[5] + " : " + statusCode);
        }
    }

    /**
     * Connecting counts as online, so a Wi-Fi link that is still coming up already selects the
     * Wi-Fi server.
     */
    public static boolean isWiFiOnline() {
        ConnectivityManager connManager = (ConnectivityManager) SipPhone.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi != null) {
            if (mWifi.isConnectedOrConnecting()) {
                Log.d("myDebug", "isWiFiOnline: true");
                return true;
            }
        }
        Log.d("myDebug", "isWiFiOnline: false");

        return false;
    }


    /**
     * Lets a component bound in the same process reach this service instance.
     */
    public class LocalBinder extends Binder {
        public RegistrationService getServiceInstance() {
            return RegistrationService.this;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }


    /**
     * Makes callToken the tracked call, so new incoming calls are rejected, and opens the call
     * screen in a new task with is_retrieve set from incoming.
     */
    public void retrieveMyCall(int callToken, long holdCallDuration, String contactName, String calledNumber, String accessCode, boolean incoming) {

        nCallId = callToken;
        Intent call = new Intent(this, ScreenCall.class);
        call.putExtra("is_retrieve", incoming);
        call.putExtra("call_id", callToken);
        call.putExtra("hold_call_duration", holdCallDuration);
        call.putExtra("contactName", contactName);
        call.putExtra("dialedNumber", calledNumber);
        call.putExtra("caller_id", accessCode);
        call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(call);

    }


    /**
     * A number containing *767* goes to SipPhone.newMessage instead of becoming a call. Otherwise
     * the account is picked by status containing 1 or 2 (2 wins if it contains both), and the
     * number gets a sip: prefix and the account's domain when it lacks them; for example, 100 with
     * status "1" becomes sip:100@ plus accountOneDomain. A call starts only when status is exactly
     * "1" or "2".
     */
    public void startMyCall(String calledNumber, String status, String contactName, String callerId) {
        String sipUri = calledNumber;

        if (calledNumber.contains("*767*")) {
            SipPhone.newMessage(status);

        } else {
            String domain = "";
            if (status.contains("1")) {
                domain = accountOneDomain;
            }
            if (status.contains("2")) {
                domain = accountTwoDomain;
            }

            if (!calledNumber.contains("sip:")) {
                sipUri = "sip:" + calledNumber;
            }

            if (!sipUri.contains("@")) {
                sipUri = sipUri + "@" + domain;
            }

            if (status.equals("2")) {
                try {
                    mCallId = String.valueOf(abtoPhone.startCall(sipUri, accIdTwo));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (status.equals("1")) {

                try {
                    mCallId = String.valueOf(abtoPhone.startCall(sipUri, accIdOne));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // The returned call id becomes the tracked call and is stored as SipPhone's active
            // call.
            startAV(calledNumber, sipUri, contactName, callerId, status, false, mCallId);
            nCallId = Integer.parseInt(mCallId);
            SipPhone.setActiveCallCredentials(Integer.parseInt(mCallId), 0, contactName, sipUri, status, false, false, false);
            // Empties the callId buffer after each placed call.
            callId.delete(0, callId.length());

        }
    }

    /**
     * Opens the call screen in a new task. The id arrives as text and is parsed to an int for the
     * extra, and callerId fills both AccountAccessCode and caller_id.
     */
    private synchronized void startAV(final String name, final String ext, final String contactName, final String callerId, final String accNumber, final boolean isIncoming, final String callId) {
        Intent call = new Intent(this, ScreenCall.class);
        call.putExtra("is_incoming", isIncoming);
        call.putExtra("dialedNumber", name);
        call.putExtra("contactName", contactName);
        call.putExtra("AccountAccessCode", callerId);
        call.putExtra("AccountCode", accNumber);
        call.putExtra("caller_id", callerId);
        call.putExtra("call_id", Integer.parseInt(callId));
        call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(call);
    }


    /**
     * Creates one reference-counted full Wi-Fi lock on first use and keeps it in the static field.
     * Each true acquires it once more, and each false releases it once if held, so the lock stays
     * until releases match acquires. Without a WifiManager it returns and changes nothing.
     */
    public static void keepWiFiOn(Context c, boolean keepOn) {

        if (wifiLock == null) {
            WifiManager manager = (WifiManager) c
                    .getSystemService(Context.WIFI_SERVICE);
            if (manager == null) {
                return;
            }

            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "ContentValues");
            wifiLock.setReferenceCounted(true);
        }

        if (wifiLock == null) {
            return;
        }

        if (keepOn) {
            wifiLock.acquire();
        } else if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Works on the same static Wi-Fi lock as keepWiFiOn with identical steps, so calls to the two
     * methods share one reference count.
     */
    public static void keepMobileDataOn(Context c, boolean keepOn) {

        if (wifiLock == null) {
            WifiManager manager = (WifiManager) c
                    .getSystemService(Context.WIFI_SERVICE);
            if (manager == null) {
                return;
            }

            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "ContentValues");
            wifiLock.setReferenceCounted(true);
        }

        if (wifiLock == null) {
            return;
        }

        if (keepOn) {
            wifiLock.acquire();
        } else if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Hours and minutes on a 24-hour clock in the device's time zone, used for the notification
     * lines.
     */
    public static String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());

    }

    /**
     * Day, abbreviated month and 24-hour time in the device's time zone, used for the notification
     * title.
     */
    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());

    }

    /**
     * Sets terminate before running onDestroy itself, so that pass cancels the restart alarm and
     * stops the service instead of scheduling a restart.
     */
    public void exitForGood() {

        terminate = true;
        onDestroy();

    }

    /**
     * Fallback step after a failed registration. If the account was trying its credential [2]
     * server on Wi-Fi, that server is marked tried and the accounts are rebuilt, so
     * adjustAbToAccount picks the [1] server this time. Otherwise the same accounts are simply
     * registered again. An id matching neither account rebuilds both after retryAfterMillis
     * milliseconds.
     */
    public static void tryWANIfLANFails(long accId, int retryAfterMillis) {

        if (accId == accIdOne) {
            if (wifiIsTrying1) {
                wifiIsTrying1 = false;
                isWifiTried1 = true;

                Log.d("myDebug", "adjust abto triggered from wifi-1-istrying");
                adjustAbToAccount(0, false);
            } else {
                Log.d("myDebug", "adjust abto triggered from wifi-1-tried");

                registerNow(accIdOne, accIdTwo);
            }
        } else if (accId == accIdTwo) {
            if (wifiIsTrying2) {
                wifiIsTrying2 = false;
                isWifiTried2 = true;

                Log.d("myDebug", "adjust abto triggered from wifi-2-istrying");

                adjustAbToAccount(0, false);
            } else {
                Log.d("myDebug", "adjust abto triggered from wifi-2-tried");

                registerNow(accIdOne, accIdTwo);
            }
        } else {
            // Reached only if a slot's id changed between the failure and the retry, because the
            // failure handler schedules retries only for the current slot ids.
            Log.d("myDebug", "adjust abto triggered from undefined user");

            // The delay is the parameter, which the retry runnable fills from the static
            // retryAfterMillis when it runs.
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {

                    RegistrationService.adjustAbToAccount(0, false);
                }
            }, retryAfterMillis);
        }
    }


    /**
     * An id of neither slot changes no flag but still refreshes the activity and the notification;
     * server is passed through as that slot's notification domain.
     */
    public void setAccountState(long accId, boolean state, String server) {

        if (accId == accIdOne) {
            accountOneIsRegistered = state;
        }

        if (accId == accIdTwo) {
            accountTwoIsRegistered = state;
        }
        setNotificationState(accId, server);
    }

    /**
     * Ids of neither slot report false.
     */
    public static boolean getAccountState(long accId) {

        if (accId == accIdOne) {
            return accountOneIsRegistered;
        }

        if (accId == accIdTwo) {
            return accountTwoIsRegistered;
        }
        return false;
    }

    /**
     * Sends both slots' flags to the activity, each with its own slot id, and reposts the
     * notification once per slot.
     */
    public void setNotificationState(long accId, String server) {

        if (accountOneIsRegistered) {
            activity.updateRegistration(accIdOne, true);
            setNotificationIcon("", "", accId, server);
        } else {
            activity.updateRegistration(accIdOne, false);
            setNotificationIcon("", "", accId, server);
        }

        if (accountTwoIsRegistered) {
            activity.updateRegistration(accIdTwo, true);
            setNotificationIcon("", "", accId, server);
        } else {
            activity.updateRegistration(accIdTwo, false);
            setNotificationIcon("", "", accId, server);
        }
    }

    /**
     * Swaps only the small icon on the last builder, keeping its title and texts, and reposts
     * under NOTIFICATION_ID; during a call the offline icon is shown.
     */
    public static void setCallNotification(boolean onCall) {

        if (onCall) {
            b.setSmallIcon(R.drawable.logo_mini_offline);
        } else {
            b.setSmallIcon(R.drawable.logo_mini_online);
        }
        myGenNotification = b.build();
        notificationManager.notify(NOTIFICATION_ID, myGenNotification);
    }

    /**
     * The dialog is built here but created and shown on SipPhone's UI thread as a system-alert
     * window; the cancel button only closes it.
     */
    public static void showMessage(String message, String from, String to) {

        final AlertDialog[] alert = new AlertDialog[1];

        if (alert[0] != null) {
            if (alert[0].isShowing()) {
                alert[0].dismiss();
            }
        }

        final AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(SipPhone.getContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(SipPhone.getContext());
        }

        builder.setTitle(SipPhone.getContext().getString(R.string.new_message_title))
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        SipPhone.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert[0] = builder.create();
                alert[0].getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                alert[0].show();
            }
        });
    }


    /**
     * Posts under NOTIFICATION_ID_MESSAGE, so each new message replaces the previous one; the
     * notification cancels itself when tapped and opens SipPhone with the NewMessage extra.
     */
    public static void setNewMessageNotification(String message, String to, String from) {

        Intent intent = new Intent(SipPhone.getContext(), SipPhone.class);
        intent.putExtra("NewMessage", "notifyNewMessage");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String notTitle = SipPhone.getContext().getString(R.string.notify_title);
        String notText = "from: " + from + "........to: " + to + "........Message: " + message;

        // Its own request code: a PendingIntent shared with the foreground notification would
        // carry whichever extras were set last.
        PendingIntent pendingIntent = PendingIntent.getActivity(SipPhone.getContext(), NOTIFICATION_ID_MESSAGE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The vibration pattern waits 500 ms, then vibrates 1000 ms, three times over; the light
        // blinks yellow, 3 s on and 3 s off.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(SipPhone.getContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.sipphone)
                .setLargeIcon(BitmapFactory.decodeResource(SipPhone.getContext().getResources(), R.drawable.sipphone))
                .setContentTitle(notTitle)
                .setContentText(notText)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setVibrate(new long[]{500, 1000, 500, 1000, 500, 1000})
                .setLights(Color.YELLOW, 3000, 3000)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        notificationManager.notify(NOTIFICATION_ID_MESSAGE, builder.build());
    }


    /**
     * Starts from AudioTrack's native rate for the voice-call stream. On Android 4.2 and later,
     * the AudioManager output sample rate property replaces it, parsed as an int. One manufacturer
     * and model pair is forced to 8000.
     */
    public static int getNativeSampleRate(Activity activity) {
        int nativeSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            String sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

            nativeSampleRate = Integer.parseInt(sampleRateStr);
        }

        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        if (manufacturer.equalsIgnoreCase("samsung") && model.equalsIgnoreCase("Galaxy Nexus")) {
            nativeSampleRate = 8000;  // hardcoded...
        }

        return nativeSampleRate;
    }
}
