/*
 * Starts the app with account 101 in slot one and follows its registration through
 * RegistrationService's static fields, account one's star, the call button, the ongoing
 * notification and the failure toasts. The retry state lives in the private static fields
 * retryAfterMillis and retryRegistrationHandler, which are read or set through ReflectionHelpers,
 * so renaming them breaks these tests at run time rather than at compile time. Wi-Fi state is set
 * on the shadow ConnectivityManager before start, and with it connected the LAN server is tried
 * before the server address.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Registration, with its rules: the doubling retry backoff and the LAN-then-server fallback. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** Account 101 in slot one with this LAN server and password; the app started, its services up. */
    static SipPhone startWith(String lan, String password) throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        new DBAccountHelper(Host.app()).newAccount("1", "127.0.0.1", lan, "5060", "101", "101", password);
        SipPhone p = Host.start();
        StartTest.waitForServices(p);
        return p;
    }

    /** The drawable resource shown by account one's star. */
    static int star(SipPhone p) {
        ImageView v = p.findViewById(R.id.statusOneImage);
        // Returns 0 when no drawable is set, so a comparison fails instead of throwing.
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** The text of the ongoing registration notification. */
    static String ongoing() {
        Notification n = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(RegistrationService.NOTIFICATION_ID);
        // Returns "" when the notification is not posted yet, so the contains check fails with a
        // message rather than a NullPointerException.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static void wifi(boolean connected) {
        // Marks TYPE_WIFI as available and either connected or disconnected; both the detailed
        // state and the state follow the flag.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected
                        ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void registeredAccountShowsStarGreenCallButtonAndOnline() throws Exception {
        SipPhone p = startWith("", "pass101");
        assertTrue(Host.waitFor(() -> RegistrationService.accountOneIsRegistered, 10000));
        // Runs the looper for 100 ms after the flag is set so the star and the button have been
        // updated on screen.
        Host.run(100);
        assertEquals(android.R.drawable.star_big_on, star(p));
        FloatingActionButton call = p.findViewById(R.id.bottom_menu_key_call_one);
        assertEquals(View.VISIBLE, call.getVisibility());
        assertTrue(call.isEnabled());
        assertEquals(p.getColor(android.R.color.holo_green_light), call.getBackgroundTintList().getDefaultColor());
        // The notification text is also the assert message, so a failure shows what the text was.
        assertTrue(ongoing(), ongoing().contains("101 " + p.getString(R.string.notify_state_online)));
    }

    @Test
    public void wrongPasswordFailsAndRetriesWithDoublingBackoff() throws Exception {
        SipPhone p = startWith("", "wrong");
        // each failure doubles the delay handed to the retry timer, and the retry comes
        for (int delay = 5000; delay <= 20000; delay *= 2) {
            // Each pass waits up to 30 s for one more failure; the retry delays before these
            // failures are 0, 5000 and 10000 ms, so the loop ends with retryAfterMillis at 20000.
            nextFailure(30000);
            assertEquals(delay, retryAfter());
        }
        assertFalse(RegistrationService.accountOneIsRegistered);
        assertEquals(android.R.drawable.star_big_off, star(p));
        assertFalse(p.findViewById(R.id.bottom_menu_key_call_one).isEnabled());

        // the doubling stops at 150000 ms
        ReflectionHelpers.setStaticField(RegistrationService.class, "retryAfterMillis", 80000);
        RegistrationService.registerNow(RegistrationService.accIdOne, RegistrationService.accIdTwo);
        nextFailure(10000);
        assertEquals(RegistrationService.RETRY_TIMER_MAX, retryAfter());
        // A second attempt at the cap must leave the delay at the cap, not double it.
        RegistrationService.registerNow(RegistrationService.accIdOne, RegistrationService.accIdTwo);
        nextFailure(10000);
        assertEquals(RegistrationService.RETRY_TIMER_MAX, retryAfter());
    }

    @Test
    public void bothSlotsFailingKeepOneRetryPending() throws Exception {
        // Slot two also fails, with account 102; its row is written before startWith starts the
        // app.
        new DBAccountHelper(Host.app()).newAccount("2", "127.0.0.1", "", "5060", "102", "102", "wrong");
        startWith("", "wrong");
        assertTrue(Host.waitFor(() -> failed("101") && failed("102"), 30000));
        // Even though both accounts failed, exactly one retry is queued on
        // retryRegistrationHandler.
        assertEquals(1, Host.queued(ReflectionHelpers.getStaticField(RegistrationService.class,
                "retryRegistrationHandler"), null));
    }

    private static int retryAfter() {
        return ReflectionHelpers.getStaticField(RegistrationService.class, "retryAfterMillis");
    }

    private static boolean failed(String account) {
        // A wrong password may be reported as 403 or as 401, so both codes count.
        return ShadowToast.showedToast("Registration Failure: " + account + " : 403")
                || ShadowToast.showedToast("Registration Failure: " + account + " : 401");
    }

    /** Waits for the next registration failure toast of account 101. */
    private static void nextFailure(long ms) {
        // The count is taken first so that only a toast shown after this call is accepted, and
        // that toast must be a failure for 101.
        int before = ShadowToast.shownToastCount();
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > before, ms));
        String text = ShadowToast.getTextOfLatestToast();
        assertTrue(text, text.equals("Registration Failure: 101 : 403") || text.equals("Registration Failure: 101 : 401"));
    }

    @Test
    public void onWifiLanServerFirstThenServerUrl() throws Exception {
        // Wi-Fi must be connected before start, since that is what makes the LAN server be tried
        // first.
        wifi(true);
        // a LAN server that does not answer
        SipPhone p = startWith("127.0.0.2", "pass101");
        // accIdOne is -1 until the account has been added to the SIP stack; only then can its
        // configuration be read.
        assertTrue(Host.waitFor(() -> RegistrationService.accIdOne != -1, 5000));
        assertEquals("127.0.0.2:5060", RegistrationService.abtoPhone.getConfig()
                .getAccount(RegistrationService.accIdOne).getSipDomain());
        // Up to 60 s are allowed for the LAN attempt to fail and the fallback to register; the
        // latest toast is the LAN failure, and the domain is now the server with its port.
        assertTrue(Host.waitFor(() -> RegistrationService.accountOneIsRegistered, 60000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Registration Failure: 101 : "));
        assertEquals("127.0.0.1:5060", RegistrationService.abtoPhone.getConfig()
                .getAccount(RegistrationService.accIdOne).getSipDomain());
        Host.run(100);
        assertEquals(android.R.drawable.star_big_on, star(p));
    }
}
