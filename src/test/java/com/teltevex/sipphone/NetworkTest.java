/*
 * Fakes connectivity through Robolectric's ConnectivityManager shadow and checks how the app
 * reacts: registering again when a network comes up, hanging up a call before that, going offline
 * on mobile data when set to Wi-Fi only, offering settings when started without Wi-Fi, and binding
 * to the mobile network, then exiting for a relaunch when it is lost. Whether 101 is reachable is
 * judged from the PBX side, by whether a MESSAGE from 102 gets 200 or 404. useData writes the
 * "useData" preference before start; the tests pair 1 with Wi-Fi-only behaviour and 0 with
 * mobile-only, and the @After method clears SipPhone.useOnlyMobile between tests.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import javax.sip.message.Request;

/** Network modes and changes. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private static ConnectivityManager cm() {
        return (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void useData(int mode) {
        Host.app().getSharedPreferences("sipPhoneSettings", 0).edit().putInt("useData", mode).commit();
    }

    /** The network of this type becomes the default one, reported up to the callbacks registered for it. */
    private static Network up(int type) {
        // Both the per-type and the active network info are set, so getActiveNetwork returns this
        // network. Every registered callback then gets onAvailable called by hand, whatever
        // request it was registered with.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm()).setNetworkInfo(type, info);
        shadowOf(cm()).setActiveNetworkInfo(info);
        Network n = cm().getActiveNetwork();
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm()).getNetworkCallbacks()) {
            c.onAvailable(n);
        }
        return n;
    }

    /** Status of a MESSAGE from 102 to 101: 200 while 101 is registered at the PBX, 404 otherwise. */
    private static int reach101(FarEnd far) throws Exception {
        far.message("101", "there?");
        return far.awaitResponse(Request.MESSAGE, 0, 5000).getStatusCode();
    }

    /** A test that exits the app ends its process: the next start is a new one, without the mobile-only flag. */
    @After
    public void newProcess() {
        SipPhone.useOnlyMobile = false;
    }

    @Test
    public void networkComingUpReregisters() throws Exception {
        RegistrationTest.startWith("", "pass101");
        assertTrue(Host.waitFor(() -> RegistrationService.accountOneIsRegistered, 10000));
        try (FarEnd far = new FarEnd("102", "pass102", 5076)) {
            // the PBX loses the app's binding: another contact of 101 replaces it and leaves
            FarEnd other = new FarEnd("101", "pass101", 5077);
            assertEquals(200, other.register());
            other.close();
            // A 404 here proves the PBX no longer holds the app's binding before any network
            // change.
            assertEquals(404, reach101(far));
            RegistrationTest.wifi(true);
            up(ConnectivityManager.TYPE_WIFI);
            int status = 404;
            // Polls up to 40 times, each after 250 ms of app time, about 10 seconds in all,
            // stopping at the first 200.
            for (int i = 0; i < 40 && status != 200; i++) {
                Host.run(250);
                status = reach101(far);
            }
            assertEquals(200, status);
        }
    }

    @Test
    public void networkComingUpDuringCallHangsUpThenReregisters() throws Exception {
        SipPhone p = OutgoingCallTest.startRegistered();
        try (FarEnd far = new FarEnd("102", "pass102", 5076)) {
            assertEquals(200, far.register());
            ScreenCall s = OutgoingCallTest.dial(p, far, "102");
            assertNotNull(far.answer(5000));
            assertTrue(Host.waitFor(() -> OutgoingCallTest.status(s).matches("0:0[1-9]"), 5000));
            FarEnd other = new FarEnd("101", "pass101", 5077); // the PBX loses the app's binding
            assertEquals(200, other.register());
            other.close();
            // A mobile network coming up during a connected call must end the call before
            // registering again.
            up(ConnectivityManager.TYPE_MOBILE);
            assertTrue(Host.waitFor(s::isDestroyed, 5000));
            assertNotNull(far.awaitRequest(Request.BYE, 5000)); // the call is hung up first
            int status = 404;
            for (int i = 0; i < 40 && status != 200; i++) {
                Host.run(250);
                status = reach101(far);
            }
            assertEquals(200, status); // then registered again
        }
    }

    @Test
    public void wifiOnlyOnMobileDataGoesOffline() throws Exception {
        // Mode 1 is the Wi-Fi-only setting this test expects to go offline on mobile data.
        useData(1);
        RegistrationTest.wifi(true);
        SipPhone p = RegistrationTest.startWith("", "pass101");
        assertTrue(Host.waitFor(() -> RegistrationService.accountOneIsRegistered, 10000));
        // Wi-Fi drops and mobile becomes the default network, which the Wi-Fi-only mode must
        // refuse.
        RegistrationTest.wifi(false);
        up(ConnectivityManager.TYPE_MOBILE);
        assertTrue(Host.waitFor(() -> !RegistrationService.accountOneIsRegistered, 5000));
        assertEquals(p.getString(R.string.warning_wifi), ShadowToast.getTextOfLatestToast());
        // No account is left registered in the phone, and the screen's star icon and call button
        // follow below.
        assertTrue(RegistrationService.abtoPhone.getCurrentMultiAccountId().isEmpty());
        Host.run(100);
        assertEquals(android.R.drawable.star_big_off, RegistrationTest.star(p));
        assertFalse(p.findViewById(R.id.bottom_menu_key_call_one).isEnabled());
        String offline = "101 " + p.getString(R.string.notify_state_offline);
        // The ongoing notification shows the account followed by the offline state; the
        // notification text is the failure message.
        assertTrue(RegistrationTest.ongoing(), RegistrationTest.ongoing().contains(offline));
    }

    @Test
    public void wifiOnlyStartedWithoutWifiOffersSettings() throws Exception {
        useData(1);
        ShadowSettings.setCanDrawOverlays(true);
        SipPhone p = Host.start();
        // The warning dialog comes asynchronously after start, so it is waited for before being
        // fetched.
        assertTrue(Host.waitFor(() -> StartTest.dialog(p.getString(R.string.title_warning)) != null, 5000));
        AlertDialog warning = StartTest.dialog(p.getString(R.string.title_warning));
        assertEquals(p.getString(R.string.warning_wifi), String.valueOf(shadowOf(warning).getMessage()));
        assertEquals(p.getString(R.string.settings_title), warning.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof SettingsView);
        // Four more seconds of app time pass, so a delayed start of RegistrationService would have
        // shown up.
        Host.run(4000);
        assertNull(Host.service(RegistrationService.class)); // not started without Wi-Fi
    }

    @Test
    public void mobileOnlyBindsToMobileAndRelaunchesWhenLost() throws Exception {
        useData(0);
        RegistrationTest.startWith("", "pass101");
        boolean asked = false; // the app's own request for the mobile network
        // The app's own network request is recognized by a callback class nested in SipPhone,
        // whose name begins with SipPhone's name and "$".
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm()).getNetworkCallbacks()) {
            asked |= c.getClass().getName().startsWith(SipPhone.class.getName() + "$");
        }
        assertTrue(asked);
        Network mobile = up(ConnectivityManager.TYPE_MOBILE);
        // The whole process must be bound to the mobile network once it becomes available.
        assertEquals(mobile, cm().getBoundNetworkForProcess());
        assertTrue(SipPhone.connectedToCellular);
        assertTrue(Host.waitFor(() -> RegistrationService.accountOneIsRegistered, 10000));

        // Inside the trap, the app's System.exit call surfaces as a SecurityException, caught
        // below, and is counted in trap.exits.
        try (ExitTest.ExitTrap trap = new ExitTest.ExitTrap()) {
            long before = System.currentTimeMillis();
            try {
                for (ConnectivityManager.NetworkCallback c : shadowOf(cm()).getNetworkCallbacks()) {
                    c.onLost(mobile);
                }
            } catch (SecurityException exit) {
                // System.exit(0): the app ends for its relaunch
            }
            assertEquals(1, trap.exits.get());
            assertFalse(SipPhone.connectedToCellular);
            // The first scheduled alarm is the relaunch; its trigger time must lie about one
            // second after the loss, bounded by the time before the loss plus 1000 ms and the time
            // now plus 1000 ms.
            ShadowAlarmManager.ScheduledAlarm relaunch = ExitTest.alarms().get(0);
            assertTrue(relaunch.triggerAtTime >= before + 1000 && relaunch.triggerAtTime <= System.currentTimeMillis() + 1000);
            // The alarm's PendingIntent starts the SipPhone activity again.
            assertTrue(shadowOf(relaunch.operation).isActivity());
            assertEquals(SipPhone.class.getName(),
                    shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
            // RegistrationService must have stopped itself before the exit.
            assertTrue(shadowOf(Host.service(RegistrationService.class)).isStoppedBySelf());
        }
    }
}
