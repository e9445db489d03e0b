/*
 * Runs one SIP call screen, or a current call plus one held call, through the abtollc phone
 * object. onCreate reads the call's details from intent extras and wires the in-call buttons, and
 * from then on the phone's connected and disconnected callbacks drive the call. Most call state
 * sits in static fields, so static methods such as hangUp, postHangUp, pickUp and setConfState can
 * be reached from timers, the headset receiver and other screens. Those fields are copied to and
 * from SipPhone when the call goes on hold or the screen pauses. A call ends through postHangUp,
 * which writes a recent-call row, clears notifications, audio routing and the clock, and finishes
 * the screen on the main thread. onCreate must have run before any static method is called,
 * because those methods use the widgets, phone, audio and telephony managers it stores.
 */
package com.teltevex.sipphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.OnCallConnectedListener;
import org.abtollc.sdk.OnCallDisconnectedListener;
import org.abtollc.sdk.OnCallErrorListener;
import org.abtollc.sdk.OnCallHeldListener;
import org.abtollc.sdk.OnCallTransferListener;
import org.abtollc.sdk.OnNotifyEventListener;
import org.abtollc.sdk.OnRemoteAlertingListener;
import org.abtollc.sdk.OnSipMessageEventListener;
import org.abtollc.sdk.OnToneReceivedListener;

/**
 * Registers itself with the phone as the connected, disconnected and held listener, and with the
 * sensor manager for proximity readings. The tone, alerting, error and transfer callbacks it
 * implements do nothing.
 */
public class ScreenCall extends Activity implements OnCallConnectedListener, OnRemoteAlertingListener, OnCallDisconnectedListener, OnCallErrorListener, OnCallHeldListener,
OnCallTransferListener, OnToneReceivedListener, SensorEventListener {

    /**
     * Step of the call clock: mUpdateTimeTask adds it to mTotalTime on each run and also uses it
     * as the delay before the next run.
     */
    public static final long MILLISECONDS_IN_SECONDS = 1000;
    public static final String CALL_ID = "call_id";
    public static final String POINT_TIME = "pointTime";
    public static final String TOTAL_TIME = "totalTime";
    public static final String CALL_TERMINATED = "Call terminated";
    protected static final String THIS_FILE = "ScreenAV";
    /**
     * The current call screen. postHangUp posts myActivity.finish() to the main thread, so this
     * must point at a live screen before a call can end.
     */
    public static Activity myActivity;
    static AudioManager am;
    /**
     * Set in onCreate from the application, so every static call-control method here needs a
     * screen to have been created first.
     */
    static AbtoPhone phone;
    static int NOTIFICATION_ID_INCOMING_CALL = 83;
    /**
     * Equal to the incoming-call ID, so each missed-call notification replaces whatever was last
     * posted under that ID.
     */
    static int NOTIFICATION_ID_MISSED_CALL = NOTIFICATION_ID_INCOMING_CALL;
    static String CHANNEL_ID = "Teltevex";
    static String CHANNEL_NAME = "Teltevex_SipPhone_MissedCalls";
    static NotificationChannel channel;
    static NotificationManager manager;
    static boolean reRegisterOnDestroy;
    /**
     * True while the screen is open. onDestroy clears it, and so does the hold button when it
     * hands the call back to SipPhone.
     */
    static boolean active;
    static int confId;
    Context myContext;
    static TextView myContactName;
    static TextView myAccountNumber;
    static TextView myContactNumber;
    static ImageView myStatusImage;
    static NotificationManager notificationManager;
    /**
     * True while the current and held calls are joined. hangUp then ends both legs, and
     * onCallDisconnected sends disconnects to setConfState instead of postHangUp.
     */
    static boolean isConf = false;
    static private TelephonyManager telephonyManager;
    /**
     * Listener with an empty handler, registered in onCreate and removed with LISTEN_NONE in
     * postHangUp when the current leg ends.
     */
    static private PhoneStateListener callStateListener;
    static int audioSessionId;
    /**
     * Whether the current call was answered or has reached pickUp. Together with bIsIncoming it
     * picks the status that postHangUp writes to the recent-call list.
     */
    private static boolean bIsCallAccepted = false;
    /**
     * Created when the class loads. mUpdateTimeTask reposts itself through this handler every
     * second, and onDestroy removes it.
     */
    static private Handler mHandler = new Handler();
    static String mContactNumber;
    static String mAccountNumber;
    /**
     * Elapsed call time in milliseconds. It is seeded from the hold_call_duration extra, so a call
     * coming back from hold keeps counting, and it is reset to 0 when the current leg ends.
     */
    static long mTotalTime = 0;
    /**
     * SDK ID of the current call leg. setConfState swaps in the held call's ID when the current
     * leg leaves a conference.
     */
    static int mCallId = 0;
    static private FloatingActionButton pickUpBtn;
    static private FloatingActionButton hangUpBtn;
    static private FloatingActionButton keypadBtn;
    static private FloatingActionButton muteBtn;
    static private FloatingActionButton speakerBtn;
    static private FloatingActionButton holdBtn;
    static private FloatingActionButton recordBtn;
    static private FloatingActionButton confBtn;
    static private FloatingActionButton rejectBtn;
    static private FloatingActionButton deflectBtn;
    static private FloatingActionButton blindTransferBtn;
    static private FloatingActionButton bluetoothBtn;
    static private TextView pickUpBtnText;
    static private TextView hangUpBtnText;
    static private TextView keypadBtnText;
    static private TextView muteBtnText;
    static private TextView speakerBtnText;
    static private TextView holdBtnText;
    static private TextView recordBtnText;
    static private TextView confBtnText;
    static private TextView blindTransferBtnText;
    static private TextView bluetoothBtnText;
    static private TextView rejectBtnText;
    static private TextView deflectBtnText;
    static private TextView status;
    /**
     * Read from the is_incoming extra only for a fresh call. Because the field is static, a screen
     * reopened for a held or accepted call keeps the value left by the previous screen.
     */
    static private boolean bIsIncoming = false;
    /**
     * Proximity wake lock created in onCreate. onSensorChanged acquires it when something is near
     * and releases it when nothing is, and postHangUp releases it when a call ends.
     */
    static private PowerManager.WakeLock wakeLock;
    /**
     * Start time of the call from getCurrentDate, stored with the recent-call row.
     */
    static String mDate;
    static String mContactName;
    /**
     * Picks which call the numpad dialog's transfer button moves: the held call when true, the
     * current call otherwise.
     */
    static boolean holdCallState = false;
    /**
     * ID of the other, held call, or -1 when there is none. onCreate copies it from SipPhone, and
     * every hold check in this class tests against -1.
     */
    static int holdCallId = 0;
    static String holdContactName;
    static String holdContactNumber;
    static String holdAccountNumber;
    static private boolean bIsHold = false;

    /**
     * Set true by pickUp and false by hangUp.
     */
    private static boolean bIsCallConnected = false;
    /**
     * One-shot timer that ends a blocked call. null means no cut is pending, and postHangUp
     * cancels the timer and sets it back to null.
     */
    private static Timer trialCut;

    /**
     * True when the screen was reopened for a call coming back from hold. pickUp then takes that
     * call off hold, and onPause copies the flag to SipPhone.
     */
    private static boolean isRetrieve = false;
    /**
     * Mirrors the microphone mute last requested from the phone; each click of the mute button
     * flips it.
     */
    private boolean bIsMicMute = false;
    /**
     * True while a recording of the current call runs. onDestroy stops a recording that is still
     * running.
     */
    private boolean bIsRecord = false;
    private boolean bIsBluetoothEnable = false;
    private boolean bIsspeakerOn = false;
    private boolean isBluetoothOn = false;
    /**
     * Call clock. Each run adds one second to mTotalTime, shows the total as minutes and
     * zero-padded seconds, and schedules itself again one second later, so once posted it runs
     * until onDestroy removes it. For example, 64000 becomes 65000, which is 65 seconds and shows
     * as 1:05.
     */
    private static Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            mTotalTime += MILLISECONDS_IN_SECONDS;
            int totalSeconds = (int) (mTotalTime / MILLISECONDS_IN_SECONDS);
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;

            // Seconds below ten get a leading zero, so 61 seconds shows as 1:01 and not 1:1.
            if (seconds < 10)
                status.setText(minutes + ":0" + seconds);
            else
                status.setText(minutes + ":" + seconds);

            //blockNonBuiledInVideophoneCalls
            if (!RegistrationService.isPurchasedFromSipPhone && RegistrationService.blockCall && seconds > 30) {
                // The test uses the seconds within the current minute, so for a blocked call it
                // first holds at the tick that shows 0:31. The warning appears on every tick while
                // the test holds, and hangUp runs 2250 ms after the first.
                SipPhone.showWarning(SipPhone.getContext().getString(R.string.warning_non_teltevex));
                // The cut is scheduled once per call.
                if (trialCut == null) {
                    trialCut = new Timer();
                    trialCut.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's background thread, not the main thread.
                            // postHangUp therefore posts its UI work to the main looper.
                            hangUp();
                        }
                    }, 2250);
                }
            }


            // Reposting at the end keeps the one-second cadence; only removing the callback stops
            // it.
            mHandler.postDelayed(this, MILLISECONDS_IN_SECONDS);
        }
    };
    private File folder;
    private String recordFilename;
    /**
     * Set by the Bluetooth button just before it changes SCO, so the receiver treats the
     * broadcasts that follow as caused by the button and not by the headset.
     */
    boolean fromBluetoothButton;
    boolean fromBluetoothReceiver;
    /**
     * Reacts to media-button and headset audio-state broadcasts while the screen is open. A
     * broadcast not caused by the Bluetooth button that arrives while SCO audio is off does one of
     * three things: it ends an outgoing call, ends any call that has run more than 4000 ms, or
     * answers a ringing incoming call and routes its audio to the headset. A broadcast caused by
     * the button only schedules the button flag to clear 500 ms later.
     */
    private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // At this point fromBluetoothReceiver is always the opposite of fromBluetoothButton.
            if (fromBluetoothButton) {
                fromBluetoothReceiver = false;
            } else {
                fromBluetoothReceiver = true;
            }

            Log.d("myDebug", "is bluetooth sco on at start: " + am.isBluetoothScoOn());

            if (fromBluetoothReceiver && !am.isBluetoothScoOn() && !bIsIncoming && !fromBluetoothButton) {
                // Unregistering first and clearing the flag stop onDestroy from unregistering a
                // second time, which would throw IllegalArgumentException.
                mMediaReceiverRegistered = false;
                unregisterReceiver(mMediaReceiver);
                hangUpBtn.callOnClick();
                Log.d("myDebug", "Bluetooth State 1: ");
            } else if (fromBluetoothReceiver && !am.isBluetoothScoOn() && mTotalTime > 4000 && !fromBluetoothButton) {
                mMediaReceiverRegistered = false;
                unregisterReceiver(mMediaReceiver);
                hangUpBtn.callOnClick();
                Log.d("myDebug", "Bluetooth State 2: ");
            } else if (fromBluetoothReceiver && !am.isBluetoothScoOn() && bIsIncoming && !bIsCallAccepted && !fromBluetoothButton) {
                // Only a ringing incoming call in its first 4000 ms reaches this branch. The click
                // answers it, audio moves to the headset's SCO link, and the icons show Bluetooth
                // on and speaker off.
                pickUpBtn.callOnClick();
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setBluetoothScoOn(true);
                am.startBluetoothSco();
                try {
                    phone.setBluetoothOn(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.d("myDebug", "is bluetooth sco on after accept call: " + am.isBluetoothScoOn());
                bluetoothBtn.setImageResource(R.drawable.stat_sys_data_bluetooth_on);
                speakerBtn.setImageResource(android.R.drawable.stat_sys_speakerphone);
                Log.d("myDebug", "Bluetooth State 3: ");
            } else if (fromBluetoothButton) {
                // While the flag stays set, every branch above is skipped, so broadcasts that
                // arrive within 500 ms of a button click are ignored.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        fromBluetoothButton = false;
                    }
                }, 500);
                Log.d("myDebug", "Bluetooth State 4: ");
            }
        }
    };
    /**
     * True while mMediaReceiver is registered; onDestroy unregisters the receiver only when this
     * is set.
     */
    boolean mMediaReceiverRegistered;
    /**
     * User ID from the intent, handed back to SipPhone on hold and on pause.
     */
    int mUserId = 0;
    /**
     * Tracks the proximity listener registration, so onPause and onResume never unregister or
     * register it twice.
     */
    boolean isSensorEnable = false;
    long[] vPattern = {0, 1200, 1800};
    Uri notification;
    private TextView name;
    /**
     * Wake lock level used for the proximity lock, unless the reflective lookup in onCreate finds
     * another.
     */
    private int proximityWakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    private StringBuffer callId = new StringBuffer();
    private long mPointTime = 0;

    private SensorManager mSensorManager;
    private Sensor mProximity;
    private PowerManager powerManager;
    /**
     * Screen-bright lock that is not reference counted. onResume acquires it on every resume, and
     * a single release in onPause frees it whatever the count.
     */
    private PowerManager.WakeLock inCallWakeLock;

    /**
     * Ends the call the user is on. In a conference, both legs are hung up and every hold field
     * here and in SipPhone is reset. For a single active call only the hang-up is sent, and
     * postHangUp runs later from onCallDisconnected. With no active call, the screen is closed at
     * once through postHangUp.
     */
    public static void hangUp() {

        bIsCallConnected = false;

        if (isConf) {
            try {
                phone.hangUp(mCallId);
                // holdCallId is the conference's other leg, because confBtn joins the held call
                // into the conference.
                phone.hangUp(holdCallId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            isConf = false;
            holdCallId = -1;
            isRetrieve = false;
            SipPhone.isRetrieve = false;
            // Hides SipPhone's retrieve button, since no held call is left to bring back.
            PhoneView.setRetrieveButton(isRetrieve);
            SipPhone.holdCallId = -1;
            SipPhone.holdContactName = "";
            SipPhone.holdAccountNumber = "";
            SipPhone.holdContactNumber = "";
            SipPhone.holdUserId = 0;
        } else if (phone.isActiveCall(mCallId)) {
            try {
                phone.hangUp(mCallId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // -5 is passed so that, unless it matches mCallId or holdCallId, postHangUp takes its
            // last branch: it posts a missed-call notification and finishes the screen. No call
            // is in progress any more.
            SipPhone.myService.nCallId = 0;
            postHangUp(-5);
        }
    }

    /**
     * Finishes one call leg after it has ended. The flags decide the recent-call row: incoming and
     * unanswered is missed and also posts a missed-call notification, incoming and answered is
     * incoming, and outgoing and never accepted is busy. An outgoing call that connected writes no
     * row here. The current leg then closes the whole screen, the held leg only restores the
     * single-call layout, and any other ID closes the screen with a missed-call notification. The
     * method can run off the main thread, so view changes and finish are posted to the main
     * looper.
     */
    public static void postHangUp(final int callId) {
        Log.d("MyDebug", "PostHangupCalled");
        NotificationManager notificationManager = (NotificationManager) SipPhone.getContext().getSystemService(NOTIFICATION_SERVICE);
        // Removes the ringing notification whichever leg ended.
        notificationManager.cancel(SipPhone.INCOMING_CALL_NOTIFICATION_ID);

        // The held call is the one this screen took over, or the one SipPhone keeps from the hold.
        if (callId == holdCallId || callId == SipPhone.holdCallId) {
            PhoneView.setRetrieveButton(false);
        }
        // The call in progress is cleared whichever branch below takes the ended call.
        if (callId == mCallId || callId == SipPhone.myService.nCallId) {
            SipPhone.myService.nCallId = 0;
        }
        if (bIsIncoming && !bIsCallAccepted) {
            addToRecentDB(mContactName, mDate, mContactNumber, "" + mAccountNumber, "missed");
            setMissedCallNotification();
        }
        if (bIsIncoming && bIsCallAccepted) {
            addToRecentDB(mContactName, mDate, mContactNumber, "" + mAccountNumber, "incoming");
        }
        if (!bIsIncoming && !bIsCallAccepted) {
            addToRecentDB(mContactName, mDate, mContactNumber, "" + mAccountNumber, "busy");
        }

        // Releasing the proximity lock means it no longer blanks the screen once the call is over.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Only the ending of the current leg tears down the call-wide state: clock, trial cut,
        // phone-state listener, SCO, audio mode and the ongoing-call notification.
        if (callId == mCallId) {
            mTotalTime = 0;
            if (trialCut != null) {
                trialCut.cancel();
                trialCut = null;
            }
            // Needs the listener that onCreate created; after this the field stays null until the
            // next onCreate.
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            callStateListener = null;
            if (am.isBluetoothScoOn()) {
                am.stopBluetoothSco();
            }
            // Puts the audio mode back to normal whichever route, speaker or Bluetooth, the call
            // used.
            am.setMode(AudioManager.MODE_NORMAL);
            RegistrationService.setCallNotification(false);

            // finish is posted to the main looper because postHangUp may be running on a Timer
            // thread, for example when callRejected calls it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    myActivity.finish();
                }
            });
        } else if (callId == holdCallId) {
            // The current call carries on; only the hold slot and SipPhone's copy of it are
            // emptied.
            PhoneView.setRetrieveButton(false);
            SipPhone.isRetrieve = false;
            SipPhone.holdCallId = -1;
            SipPhone.holdContactName = "";
            SipPhone.holdAccountNumber = "";
            SipPhone.holdContactNumber = "";
            SipPhone.holdUserId = 0;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The screen's own held call goes too, after the check below has seen it.
                    holdCallId = -1;
                    holdContactName = "";
                    holdContactNumber = "";
                    holdAccountNumber = "";
                    // Drops the "onHold" part that setButtonsCallActiveState appended to the
                    // number lines.
                    myContactNumber.setText(mContactNumber);
                    myAccountNumber.setText(mAccountNumber);
                    holdBtn.setEnabled(true);
                    holdBtn.setBackgroundTintList(ColorStateList.valueOf(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen)));
                    confBtn.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                    confBtn.setEnabled(false);
                }
            });
        }

        // Reached with hangUp's -5, or with any ID that matches neither the current nor the held
        // call. The screen then posts a missed-call notification and closes.
        if (callId != mCallId && callId != holdCallId) {
            setMissedCallNotification();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    myActivity.finish();
                }
            });
        }
    }

    /**
     * Marks the call connected and accepted and switches the buttons to the in-call layout. For a
     * call reopened from hold, the hold is toggled off through holdRetriveCall and the hold and
     * conference icons are reset. The answer button, onCreate for a resumed call, and
     * onCallConnected all call it.
     */
    public static void pickUp() {
        bIsCallConnected = true;
        if (isRetrieve) {
            try {
                holdBtn.setImageResource(R.drawable.sym_call_hold);
                confBtn.setImageResource(R.drawable.sym_call_conf);
                phone.holdRetriveCall(mCallId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        bIsCallAccepted = true;
        setButtonsCallActiveState();
    }

    /**
     * Shows the in-call button set and hides answer, reject and deflect. The work runs 100 ms
     * later on the main looper, so any thread may call this. Bluetooth is enabled only while a
     * headset is connected. When another call is held and this screen is not a retrieved call,
     * hold is disabled because the one hold slot is taken, both numbers are shown and conference
     * is enabled. Otherwise hold is enabled and conference stays grey.
     */
    public static void setButtonsCallActiveState() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                pickUpBtnText.setVisibility(View.INVISIBLE);
                rejectBtnText.setVisibility(View.INVISIBLE);
                deflectBtnText.setVisibility(View.INVISIBLE);

                hangUpBtnText.setVisibility(View.VISIBLE);
                muteBtnText.setVisibility(View.VISIBLE);
                keypadBtnText.setVisibility(View.VISIBLE);
                speakerBtnText.setVisibility(View.VISIBLE);
                holdBtnText.setVisibility(View.VISIBLE);
                blindTransferBtnText.setVisibility(View.VISIBLE);
                confBtnText.setVisibility(View.VISIBLE);
                recordBtnText.setVisibility(View.VISIBLE);
                bluetoothBtnText.setVisibility(View.VISIBLE);
                pickUpBtn.setVisibility(View.INVISIBLE);
                hangUpBtn.setVisibility(View.VISIBLE);
                rejectBtn.setVisibility(View.INVISIBLE);
                deflectBtn.setVisibility(View.INVISIBLE);
                muteBtn.setVisibility(View.VISIBLE);
                muteBtn.setEnabled(true);
                muteBtn.setBackgroundTintList(ColorStateList.valueOf(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen)));
                keypadBtn.setVisibility(View.VISIBLE);
                keypadBtn.setEnabled(true);
                keypadBtn.setBackgroundTintList(ColorStateList.valueOf(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen)));
                speakerBtn.setVisibility(View.VISIBLE);
                speakerBtn.setEnabled(true);
                speakerBtn.setBackgroundTintList(ColorStateList.valueOf(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen)));
                holdBtn.setVisibility(View.VISIBLE);
                holdBtn.setEnabled(true);
                holdBtn.setBackgroundTintList(ColorStateList.valueOf(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen)));
                blindTransferBtn.setVisibility(View.VISIBLE);
                blindTransferBtn.setEnabled(true);
                blindTransferBtn.setBackgroundTintList(ColorStateList.valueOf(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen)));
                confBtn.setVisibility(View.VISIBLE);
                confBtn.setBackgroundTintList(ColorStateList.valueOf(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen)));
                recordBtn.setVisibility(View.VISIBLE);
                recordBtn.setBackgroundTintList(ColorStateList.valueOf(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen)));
                bluetoothBtn.setVisibility(View.VISIBLE);
                if (!isBluetoothHeadsetConnected()) {
                    bluetoothBtn.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                    bluetoothBtn.setEnabled(false);
                } else {
                    bluetoothBtn.setBackgroundColor(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen));
                    bluetoothBtn.setEnabled(true);
                }
                // For example, with call 9 held and this screen showing a new call 12, the number
                // line reads the current number, then " : onHold: ", then the held number.
                if (holdCallId != -1 && !isRetrieve) {
                    holdBtn.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                    holdBtn.setEnabled(false);
                    myContactNumber.setText(mContactNumber + " : onHold: " + holdContactNumber);
                    myAccountNumber.setText(mAccountNumber + " : onHold: " + holdAccountNumber);
                    // Compares the current call's account with the held call's account as SipPhone
                    // keeps it; equals is called on mAccountNumber, so it must not be null here.
                    if (mAccountNumber.equals(SipPhone.holdAccountNumber)) {
                        blindTransferBtn.setBackgroundColor(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen));
                        blindTransferBtn.setEnabled(true);
                    }
                    confBtn.setBackgroundColor(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen));
                    confBtn.setImageResource(R.drawable.sym_call_conf);
                    confBtn.setEnabled(true);
                } else {
                    holdBtn.setBackgroundTintList(ColorStateList.valueOf(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen)));
                    holdBtn.setEnabled(true);
                    confBtn.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                    confBtn.setEnabled(false);
                }

                recordBtn.setEnabled(true);
            }
        }, 100);
    }

    /**
     * Handles a busy reply, which onCallDisconnected routes here for status 486. The ongoing-call
     * notification is cleared at once, the status reads busy after 250 ms, and postHangUp finishes
     * the leg 2250 ms later on the Timer's thread. The busy text therefore stays on screen for
     * about two seconds.
     */
    public static void callRejected(final int hangUpCallId) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                status.setText(SipPhone.getContext().getString(R.string.call_state_busy));
            }
        }, 250);
        RegistrationService.setCallNotification(false);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                //Call End Triggered Here
                postHangUp(hangUpCallId);
            }
        }, 2250);
    }

    /**
     * Opens a DBHelper for a single insert and closes it again. Note the argument order:
     * insertRecent takes the number second and the status third.
     */
    public static void addToRecentDB(String mContactName, String mDate, String mContactNumber, String mAccountNumber, String mStatus) {
        DBHelper dbHelper = new DBHelper(SipPhone.getContext());
        dbHelper.insertRecent(mContactName, mContactNumber, mStatus, mDate, mAccountNumber);
        dbHelper.close();
    }

    /**
     * Posts the incoming-call alert through sendNotification, using the app's title and
     * incoming-call text.
     */
    public static void setIncomingCallNotification() {
        sendNotification(SipPhone.getContext().getString(R.string.notify_title), SipPhone.getContext().getString(R.string.notify_state_call_incoming));
    }

    /**
     * Wakes the device if the screen is off, then posts a notification that plays the ringtone,
     * reopens this screen when tapped and cancels itself after 15 seconds. On API 26 and later the
     * my_notification channel is created on every call; creating a channel that already exists
     * only updates its name and description.
     */
    private static void sendNotification(String notificationTitle, String message) {

        PowerManager powerManager = (PowerManager) SipPhone.getContext().getSystemService(POWER_SERVICE);

        // Both wake locks are timed, so they release themselves after 10000 ms without any release
        // call.
        if (!powerManager.isScreenOn()) {
            PowerManager.WakeLock screenLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyLock");
            screenLock.acquire(10000);
            PowerManager.WakeLock cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            cpuLock.acquire(10000);
        }

        NotificationManager notificationManager = (NotificationManager) SipPhone.getContext().getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(SipPhone.getContext(), ScreenCall.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(SipPhone.getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;
            NotificationChannel notificationChannel = new NotificationChannel("my_notification", "n_channel", importance);
            notificationChannel.setDescription("description");
            notificationChannel.setName("Channel Name");
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Bitmap icon = BitmapFactory.decodeResource(SipPhone.getContext().getResources(), R.drawable.logo_mini_offline);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SipPhone.getContext())
                .setSmallIcon(R.drawable.logo_mini_offline)
                .setLargeIcon(icon)
                .setContentTitle(notificationTitle)
                .setContentText(message)
                .setAutoCancel(false)
                .setSound(defaultSoundUri)
                .setTimeoutAfter(15000)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOnlyAlertOnce(false)
                .setChannelId("my_notification")
                .setColor(Color.parseColor("#3F5996"));

        // The ID is whole seconds since the epoch, modulo Integer.MAX_VALUE. A notification posted
        // 12,345,678 ms after the epoch gets ID 12345, so two alerts in the same second replace
        // each other.
        notificationManager.notify((int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE), mBuilder.build());
    }

    /**
     * Posts the missed-call notification under the fixed missed-call ID, so a newer one replaces
     * an older one; tapping it opens SipPhone with the MissedCall extra. It uses the static
     * notificationManager and the channel created in onCreate, so a screen must have been created
     * first.
     */
    public static void setMissedCallNotification() {
        Intent intent = new Intent(SipPhone.getContext(), SipPhone.class);
        intent.putExtra("MissedCall", "notifyMissedCall");
        // CLEAR_TOP with SINGLE_TOP brings a running SipPhone to the front and hands it the
        // intent, instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String notificationTitle = SipPhone.getContext().getString(R.string.notify_title);
        String message = SipPhone.getContext().getString(R.string.notify_state_call_missed);

        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching pending intent with
        // this one's.
        PendingIntent pendingIntent = PendingIntent.getActivity(SipPhone.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap icon = BitmapFactory.decodeResource(SipPhone.getContext().getResources(), R.drawable.logo_mini_call);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SipPhone.getContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_mini_call)
                .setLargeIcon(icon)
                .setContentTitle(notificationTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        notificationManager.notify(NOTIFICATION_ID_MISSED_CALL, mBuilder.build());
    }

    /**
     * False when there is no Bluetooth adapter, when Bluetooth is off, or when the headset profile
     * is not in the connected state.
     */
    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                && bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    /**
     * Updates the screen after a conference changes, 100 ms later on the main looper. leftCallId
     * -1 means the conference was just formed: the name line shrinks to size 20 and lists both
     * parties. Any other value is a leg that left, which ends conference mode. If that leg was the
     * current call, the held call becomes current; if it was the held call, the hold slot is
     * emptied. Either way SipPhone's hold copy is cleared and the single-call layout comes back.
     */
    public static void setConfState(final int leftCallId) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (leftCallId != -1) {
                    isConf = false;
                }
                // Reflects conference mode in the status icon, and otherwise shows the call's
                // direction.
                if (isConf) {
                    myStatusImage.setImageResource(R.drawable.sym_call_conf_on);
                } else {
                    if (!bIsIncoming) {
                        myStatusImage.setImageResource(android.R.drawable.sym_call_outgoing);
                    } else {
                        myStatusImage.setImageResource(android.R.drawable.sym_call_incoming);
                    }
                }

                // Promotion, traced: current call 7 leaves while 9 is held, so mCallId becomes 9
                // and holdCallId becomes -1. The next check then fails, because 7 no longer
                // matches holdCallId.
                if (leftCallId == mCallId) {
                    mCallId = holdCallId;
                    mContactName = holdContactName;
                    mContactNumber = holdContactNumber;
                    mAccountNumber = holdAccountNumber;
                    holdCallId = -1;
                    holdContactName = "";
                    holdContactNumber = "";
                    holdAccountNumber = "";
                    SipPhone.holdCallId = -1;
                    SipPhone.holdContactName = "";
                    SipPhone.holdAccountNumber = "";
                    SipPhone.holdContactNumber = "";
                    SipPhone.holdUserId = 0;
                    myContactName.setTextSize(42f);
                    myContactName.setText(mContactName);
                    myContactNumber.setText(mContactNumber);
                    myAccountNumber.setText(mAccountNumber);
                    setButtonsCallActiveState();
                }

                if (leftCallId == holdCallId) {
                    holdCallId = -1;
                    holdContactName = "";
                    holdContactNumber = "";
                    holdAccountNumber = "";
                    SipPhone.holdCallId = -1;
                    SipPhone.holdContactName = "";
                    SipPhone.holdAccountNumber = "";
                    SipPhone.holdContactNumber = "";
                    SipPhone.holdUserId = 0;
                    myContactName.setTextSize(42f);
                    myContactName.setText(mContactName);
                    myContactNumber.setText(mContactNumber);
                    myAccountNumber.setText(mAccountNumber);
                    setButtonsCallActiveState();
                }

                // Only the conference-formed case shows both parties side by side, joined by " :
                // ".
                if (leftCallId == -1) {
                    myContactName.setTextSize(20f);
                    myContactName.setText(mContactName + " : " + holdContactName);
                    myContactNumber.setText(mContactNumber + " : " + holdContactNumber);
                    myAccountNumber.setText(mAccountNumber + " : " + holdAccountNumber);
                }
            }
        }, 100);
    }

    /**
     * Sets up the screen for one call from its intent extras. Window flags show it over the lock
     * screen and keep the display on, and the proximity lock is taken at once. The extras and
     * SipPhone's hold fields fill the static call state. A fresh call shows ringing or calling and
     * waits for onCallConnected, while a call that was retrieved, already accepted or in a
     * conference starts the clock and pickUp immediately. The phone listeners, Bluetooth routing,
     * button states and headset receiver are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        myActivity = ScreenCall.this;
        myContext = getApplication().getApplicationContext();
        am = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
        // onCallConnected attaches the gain, echo and noise effects to this session ID.
        audioSessionId = am.generateAudioSessionId();
        notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        active = true;
        // Cleared for each new screen, so re-registration in onDestroy happens only if something
        // sets the flag during this screen's life.
        reRegisterOnDestroy = false;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
            }
        };
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        //Proximity sensor manager

        try {
            // If the lookup fails, the exception is ignored and the default from the field stays
            // in use.
            Field f = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            proximityWakeLockLevel = f.getInt(null);
        } catch (Throwable ignored) {
        }

        // Set before super.onCreate and before the layout, so the screen turns on and shows over
        // the keyguard as it opens.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        super.onCreate(savedInstanceState);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken; after that,
        // onSensorChanged toggles the lock by distance.
        wakeLock = powerManager.newWakeLock(proximityWakeLockLevel | PowerManager.ACQUIRE_CAUSES_WAKEUP, getLocalClassName());
        wakeLock.acquire();

        if (inCallWakeLock == null) {
            inCallWakeLock = powerManager.newWakeLock(
                    (PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.SCREEN_BRIGHT_WAKE_LOCK),
                    "com.teltevex:wakelocktoanswer");
            inCallWakeLock.setReferenceCounted(false);
        }
        //end of Proximity Sensor Manager


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.call_view);

        name = findViewById(R.id.call_view_name);
        // Placeholder text, replaced at once: myContactName refers to the same view and gets the
        // contact name a few lines below.
        name.setText("remoteContact");

        myContactName = findViewById(R.id.call_view_name);
        myContactNumber = findViewById(R.id.call_view_number);
        myAccountNumber = findViewById(R.id.call_view_account);
        myStatusImage = findViewById(R.id.call_view_image_state);

        status = findViewById(R.id.status);

        mContactName = getIntent().getStringExtra("contactName");
        mContactNumber = getIntent().getStringExtra("dialedNumber");
        mAccountNumber = getIntent().getStringExtra("caller_id");
        // Missing extras give 0 for the call and user IDs, false for every flag and 0 ms for the
        // duration.
        mCallId = getIntent().getIntExtra(CALL_ID, 0);
        mUserId = getIntent().getIntExtra("user_id", 0);
        isRetrieve = getIntent().getBooleanExtra("is_retrieve", false);
        bIsCallAccepted = getIntent().getBooleanExtra("is_call_accepted", false);
        mTotalTime = getIntent().getLongExtra("hold_call_duration", 0);
        isConf = getIntent().getBooleanExtra("is_call_in_conf", false);
        mDate = getCurrentDate();

        // The held call, if any, is the one SipPhone kept when an earlier screen put it on hold;
        // -1 there means there is none.
        holdCallId = SipPhone.holdCallId;
        holdContactName = SipPhone.holdContactName;
        holdContactNumber = SipPhone.holdContactNumber;
        holdAccountNumber = SipPhone.holdAccountNumber;

        myContactName.setText(mContactName);
        myContactNumber.setText(mContactNumber);
        myAccountNumber.setText(mAccountNumber);

        try {
            // Every new screen starts unmuted, which matches bIsMicMute's initial false.
            RegistrationService.abtoPhone.setMicrophoneMute(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // None of retrieve, accepted or conference, so this is a new call that is still ringing or
        // dialling.
        if (!isRetrieve && !bIsCallAccepted && !isConf) {

            bIsCallAccepted = false;
            bIsCallConnected = false;

            bIsIncoming = getIntent().getBooleanExtra("is_incoming", false);
            // SipPhone gets the direction now, before onPause copies it again.
            SipPhone.isIncoming = bIsIncoming;
            if (!bIsIncoming) {
                myStatusImage.setImageResource(android.R.drawable.sym_call_outgoing);
            } else {
                myStatusImage.setImageResource(android.R.drawable.sym_call_incoming);
            }

            status.setText(getString(bIsIncoming ? R.string.call_state_ringing : R.string.call_state_calling));

            ///Notification for API 26 in here.
            channel = null;
            // Channel for the missed-call notification, created only on API 26 and later and only
            // for a new call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
            }
            ///   End of Notification for API 26
        } else {
            // The clock starts 100 ms later and continues from the duration carried in the extra.
            mHandler.postDelayed(mUpdateTimeTask, 100);
            pickUp();
        }

        pickUpBtn = findViewById(R.id.bottom_menu_key_call_end);
        pickUpBtnText = findViewById(R.id.bottom_menu_key_call_end_text);
        // The answer button shows only for an incoming call; on an outgoing call a click on it
        // would hang up instead.
        pickUpBtn.setVisibility(bIsIncoming ? View.VISIBLE : View.INVISIBLE);
        pickUpBtnText.setVisibility(bIsIncoming ? View.VISIBLE : View.INVISIBLE);
        pickUpBtn.setImageResource(android.R.drawable.sym_action_call);
        pickUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bIsIncoming) {
                    try {
                        // Answers with SIP status 200, then pickUp switches the layout and
                        // SipPhone is told the call was accepted.
                        phone.answerCall(mCallId, 200, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    pickUp();
                    SipPhone.isCallAccepted = true;
                } else {
                    hangUp();
                }
            }
        });

        hangUpBtn = findViewById(R.id.bottom_menu_key_call_hang_up);
        hangUpBtnText = findViewById(R.id.bottom_menu_key_call_hang_up_text);
        // Hang-up shows for outgoing calls; an incoming call uses reject until it is answered.
        hangUpBtn.setVisibility(bIsIncoming ? View.INVISIBLE : View.VISIBLE);
        hangUpBtnText.setVisibility(bIsIncoming ? View.INVISIBLE : View.VISIBLE);
        hangUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hangUp();
            }
        });

        deflectBtn = findViewById(R.id.bottom_menu_key_call_deflect);
        deflectBtnText = findViewById(R.id.bottom_menu_key_call_deflect_text);
        deflectBtn.setVisibility(bIsIncoming ? View.VISIBLE : View.INVISIBLE);
        deflectBtnText.setVisibility(bIsIncoming ? View.VISIBLE : View.INVISIBLE);
        deflectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 2 opens the keypad as a deflect dialog, with the transfer button hidden.
                numpad(2);
            }
        });

        rejectBtn = findViewById(R.id.bottom_menu_key_call_reject);
        rejectBtnText = findViewById(R.id.bottom_menu_key_call_reject_text);
        rejectBtn.setVisibility(bIsIncoming ? View.VISIBLE : View.INVISIBLE);
        rejectBtnText.setVisibility(bIsIncoming ? View.VISIBLE : View.INVISIBLE);
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hangUp();
            }
        });

        speakerBtn = findViewById(R.id.bottom_menu_key_call_speaker);
        speakerBtnText = findViewById(R.id.bottom_menu_key_call_speaker_text);
        speakerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips on each click, but the branch follows the audio manager's actual
                // speaker state.
                bIsspeakerOn = !bIsspeakerOn;
                if (am.isSpeakerphoneOn()) {
                    am.setSpeakerphoneOn(false);
                    // Turning the speaker off returns to in-call mode; turning it on switches to
                    // normal mode and shows the Bluetooth icon as off.
                    am.setMode(AudioManager.MODE_IN_CALL);
                    speakerBtn.setImageResource(android.R.drawable.stat_sys_speakerphone);
                } else {
                    am.setSpeakerphoneOn(true);
                    am.setMode(AudioManager.MODE_NORMAL);
                    speakerBtn.setImageResource(R.drawable.stat_sys_speakerphone_on);
                    bluetoothBtn.setImageResource(R.drawable.stat_sys_data_bluetooth);
                }
            }
        });

        muteBtn = findViewById(R.id.bottom_menu_key_call_mute);
        muteBtnText = findViewById(R.id.bottom_menu_key_call_mute_text);
        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bIsMicMute = !bIsMicMute;
                try {
                    RegistrationService.abtoPhone.setMicrophoneMute(bIsMicMute);
                    muteBtn.setImageResource(bIsMicMute ? R.drawable.stat_notify_call_mute_on : android.R.drawable.stat_notify_call_mute);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        holdBtn = findViewById(R.id.bottom_menu_key_call_hold);
        holdBtnText = findViewById(R.id.bottom_menu_key_call_hold_text);
        holdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts the current call on hold and returns to SipPhone. 250 ms later it sends
                // SipPhone the call's ID, contact, numbers, user ID and elapsed time as hold
                // extras, with is_retrieve set, and then closes this screen.
                bIsHold = !bIsHold;
                try {
                    phone.holdRetriveCall(mCallId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // active false marks this screen as leaving before SipPhone comes to the front.
                active = false;
                Intent intent = new Intent(SipPhone.getContext(), SipPhone.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SipPhone.getContext(), SipPhone.class);
                        intent.putExtra("From", "hold");
                        intent.putExtra("is_retrieve", true);
                        intent.putExtra("hold_call_id", mCallId);
                        intent.putExtra("hold_contactName", mContactName);
                        intent.putExtra("hold_dialedNumber", mContactNumber);
                        intent.putExtra("hold_caller_id", mAccountNumber);
                        intent.putExtra("hold_user_id", mUserId);
                        intent.putExtra("hold_call_duration", mTotalTime);
                        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(intent);
                        finish();
                    }
                }, 250);

            }
        });
        holdBtn.setEnabled(true);

        recordBtn = findViewById(R.id.bottom_menu_key_call_record);
        recordBtnText = findViewById(R.id.bottom_menu_key_call_record_text);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recordings go to Teltevex/CallRecords on external storage, named number_date.wav.
                // The colons in the time are replaced by spaces, so HH:mm:ss becomes "HH mm ss".
                folder = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "Teltevex"
                        + File.separator + "CallRecords");
                // mkdirs also creates every missing parent directory.
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                String mDate = getCurrentDate().replaceAll(":", " ");
                String filename = mContactNumber + "_" + mDate + ".wav";

                // The flag flips before the SDK call, so true means this click starts a recording.
                bIsRecord = !bIsRecord;
                try {
                    if (bIsRecord) {
                        recordFilename = filename;
                        // The path is the public external-storage root plus the same folder and
                        // file name as above.
                        phone.startRecording(mCallId, String.valueOf(Environment.getExternalStoragePublicDirectory("/Teltevex/CallRecords/" + filename)));
                        recordBtn.setImageResource(R.drawable.sym_call_record_on);
                    } else {
                        phone.stopRecording(mCallId);
                        recordBtn.setImageResource(R.drawable.sym_call_record);
                        // recordFilename keeps the name chosen when recording started, so the
                        // toast names the file that was written and not one built from the stop
                        // time.
                        Toast.makeText(getApplicationContext(), getString(R.string.notify_record) + Environment.getExternalStoragePublicDirectory("/Teltevex/CallRecords/" + recordFilename), Toast.LENGTH_LONG).show();
                    }
                } catch (RemoteException e) {
                    // The recording did not change, so neither does the flag.
                    bIsRecord = !bIsRecord;
                    Log.e(THIS_FILE, String.valueOf(e.getMessage()));
                }
            }
        });

        confBtn = findViewById(R.id.bottom_menu_key_call_conference);
        confBtnText = findViewById(R.id.bottom_menu_key_call_conference_text);
        confBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Takes the held call off hold, then 250 ms later joins every call into one
                    // conference. Meanwhile the button locks, isConf is set, and setConfState(-1)
                    // shows both parties.
                    phone.holdRetriveCall(holdCallId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.d("myDebug", "active call: " + holdCallId + " is: " + phone.isActiveCall(holdCallId));
                Log.d("myDebug", "active call: " + mCallId + " is: " + phone.isActiveCall(mCallId));
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            phone.joinAllCallsToConf();
                        } catch (RemoteException e) {
                            Log.d("myDebug", "conf call error: " + e);
                            e.printStackTrace();
                        }
                    }
                }, 250);

                confBtn.setImageResource(R.drawable.sym_call_conf_on);
                confBtn.setEnabled(false);
                isConf = true;
                setConfState(-1);
            }
        });

        blindTransferBtn = findViewById(R.id.bottom_menu_key_call_blindTransfer);
        blindTransferBtnText = findViewById(R.id.bottom_menu_key_call_blindTransfer_text);
        blindTransferBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The current call is held before the keypad opens in transfer mode; the
                    // keypad's cancel button toggles it back.
                    phone.holdRetriveCall(mCallId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                numpad(1);
            }
        });

        bluetoothBtn = findViewById(R.id.bottom_menu_key_call_bluetooth);
        bluetoothBtnText = findViewById(R.id.bottom_menu_key_call_bluetooth_text);
        bluetoothBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before SCO changes, so mMediaReceiver ignores the broadcasts this change
                // causes.
                fromBluetoothButton = true;
                if (!am.isBluetoothScoOn()) {
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    am.startBluetoothSco();
                    am.setBluetoothScoOn(true);
                    bluetoothBtn.setImageResource(R.drawable.stat_sys_data_bluetooth_on);
                    speakerBtn.setImageResource(android.R.drawable.stat_sys_speakerphone);
                } else {
                    // Turning Bluetooth off also turns the speaker off, leaving neither SCO nor
                    // the speaker on.
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    am.stopBluetoothSco();
                    am.setBluetoothScoOn(false);
                    am.setSpeakerphoneOn(false);
                    bluetoothBtn.setImageResource(R.drawable.stat_sys_data_bluetooth);
                }
            }
        });

        // From here on, the phone's connected and disconnected callbacks move the call forward
        // through onCallConnected and onCallDisconnected.
        phone = ((AbtoApplication) this.getApplication()).getAbtoPhone();
        phone.setCallConnectedListener(this);
        phone.setCallDisconnectedListener(this);
        phone.setOnCallHeldListener(this);
        phone.setRemoteAlertingListener(this);
        phone.setToneReceivedListener(this);

        phone.setSipMessageEventListener(new OnSipMessageEventListener() {
            @Override
            public void onReceivedSipUpdateMsg(int callId, String message) {
                Log.d("myDebug", "onSipUpdate: " + callId + " : " + message);
            }
        });

        phone.setNotifyEventListener(new OnNotifyEventListener() {
            @Override
            public void onReceivedSipNotifyMsg(String message) {
                Log.d("myDebug", "onNotify: " + message);
            }
        });

        phone.setRemoteAlertingListener(new OnRemoteAlertingListener() {
            @Override
            public void onRemoteAlerting(long accId, int callId, int statusCode) {
                Log.d("myDebug", "onremotealert: " + accId + " : " + callId + " : " + statusCode);
            }
        });

        phone.setCallTransferListener(ScreenCall.this);

        phone.setCallTransferListener(new OnCallTransferListener() {
            @Override
            public void onCallTransferRequest(int callId, String referTo) {
                Log.d("myDebug", "transfer request: " + callId + " : " + referTo);

            }

            @Override
            public void onCallTransferState(int callId, int statusCode, String statusText) {
                Log.d("myDebug", "transfer state: " + callId + " : " + statusCode + " : " + statusText);
            }
        });

        // With a headset already connected, audio starts on its SCO link and the phone object is
        // told Bluetooth is on.
        if (isBluetoothHeadsetConnected()) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
            try {
                phone.setBluetoothOn(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            bluetoothBtn.setImageResource(R.drawable.stat_sys_data_bluetooth_on);
        }

        keypadBtn = findViewById(R.id.bottom_menu_key_call_keypad);
        keypadBtnText = findViewById(R.id.bottom_menu_key_call_keypad_text);
        keypadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numpad(0);
            }
        });

        // For an incoming call, every in-call control is hidden until it is answered. For an
        // outgoing call, the controls are shown but greyed and disabled until pickUp enables them.
        confBtn.setEnabled(false);
        if (bIsIncoming) {
            muteBtn.setVisibility(View.INVISIBLE);
            keypadBtn.setVisibility(View.INVISIBLE);
            speakerBtn.setVisibility(View.INVISIBLE);
            holdBtn.setVisibility(View.INVISIBLE);
            bluetoothBtn.setVisibility(View.INVISIBLE);
            blindTransferBtn.setVisibility(View.INVISIBLE);
            confBtn.setVisibility(View.INVISIBLE);
            recordBtn.setVisibility(View.INVISIBLE);
            muteBtnText.setVisibility(View.INVISIBLE);
            keypadBtnText.setVisibility(View.INVISIBLE);
            speakerBtnText.setVisibility(View.INVISIBLE);
            holdBtnText.setVisibility(View.INVISIBLE);
            bluetoothBtnText.setVisibility(View.INVISIBLE);
            blindTransferBtnText.setVisibility(View.INVISIBLE);
            confBtnText.setVisibility(View.INVISIBLE);
            recordBtnText.setVisibility(View.INVISIBLE);
        } else {
            muteBtn.setEnabled(false);
            muteBtn.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
            keypadBtn.setEnabled(false);
            keypadBtn.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
            holdBtn.setEnabled(false);
            holdBtn.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
            blindTransferBtn.setEnabled(false);
            blindTransferBtn.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
            confBtn.setEnabled(false);
            confBtn.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
            recordBtn.setEnabled(false);
            recordBtn.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
            if (!isBluetoothHeadsetConnected()) {
                bluetoothBtn.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                bluetoothBtn.setEnabled(false);
            } else {
                bluetoothBtn.setBackgroundColor(SipPhone.getContext().getResources().getColor(R.color.colorCallScreen));
                bluetoothBtn.setEnabled(true);
            }
        }

        // A speakerphone left on from before is switched off, so each call starts with the speaker
        // off.
        if (am.isSpeakerphoneOn()) {
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_IN_CALL);
            speakerBtn.setImageResource(android.R.drawable.stat_sys_speakerphone);
        }

        // Shows the ongoing-call notification; postHangUp and callRejected clear it.
        RegistrationService.setCallNotification(true);


        // Listens for media buttons and headset audio-state changes at system-high priority;
        // mMediaReceiver decides what each broadcast does.
        IntentFilter btCallIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        btCallIntentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        btCallIntentFilter.addAction(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
        btCallIntentFilter.addAction(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
        btCallIntentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        btCallIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(mMediaReceiver, btCallIntentFilter);
        mMediaReceiverRegistered = true;
        // Lets the window receive key events such as Back, which onKeyDown handles.
        takeKeyEvents(true);
    }

    /**
     * Releases the screen-bright lock, stops proximity updates and copies the call state to
     * SipPhone's fields. SipPhone can then reopen this call with the same ID, parties, elapsed
     * time and flags.
     */
    @Override
    protected void onPause() {
        if (inCallWakeLock != null && inCallWakeLock.isHeld()) {
            inCallWakeLock.release();
        }

        if (isSensorEnable) {
            mSensorManager.unregisterListener(ScreenCall.this);
            isSensorEnable = false;
            Log.d("SensorState:", isSensorEnable + "");
        }
        SipPhone.isRetrieve = isRetrieve;
        SipPhone.aCallId = mCallId;
        SipPhone.aContactName = mContactName;
        SipPhone.aContactNumber = mContactNumber;
        SipPhone.aAccountNumber = mAccountNumber;
        SipPhone.aUserId = mUserId;
        SipPhone.aTotalTime = mTotalTime;
        SipPhone.isCallAccepted = bIsCallAccepted;
        SipPhone.isConf = isConf;
        SipPhone.isIncoming = bIsIncoming;
        super.onPause();
    }

    /**
     * Reacquires the screen-bright lock and restarts proximity updates; isSensorEnable stops a
     * second registration from being made.
     */
    @Override
    protected void onResume() {
        if (inCallWakeLock != null) {
            inCallWakeLock.acquire();
        }
        if (!isSensorEnable) {
            mSensorManager.registerListener(ScreenCall.this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            isSensorEnable = true;
            Log.d("SensorState:", isSensorEnable + "");
        }
        super.onResume();
    }

    /**
     * Back does not close the screen. onKeyDown has already hung up the call for Back, and the
     * screen closes through postHangUp.
     */
    @Override
    public void onBackPressed() {
        // do nothing
        Log.d("onBackPressed:", "backPressed");
    }

    /**
     * Stops the clock, the proximity listener, the headset receiver and any running recording, and
     * clears the transfer listener. When reRegisterOnDestroy is set, RegistrationService sets the
     * phone up again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
        phone.setCallTransferListener(null);
        mHandler.removeCallbacks(mUpdateTimeTask);
        mSensorManager.unregisterListener(ScreenCall.this);

        if (mMediaReceiverRegistered) {
            unregisterReceiver(mMediaReceiver);
        }

        if (bIsRecord) {
            try {
                RegistrationService.abtoPhone.stopRecording(mCallId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (reRegisterOnDestroy) {
            RegistrationService.myAbToOnCreate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Back or Home hangs up the current call directly on the phone object, then passes the key on
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) || keyCode == KeyEvent.KEYCODE_HOME) {
            try {
                RegistrationService.abtoPhone.hangUp(mCallId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs when the SDK reports the call is up: pickUp switches to the in-call layout and the
     * clock starts 100 ms later. Platform noise suppression and gain control are switched off
     * through audio parameters. Gain, echo and noise effects are then created on the session ID
     * from onCreate, each guarded by its own catch.
     */
    @Override
    public void onCallConnected(int callId, String remoteContact) {
        Log.d("myDebug", "onCallConnected: " + callId + " : " + remoteContact);
        pickUp();
        mHandler.postDelayed(mUpdateTimeTask, 100);

        am.setParameters("noise_suppression=off");
        am.setParameters("agc=off");


        try {
            AutomaticGainControl.create(audioSessionId);
        } catch (IllegalArgumentException e) {
            Log.d("myDebug", "automaticGainControl not implemented on this device " + null);
        } catch (UnsupportedOperationException e) {
            Log.d("myDebug", "automaticGainControl not enough resources");
        } catch (RuntimeException e) {
            Log.d("myDebug", "automaticGainControl not enough memory");
        } finally {
            Log.d("myDebug", "automaticGainControl is active");
        }
        try {
            AcousticEchoCanceler.create(audioSessionId);
        } catch (IllegalArgumentException e) {
            Log.d("myDebug", "acousticEchoCanceler not implemented on this device " + null);
        } catch (UnsupportedOperationException e) {
            Log.d("myDebug", "acousticEchoCanceler not enough resources");
        } catch (RuntimeException e) {
            Log.d("myDebug", "acousticEchoCanceler not enough memory");
        } finally {
            Log.d("myDebug", "acousticEchoCanceler is active");
        }

        try {
            NoiseSuppressor.create(audioSessionId);
        } catch (IllegalArgumentException e) {
            Log.d("myDebug", "not implemented on this device " + null);
        } catch (UnsupportedOperationException e) {
            Log.d("myDebug", "not enough resources");
        } catch (RuntimeException e) {
            Log.d("myDebug", "not enough memory");
        } finally {
            Log.d("myDebug", "ns is active");
        }
        // On API 16 and later each effect is created again, and a null result, meaning the effect
        // could not be created, is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (NoiseSuppressor.create(audioSessionId) == null) {
                Log.d("myDebug", "NoiseSuppressor not present :(");
            } else {
                Log.d("myDebug", "NoiseSuppressor enabled!");
            }

            if (AutomaticGainControl.create(audioSessionId) == null) {
                Log.d("myDebug", "AutomaticGainControl not present :(");
            } else {
                Log.d("myDebug", "AutomaticGainControl enabled!");
            }

            if (AcousticEchoCanceler.create(audioSessionId) == null) {
                Log.d("myDebug", "AcousticEchoCanceler not present :");
            } else {
                Log.d("myDebug", "AcousticEchoCanceler enabled!");
            }
        }
    }

    /**
     * Returns the keypad dialog's dialed text; mDialedField is set only once numpad has run.
     */
    public String getInputText() {
        return mDialedField.getText().toString();
    }

    //Start of calendar
    public String getCurrentDate() {
        // Formats the current time as year, short month, day and 24-hour time in the device's time
        // zone. The result is the recent-call date and, with its colons replaced, part of the
        // recording's file name.
        SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
        dateformatJava.setTimeZone(TimeZone.getDefault());
        return dateformatJava.format(new Date());
    }
    //End of calendar

    //start of numpad_keypad
    private EditText mDialedField;

    /**
     * Opens the keypad dialog. mState 0 is a plain DTMF keypad with all three dialog buttons
     * hidden. 1 is transfer, where the positive button does an attended transfer to the held call,
     * or is hidden when no call is held. 2 is deflect, where the transfer button is hidden.
     */
    public void numpad(int mState) {

        View numpadView = LayoutInflater.from(this).inflate(R.layout.keypad_view, null);
        AlertDialog numpadBuilder = new AlertDialog.Builder(this)
                .setView(numpadView)
                .setPositiveButton(getString(R.string.action_deflect), null)
                .setNeutralButton(getString(R.string.action_transfer), null)
                .setNegativeButton(getString(R.string.add_favorite_cancel_button), null)
                .create();

        mDialedField = numpadView.findViewById(R.id.dialed_field);

        // The button listeners are set in onShow because the dialog's buttons exist only once it
        // is shown. Replacing their listeners keeps the dialog open after a click until the code
        // cancels it.
        numpadBuilder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = numpadBuilder.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.d("myDebug", mDialedField.getText().toString());

                        // An attended transfer joins the current call to the held one, after which
                        // this side hangs up.
                        if (mState == 1 && holdCallId != -1) {
                            try {
                                phone.attendedTransferCall(mCallId, holdCallId);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            hangUp();
                        } else {
                            // Otherwise the call is answered, its hold is toggled 250 ms later,
                            // and at 500 ms it is transferred to the dialed number and the dialog
                            // closes. The steps run on separate Timer threads.
                            try {
                                phone.answerCall(mCallId, 200, false);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        phone.holdRetriveCall(mCallId);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 250);

                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    phone.callXfer(mCallId, mDialedField.getText().toString());
                                    numpadBuilder.cancel();
                                }
                            }, 500);
                        }
                    }
                });
                Button c = numpadBuilder.getButton(AlertDialog.BUTTON_NEUTRAL);
                c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // holdCallState picks which leg is transferred to the typed number.
                        if (!holdCallState) {
                            numpadBuilder.cancel();
                            phone.callXfer(mCallId, mDialedField.getText().toString());
                        } else {
                            numpadBuilder.cancel();
                            phone.callXfer(holdCallId, mDialedField.getText().toString());
                        }
                    }
                });
                Button d = numpadBuilder.getButton(AlertDialog.BUTTON_NEGATIVE);
                d.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel toggles the current call's hold, which reverses the hold the
                        // transfer button placed before it opened the dialog.
                        try {
                            phone.holdRetriveCall(mCallId);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        numpadBuilder.cancel();
                    }
                });
                if (mState == 0) {
                    b.setVisibility(View.GONE);
                    c.setVisibility(View.GONE);
                    d.setVisibility(View.GONE);
                }
                if (mState == 1) {
                    if (holdCallId != -1) {
                        b.setText(getString(R.string.action_transfer) + " : " + holdContactNumber);
                    } else {
                        b.setVisibility(View.GONE);
                    }
                }

                if (mState == 2) {
                    c.setVisibility(View.GONE);
                }

                // Each key appends its label to the dialed field and sends the matching DTMF tone
                // on the current call.
                TextView one = numpadView.findViewById(R.id.key_1);
                one.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialedField.append(one.getText());
                        try {
                            RegistrationService.abtoPhone.sendTone(mCallId, '1');
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                TextView two = numpadView.findViewById(R.id.key_2);
                two.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialedField.append(two.getText());
                        try {
                            RegistrationService.abtoPhone.sendTone(mCallId, '2');
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                TextView three = numpadView.findViewById(R.id.key_3);
                three.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialedField.append(three.getText());
                        try {
                            RegistrationService.abtoPhone.sendTone(mCallId, '3');
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                TextView four = numpadView.findViewById(R.id.key_4);
                four.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialedField.append(four.getText());
                        try {
                            RegistrationService.abtoPhone.sendTone(mCallId, '4');
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                TextView five = numpadView.findViewById(R.id.key_5);
                five.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialedField.append(five.getText());
                        try {
                            RegistrationService.abtoPhone.sendTone(mCallId, '5');
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                TextView six = numpadView.findViewById(R.id.key_6);
                six.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialedField.append(six.getText());
                        try {
                            RegistrationService.abtoPhone.sendTone(mCallId, '6');
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                TextView seven = numpadView.findViewById(R.id.key_7);
                seven.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialedField.append(seven.getText());
                        try {
                            RegistrationService.abtoPhone.sendTone(mCallId, '7');
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                TextView eight = numpadView.findViewById(R.id.key_8);
                eight.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialedField.append(eight.getText());
                        try {
                            RegistrationService.abtoPhone.sendTone(mCallId, '8');
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                TextView nine = numpadView.findViewById(R.id.key_9);
                nine.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialedField.append(nine.getText());
                        try {
                            RegistrationService.abtoPhone.sendTone(mCallId, '9');
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                TextView zero = numpadView.findViewById(R.id.key_0);
                zero.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialedField.append(zero.getText());
                        try {
                            RegistrationService.abtoPhone.sendTone(mCallId, '0');
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                TextView star = numpadView.findViewById(R.id.key_star);
                star.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialedField.append(star.getText());
                        try {
                            RegistrationService.abtoPhone.sendTone(mCallId, '*');
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                TextView hash = numpadView.findViewById(R.id.key_hash);
                hash.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialedField.append(hash.getText());
                        try {
                            RegistrationService.abtoPhone.sendTone(mCallId, '#');
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        numpadBuilder.show();
    }

    /**
     * Received tones are not acted on.
     */
    public void onToneReceived(int callId, char tone) {

    }
    //end of numpad_keypad

    public void onCallDisconnected(int callId, String remoteContact, int statusCode, String statusText) {
        // In a conference, a leg that leaves only updates the conference view. Status 486, SIP's
        // Busy Here, goes through callRejected's delayed busy display. Any other end goes straight
        // to postHangUp.
        Log.d("myDebug", "onCallDisconnected from ScreenCall callId: " + callId + " remoteContact: " + remoteContact + " statusCode: " + statusCode + " statusText: " + statusText);
        if (isConf) {
            setConfState(callId);
        } else if (statusCode == 486) {
            callRejected(callId);
        } else {
            postHangUp(callId);
        }
    }

    /**
     * Call errors are not handled here.
     */
    public void onCallError(String remoteContact, int statusCode, String statusText) {
    }

    public void onCallHeld(int callId, OnCallHeldListener.HoldState holdState) {

    }

    public void onCallTransferRequest(int callId, String referTo) {

    }

    public void onCallTransferState(int callId, int statusCode, String statusText) {

    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * values[0] is the proximity distance in centimetres. Above 5 nothing is near, so the
     * proximity lock is released and the screen can stay on. At 5 or less, for example 0 with the
     * phone at the ear, the lock is acquired to blank the screen.
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];

        Log.d("mesafe", String.valueOf(distance));
        if (distance > 5) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } else {
            if (!wakeLock.isHeld()) { // if wakelock is not held or not acquired then request the wakelock
                wakeLock.acquire();
            }
        }
    }

    public void onRemoteAlerting(long accId, int callId, int statusCode) {

    }

    /**
     * Callback that receives a dialed number together with its contact name.
     */
    public interface OnHoldDialedNumberListener {
        void onNumberDialed(String contactName, String number);
    }

}
