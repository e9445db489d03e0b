/*
 * Drives the app under Robolectric against a PBX, with FarEnd objects acting as other SIP phones
 * that register, call 101 and read the responses the app sends back. The helpers read text and
 * button visibility on the call screen, find the ringing notification by the "call_id" extra of
 * its content intent, and take started activities from the shadow application's queue before they
 * are launched. The tests cover answering, rejecting, a second call refused with 486 while one is
 * connected, a call ringing with the screen off and then cancelled, caller name and number parsing
 * in both RegistrationService and IncomingCallService, and stopping IncomingCallService with the
 * "terminate" extra.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import javax.sip.message.Request;
import javax.sip.message.Response;

/** Incoming call, IncomingCallService, and the caller name and number parsing. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(ScreenCall s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(ScreenCall s, int id) {
        return s.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification that opens the ringing call screen, or null. */
    private static Notification incomingNotification() {
        // Notifications without a content intent are skipped, and the first one whose saved intent
        // carries a "call_id" extra is returned.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if (n.contentIntent != null && shadowOf(n.contentIntent).getSavedIntent().hasExtra("call_id")) {
                return n;
            }
        }
        return null;
    }

    /** The next activity the app starts, taken before the host launches it (the system did not show it). */
    private static Intent startedNotShown() throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper each round so posted work runs.
        // getNextStartedActivity takes the intent off the queue, so a later call sees the next
        // activity, and null comes back on timeout.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(Host.app()).getNextStartedActivity();
            if (i != null) {
                return i;
            }
        }
        return null;
    }

    /**
     * Dials 109, which no one has registered: the PBX's 404 ends the call before its screen is up,
     * so the screen stays "Calling" until Hang up closes it. heard: the screen of an earlier call
     * heard the 404, which ends the call in progress at once.
     */
    private static void hangUpCallToNoOne(SipPhone p, boolean heard) throws Exception {
        OutgoingCallTest.type(p, "109");
        p.findViewById(R.id.bottom_menu_key_call_one).performClick();
        // The call id is read right after dialling; the empty loop then waits up to 10 seconds for
        // the phone to report that call inactive, which is the 404 ending it.
        int id = Host.service(RegistrationService.class).nCallId;
        for (long end = System.currentTimeMillis() + 10000; RegistrationService.abtoPhone.isActiveCall(id)
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
        }
        ScreenCall s = OutgoingCallTest.screen();
        assertEquals(p.getString(R.string.call_state_calling), OutgoingCallTest.status(s));
        // With heard set, nCallId is expected back at 0; otherwise it still holds the id of the
        // dialled call.
        assertEquals(heard ? 0 : id, Host.service(RegistrationService.class).nCallId);
        s.findViewById(R.id.bottom_menu_key_call_hang_up).performClick();
        // Closing the screen must also bring SipPhone back to the front, within 5 seconds.
        assertTrue(Host.waitFor(() -> s.isDestroyed() && Host.front() == p, 5000));
    }

    @Test
    public void ringsWithCaller_answerConnects_incomingEntry_alsoAfterCallToNoOne() throws Exception {
        SipPhone p = OutgoingCallTest.startRegistered();
        try (FarEnd far = new FarEnd("102", "pass102", 5072)) {
            assertEquals(200, far.register());
            // A call to no one comes first, so the incoming call arrives after an outgoing call
            // screen has already been opened and closed.
            hangUpCallToNoOne(p, false);
            far.call("101");
            ScreenCall s = OutgoingCallTest.screen();
            assertEquals(p.getString(R.string.call_state_ringing), OutgoingCallTest.status(s));
            assertEquals("102", text(s, R.id.call_view_name));
            assertEquals("102", text(s, R.id.call_view_number));
            assertEquals("101", text(s, R.id.call_view_account));
            // While ringing, answer, reject and deflect are shown and hang up and mute are hidden;
            // after answering, the checks below expect the reverse.
            assertTrue(shown(s, R.id.bottom_menu_key_call_end) && shown(s, R.id.bottom_menu_key_call_reject)
                    && shown(s, R.id.bottom_menu_key_call_deflect));
            assertFalse(shown(s, R.id.bottom_menu_key_call_hang_up) || shown(s, R.id.bottom_menu_key_call_mute));
            assertNotNull(far.awaitResponse(Request.INVITE, Response.RINGING, 5000));
            // The same 1.7 seconds of app time is what lets the ringing notification appear in
            // screenOffNotifies_callerGivesUp_missedNotificationOpensRecents, so finding none here
            // means none was posted.
            Host.run(1700);
            assertNull(incomingNotification()); // the call screen is in front

            s.findViewById(R.id.bottom_menu_key_call_end).performClick();
            assertNotNull(far.awaitResponse(Request.INVITE, Response.OK, 5000));
            // The pattern accepts "0:01" to "0:09" but not "0:00", so the clock has counted at
            // least one second of the connected call.
            assertTrue(Host.waitFor(() -> OutgoingCallTest.status(s).matches("0:0[1-9]"), 5000));
            assertTrue(shown(s, R.id.bottom_menu_key_call_hang_up) && shown(s, R.id.bottom_menu_key_call_mute));
            assertFalse(shown(s, R.id.bottom_menu_key_call_end) || shown(s, R.id.bottom_menu_key_call_reject));

            far.hangUp();
            assertTrue(Host.waitFor(s::isDestroyed, 5000));
            // The recent entry reads name, number, direction and account.
            assertEquals("[102, 102, incoming, 101]", java.util.Arrays.toString(OutgoingCallTest.latestRecent()));

            // This time the expected nCallId after the 404 is 0, the heard case of the helper.
            hangUpCallToNoOne(p, true);
            far.call("101");
            ScreenCall again = OutgoingCallTest.screen();
            assertEquals(p.getString(R.string.call_state_ringing), OutgoingCallTest.status(again));
            again.findViewById(R.id.bottom_menu_key_call_reject).performClick();
            // Status 0 is passed instead of a fixed code, so whichever response arrives is
            // returned and its code checked to be 603 Decline.
            assertEquals(Response.DECLINE, far.awaitResponse(Request.INVITE, 0, 5000).getStatusCode());
        }
    }

    @Test
    public void secondCallDuringCallIsRefused_firstGoesOnAndHangsUp() throws Exception {
        SipPhone p = OutgoingCallTest.startRegistered();
        try (FarEnd a = new FarEnd("102", "pass102", 5072); FarEnd b = new FarEnd("103", "pass103", 5074)) {
            assertEquals(200, a.register());
            assertEquals(200, b.register());
            // The first connected call here is an outgoing one from 101 to 102.
            ScreenCall s = InCallTest.connected(p, a); // an outgoing call
            refusedWhileCallGoesOn(b, s);
            s.findViewById(R.id.bottom_menu_key_call_hang_up).performClick();
            assertNotNull(a.awaitRequest(Request.BYE, 5000));
            assertTrue(Host.waitFor(() -> s.isDestroyed() && Host.front() == p, 5000));

            b.call("101"); // no call now: it rings, and answered, it is the call in progress
            ScreenCall in = OutgoingCallTest.screen();
            in.findViewById(R.id.bottom_menu_key_call_end).performClick();
            assertTrue(Host.waitFor(() -> OutgoingCallTest.status(in).matches("0:0[1-9]"), 5000));
            // The roles are now swapped: the incoming call from 103 is in progress and 102's new
            // call is the one refused.
            refusedWhileCallGoesOn(a, in);
            in.findViewById(R.id.bottom_menu_key_call_hang_up).performClick();
            assertNotNull(b.awaitRequest(Request.BYE, 5000));
        }
    }

    /** The far end calls 101 during the connected call of the screen: 486, and the call goes on in front. */
    private static void refusedWhileCallGoesOn(FarEnd far, ScreenCall s) throws Exception {
        far.call("101");
        Response[] refused = new Response[1];
        // awaitResponse is polled with a zero timeout inside Host.waitFor, and its result is kept
        // in a one-element array because the lambda can only capture effectively final locals. An
        // interruption is rethrown unchecked because the lambda cannot throw a checked exception.
        assertTrue(Host.waitFor(() -> { // the app runs while the far end waits for its answer
            try {
                refused[0] = far.awaitResponse(Request.INVITE, 0, 0);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return refused[0] != null;
        }, 5000));
        // 486 Busy Here is the refusal for a call arriving during another call.
        assertEquals(Response.BUSY_HERE, refused[0].getStatusCode());
        // For example a clock of "0:05" gives start 5, and the wait then needs "0:08" or later
        // within 10 seconds.
        int start = seconds(OutgoingCallTest.status(s));
        assertTrue(Host.waitFor(() -> seconds(OutgoingCallTest.status(s)) >= start + 3, 10000)); // the clock runs on
        assertTrue(Host.front() == s);
    }

    /** The seconds of a call clock "m:ss"; -1 for other text. */
    private static int seconds(String clock) {
        // "1:07" gives 1 * 60 + 7 = 67 and "12:30" gives 750; text such as "Calling", or a clock
        // with one digit after the colon, gives -1.
        return clock.matches("\\d+:\\d\\d") ? Integer.parseInt(clock.replaceAll(":.*", "")) * 60
                + Integer.parseInt(clock.replaceAll(".*:", "")) : -1;
    }

    @Test
    public void rejectEndsCallAsMissed() throws Exception {
        OutgoingCallTest.startRegistered();
        try (FarEnd far = new FarEnd("102", "pass102", 5072)) {
            assertEquals(200, far.register());
            far.call("101");
            ScreenCall s = OutgoingCallTest.screen();
            s.findViewById(R.id.bottom_menu_key_call_reject).performClick();
            assertEquals(Response.DECLINE, far.awaitResponse(Request.INVITE, 0, 5000).getStatusCode());
            assertTrue(Host.waitFor(s::isDestroyed, 5000));
            // Index 2 of the recent entry is the direction, so a rejected call is recorded as
            // missed rather than incoming.
            assertEquals("missed", OutgoingCallTest.latestRecent()[2]);
        }
    }

    @Test
    public void screenOffNotifies_callerGivesUp_missedNotificationOpensRecents() throws Exception {
        SipPhone p = OutgoingCallTest.startRegistered();
        // With the screen reported off, the app must post the ringing notification and take a wake
        // lock instead of only showing the call screen.
        shadowOf((PowerManager) p.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        try (FarEnd far = new FarEnd("102", "pass102", 5072)) {
            assertEquals(200, far.register());
            far.call("101");
            // The ScreenCall intent is taken off the queue and never launched, so the app sees its
            // call screen as not shown.
            Intent screen = startedNotShown();
            assertEquals(ScreenCall.class.getName(), screen.getComponent().getClassName());
            Host.run(1700);
            Notification incoming = incomingNotification();
            assertNotNull(incoming);
            assertEquals(p.getString(R.string.notify_state_call_incoming),
                    incoming.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // the screen is woken

            incoming.contentIntent.send(); // tapped: the call screen rings
            ScreenCall s = OutgoingCallTest.screen();
            assertEquals(p.getString(R.string.call_state_ringing), OutgoingCallTest.status(s));

            // The caller gives up while the call still rings, so the call ends unanswered, is
            // recorded as missed and gets its own notification.
            far.cancel();
            assertTrue(Host.waitFor(s::isDestroyed, 5000));
            assertEquals("[102, 102, missed, 101]", java.util.Arrays.toString(OutgoingCallTest.latestRecent()));
            Notification missed = shadowOf(notifications()).getNotification(ScreenCall.NOTIFICATION_ID_MISSED_CALL);
            assertEquals(p.getString(R.string.notify_state_call_missed),
                    missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Sending the missed-call notification's intent must lead SipPhone to show the recents
            // list in its fragment place.
            missed.contentIntent.send();
            assertTrue(Host.waitFor(() -> p.getSupportFragmentManager().findFragmentById(R.id.fragment_place)
                    instanceof RecentsListViewFragment, 5000));
        }
    }

    /** The incoming call screen the app just started, as "name/number/caller id" (not launched). */
    private static String opened() {
        // Takes the started intent off the queue, so each call consumes one incoming screen; a
        // missing extra would show as "null" in the result.
        Intent i = shadowOf(Host.app()).getNextStartedActivity();
        assertTrue(i.getBooleanExtra("is_incoming", false));
        return i.getStringExtra("contactName") + "/" + i.getStringExtra("dialedNumber") + "/" + i.getStringExtra("caller_id");
    }

    @Test
    public void callerNameAndNumberParsing() throws Exception {
        SipPhone p = OutgoingCallTest.startRegistered();
        // 1002 has a contact entry and 1005 has none, which the cases below rely on.
        assertEquals("Nikos Georgiou", SipPhone.getContactName(p, "1002"));
        assertNull(SipPhone.getContactName(p, "1005"));
        // The service is started directly and waited for, since the cases call its OnIncomingCall
        // themselves.
        Host.app().startService(new Intent(Host.app(), IncomingCallService.class));
        assertTrue(Host.waitFor(() -> Host.service(IncomingCallService.class) != null, 5000));
        // caller; RegistrationService (SipPhone.haveIncomingCall): the quoted name, else the user, and the
        // user as number, the account as caller id; IncomingCallService: the quoted name, the user
        // as number and as caller id. A contact's name wins.
        String[][] cases = {
                {"\"Front Desk\" <sip:1005@pbx>", "Front Desk/1005/101", "Front Desk/1005/1005"},
                {"\"1002\" <sip:1002@pbx>", "Nikos Georgiou/1002/101", "Nikos Georgiou/1002/1002"},
                {"<sip:1005@pbx>", "1005/1005/101", "/1005/1005"}};
        for (String[] c : cases) {
            // Without the reset, a call id left by the previous case would make the next one look
            // like a call arriving during a call.
            Host.service(RegistrationService.class).nCallId = 0; // no call in progress
            Host.service(RegistrationService.class).OnIncomingCall(90, c[0], RegistrationService.accIdOne);
            assertEquals(c[1], opened());
            // In the third case IncomingCallService gives an empty name, where RegistrationService
            // falls back to the user part of the address.
            Host.service(IncomingCallService.class).OnIncomingCall(91, c[0], RegistrationService.accIdOne);
            assertEquals(c[2], opened());
        }
    }

    @Test
    public void incomingCallServiceOpensIncomingScreen_terminateStops() throws Exception {
        OutgoingCallTest.startRegistered();
        Host.app().startService(new Intent(Host.app(), IncomingCallService.class));
        assertTrue(Host.waitFor(() -> Host.service(IncomingCallService.class) != null, 5000));
        // The reference is kept so the service's stopped state can still be checked after the call
        // ends.
        IncomingCallService ics = Host.service(IncomingCallService.class);
        try (FarEnd far = new FarEnd("102", "pass102", 5072)) {
            assertEquals(200, far.register());
            far.call("101");
            ScreenCall s = OutgoingCallTest.screen();
            Intent i = s.getIntent();
            assertTrue(i.getBooleanExtra("is_incoming", false));
            // The remote contact carries the far end's user and its loopback address.
            assertEquals("<sip:102@127.0.0.1>", i.getStringExtra("remote_contact"));
            assertEquals("102", i.getStringExtra("caller_id"));
            assertEquals("102", i.getStringExtra("dialedNumber"));
            assertEquals(s.getString(R.string.call_state_ringing), OutgoingCallTest.status(s));
            assertTrue(shown(s, R.id.bottom_menu_key_call_end));
            s.findViewById(R.id.bottom_menu_key_call_reject).performClick();
            assertNotNull(far.awaitResponse(Request.INVITE, 0, 5000));
            assertTrue(Host.waitFor(s::isDestroyed, 5000));
        }
        // Rejecting a call must not stop the service; only the "terminate" extra below makes it
        // stop itself.
        assertFalse(shadowOf(ics).isStoppedBySelf());
        Host.app().startService(new Intent(Host.app(), IncomingCallService.class).putExtra("terminate", true));
        assertTrue(Host.waitFor(() -> shadowOf(ics).isStoppedBySelf(), 5000));
    }
}
