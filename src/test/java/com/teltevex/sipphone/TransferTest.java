/*
 * Robolectric tests that drive the phone's call screens by clicking their buttons, while two
 * FarEnd peers registered from UDP ports 5072 and 5074 dial, answer, hang up and hand back the SIP
 * requests the phone sends them. Each test starts a registered phone and opens both peers in
 * try-with-resources, so they close even when an assertion fails. The tests then assert on label
 * texts, dialog buttons, request bodies and the hold timer's queue, waiting through Host.waitFor
 * for each change. The helpers build the shared setup: heldAndSecond leaves A held with B
 * connected, keypad opens a number dialog and types into it, and referTo pulls the Refer-To header
 * out of the next REFER.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import javax.sip.message.Request;
import javax.sip.message.Response;

/** Second call, conference and transfer; A is 102, B is 103. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView; the label
     * is read as plain text.
     */
    private static String text(ScreenCall s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /** The keypad dialog opened by the button, with the number typed on its keys. */
    private static AlertDialog keypad(ScreenCall s, int button, String number) {
        s.findViewById(button).performClick();
        Host.run(100); // the dialog's show listener sets up its keys and buttons
        // The latest dialog is taken, so the button click just above must be what opened it; an
        // earlier dialog still showing would not be picked.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        for (char c : number.toCharArray()) {
            // Each digit's key is found by resource name, so "103" clicks key_1, key_0 and key_3;
            // an empty number types nothing and leaves the dialog as it opened. A character with
            // no key_ resource gives id 0 from getIdentifier, and the click then fails.
            d.findViewById(s.getResources().getIdentifier("key_" + c, "id", s.getPackageName())).performClick();
        }
        return d;
    }

    private static String referTo(FarEnd far) throws InterruptedException {
        // The wait is 10 seconds, twice the other waits; the header's text includes its name,
        // which is why callers trim it and compare against "Refer-To: <...>".
        Request refer = far.awaitRequest(Request.REFER, 10000);
        assertNotNull(refer);
        return refer.getHeader("Refer-To").toString();
    }

    /** A connected and held (the main screen in front), then B called and connected: B's call screen. */
    private static ScreenCall heldAndSecond(SipPhone p, FarEnd a, FarEnd b) throws Exception {
        ScreenCall first = InCallTest.connected(p, a);
        // Holding A brings the main screen to the front; the retrieve key appearing on it is the
        // sign the hold took effect.
        first.findViewById(R.id.bottom_menu_key_call_hold).performClick();
        assertTrue(Host.waitFor(() -> p.findViewById(R.id.bottom_menu_key_call_retrieve).isShown(), 5000));
        // A must receive its hold re-INVITE before B is dialed.
        assertNotNull(a.awaitRequest(Request.INVITE, 5000));
        ScreenCall s = OutgoingCallTest.dial(p, b, "103");
        assertNotNull(b.answer(5000));
        // The test takes the conference key becoming enabled as the sign that B's call is
        // connected next to a held one.
        assertTrue(Host.waitFor(() -> s.findViewById(R.id.bottom_menu_key_call_conference).isEnabled(), 5000));
        return s;
    }

    @Test
    public void secondCallShowsOnHold_conferenceJoinsBoth_legLeavingEndsIt_thenHoldTimesOnce() throws Exception {
        SipPhone p = OutgoingCallTest.startRegistered();
        try (FarEnd a = new FarEnd("102", "pass102", 5072); FarEnd b = new FarEnd("103", "pass103", 5074)) {
            assertEquals(200, a.register());
            assertEquals(200, b.register());
            ScreenCall s = heldAndSecond(p, a, b);
            // Both labels carry the held call after " : onHold: ": A's number 102, and account 101
            // for each call since both run on the same account.
            assertEquals("103 : onHold: 102", text(s, R.id.call_view_number));
            assertEquals("101 : onHold: 101", text(s, R.id.call_view_account));

            s.findViewById(R.id.bottom_menu_key_call_conference).performClick();
            assertTrue(FarEnd.body(a.awaitRequest(Request.INVITE, 5000)).contains("a=sendrecv")); // A taken off hold
            // Once conferenced, the name label joins the current and the other party as "103 :
            // 102".
            assertTrue(Host.waitFor(() -> text(s, R.id.call_view_name).equals("103 : 102"), 5000));
            assertEquals("103 : 102", text(s, R.id.call_view_number));

            a.hangUp(); // a leg leaves: the conference ends, B stays
            assertTrue(Host.waitFor(() -> text(s, R.id.call_view_name).equals("103"), 5000));
            assertEquals("103", text(s, R.id.call_view_number));
            assertTrue(Host.waitFor(() -> s.findViewById(R.id.bottom_menu_key_call_hold).isEnabled(), 5000));
            // A's hold time stops for good once its button is hidden
            assertTrue(Host.waitFor(() -> PhoneView.keyRetrieve.getVisibility() != View.VISIBLE, 5000));
            // No update task queued on the handler means no hold timer is left running for A.
            assertEquals(0, Host.queued(PhoneView.mHandler, PhoneView.mUpdateTimeTask));

            s.findViewById(R.id.bottom_menu_key_call_hold).performClick(); // a new hold: one timer runs its time
            assertTrue(Host.waitFor(() -> PhoneView.keyRetrieveText.getText().toString().startsWith("103 - "), 5000));
            // Exactly one queued task: the new hold's timer runs alone, and A's old timer did not
            // come back alongside it.
            assertEquals(1, Host.queued(PhoneView.mHandler, PhoneView.mUpdateTimeTask));
            p.findViewById(R.id.bottom_menu_key_call_retrieve).performClick();
            // Retrieve reopens a call screen; screen() fetches the one now in front.
            ScreenCall back = OutgoingCallTest.screen();
            back.findViewById(R.id.bottom_menu_key_call_hang_up).performClick();
            assertNotNull(b.awaitRequest(Request.BYE, 5000));
            assertTrue(Host.waitFor(back::isDestroyed, 5000));
        }
    }

    @Test
    public void heldPartyLeavingOrConferenceHungUpLeavesNoHeldCall() throws Exception {
        SipPhone p = OutgoingCallTest.startRegistered();
        try (FarEnd a = new FarEnd("102", "pass102", 5072); FarEnd b = new FarEnd("103", "pass103", 5074)) {
            assertEquals(200, a.register());
            assertEquals(200, b.register());
            ScreenCall s = heldAndSecond(p, a, b);
            a.hangUp(); // the held party leaves: transfer no longer offers it
            // With the held call gone, the conference key is disabled again.
            assertTrue(Host.waitFor(() -> !s.findViewById(R.id.bottom_menu_key_call_conference).isEnabled(), 5000));
            AlertDialog d = keypad(s, R.id.bottom_menu_key_call_blindTransfer, "");
            // With nothing held, the positive button, which transfers to the held party, is
            // hidden; cancelling closes the dialog unused.
            assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

            // Roles swap here: B is held and A is dialed as the second call.
            s.findViewById(R.id.bottom_menu_key_call_hold).performClick(); // B held, A called: a conference
            assertTrue(Host.waitFor(() -> p.findViewById(R.id.bottom_menu_key_call_retrieve).isShown(), 5000));
            ScreenCall c = OutgoingCallTest.dial(p, a, "102");
            assertNotNull(a.answer(5000));
            assertTrue(Host.waitFor(() -> c.findViewById(R.id.bottom_menu_key_call_conference).isEnabled(), 5000));
            c.findViewById(R.id.bottom_menu_key_call_conference).performClick();
            assertTrue(Host.waitFor(() -> text(c, R.id.call_view_name).equals("102 : 103"), 5000));
            c.findViewById(R.id.bottom_menu_key_call_hang_up).performClick(); // both legs end, no call held
            assertNotNull(a.awaitRequest(Request.BYE, 5000));
            assertNotNull(b.awaitRequest(Request.BYE, 5000));
            assertTrue(Host.waitFor(c::isDestroyed, 5000));
            // -1 is the value for no held call.
            assertEquals(-1, SipPhone.holdCallId);
        }
    }

    @Test
    public void attendedTransferToHeldCallSendsReferWithReplaces() throws Exception {
        SipPhone p = OutgoingCallTest.startRegistered();
        try (FarEnd a = new FarEnd("102", "pass102", 5072); FarEnd b = new FarEnd("103", "pass103", 5074)) {
            assertEquals(200, a.register());
            assertEquals(200, b.register());
            ScreenCall s = heldAndSecond(p, a, b);
            AlertDialog d = keypad(s, R.id.bottom_menu_key_call_blindTransfer, "");
            // The positive button names the held party after the transfer action's text, here " :
            // 102".
            assertEquals(s.getString(R.string.action_transfer) + " : 102",
                    d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String to = referTo(b);
            // The first argument shows the Refer-To text if the check fails; it must point at A's
            // address and carry a Replaces parameter.
            assertTrue(to, to.contains("<sip:102@127.0.0.1") && to.contains("?Replaces="));
            assertNotNull(b.awaitRequest(Request.BYE, 5000)); // then the app leaves B
            assertTrue(Host.waitFor(s::isDestroyed, 5000));
            a.hangUp(); // B calls A with Replaces: A's call with the app ends
            assertTrue(Host.waitFor(() -> SipPhone.holdCallId == -1, 5000));
        }
    }

    @Test
    public void blindTransferAndDeflectReferToTypedNumber() throws Exception {
        SipPhone p = OutgoingCallTest.startRegistered();
        try (FarEnd a = new FarEnd("102", "pass102", 5072)) {
            assertEquals(200, a.register());
            ScreenCall s = InCallTest.connected(p, a);
            AlertDialog d = keypad(s, R.id.bottom_menu_key_call_blindTransfer, "103");
            // Opening the blind-transfer keypad first puts A on hold, so A sees a sendonly
            // re-INVITE before anything is typed.
            assertTrue(FarEnd.body(a.awaitRequest(Request.INVITE, 5000)).contains("a=sendonly"));
            // The neutral button sends a blind REFER to the typed 103 rather than to a held call.
            d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertEquals("Refer-To: <sip:103@127.0.0.1:5060>", referTo(a).trim());
            a.notifyRefer(200, "OK"); // transferred: the app ends its call
            assertNotNull(a.awaitRequest(Request.BYE, 5000));
            assertTrue(Host.waitFor(s::isDestroyed, 5000));

            a.call("101");
            ScreenCall ringing = OutgoingCallTest.screen();
            // The same keypad, opened by the deflect key of the still-ringing screen.
            d = keypad(ringing, R.id.bottom_menu_key_call_deflect, "103");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Deflect answers the incoming call with 200 OK first, and only then sends the REFER
            // to the typed number.
            assertNotNull(a.awaitResponse(Request.INVITE, Response.OK, 5000));
            assertEquals("Refer-To: <sip:103@127.0.0.1:5060>", referTo(a).trim());
            a.notifyRefer(200, "OK");
            assertNotNull(a.awaitRequest(Request.BYE, 5000));
            assertTrue(Host.waitFor(ringing::isDestroyed, 5000));
        }
    }
}
