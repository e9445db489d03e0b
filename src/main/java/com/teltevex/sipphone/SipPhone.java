/*
 * Main activity of a two-account SIP phone. onCreate loads preferences, shows the dial pad and
 * checks permissions. initAfterPermission then uses timers to refresh the account rows, start and
 * bind RegistrationService and CallService, and connect the billing client. The bound services
 * report back through updateRegistration and the other callback methods, which update the status
 * stars, the current PhoneView and the shared phoneViewBundle. Static fields hold the current
 * activity (mContext), the service instances, the account ids and the active and held call data,
 * so static helpers can be called from other classes once onCreate has run.
 */
package com.teltevex.sipphone;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.AbtoPhoneCfg;

public class SipPhone extends AppCompatActivity implements MessageListViewFragment.OnLineSelectedListener,
                                                                PhoneView.OnLineDialedNumberListener,
                                                                ScreenCall.OnHoldDialedNumberListener,
                                                                RecentsListViewFragment.OnLineSelectedRecentListener,
                                                                FavoritesListViewFragment.OnLineSelectedFavoriteListener,
                                                                BLFListViewFragment.OnLineSelectedBLFListener,
                                                                RegistrationService.Callbacks,
                                                                CallService.CallCallbacks,
                                                                PurchasesUpdatedListener {

    /**
     * Fragment most recently built for the content area; handlers assign it and then pass it to
     * ChangeActiveFragment, and posted Runnables read it when they run.
     */
    public Fragment myfragment;
    /**
     * Preferences file "sipPhoneSettings", holding the rating, demo, purchase, prefix, data-mode
     * and background flags that this class reads.
     */
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;
    /**
     * One Bundle instance given as arguments to every new PhoneView and AccountView; the
     * account*Registered and account*UnRegistered methods rewrite its two state flags so that
     * later fragments start from the current registration state.
     */
    Bundle phoneViewBundle;
    /**
     * Install time in epoch milliseconds, filled by checkIfRated; 0 when the package lookup fails.
     */
    public long firstInstallDate;
    public long lastRateDate;
    /**
     * Loaded from preferences in onCreate and written only by the rating dialog's Rate button, so
     * choosing Later brings the prompt back on the next start.
     */
    public boolean isRated;
    public boolean isWarnedForDemo;
    private static final String TAG = "ContactsListActivity";
    private static final int PERMISSION_REQUEST_CONTACT = 100;
    boolean runInBackground;
    boolean terminate;
    /**
     * Network mode from preferences, default 2: 0 forces a cellular connection, 1 requires Wi-Fi,
     * and any other value allows mobile data without forcing it.
     */
    public static int useData;
    public static boolean useOnlyMobile;
    boolean useMobile;
    /**
     * Gates the contact lookups in getContactName and the contact-list fragment; set from the
     * permission request results.
     */
    public static boolean permissionToReadContacts;
    static NotificationManager notificationManager;
    /**
     * Result of bindService for the registration service; onDestroy unbinds only when it is true.
     */
    boolean isRegistrationServiceBinded;
    /**
     * Fixed id for incoming-call notifications shown while the screen is on, so a newer one
     * replaces the older one.
     */
    static final int INCOMING_CALL_NOTIFICATION_ID = 19831983;
    /**
     * Notification channel id used both when creating the channel and when building incoming-call
     * notifications.
     */
    static final String INCOMING_CALL_NOTIFICATION_ID_NAME = "incoming_call_notification_from_teltevex";
    /**
     * Service instances set by the ServiceConnection callbacks below; they stay null until the
     * binds started about three seconds into initAfterPermission complete.
     */
    static RegistrationService myService;
    static CallService myCallService;
    static AbtoPhone abtoPhone;
    AbtoPhoneCfg configOne;
    Intent serviceIntent;
    Intent callServiceIntent;
    /**
     * Latest created instance of this activity, returned by getContext and used by the static
     * helpers; it is null before the first onCreate.
     */
    private static SipPhone mContext;
    private boolean isSearchResultView = false;
    public File folder;
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    boolean bCanStartPhoneInitialization = false;
    PhoneView phoneFragment;
    /**
     * Found by the two-second timer in initAfterPermission, so the account status methods must not
     * run before it fires.
     */
    ImageView statusAccountOneImage;
    ImageView statusAccountTwoImage;
    private Timer tPeriodicTimer;
    boolean favoriteChecked = false;
    String accountOneDomain;
    String accountTwoDomain;
    /**
     * Active call data written together by setActiveCallCredentials.
     */
    public static String aContactNumber;
    public static String aContactName;
    public static int aCallId;
    public static long aTotalTime;
    public static String aAccountNumber;
    public static int aUserId;
    /**
     * Held call data copied from the "hold" extras in onNewIntent and passed back to the service
     * by onRetrievePressed.
     */
    public static int holdCallId;
    public static long holdCallDuration;
    public static String holdContactNumber;
    public static String holdContactName;
    public static String holdAccountNumber;
    public static int holdUserId;
    /**
     * SDK user ids of accounts one and two, set through updateAccountId and compared with the ids
     * that the registration callbacks report.
     */
    public static long accOneUserId;
    public static long accTwoUserId;
    public static boolean isRetrieve;
    public static boolean isCallAccepted;
    public static boolean isConf;
    public static boolean isIncoming;
    /**
     * True while forceConnectionToMobile has bound the process to a cellular network; the
     * two-second timer in initAfterPermission resets it to false.
     */
    public static boolean connectedToCellular;
    /**
     * Rows from DBAccountHelper for accounts "1" and "2", refreshed by adjustAccount; index 5 is
     * the value shown as the account number and matched against the called party of incoming
     * calls.
     */
    private static String[] accountOneCredentials;
    private static String[] accountTwoCredentials;
    /**
     * Enables the purchase menu item; set when billing setup succeeds, and cleared on failure, on
     * disconnect or once a matching purchase is found.
     */
    private boolean isAvailableForPurchase;
    private boolean isPurchased;
    /**
     * Product id queried for details and looked for in the purchase history.
     */
    private String skuId = "teltevex_sipphone_uber_super_upgrade";
    /**
     * Details for skuId, filled only after the asynchronous SKU query returns;
     * purchaseInAppWarning passes them to the billing flow.
     */
    private SkuDetails mSkuDetails;
    private BillingClient mBillingClient;

    /**
     * Builds the activity: window colours, preferences, the first dial pad fragment and the
     * network mode, then either runs initAfterPermission at once or requests permissions first.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("onCreate", "is called");

        mContext = this;

        Window window = SipPhone.this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Draws the status bar in the app's primary colour; the translucent flag is cleared so the
        // colour applies.
        window.setStatusBarColor(ContextCompat.getColor(SipPhone.this, R.color.colorPrimary));

        connectedToCellular = false;

        setContentView(R.layout.activity_sip_phone);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        loginPreferences = getSharedPreferences("sipPhoneSettings", MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();

        // These flags persist between runs; isRated decides whether checkIfRated shows the rating
        // prompt.
        isWarnedForDemo = loginPreferences.getBoolean("isWarnedForDemo", false);
        isRated = loginPreferences.getBoolean("isRated", false);
        lastRateDate = loginPreferences.getLong("lastRateDate",0);

        // The intents are built here but started only by the three-second timer in
        // initAfterPermission.
        serviceIntent = new Intent(getContext(), RegistrationService.class);
        callServiceIntent = new Intent(getContext(), CallService.class);

        // Both accounts start as unregistered until the registration service reports otherwise.
        phoneViewBundle = new Bundle();
        phoneViewBundle.putBoolean("accountOneState", false);
        phoneViewBundle.putBoolean("accountTwoState", false);

        // The first fragment is added rather than replaced because the container is still empty;
        // later swaps go through ChangeActiveFragment.
        PhoneView fragmentTwo;
        FragmentTransaction phoneTransaction;
        FragmentManager phoneManager = getSupportFragmentManager();
        phoneFragment = new PhoneView();
        fragmentTwo = phoneFragment;
        fragmentTwo.setArguments(phoneViewBundle);
        phoneTransaction = phoneManager.beginTransaction();
        phoneTransaction.add(R.id.fragment_place, fragmentTwo);
        phoneTransaction.commit();

        // Example: with no stored value, useData is 2, so useOnlyMobile stays false and useMobile
        // becomes true; with 1, useMobile stays false and Wi-Fi becomes mandatory.
        useData = loginPreferences.getInt("useData", 2);
        if (useData==0) {useOnlyMobile = true;}
        if (useData!=1) {useMobile=true;}
        // When false, onPause unregisters and exits the app.
        runInBackground = loginPreferences.getBoolean("runInBg", true);
        terminate = false;

        // Only when all fifteen permissions are granted does initialisation run here; otherwise,
        // on Android M and above, askPermissions requests them and onRequestPermissionsResult
        // calls initAfterPermission once nothing it checks is denied.
        if (ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.USE_SIP) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.INSTANT_APP_FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.READ_LOGS) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(SipPhone.this, Manifest.permission.BLUETOOTH_PRIVILEGED) == PackageManager.PERMISSION_GRANTED) {
            initAfterPermission();
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                askPermissions();
            } else {
                initAfterPermission();
            }
        }

    }

    /**
     * Second stage of start-up, run once the permissions are settled. It applies the network mode,
     * schedules the UI refresh at two seconds and the service start at three seconds on separate
     * Timer threads, connects billing, wires the help links and checks whether to ask for a
     * rating.
     */
    public void initAfterPermission() {

        if (useOnlyMobile){
            // Only-mobile mode requests a cellular network and binds the process to it when one
            // becomes available.
            forceConnectionToMobile(getContext());
        }
        // Wi-Fi-only mode with no Wi-Fi shows a type 1 alert, whose positive button opens the
        // settings view.
        if (!useMobile && !isWiFiOnline()) {
            alertIndication(getString(R.string.warning_wifi),1);
        }

        // Runs on a Timer thread after 2000 ms; adjustAccount reads the database there and posts
        // its view changes through runOnUiThread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                statusAccountOneImage = findViewById(R.id.statusOneImage);
                statusAccountTwoImage = findViewById(R.id.statusTwoImage);
                // 0 refreshes both account rows.
                adjustAccount(0);
                SipPhone.connectedToCellular = false;
            }
        }, 2000);

        // After 3000 ms the services are started and bound only if the network mode allows it;
        // otherwise they are not started here.
        new Timer().schedule(new TimerTask() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                if (useMobile || isWiFiOnline()) {

                    startService(serviceIntent);
                    // Started as well as bound, so the service outlives the binding; the bind
                    // result is stored for onDestroy.
                    isRegistrationServiceBinded = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

                    startService(callServiceIntent);
                    bindService(callServiceIntent, mCallConnection, Context.BIND_AUTO_CREATE);

                }
            }
        }, 3000);

        // This activity is the purchase listener, so completed purchases arrive in
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(getContext()).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // A successful setup allows purchasing and queries the in-app product details
                // asynchronously.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    isAvailableForPurchase = true;
                    // The SKU is queried once the billing service is ready.
                    List<String> skuList = new ArrayList<> ();
                    skuList.add(skuId);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    // Process the result.

                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // The list is looped and the last entry kept; with one
                                        // requested id it holds that product.
                                        if (skuDetailsList != null) {
                                            for (SkuDetails skuDetails : skuDetailsList) {
                                                mSkuDetails = skuDetails;
                                            }
                                        }
                                    }

                                }
                            });
                } else {
                    isAvailableForPurchase = false;
                }

                // The purchase history is queried whether or not setup succeeded; the response
                // decides isPurchased and the call-blocking flag in RegistrationService.
                mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {

                        Log.d("myDebug", "billing service response: " + billingResult.getResponseCode());

                        // A record containing skuId marks the app purchased, lifts call blocking
                        // in RegistrationService and saves the flag for offline use.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {

                            for (PurchaseHistoryRecord purchaseHistoryRecord : list) {
                                if (purchaseHistoryRecord.getSkus().contains(skuId)) {
                                    isAvailableForPurchase = false;
                                    isPurchased = true;
                                    RegistrationService.isPurchasedFromSipPhone = isPurchased;
                                    RegistrationService.blockCall = !isPurchased;
                                    loginPrefsEditor.putBoolean("isPurchased", isPurchased);
                                    loginPrefsEditor.commit();
                                } else {
                                    RegistrationService.isPurchasedFromSipPhone = false;
                                }
                            }

                        } else {
                            // If the query fails or returns no list, the flag saved by an earlier
                            // successful query is used instead, defaulting to not purchased.
                            isPurchased = loginPreferences.getBoolean("isPurchased", false);
                            RegistrationService.isPurchasedFromSipPhone = isPurchased;
                            RegistrationService.blockCall = !isPurchased;
                        }

                    }
                });
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A lost billing connection disables the purchase menu item until the next setup.
                isAvailableForPurchase = false;
            }
        });

        ImageView mImageView = findViewById(R.id.imageView);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.url_wiki))));

            }
        });
        TextView mTextView = findViewById(R.id.wikiUrl);
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.url_wiki))));

            }
        });

        // is rated
        checkIfRated();

    }

    /**
     * Called before the menu is shown. On Android Q and above the manual-settings item appears
     * only while the app cannot draw overlays; the purchase item follows isAvailableForPurchase
     * and is retitled once purchased.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            menu.findItem(R.id.action_manual_settings).setVisible( !Settings.canDrawOverlays(this) );
        } else {
            menu.findItem(R.id.action_manual_settings).setVisible(false);
        }
        menu.findItem(R.id.action_purchase).setEnabled(isAvailableForPurchase);
        if (isPurchased) {
            menu.findItem(R.id.action_purchase).setTitle(getString(R.string.action_purchased));
        }

        return true;
    }

    // Get Context
    public static SipPhone getContext() {
        // Null until the first onCreate; afterwards it is the most recently created instance.
        return mContext;
    }

    /**
     * Handles intents delivered to the running activity: hold data from the call screen,
     * missed-call and other "MissedCall" values, and, on every path, bringing an active call
     * screen back to the front.
     */
    @Override
    protected void onNewIntent(Intent I) {
        super.onNewIntent(I);

        String callFrom = I.getStringExtra("From");
        Log.d("myDebug","newIntent with: " + callFrom);
        if(callFrom != null) {
            if (callFrom.equalsIgnoreCase("hold")) {
                Log.d("myDebug","coming from screen call with hold");
                boolean isPhoneFragment;
                // A missing "hold_call_id" extra defaults to -1; any other id forces isRetrieve to
                // true, whatever the "is_retrieve" extra said.
                isRetrieve = I.getBooleanExtra("is_retrieve", false);
                holdUserId = I.getIntExtra("hold_user_id",0);
                holdCallId = I.getIntExtra("hold_call_id", -1);
                holdContactName = I.getStringExtra("hold_contactName");
                holdContactNumber = I.getStringExtra("hold_dialedNumber");
                holdAccountNumber = I.getStringExtra("hold_caller_id");
                holdCallDuration = I.getLongExtra("hold_call_duration", 0);

                if (holdCallId != -1) { isRetrieve = true; }

                // The hold name, duration and retrieve button are shown only when the dial pad is
                // the current fragment.
                isPhoneFragment = (getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof PhoneView);
                if (isPhoneFragment) {
                    PhoneView aPhoneView = (PhoneView) getSupportFragmentManager().findFragmentById(R.id.fragment_place);
                    aPhoneView.setHoldInfo(holdContactName, holdCallDuration);
                }

                isPhoneFragment = (getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof PhoneView);
                if (isPhoneFragment) {
                    PhoneView aPhoneView = (PhoneView) getSupportFragmentManager().findFragmentById(R.id.fragment_place);
                    aPhoneView.setRetrieveButton(isRetrieve);
                }

            }
        }

        String midCallFrom = I.getStringExtra("MissedCall");
        if(midCallFrom != null) {
            Log.d("myDebug", "SipPhone.class intent action");
            if (midCallFrom.equalsIgnoreCase("notifyMissedCall")) {
                Log.d("intent_sequence", "SipPhone.class intent missed call");
                // The extra is rewritten to "noMissedCall" on the intent after it has been
                // handled.
                I.putExtra("MissedCall","noMissedCall");
                PendingIntent pI = PendingIntent.getActivity(getContext(), 0, I,PendingIntent.FLAG_UPDATE_CURRENT);
                myfragment = new RecentsListViewFragment();
                // The fragment change is posted to this thread's Handler, so it runs after
                // onNewIntent returns.
                new Handler().post(new Runnable() {
                    public void run() {
                        ChangeActiveFragment(myfragment);
                    }
                });
            } else if (midCallFrom.equalsIgnoreCase("noMissedCall")) {
                // "noMissedCall" only brings an active call screen to the front; REORDER_TO_FRONT
                // reuses the existing ScreenCall instead of starting a new one.
                if (ScreenCall.active) {
                    Intent callScreen = new Intent(getContext(), ScreenCall.class);
                    callScreen.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(callScreen);
                }
            } else {
                Log.d("myDebug", "SipPhone.class intent casual");
                myfragment = new PhoneView();
                new Handler().post(new Runnable() {
                    public void run() {
                        ChangeActiveFragment(myfragment);
                    }
                });
            }
        }

        Log.d("myDebug", "SipPhone.class intent null");
        // Reached for every intent, including those with neither extra, so an active call screen
        // is always brought back in front.
        if (ScreenCall.active) {
            Intent callScreen = new Intent(getContext(), ScreenCall.class);
            callScreen.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(callScreen);
        }

        Log.d("myDebug", "SipPhone.class intent: " + holdCallId);

    }

    @Override
    public void updateClient(String text) {
        Toast.makeText(this, "SipPhone updateClient:" + text , Toast.LENGTH_SHORT).show();
    }

    /**
     * Registration callback from the service. userId 0 with state false marks both accounts
     * offline; otherwise the id is matched against both account ids, and that row is refreshed
     * before the state is reported. While accOneUserId still holds its default 0, a call with 0
     * and false also takes the account-one branch.
     */
    @Override
    public void updateRegistration(long userId, boolean state) {

        if (userId == 0 && !state) {
            accountOneUnRegistered("");
            accountTwoUnRegistered("");
        }

        if (userId == accOneUserId && state) {
            adjustAccount(1);
            accountOneRegistered();
        }
        if (userId == accTwoUserId && state) {
            adjustAccount(2);
            accountTwoRegistered();
        }

        if (userId == accOneUserId && !state) {
            adjustAccount(1);
            accountOneUnRegistered("");
        }
        if (userId == accTwoUserId  && !state) {
            adjustAccount(2);
            accountTwoUnRegistered("");
        }

    }

    /**
     * Requests the runtime permission set on Android M and above, whose answer arrives in
     * onRequestPermissionsResult under request code 124. On Android Q and above it also shows the
     * overlay-permission dialog when drawing over other apps is not allowed.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean askPermissions() {
        List<String> permissionsNeeded = new ArrayList<String>();

        List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS))
            permissionsNeeded.add("Read Contacts");
        if (!addPermission(permissionsList, android.Manifest.permission.INTERNET))
            permissionsNeeded.add("Use Internet");
        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_WIFI_STATE))
            permissionsNeeded.add("Access WiFi State");
        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add("Record audio");
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write logs to sd card");
        if (!addPermission(permissionsList, Manifest.permission.USE_SIP))
            permissionsNeeded.add("Use SIP protocol");
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_NETWORK_STATE))
            permissionsNeeded.add("Access Network State");
        if (!addPermission(permissionsList, android.Manifest.permission.SYSTEM_ALERT_WINDOW))
            permissionsNeeded.add("System Alert Indication");
        if (!addPermission(permissionsList, Manifest.permission.WAKE_LOCK))
            permissionsNeeded.add("Screen Close Online");
        if (!addPermission(permissionsList, Manifest.permission.INSTANT_APP_FOREGROUND_SERVICE))
            permissionsNeeded.add("Foreground Service");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permissions such as BLUETOOTH, READ_LOGS and WAKE_LOCK are not in this request, so
            // onRequestPermissionsResult counts them as granted through its defaults.
            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS,
                                             Manifest.permission.RECORD_AUDIO,
                                             Manifest.permission.INTERNET,
                                             Manifest.permission.ACCESS_WIFI_STATE,
                                             Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.USE_SIP,
                                             Manifest.permission.READ_PHONE_STATE,
                                             Manifest.permission.INSTANT_APP_FOREGROUND_SERVICE,
                                             Manifest.permission.ACCESS_NETWORK_STATE,
                                             Manifest.permission.CHANGE_NETWORK_STATE,
                                             Manifest.permission.WRITE_SETTINGS,
                                             }, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Settings.canDrawOverlays(this) )
                    giveAppDisplayOverPermissionWarning();
            }
            return true;
        }
        if( permissionsNeeded.size() > 0 ) {
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionsList, String permission) {
        return true;
    }

    /**
     * Handles two request codes. Code 100 comes from the contact buttons and only sets
     * permissionToReadContacts. Code 124 comes from askPermissions and either continues start-up
     * or shows a blocking alert.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked, since this request asks for READ_CONTACTS alone; a
            // denial shows a type 3 alert that just dismisses.
            case PERMISSIONS_REQUEST_READ_CONTACTS:
                //If permission is granted returning true
                if(grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionToReadContacts = true;
                } else {
                    alertIndication("To proceed to reach contacts, we need your permission",3);
                }
                break;
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // Every checked permission starts as granted, so only permissions the system
                // actually reports as denied count against start-up.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_WIFI_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.USE_SIP, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.INSTANT_APP_FOREGROUND_SERVICE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.BLUETOOTH, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.BLUETOOTH_ADMIN, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.BLUETOOTH_PRIVILEGED, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.SYSTEM_ALERT_WINDOW, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WAKE_LOCK, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_LOGS, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for not denied permissions
                String permsRewindToNotify = "";
                if (perms.get(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    permsRewindToNotify = permsRewindToNotify + android.Manifest.permission.RECORD_AUDIO;

                if (perms.get(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    permissionToReadContacts = false;
                } else {
                    permissionToReadContacts = true;
                }

                if (perms.get(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
                    permsRewindToNotify = permsRewindToNotify + android.Manifest.permission.INTERNET;
                if (perms.get(android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
                    permsRewindToNotify = permsRewindToNotify + android.Manifest.permission.ACCESS_WIFI_STATE;
                if (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    permsRewindToNotify = permsRewindToNotify + android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (perms.get(android.Manifest.permission.USE_SIP) != PackageManager.PERMISSION_GRANTED)
                    permsRewindToNotify = permsRewindToNotify + android.Manifest.permission.USE_SIP;
                if (perms.get(android.Manifest.permission.READ_LOGS) != PackageManager.PERMISSION_GRANTED)
                    permsRewindToNotify = permsRewindToNotify + android.Manifest.permission.READ_LOGS;
                if (perms.get(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
                    permsRewindToNotify = permsRewindToNotify + Manifest.permission.ACCESS_NETWORK_STATE;
                if (perms.get(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                    permsRewindToNotify = permsRewindToNotify + Manifest.permission.BLUETOOTH;
                if (perms.get(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
                    permsRewindToNotify = permsRewindToNotify + Manifest.permission.BLUETOOTH_ADMIN;
                if (perms.get(Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED)
                    permsRewindToNotify = permsRewindToNotify + Manifest.permission.SYSTEM_ALERT_WINDOW;
                if (perms.get(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
                    permsRewindToNotify = permsRewindToNotify + Manifest.permission.WAKE_LOCK;
                if (perms.get(Manifest.permission.BLUETOOTH_PRIVILEGED) != PackageManager.PERMISSION_GRANTED)
                    permsRewindToNotify = permsRewindToNotify + Manifest.permission.BLUETOOTH_PRIVILEGED;

                // Check for permissions
                if (permsRewindToNotify.equals("")) {
                    initAfterPermission();
                } else {
                    // Permission Denied
                    alertIndication(getString(R.string.permission_grant_warning)+" : "+ permsRewindToNotify, 0);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return !isSearchResultView && super.onSearchRequested();
    }

    @Override
    public void onSelectionCleared() {}

    /**
     * Turns a picked contact URI into its mobile, home and work numbers plus its display name and
     * hands them to selectPhoneToCall. It makes five content-resolver queries and closes each
     * cursor after reading it.
     */
    public void onContactSelected(Uri contactUri) {

        Cursor cursor = getContentResolver().query(contactUri,new String[]{ContactsContract.Contacts._ID}, null, null, null);

        String contactKey = null;
        if (cursor.moveToFirst()) {
            contactKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursor.close();

        Log.d(TAG, "Contact ID: " + contactKey);

        // Each phone-type query filters on the contact id as a bound argument, while the type
        // constant is written directly into the selection text.
        Cursor cursorMobile = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.Phone.DATA}, ContactsContract
                .CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{contactKey}, null);
        Cursor cursorHome = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.Phone.DATA}, ContactsContract
                .CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_HOME, new String[]{contactKey}, null);
        Cursor cursorWork = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.Phone.DATA}, ContactsContract
                .CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_WORK, new String[]{contactKey}, null);

        // The arrays are sized from the cursor counts, so each loop fills exactly one slot per
        // row.
        String[] mobileNumbers = new String[cursorMobile.getCount()];
        String[] homeNumbers = new String[cursorHome.getCount()];
        String[] workNumbers = new String[cursorWork.getCount()];

        if (cursorMobile.moveToFirst()) {
            int index = 0;
            while (index < cursorMobile.getCount()) {
                mobileNumbers[index] = cursorMobile.getString(cursorMobile.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                cursorMobile.moveToNext();
                index++;
            }
        }

        if (cursorHome.moveToFirst()) {
            int index = 0;
            while (index < cursorHome.getCount()) {
                homeNumbers[index] = cursorHome.getString(cursorHome.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                cursorHome.moveToNext();
                index++;
            }
        }

        if (cursorWork.moveToFirst()) {
            int index = 0;
            while (index < cursorWork.getCount()) {
                workNumbers[index] = cursorWork.getString(cursorWork.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                cursorWork.moveToNext();
                index++;
            }
        }

        cursorMobile.close();
        cursorHome.close();
        cursorWork.close();

        Cursor c = getContentResolver().query(contactUri,null, null, null, null);
        String aName = null;
        if (c.moveToFirst()) {
            aName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }
        c.close();

        selectPhoneToCall(aName, mobileNumbers, homeNumbers, workNumbers);

    }

    /**
     * Shows a picker of the contact's numbers with prefix and favourite checkboxes, then either
     * fills the dial pad or saves a favourite. The numbers are laid out mobile first, then home,
     * then work: with 2 mobile, 1 home and 1 work, indices 0-1 are mobile, 2 is home and 3 is work
     * (j + i + k = 2 + 0 + 1).
     */
    private void selectPhoneToCall(String aName, final String[] mobileNumbers, final String[] homeNumbers, final String[] workNumbers) {

        int j = mobileNumbers.length;
        int k = homeNumbers.length;
        int l = workNumbers.length;

        final String[] group = new String[j + k + l];
        final String[] number = new String[j + k + l];

        for (int i = 0; i < j; i++) {
            group[i] = getString(R.string.mobile_title);
            number[i] = mobileNumbers[i];
        }
        for (int i = 0; i < k; i++) {
            group[j + i] = getString(R.string.home_title);
            number[j + i] = homeNumbers[i];
        }
        for (int i = 0; i < l; i++) {
            group[j + i + k] = getString(R.string.work_title);
            number[j + i + k] = workNumbers[i];
        }

        // The adapter's own list supplies only the row count; getView reads the label and number
        // from the parallel arrays by position.
        ArrayAdapter o = new ArrayAdapter<String>(getApplicationContext(), R.layout.contact_select_view, group) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder holder;

                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Recycled rows keep their TextViews in the tag's holder, so findViewById runs
                // only when a row is first inflated.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.contact_select_view, null);
                    holder = new ViewHolder();
                    holder.groupView = convertView.findViewById(R.id.group);
                    holder.numberView = convertView.findViewById(R.id.title);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.groupView.setText(group[position]);
                holder.numberView.setText(number[position]);

                return convertView;

            }

            class ViewHolder {
                TextView groupView;
                TextView numberView;
            }

        };

        View prefixLayout = View.inflate(this, R.layout.prefix_checkbox, null);
        final CheckBox addPrefixCheckBox = prefixLayout.findViewById(R.id.prefix_checkbox);
        final CheckBox addFavoriteCheckBox = prefixLayout.findViewById(R.id.add_favorite_checkbox);

        addPrefixCheckBox.setChecked(!addPrefixCheckBox.isChecked());
        addFavoriteCheckBox.setText(getString(R.string.add_favorite_title));
        // Pre-checked when the contact list was opened through onChooseFromContactsSelected, and
        // unchecked when it was opened through FragmentOneClick.
        addFavoriteCheckBox.setChecked(favoriteChecked);
        addFavoriteCheckBox.setEnabled(true);
        // With no stored prefix the checkbox is disabled and unchecked; otherwise it starts
        // checked.
        if (loginPreferences.getString("prefix","").equals("")) {
            addPrefixCheckBox.setText(R.string.no_defined_prefix);
            addPrefixCheckBox.setChecked(false);
            addPrefixCheckBox.setEnabled(false);
        } else {
            addPrefixCheckBox.setText(R.string.add_prefix);
            addPrefixCheckBox.setChecked(true);
            addPrefixCheckBox.setEnabled(true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(aName).setView(prefixLayout);

        builder.setAdapter(o, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int pos) {

                // Spaces are removed first, so the prefix is joined to the bare digits: prefix
                // "00" and "123 456" give "00123456".
                number[pos] = number[pos].replaceAll(" ", "");

                myfragment = new PhoneView();
                myfragment.setArguments(phoneViewBundle);
                ChangeActiveFragment(myfragment);

                if (addPrefixCheckBox.isChecked()){
                    number[pos] = loginPreferences.getString("prefix","") + number[pos];
                }

                // A favourite is saved under the contact name and the favourites list is shown
                // instead of filling the dial pad.
                if (addFavoriteCheckBox.isChecked()) {
                    DBFavoriteHelper favoriteDB = new DBFavoriteHelper(getApplicationContext());
                    favoriteDB.insertFavorite(aName,number[pos]);
                    favoriteDB.close();
                    myfragment = new FavoritesListViewFragment();
                    ChangeActiveFragment(myfragment);
                } else {
                    PhoneView dialPad = (PhoneView) getSupportFragmentManager().findFragmentById(R.id.fragment_place);
                    dialPad.changeText(number[pos]);

                }

            }

        });

        builder.create();
        builder.show();
    }

    /**
     * Places an outgoing call: it resolves a display name, logs the call in recents under the
     * account's index-5 value, and asks the registration service to dial. myService must already
     * be bound.
     */
    public void onNumberDialed(String dialedNumber, String accountNumber) {

        String callStartTime = getCurrentDate();

        String contactName = getContactName(getApplicationContext(), dialedNumber);
        if(contactName == null) {
            // Retries the lookup with the first literal occurrence of the stored prefix removed:
            // prefix "0" turns "0555" into "555". If both lookups fail, the dialed number itself
            // becomes the name.
            contactName = getContactName(SipPhone.this, dialedNumber.replaceFirst(Pattern.quote(loginPreferences.getString("prefix","")), ""));
            if(contactName == null) {
                contactName =  dialedNumber;
            }
        }

        DBAccountHelper connection = new DBAccountHelper(SipPhone.this);
        String[] accountCredentials = connection.getAccountsData(accountNumber);

        addToRecentDB(contactName,callStartTime, dialedNumber, accountCredentials[5]);

        myService.startMyCall(dialedNumber, accountNumber, contactName, accountCredentials[5]);
    }

    /**
     * Stops the dial pad's timer callback before asking the service to retrieve the held call,
     * using PhoneView's hold duration and this class's stored hold fields.
     */
    public void onRetrievePressed() {

        PhoneView.mHandler.removeCallbacks(PhoneView.mUpdateTimeTask);

        myService.retrieveMyCall(holdCallId, PhoneView.holdCallDuration, holdContactName, holdContactNumber, holdAccountNumber, true);
        Log.d("hold_sequence", "SipPhone.class onReceivePressed: " + holdCallId);

    }

    /**
     * Only 1 and 2 are handled; any other number does nothing.
     */
    public void unregisterAccount(int accNumb) {
        if(accNumb == 1) {
            unRegister(accOneUserId);
        }
        if(accNumb == 2) {
            unRegister(accTwoUserId);
        }
    }

    /**
     * Any number other than 1 reads account two.
     */
    public boolean getAccountStatus(int accNumb) {
        boolean reg;
        if(accNumb == 1) {
            reg = RegistrationService.getAccountState(accOneUserId);
        } else {
            reg = RegistrationService.getAccountState(accTwoUserId);
        }
        return reg;
    }

    /**
     * Any number other than 1 updates account two.
     */
    public static void updateAccountId(long aEditedUserId, int aGivenAccNumb) {
        if(aGivenAccNumb == 1 ) {
            accOneUserId = aEditedUserId;
        } else {
            accTwoUserId = aEditedUserId;
        }
    }

    /**
     * Respects Wi-Fi-only mode with the same type 1 alert as start-up before handing registration
     * to RegistrationService.
     */
    public void registerAccount(int accNumb) {
        if (!useMobile && !isWiFiOnline()) {
            alertIndication(getString(R.string.warning_wifi),1);
        } else {
            RegistrationService.myAbToOnCreate();
        }
    }

    /**
     * The UI is set to unregistered even when the SDK call throws, because updateRegistration runs
     * after the catch.
     */
    public void unRegister(long accId) {
        try {
            RegistrationService.abtoPhone.unregister(accId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        updateRegistration(accId, false);
    }

    /**
     * Start time in the form year, short month, day and 24-hour time, in the default time zone and
     * locale, as stored in recents.
     */
    public String getCurrentDate() {

        SimpleDateFormat s = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
        s.setTimeZone(TimeZone.getDefault());
        return s.format(new Date());

    }

    /**
     * Opens a fresh dial pad with the chosen recent number; commitNow inside ChangeActiveFragment
     * makes the lookup on the next line return that dial pad. The favourite and BLF handlers below
     * work the same way.
     */
    public void onRecentSelected(String recent) {

        myfragment = new PhoneView();
        myfragment.setArguments(phoneViewBundle);
        ChangeActiveFragment(myfragment);

        PhoneView dialPad = (PhoneView) getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        dialPad.changeText(recent);

    }

    public void onFavoriteSelected(String favorite) {

        myfragment = new PhoneView();
        myfragment.setArguments(phoneViewBundle);
        ChangeActiveFragment(myfragment);

        PhoneView dialPad = (PhoneView) getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        dialPad.changeText(favorite);

    }

    public void onBLFSelected(String blf) {

        myfragment = new PhoneView();
        myfragment.setArguments(phoneViewBundle);
        ChangeActiveFragment(myfragment);

        PhoneView dialPad = (PhoneView) getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        dialPad.changeText(blf);

    }

    /**
     * Opens the contact list with the favourite checkbox preset to checked, or requests
     * READ_CONTACTS under code 100 when the flag is false.
     */
    public void onChooseFromContactsSelected() {

        if (permissionToReadContacts) {
            myfragment = new MessageListViewFragment();
            ChangeActiveFragment(myfragment);
            favoriteChecked=true;
        } else {
            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},PERMISSIONS_REQUEST_READ_CONTACTS);
        }

    }

    /**
     * The context must be an Activity because of the cast; if nothing has focus, the keyboard is
     * left as it is.
     */
    public static void hideKeyboard(Context ctx) {
        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        Activity activity = ((Activity) ctx);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sip_phone, menu);
        return true;
    }

    /**
     * Menu actions mostly swap the fragment; purchase opens the purchase dialog, manual settings
     * opens the system overlay-permission screen, and exit shuts the app down.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_accounts) {
            // Accounts Item Clicked
            AccountView fragmentTwo;
            fragmentTwo = new AccountView();
            myfragment = fragmentTwo;
            myfragment.setArguments(phoneViewBundle);
            ChangeActiveFragment(myfragment);
            return true;
        } else if (id == R.id.action_settings) {
            // Settings Item Clicked
            myfragment = new SettingsView();
            ChangeActiveFragment(myfragment);
            return true;
        } else if (id == R.id.action_records) {
            // Records Item Clicked
            myfragment = new RecordView();
            ChangeActiveFragment(myfragment);
            return true;
        } else if (id == R.id.action_manual_settings) {
            // Manual Settings Item Clicked
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 0 );
            return true;
        } else if (id == R.id.action_help) {
            // Help Item Clicked
            myfragment = new HelpView();
            ChangeActiveFragment(myfragment);
            return true;
        } else if (id == R.id.action_purchase) {
            purchaseInAppWarning(isPurchased);
            return true;
        } else if (id == R.id.action_exit) {
            // exit Item Clicked
            RegistrationService.unregisterAllAccounts();
            // Exit waits one second after unregistering all accounts before stopping the service,
            // finishing the task and ending the process.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    terminate = true;
                    if (myService != null) {
                        myService.terminate = true;
                        myService.exitForGood();
                    }
                    exitForGood();
                    System.exit(0);
                }
            }, 1000);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Same as onChooseFromContactsSelected except that the favourite checkbox starts unchecked.
     */
    public void FragmentOneClick(View view) {

        if (permissionToReadContacts) {
            myfragment = new MessageListViewFragment();
            ChangeActiveFragment(myfragment);
            favoriteChecked = false;
        } else {
            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},PERMISSIONS_REQUEST_READ_CONTACTS);
        }

    }

    public void FragmentTwoClick(View view) {

        PhoneView fragmentTwo = new PhoneView();
        myfragment = fragmentTwo;
        myfragment.setArguments(phoneViewBundle);
        ChangeActiveFragment(myfragment);

    }

    public void FragmentThreeClick(View view) {

        myfragment = new RecentsListViewFragment();
        ChangeActiveFragment(myfragment);

    }

    public void FragmentFourClick(View view) {

        myfragment = new FavoritesListViewFragment();
        ChangeActiveFragment(myfragment);

    }

    public void refreshAccountView() {
        // updating accountView
        AccountView fragmentSix;
        fragmentSix = new AccountView();
        myfragment = fragmentSix;
        myfragment.setArguments(phoneViewBundle);
        ChangeActiveFragment(myfragment);
    }

    /**
     * Single place where the content fragment is swapped. commitNow runs the replace at once, so
     * callers can look up the new fragment on the next line.
     */
    public void ChangeActiveFragment(Fragment view) {

        hideKeyboard(this);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.fragment_place, view).commitNow();

    }

    /**
     * Every row written here is marked "outgoing".
     */
    public void addToRecentDB(String contactName, String callStartTime, String dialedNumber, String accessCode) {

        DBHelper dbReportsHelper = new DBHelper(this);
        dbReportsHelper.insertRecent(contactName,dialedNumber,"outgoing",callStartTime,accessCode);
        dbReportsHelper.close();

    }

    /**
     * Returns the display name for a number, or null when the contacts flag is false, the query
     * returns no cursor, or there is no match; the number is URL-encoded into the PhoneLookup
     * filter path.
     */
    public static String getContactName(Context context, String phoneNumber) {

        String contactName = null;

        if (permissionToReadContacts) {
            String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID
            };
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));
            Cursor cursor =
                    context.getContentResolver().query(contactUri, projection, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
                cursor.close();

            }
        }

        return contactName;
    }

    /**
     * Refreshes the account rows (1, 2, or 0 for both) from the database. It reads both rows on
     * the calling thread, then posts the view changes to the UI thread, showing the "no account"
     * text only for a full refresh in which neither account has a value at index 5.
     */
    public void adjustAccount(int accToAdjust) {

        //1 for one, 2 for two, 0 for both

        final boolean[] isAtLeastOneAccountDefined = {false};

        final TextView accountNone = findViewById(R.id.accountNone);
        final TextView accountOneAccessCode = findViewById(R.id.accountOneNumber);
        final TextView accountTwoAccessCode = findViewById(R.id.accountTwoNumber);

        DBAccountHelper dbAccounts = new DBAccountHelper(getApplication());

        // Both rows are always read and stored in the static fields, which haveIncomingCall also
        // uses, even when only one row is being adjusted.
        accountOneCredentials = dbAccounts.getAccountsData("1");
        accountTwoCredentials = dbAccounts.getAccountsData("2");

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                accountNone.setVisibility(View.GONE);

                if (accToAdjust == 1 || accToAdjust == 0) {
                    // A null index-5 value leaves that row's views as they were; an empty one
                    // hides the row.
                    if (accountOneCredentials[5]!=null) {
                        if (!accountOneCredentials[5].isEmpty()) {
                            isAtLeastOneAccountDefined[0] = true;
                            accountOneAccessCode.setVisibility(View.VISIBLE);
                            if (statusAccountOneImage != null) {
                                statusAccountOneImage.setVisibility(View.GONE);
                            }
                            statusAccountOneImage.setVisibility(View.VISIBLE);
                            accountOneAccessCode.setText(accountOneCredentials[5]);
                            // A defined account is shown as unregistered until the service reports
                            // it registered.
                            accountOneUnRegistered("");
                        } else {
                            accountOneAccessCode.setVisibility(View.GONE);
                            if (statusAccountOneImage != null) {statusAccountOneImage.setVisibility(View.GONE);}
                        }
                    }
                }
                if (accToAdjust == 2 || accToAdjust == 0) {
                    if (accountTwoCredentials[5]!=null) {
                        if (!accountTwoCredentials[5].isEmpty()) {
                            isAtLeastOneAccountDefined[0] = true;
                            accountTwoAccessCode.setVisibility(View.VISIBLE);
                            if (statusAccountTwoImage != null) {statusAccountTwoImage.setVisibility(View.GONE);}
                            statusAccountTwoImage.setVisibility(View.VISIBLE);
                            accountTwoAccessCode.setText(accountTwoCredentials[5]);
                            accountTwoUnRegistered("");
                        } else {
                            accountTwoAccessCode.setVisibility(View.GONE);
                            statusAccountTwoImage.setVisibility(View.GONE);
                        }
                    }
                }

                if (!isAtLeastOneAccountDefined[0] && accToAdjust == 0) {
                    accountNone.setVisibility(View.VISIBLE);
                }

            }

        });

        // Closing here is possible because the Runnable only uses the arrays already read.
        dbAccounts.close();
    }

    /**
     * With background running off and the service bound, leaving the screen unregisters all
     * accounts and exits the process one second later, as the exit menu item does.
     */
    @Override
    protected void onPause() {

        if (!runInBackground && myService != null) {

            RegistrationService.unregisterAllAccounts();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    terminate = true;
                    myService.terminate = true;
                    myService.exitForGood();
                    exitForGood();
                    System.exit(0);
                }
            }, 1000);

        }

        super.onPause();

        Log.d("onPause", "is called");

    }

    @Override
    protected void onResume() {

        super.onResume();

        Log.d("onResume", "is called");

    }

    protected void onRestart() {

        super.onRestart();

        Log.d("onRestart", "is called");

    }

    @Override
    protected void onStart() {

        super.onStart();

        Log.d("onStart", "is called");

    }

    /**
     * Unbinds the registration service when the bind succeeded, then finishes the task and every
     * activity in its affinity before the normal teardown.
     */
    public void onDestroy() {

        if (mConnection != null && isRegistrationServiceBinded) {
            unbindService(mConnection);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            finish();
        }

        super.onDestroy();

    }

    public void onStop() {

        super.onStop();

        Log.d("onStop", "is called");

    }

    /**
     * Called on the "back" button press.
     */
    @Override
    public void onBackPressed() {

        // A dial pad is prepared on every press but used only when another fragment is showing.
        myfragment = new PhoneView();
        myfragment.setArguments(phoneViewBundle);

        // android back botton support
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof PhoneView) {
            // user on keypad view

            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(setIntent);

        } else {
            ChangeActiveFragment(myfragment);
        }
    }

    /**
     * Shows the filled star, tells the current dial pad, and records the state in phoneViewBundle
     * for dial pads created later; the other three status methods follow the same pattern.
     */
    public void accountOneRegistered() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusAccountOneImage.setImageResource(android.R.drawable.star_big_on);
            }
        });

        if (getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof PhoneView) {
            PhoneView dialPad = (PhoneView) getSupportFragmentManager().findFragmentById(R.id.fragment_place);
            dialPad.setAccountOneStatus(true);
        }

        phoneViewBundle.putBoolean("accountOneState",true);

    }

    public void accountOneUnRegistered(String reason) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusAccountOneImage.setImageResource(android.R.drawable.star_big_off);
            }
        });

        if (getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof PhoneView) {
            PhoneView dialPad = (PhoneView) getSupportFragmentManager().findFragmentById(R.id.fragment_place);
            dialPad.setAccountOneStatus(false);
        }

        phoneViewBundle.putBoolean("accountOneState",false);

    }

    public void accountTwoRegistered() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusAccountTwoImage.setImageResource(android.R.drawable.star_big_on);
            }
        });

        if (getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof PhoneView) {
            PhoneView aPhoneView = (PhoneView) getSupportFragmentManager().findFragmentById(R.id.fragment_place);
            aPhoneView.setAccountTwoStatus(true);
        }

        phoneViewBundle.putBoolean("accountTwoState",true);

    }

    public void accountTwoUnRegistered(final String reason) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusAccountTwoImage.setImageResource(android.R.drawable.star_big_off);
            }
        });

        if (getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof PhoneView) {
            PhoneView aPhoneView = (PhoneView) getSupportFragmentManager().findFragmentById(R.id.fragment_place);
            aPhoneView.setAccountTwoStatus(false);
        }

        phoneViewBundle.putBoolean("accountTwoState",false);

    }

    /**
     * Rating prompt that cannot be cancelled. The buttons get null listeners at build time and
     * real ones in onShow, so a tap runs the code below instead of the default dismiss.
     */
    private void rateAppWarning() {
        LayoutInflater layoutinflater  = LayoutInflater.from(mContext);
        View promptUserView = layoutinflater.inflate(R.layout.rate_app_view, null);

        final android.app.AlertDialog myBuilder = new android.app.AlertDialog.Builder(mContext).setView(promptUserView)
                .setTitle(getString(R.string.title_rate)).setPositiveButton(getString(R.string.action_rate), null).setNeutralButton(getString(R.string.action_later), null)
                .setCancelable(false).create();

        myBuilder.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button button = myBuilder.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Opens the store page for this package and saves isRated, so checkIfRated
                        // stops prompting.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teltevex.sipphone")));
                        isRated = true;
                        loginPrefsEditor.putBoolean("isRated", true);
                        loginPrefsEditor.commit();
                        myBuilder.cancel();

                    }

                });
                Button neutralButton = myBuilder.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Only the in-memory flag changes here, so the prompt returns on the next
                        // start.
                        isRated = false;

                        myBuilder.cancel();

                    }

                });

            }

        });

        myBuilder.show();
    }

    /**
     * Explains the overlay permission and opens the system screen for this package; Later only
     * dismisses the dialog.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void giveAppDisplayOverPermissionWarning() {
        LayoutInflater layoutinflater  = LayoutInflater.from(mContext);
        View promptUserView = layoutinflater.inflate(R.layout.give_manual_permission_view, null);

        final android.app.AlertDialog myBuilder = new android.app.AlertDialog.Builder(mContext).setView(promptUserView)
                .setTitle(getString(R.string.title_give_permission_display_over)).setPositiveButton(getString(R.string.action_give_permission_display_over), null)
                .setNeutralButton(getString(R.string.action_later), null)
                .setCancelable(false).create();

        myBuilder.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button button = myBuilder.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent( Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()) );
                        startActivityForResult(intent, 0 );
                        myBuilder.cancel();

                    }

                });
                Button neutralButton = myBuilder.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        myBuilder.cancel();

                    }

                });

            }

        });

        myBuilder.show();
    }

    /**
     * Non-cancellable warning whose buttons depend on type: 0 hides the positive button and its
     * cancel closes the app; 1 opens settings; 2 opens accounts; 3 hides the positive button and
     * its cancel just dismisses.
     */
    private void alertIndication(String message, final int type) {
        String cancelButton = getString(R.string.add_favorite_cancel_button);
        String okButton = "";

        if (type == 1) {
            okButton = getString(R.string.settings_title);
        }
        if (type == 2) {
            okButton = getString(R.string.menu_account);
        }

        final android.app.AlertDialog myBuilder = new android.app.AlertDialog.Builder(this).setTitle(getString(R.string.title_warning)).setMessage(message).setPositiveButton(okButton, null)
                .setNegativeButton(cancelButton, null).setCancelable(false).create();

        myBuilder.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                final Button button = myBuilder.getButton(AlertDialog.BUTTON_POSITIVE);
                // Types below 1 get no positive button; type 3 hides it further down.
                if (type<1) {
                    button.setVisibility(View.GONE);
                }
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (type == 1) {
                            myfragment = new SettingsView();
                        }
                        if (type == 2) {
                            myfragment = new AccountView();
                        }
                        ChangeActiveFragment(myfragment);
                        myBuilder.cancel();

                    }

                });
                if (type==3) {
                    button.setVisibility(View.GONE);
                }
                final Button negativeButton = myBuilder.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (type == 3) {
                            negativeButton.setText(getString(R.string.action_ok));
                            myBuilder.cancel();
                        } else {
                            // For every type except 3, the negative button clears the
                            // notifications when a manager is set and finishes the task and all of
                            // its activities.
                            if (notificationManager!=null) {
                                notificationManager.cancelAll();
                            }
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                finishAndRemoveTask();
                            }
                            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                finishAffinity();
                            } else {
                                finish();
                            }
                        }

                    }

                });

            }

        });

        myBuilder.show();

    }

    /**
     * Can be called from any thread because the toast is posted to mContext's UI thread; it needs
     * onCreate to have run.
     */
    public static void showWarning(final String warningText) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(mContext, warningText, Toast.LENGTH_LONG);
                toast.show();
            }
        });

    }

    /**
     * Checks only the Wi-Fi transport and counts a connecting network as online.
     */
    public boolean isWiFiOnline() {
        boolean HaveConnectedWifi = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (activeNetwork!=null && activeNetwork.isConnectedOrConnecting()) {
            HaveConnectedWifi = true;
            Log.v("TAG", "Wifi Internet connected");
        }

        return HaveConnectedWifi;
    }

    /**
     * Exactly one finish method runs, chosen by the API level.
     */
    public void exitForGood() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            finish();
        }

    }

    /**
     * Static entry point for an incoming call. It works out the number to show and the answering
     * account, launches ScreenCall with the call extras, and after 1.5 s shows a ringing
     * notification if the call screen has not become active. new Handler() binds to the calling
     * thread's Looper, so the caller's thread needs one.
     */
    public static void haveIncomingCall(long user_id, int call_id, String incomingNumber, String calledParty, String calledPartySipUri, String contactName, int callState) {

        isIncoming = true;

        Intent I = new Intent(getContext(), ScreenCall.class);

        String displayNumber;
        String callerId;

        // If the called party matches neither account's index-5 value, account one answers and the
        // called party is shown; otherwise the called party is the answering account.
        if (!calledParty.equals(accountOneCredentials[5]) && !calledParty.equals(accountTwoCredentials[5])) {
            callerId = accountOneCredentials[5];
            displayNumber = calledParty;
        } else if (incomingNumber.contains(" ")) {
            // keep only the number part before the first space
            callerId = calledParty;
            // Example: "1001 Front Desk" is shown as "1001".
            displayNumber = incomingNumber.substring(0, incomingNumber.indexOf(" "));
        } else {
            callerId = calledParty;
            displayNumber = incomingNumber;
        }

        String displayContactName = getContactName(getContext(), "" + displayNumber);
        String callerDisplayName;
        if(displayContactName == null) {
            // Without a contact match the full incoming string is shown as the name, not the
            // trimmed number.
            callerDisplayName =  incomingNumber;
        } else {
            callerDisplayName =  displayContactName;
        }

        // to wake screen from sleep mode
        final PowerManager pm = (PowerManager) getContext().getSystemService(Activity.POWER_SERVICE);
        // Screen state is captured now, before the call screen opens, and read by the delayed
        // branch below.
        final boolean isScreenOn = pm.isScreenOn();

        Log.d("myDebug", "Comes from SipPhone.class");
        I.putExtra("is_incoming", true);
        I.putExtra("contactName", callerDisplayName);
        I.putExtra("dialedNumber", displayNumber);
        I.putExtra("caller_id", callerId);
        I.putExtra("call_id", call_id);
        I.putExtra("user_id", user_id);
        I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(I);

        new Handler().postDelayed(new Runnable() {

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {

                // Screen off and no active call screen: both wake locks are held for at most 10 s,
                // and the notification id is the current epoch second modulo Integer.MAX_VALUE, so
                // each such call posts a separate notification.
                if (!isScreenOn && !ScreenCall.active) {

                    ScreenCall.setIncomingCallNotification();

                    final PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyLock");
                    wl.acquire(10000);
                    PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                    wl_cpu.acquire(10000);

                    // notification
                    NotificationManager notificationManager =
                            (NotificationManager) SipPhone.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    PendingIntent pIntent = PendingIntent.getActivity(SipPhone.getContext(), 0, I, PendingIntent.FLAG_CANCEL_CURRENT);
                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

                    NotificationCompat.Builder notificationBuilder;
                    // Creating a channel whose id already exists does not add a second channel, so
                    // running this on every call is harmless.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // NotificationChannels are required for Notifications on Android O and above.
                        // This adds a channel to the NotificationManager.
                        NotificationChannel notificationChannel = new NotificationChannel(
                                INCOMING_CALL_NOTIFICATION_ID_NAME,
                                "n_channel",
                                NotificationManager.IMPORTANCE_MAX);

                        notificationChannel.setDescription("description");
                        notificationChannel.setName("Channel Name");

                        // Add the channel to the manager
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    notificationBuilder = new NotificationCompat.Builder(SipPhone.getContext())
                            .setSmallIcon(R.drawable.logo_mini_offline)
                            .setLargeIcon(BitmapFactory.decodeResource(SipPhone.getContext().getResources(),
                                    R.drawable.logo_mini_offline))
                            .setContentTitle(SipPhone.getContext().getString(R.string.notify_title))
                            .setContentText(SipPhone.getContext().getString(R.string.notify_state_call_incoming))
                            .setAutoCancel(false)
                            .setSound(soundUri)
                            .setTimeoutAfter(15000)
                            .setContentIntent(pIntent)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setOnlyAlertOnce(false)
                            .setChannelId(INCOMING_CALL_NOTIFICATION_ID_NAME)
                            .setColor(Color.parseColor("#3F5996"));

                    notificationManager.notify(
                            (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE),
                            notificationBuilder.build());

                } else {

                    // Screen on but the call screen still inactive: a notification is posted under
                    // the fixed id, so a newer one replaces an older one.
                    if (!ScreenCall.active) {

                        NotificationManager notificationManager =
                                (NotificationManager) SipPhone.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        PendingIntent pIntent = PendingIntent.getActivity(SipPhone.getContext(), 0, I, PendingIntent.FLAG_UPDATE_CURRENT);
                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

                        NotificationCompat.Builder notificationBuilder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // NotificationChannels are required for Notifications on Android O and above.
                            // This adds a channel to the NotificationManager.
                            NotificationChannel notificationChannel = new NotificationChannel(
                                    INCOMING_CALL_NOTIFICATION_ID_NAME,
                                    "n_channel",
                                    NotificationManager.IMPORTANCE_MAX);

                            notificationChannel.setDescription("Incoming Call Notification");
                            notificationChannel.setName("Incoming Call Notification Channel");

                            // Add the channel to the manager
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                        notificationBuilder = new NotificationCompat.Builder(SipPhone.getContext())
                                .setSmallIcon(R.drawable.logo_mini_offline)
                                .setLargeIcon(BitmapFactory.decodeResource(SipPhone.getContext().getResources(),
                                        R.drawable.logo_mini_offline))
                                .setContentTitle(SipPhone.getContext().getString(R.string.notify_title))
                                .setContentText(SipPhone.getContext().getString(R.string.notify_state_call_incoming))
                                .setAutoCancel(false)
                                .setSound(soundUri)
                                .setTimeoutAfter(15000)
                                .setContentIntent(pIntent)
                                .setDefaults(NotificationCompat.DEFAULT_ALL)
                                .setOnlyAlertOnce(false)
                                .setChannelId(INCOMING_CALL_NOTIFICATION_ID_NAME)
                                .setColor(Color.parseColor("#3F5996"));

                        notificationManager.notify(
                                INCOMING_CALL_NOTIFICATION_ID,
                                notificationBuilder.build());

                    }

                }

            }
        }, 1500);

    }

    public static void callAccepted(int call_id) {
        ScreenCall.pickUp();
    }

    /**
     * Compares the current time with a fixed end date. Past it, a type 3 alert is shown and the
     * app shuts down after 6 s; before it, the demo warning is shown once and its flag saved.
     */
    public void demoIndication() {
        String myDate = "15/02/2019";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date endDate = null;
        try {
            endDate = sdf.parse(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date now = new Date(System.currentTimeMillis());

        if (now.compareTo(endDate) >= 1) {
            alertIndication("This App's development period is over and now will shut down",3);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    terminate = true;
                    myService.terminate = true;
                    myService.exitForGood();
                    exitForGood();
                }
            }, 6000);

        } else {
            if (!isWarnedForDemo) {
                alertIndication(getString(R.string.warning_demo),3);
                loginPrefsEditor.putBoolean("isWarnedForDemo", true);
                loginPrefsEditor.commit();
            }
        }
    }

    /**
     * Prompts for a rating once more than two days have passed since install and the app is not
     * rated. Example: three days gives 259,200,000 / 172,800,000 = 1.5, which prompts, while one
     * day gives 0.5, which does not. A failed lookup leaves the install time at 0, so the prompt
     * appears.
     */
    public void checkIfRated() {

        long nowTime = System.currentTimeMillis();
        try {
            firstInstallDate = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            firstInstallDate = 0;
            e.printStackTrace();
        }

        // ask for a rating once more than two days have passed since install
        long daysClue = nowTime - firstInstallDate;
        double daysToDouble = (double)daysClue / (double)(1000 * 60 * 60 * 48);
        if (daysToDouble>1 && !isRated) {
            rateAppWarning();
        }

    }

    /**
     * Sets RegistrationService.blockCall from whether userInfo contains a fixed marker text.
     * Without the marker, calls are blocked and a limitation toast is shown; with it, the block is
     * lifted.
     */
    public static void checkIfTeltevex(final long accId, String userInfo) {

        if (!userInfo.contains("TELTEVEX Xymphony")) {
            // throw warning
            RegistrationService.blockCall = true;
            showWarning("Example Dialer is in limited running state. You may have 30 seconds calls. You may clear this limitation by purchasing Example Dialer.");
        } else {
            RegistrationService.blockCall = false;
        }

    }

    /**
     * On Android M and above, requests a cellular network with internet capability. When it
     * becomes available, the whole process is bound to it; on lower versions nothing happens.
     */
    public static void forceConnectionToMobile(Context context) {
        final ConnectivityManager connection_manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkRequest.Builder request = new NetworkRequest.Builder();
                Log.d(TAG, "request TRANSPORT_CELLULAR");
                request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

                connection_manager.requestNetwork(request.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            // route the whole app's traffic through the cellular network
                            Log.d(TAG, "binding app to cellular network");
                            // Binding the process sends all of the app's sockets over this
                            // network, not only the SIP traffic.
                            connection_manager.bindProcessToNetwork(network);
                            SipPhone.connectedToCellular = true;
                        }
                    }
                    @Override
                    public void onLost(Network network) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            Log.d(TAG, "lost app to cellular network");
                            SipPhone.connectedToCellular = false;
                            // In only-mobile mode, losing the cellular network sets an alarm that
                            // relaunches the activity 1 s later, then stops the registration
                            // service and ends the process.
                            if (SipPhone.useOnlyMobile) {
                                // schedule a relaunch of the app and exit
                                Intent mStartActivity = new Intent(context, SipPhone.class);
                                mStartActivity.setAction(Intent.ACTION_MAIN);
                                mStartActivity.addCategory(Intent.CATEGORY_LAUNCHER);
                                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);

                                // Same fixed request code and CANCEL_CURRENT flag as in
                                // onPurchasesUpdated, so a new relaunch alarm replaces any earlier
                                // pending one.
                                int mPendingIntentId = 123456;
                                PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                                myService.stopSelf();
                                System.exit(0);
                            }
                        }
                    }
                });
            }

    }

    public static void acceptCall(int call_id) {

    }

    /**
     * Stores the active call fields together, so other classes read one consistent set.
     */
    public static void setActiveCallCredentials(int call_id, long active_time, String contactName, String dialedNumber, String caller_id, boolean retrieve, boolean accepted, boolean incoming) {

        aCallId = call_id;
        aTotalTime = active_time;
        aContactName = contactName;
        aContactNumber = dialedNumber;
        aAccountNumber = caller_id;
        isRetrieve = retrieve;
        isCallAccepted = accepted;
        isIncoming = incoming;

    }

    /**
     * Purchase dialog. When already purchased, it hides the Purchase button and relabels the
     * dialog. Otherwise Purchase launches the billing flow with mSkuDetails, which is set only
     * once the SKU query in initAfterPermission has returned.
     */
    public void purchaseInAppWarning(final boolean isAlreadyPurchased) {
        LayoutInflater layoutinflater  = LayoutInflater.from(mContext);
        View promptUserView = layoutinflater.inflate(R.layout.purchase_in_app_view, null);
        final TextView purchaseWarningText = promptUserView.findViewById(R.id.purchase_in_app_text);
        final android.app.AlertDialog myBuilder = new android.app.AlertDialog.Builder(mContext).setView(promptUserView)
                .setTitle(getString(R.string.action_purchase)).setPositiveButton(getString(R.string.action_purchase), null).setNegativeButton(getString(R.string.action_later), null).create();

        myBuilder.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button button = myBuilder.getButton(AlertDialog.BUTTON_POSITIVE);
                if (isAlreadyPurchased) {
                    purchaseWarningText.setText(getString(R.string.warning_in_app_already_purchased));
                    myBuilder.setTitle(getString(R.string.action_purchased));
                    myBuilder.getButton(AlertDialog.BUTTON_NEGATIVE).setText(getString(R.string.action_ok));
                    button.setVisibility(View.INVISIBLE);
                } else {
                    purchaseWarningText.setText(getString(R.string.warning_in_app_purchase));
                }
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(mSkuDetails)
                                .build();
                        mBillingClient.launchBillingFlow(mContext, billingFlowParams);
                    }

                });

            }

        });

        myBuilder.show();
    }

    /**
     * Static dialog that sends a SIP text message from the account named by accountNumber; it
     * needs mContext and the SDK instance in RegistrationService.
     */
    public static void newMessage(final String accountNumber) {
        LayoutInflater layoutinflater  = LayoutInflater.from(mContext);
        View promptUserView = layoutinflater.inflate(R.layout.send_message_view, null);

        final android.app.AlertDialog myBuilder = new android.app.AlertDialog.Builder(mContext).setView(promptUserView)
                .setPositiveButton(getContext().getString(R.string.action_ok), null).setNegativeButton(getContext().getString(R.string.add_favorite_cancel_button), null).create();
        final EditText mDialedField = promptUserView.findViewById(R.id.text_to_field);
        final EditText mTextField = promptUserView.findViewById(R.id.text_message_field);

        myBuilder.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button button = myBuilder.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        String myAccDomain ="";
                        long myAccUserId= 0;
                        // The account-two check runs last, so a value containing both digits, such
                        // as "12", selects account two; with neither digit, user id 0 and an empty
                        // domain are used.
                        if (accountNumber.contains("1")) {
                            myAccUserId = accOneUserId;
                            myAccDomain =  RegistrationService.accountOneDomain;
                        }
                        if (accountNumber.contains("2")) {
                            myAccUserId = accTwoUserId;
                            myAccDomain =  RegistrationService.accountTwoDomain;
                        }

                        // A bare target gets "sip:" in front and the account's domain after "@":
                        // "1002" becomes "sip:1002@" followed by that domain, while a full
                        // "sip:user@host" is kept as it is.
                        String findDomain = String.valueOf(mDialedField.getText());
                        if(!findDomain.contains("sip:")) {
                            findDomain = "sip:" + findDomain;
                        }
                        if(!findDomain.contains("@")) {
                            findDomain = findDomain + "@" + myAccDomain;
                        }

                        try {
                            RegistrationService.abtoPhone.sendTextMessage(myAccUserId, String.valueOf(mTextField.getText()), findDomain);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        myBuilder.cancel();
                    }

                });
                Button neutralButton = myBuilder.getButton(AlertDialog.BUTTON_NEGATIVE);
                neutralButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        myBuilder.cancel();

                    }

                });

            }

        });

        myBuilder.show();
    }

    /**
     * Billing listener for purchase results. A successful result with purchases schedules a
     * relaunch 1 s later and exits the process, so the new start re-reads the purchase history and
     * applies the purchased state.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {

                // schedule a relaunch of the app and exit
                Intent mStartActivity = new Intent(mContext, SipPhone.class);
                mStartActivity.setAction(Intent.ACTION_MAIN);
                mStartActivity.addCategory(Intent.CATEGORY_LAUNCHER);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK);

                int mPendingIntentId = 123456;
                PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, mPendingIntentId, mStartActivity,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                // System.exit ends the process during the first pass of the loop, so later
                // purchases in the list are not visited.
                myService.stopSelf();
                System.exit(0);

            }
        }

    }

    /**
     * On binding, keeps the registration service instance, registers this activity for its
     * callbacks, and syncs both account rows from the service's current account ids and states.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            RegistrationService.LocalBinder binder = (RegistrationService.LocalBinder) service;
            myService = binder.getServiceInstance(); // Get instance of your service!
            myService.registerClient(SipPhone.this); // Activity register in the service as client for callbacks!
            updateRegistration(RegistrationService.accIdOne, RegistrationService.getAccountState(RegistrationService.accIdOne));
            updateRegistration(RegistrationService.accIdTwo, RegistrationService.getAccountState(RegistrationService.accIdTwo));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Toast.makeText(SipPhone.this, "onServiceDisconnected called", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * On binding, keeps the call service instance and registers this activity for its call
     * callbacks.
     */
    private ServiceConnection mCallConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            CallService.LocalBinder binder = (CallService.LocalBinder) service;
            myCallService = binder.getServiceInstance(); // Get instance of your service!
            myCallService.registerClient(SipPhone.this); // Activity register in the service as client for callbacks!
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Toast.makeText(SipPhone.this, "onServiceDisconnected called", Toast.LENGTH_SHORT).show();
        }
    };

}
