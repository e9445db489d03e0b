/*
 * Drives the dial pad and the call screen of a started, registered app against a FarEnd registered
 * as 102, which rings, answers, reports busy or hangs up when the test asks it to. Every test
 * follows the same path. It writes an account row, starts the app and waits for the services and
 * the registration. It then types digits through the keypad views, presses account one's call
 * button, waits for ScreenCall and checks the INVITE's To URI. Results are read from the status
 * text, from the newest recents row, and from RegistrationService's static flags, which the trial
 * test also sets directly.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.ToneGenerator;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import javax.sip.header.ToHeader;
import javax.sip.message.Request;

/** Outgoing call from the dial pad, and the trial limit of a connected call. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    /** Starts the app with account 101 (slot 1) at kamailio and waits until it is registered. */
    static SipPhone startRegistered() throws Exception {
        // The display-over permission is granted before start, because without it the app stops at
        // the display-over warning that StartTest checks.
        ShadowSettings.setCanDrawOverlays(true);
        new DBAccountHelper(Host.app()).newAccount("1", "127.0.0.1", "", "5060", "101", "101", "pass101");
        SipPhone p = Host.start();
        StartTest.waitForServices(p); // the flags below are static: a new service clears them
        // Both conditions are needed: the static flag says the account registered, and the enabled
        // call button is what dial clicks next.
        assertTrue(Host.waitFor(() -> RegistrationService.accountOneIsRegistered
                && p.findViewById(R.id.bottom_menu_key_call_one).isEnabled(), 20000));
        return p;
    }

    /** The call screen once it is in front. */
    static ScreenCall screen() {
        // Waits up to 10 s for ScreenCall to be the front activity, then casts it; the cast only
        // runs after the assert has passed.
        assertTrue(Host.waitFor(() -> Host.front() instanceof ScreenCall, 10000));
        return (ScreenCall) Host.front();
    }

    /**
     * Reads the call screen's status line: the call state string while calling or busy, and an
     * m:ss clock once connected, which the tests match as "0:0[2-9]" or "0:3[3-9]".
     */
    static String status(ScreenCall s) {
        return ((TextView) s.findViewById(R.id.status)).getText().toString();
    }

    static void type(SipPhone p, String keys) {
        // Clicks one key view per character, in order.
        for (char c : keys.toCharArray()) {
            // '*' and '#' map to fixed ids, and any other character is looked up as the resource
            // "t9_key_" plus that character, so "102" clicks t9_key_1, t9_key_0 and t9_key_2; only
            // digits, '*' and '#' have key views here.
            int id = c == '*' ? R.id.t9_key_star : c == '#' ? R.id.t9_key_hash
                    : p.getResources().getIdentifier("t9_key_" + c, "id", p.getPackageName());
            p.findViewById(id).performClick();
        }
    }

    /** Dials the number with account 1's call button; returns the call screen after FarEnd got the INVITE to number@server. */
    static ScreenCall dial(SipPhone p, FarEnd far, String number) throws Exception {
        // The digits must be in the dial field before the call button is pressed, because the call
        // button dials whatever the field holds.
        type(p, number);
        p.findViewById(R.id.bottom_menu_key_call_one).performClick();
        ScreenCall s = screen();
        // The INVITE is awaited only after the screen is in front; awaitRequest gets up to 5000
        // ms.
        Request invite = far.awaitRequest(Request.INVITE, 5000);
        assertEquals("sip:" + number + "@127.0.0.1:5060",
                ((ToHeader) invite.getHeader(ToHeader.NAME)).getAddress().getURI().toString());
        return s;
    }

    /** The latest recents entry: {name, number, state, account}. */
    static String[] latestRecent() {
        // Takes the last id from getAllRecents as the newest entry and returns null when the table
        // is empty.
        DBHelper db = new DBHelper(Host.app());
        int[] ids = db.getAllRecents();
        String[] r = ids.length == 0 ? null : db.getRecentsData(ids[ids.length - 1]);
        db.close();
        // Picks data columns 1, 2, 3 and 5, giving name, number, state and account; with no
        // matching contact the name equals the number, as in "[102, 102, outgoing, 101]".
        return r == null ? null : new String[] {r[1], r[2], r[3], r[5]};
    }

    @Test
    public void dialPadCallsRingsConnectsAndEndsWhenFarEndHangsUp() throws Exception {
        SipPhone p = startRegistered();
        try (FarEnd far = new FarEnd("102", "pass102", 5072)) {
            assertEquals(200, far.register());
            EditText field = p.findViewById(R.id.dial_field);
            // The tone log is cleared so that only the four keys typed next are counted.
            ShadowToneGenerator.reset();
            type(p, "1*#2");
            assertEquals("1*#2", field.getText().toString());
            assertEquals(4, ShadowToneGenerator.getPlayedTones().size());
            // Index 1 is the second key, '*', which must play the DTMF star tone.
            assertEquals(ToneGenerator.TONE_DTMF_S, ShadowToneGenerator.getPlayedTones().get(1).type());
            // Backspace drops only the last character ("1*#2" becomes "1*#"), and clear empties
            // the field.
            p.findViewById(R.id.t9_key_backspace).performClick();
            assertEquals("1*#", field.getText().toString());
            p.findViewById(R.id.t9_key_clear).performClick();
            assertEquals("", field.getText().toString());

            // empty field: nothing happens
            p.findViewById(R.id.bottom_menu_key_call_one).performClick();
            // Runs the looper for 500 ms so that a call screen started by mistake would have time
            // to come to the front; the empty recents table shows that no entry was written
            // either.
            Host.run(500);
            assertTrue(Host.front() instanceof SipPhone);
            assertNull(latestRecent());

            ScreenCall s = dial(p, far, "102");
            // Dialling clears the dial field, and the call is logged as outgoing on account 101 at
            // once, before any answer.
            assertEquals("", field.getText().toString());
            assertEquals("[102, 102, outgoing, 101]", java.util.Arrays.toString(latestRecent()));
            assertEquals(p.getString(R.string.call_state_calling), status(s));
            // The far end rings and then answers; once connected the status switches from the
            // calling text to a clock, which must reach 2 to 9 seconds within 5 s.
            far.ring();
            assertNotNull(far.answer(5000));
            assertTrue(Host.waitFor(() -> status(s).matches("0:0[2-9]"), 5000)); // the clock runs
            // Hold becomes enabled only after the call has connected.
            assertTrue(s.findViewById(R.id.bottom_menu_key_call_hold).isEnabled());

            // A remote hang-up must destroy the call screen and bring SipPhone back to the front
            // within 5 s.
            far.hangUp();
            assertTrue(Host.waitFor(() -> s.isDestroyed() && Host.front() == p, 5000));
            assertEquals("outgoing", latestRecent()[2]); // an answered outgoing call adds no entry
        }
    }

    @Test
    public void farEndBusyShowsBusyClosesAndAddsBusyEntry_withoutKeyTones() throws Exception {
        // and a prefix that is no pattern: taken off the number as typed, to look up the contact
        Host.app().getSharedPreferences("sipPhoneSettings", 0).edit().putBoolean("touchTone", false)
                .putString("prefix", "+").commit();
        // The preferences above are committed before start so the started app reads touchTone off
        // and prefix "+".
        SipPhone p = startRegistered();
        try (FarEnd far = new FarEnd("102", "pass102", 5072)) {
            assertEquals(200, far.register());
            ShadowToneGenerator.reset();
            ScreenCall s = dial(p, far, "102");
            // With touchTone false, typing "102" plays no tone at all.
            assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
            far.busy();
            // The busy text is shown first, and the screen is not finishing at that moment; it
            // then closes by itself within 5 s.
            assertTrue(Host.waitFor(() -> p.getString(R.string.call_state_busy).equals(status(s)), 5000));
            assertFalse(s.isFinishing());
            assertTrue(Host.waitFor(() -> s.isDestroyed(), 5000));
            assertEquals("busy", latestRecent()[2]);
            // The busy entry keeps the number exactly as typed, "102".
            assertEquals("102", latestRecent()[1]);
        }
    }

    @Test
    public void trialCutsConnectedCallAfter30sUnlessPurchased() throws Exception {
        SipPhone p = startRegistered();
        assertTrue(RegistrationService.blockCall); // no store: billing answered unpaid
        assertFalse(RegistrationService.isPurchasedFromSipPhone);
        try (FarEnd far = new FarEnd("102", "pass102", 5072)) {
            assertEquals(200, far.register());
            RegistrationService.isPurchasedFromSipPhone = true; // only this test may set it
            ScreenCall s = dial(p, far, "102");
            assertNotNull(far.answer(5000));
            String warning = p.getString(R.string.warning_non_teltevex);
            // With the purchased flag set, the clock may pass 30 s (it is waited on up to 0:33 to
            // 0:39, over at most 40 s); no warning toast and no BYE may appear, and awaitRequest
            // with 0 ms only looks at what has already arrived.
            assertTrue(Host.waitFor(() -> status(s).matches("0:3[3-9]"), 40000));
            assertFalse(warning.equals(ShadowToast.getTextOfLatestToast()));
            assertNull(far.awaitRequest(Request.BYE, 0));

            RegistrationService.isPurchasedFromSipPhone = false; // not purchased: the next tick cuts
            // Clearing the flag must end the call within 6 s; the warning toast appears and the
            // far end receives a BYE within 1 s.
            assertTrue(Host.waitFor(() -> s.isDestroyed(), 6000));
            assertEquals(warning, ShadowToast.getTextOfLatestToast());
            assertNotNull(far.awaitRequest(Request.BYE, 1000));

            // cut once: a call dialled at once is not cut, and no call was missed
            ScreenCall next = dial(p, far, "102");
            // The second call is left for 4 s: it stays up, no CANCEL was sent, and no missed-call
            // notification was posted.
            Host.run(4000);
            assertFalse(next.isDestroyed());
            assertNull(far.awaitRequest(Request.CANCEL, 0));
            assertNull(shadowOf((NotificationManager) p.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(ScreenCall.NOTIFICATION_ID_MISSED_CALL));
        }
    }
}
