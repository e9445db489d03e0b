/*
 * Tests the call screen's controls on a call from the registered SipPhone account 101 to a FarEnd
 * registered as 102 on port 5072, reached through connected(). The first test toggles mute,
 * speaker, keypad, Bluetooth and recording. It checks drawables, AudioManager state, INFO bodies
 * and the saved WAV file, then hangs up with Back. The second test holds and retrieves, checking
 * the re-INVITE's SDP direction, the retrieve bar on SipPhone with its running time, and that a
 * held call the far end ends clears SipPhone.holdCallId. Every timed check polls through
 * Host.waitFor, which runs the main looper against real time.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import javax.sip.message.Request;

/** In-call controls, and hold and retrieve, on a call from 101 to 102. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {

    /** Calls 102 from the dial pad; FarEnd answers; returns the connected call screen. */
    static ScreenCall connected(SipPhone p, FarEnd far) throws Exception {
        ScreenCall s = OutgoingCallTest.dial(p, far, "102");
        assertNotNull(far.answer(5000));
        // An enabled hold key is taken as the sign that the call is connected, polled for up to 5
        // s.
        assertTrue(Host.waitFor(() -> s.findViewById(R.id.bottom_menu_key_call_hold).isEnabled(), 5000));
        return s;
    }

    /**
     * Gives the resource id that the ImageView's drawable was created from, read through
     * Robolectric's shadow, so toggled icons can be compared with R.drawable ids.
     */
    private static int image(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void muteSpeakerKeypadBluetoothRecord_backHangsUp() throws Exception {
        SipPhone p = OutgoingCallTest.startRegistered();
        // The headset is connected before dialing, so the call screen finds it when the call
        // starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(
                BluetoothHeadset.HEADSET, BluetoothHeadset.STATE_CONNECTED);
        AudioManager am = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
        try (FarEnd far = new FarEnd("102", "pass102", 5072)) {
            // 200 is the SIP OK answer to the far end's REGISTER.
            assertEquals(200, far.register());
            ScreenCall s = connected(p, far);

            View mute = s.findViewById(R.id.bottom_menu_key_call_mute);
            // Mute flips between the app's "on" drawable and the platform's mute icon.
            mute.performClick();
            assertEquals(R.drawable.stat_notify_call_mute_on, image(mute));
            mute.performClick();
            assertEquals(android.R.drawable.stat_notify_call_mute, image(mute));

            s.findViewById(R.id.bottom_menu_key_call_speaker).performClick();
            assertTrue(am.isSpeakerphoneOn());
            s.findViewById(R.id.bottom_menu_key_call_speaker).performClick();
            assertFalse(am.isSpeakerphoneOn());

            s.findViewById(R.id.bottom_menu_key_call_keypad).performClick();
            Host.run(100); // the dialog's show listener sets up its keys
            AlertDialog keypad = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Each key press must reach the far end as an INFO request whose body holds Signal=
            // and the key, and the requests are awaited in the order the keys were pressed.
            for (int key : new int[] {R.id.key_5, R.id.key_star, R.id.key_hash}) {
                keypad.findViewById(key).performClick();
            }
            for (String digit : new String[] {"5", "*", "#"}) {
                assertTrue(FarEnd.body(far.awaitRequest(Request.INFO, 5000)).contains("Signal=" + digit));
            }

            // a headset is connected: the Bluetooth button is enabled and audio went to it
            View bluetooth = s.findViewById(R.id.bottom_menu_key_call_bluetooth);
            assertTrue(bluetooth.isEnabled());
            // SCO is already on before any click because a headset was connected; the first click
            // turns it off and the second turns it back on.
            assertTrue(am.isBluetoothScoOn());
            bluetooth.performClick();
            assertFalse(am.isBluetoothScoOn());
            bluetooth.performClick();
            assertTrue(am.isBluetoothScoOn());

            View record = s.findViewById(R.id.bottom_menu_key_call_record);
            record.performClick();
            assertEquals(R.drawable.sym_call_record_on, image(record));
            // Recording runs for about 1.2 s of real time, so the file holds audio beyond its
            // header.
            Host.run(1200);
            record.performClick();
            // The toast is notify_record followed directly by the file path, so dropping that
            // prefix leaves the path.
            String toast = ShadowToast.getTextOfLatestToast();
            String saved = s.getString(R.string.notify_record);
            assertTrue(toast.startsWith(saved));
            File wav = new File(toast.substring(saved.length()));
            // The file must sit in a CallRecords directory inside a Teltevex directory.
            assertEquals("Teltevex/CallRecords", wav.getParentFile().getParentFile().getName() + "/"
                    + wav.getParentFile().getName());
            // The name starts with the called number and an underscore and ends in .wav; the
            // message is the name, so a failure shows it.
            assertTrue(wav.getName(), wav.getName().matches("102_\\d{4} \\w{3} \\d{2} \\d{2} \\d{2} \\d{2}\\.wav"));
            byte[] head = Files.readAllBytes(wav.toPath());
            // RIFF opens the file and WAVE starts at byte 8, because bytes 4 to 7 hold the chunk
            // size.
            assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
            assertEquals("WAVE", new String(head, 8, 4, "US-ASCII"));
            assertTrue(head.length > 44 + 8000); // about a second of 8 kHz 16-bit silence

            // Both the down and the up events are sent; Back must send BYE and close the screen.
            s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertNotNull(far.awaitRequest(Request.BYE, 5000));
            assertTrue(Host.waitFor(s::isDestroyed, 5000));
        }
    }

    @Test
    public void holdShowsRetrieveWithNameAndTime_retrieveResumesCall_farEndEndsHeldCall() throws Exception {
        SipPhone p = OutgoingCallTest.startRegistered();
        try (FarEnd far = new FarEnd("102", "pass102", 5072)) {
            assertEquals(200, far.register());
            ScreenCall s = connected(p, far);
            // This test connects no headset, so the Bluetooth key stays disabled.
            assertFalse(s.findViewById(R.id.bottom_menu_key_call_bluetooth).isEnabled()); // no headset
            // The clock must first show at least 0:02, so the held time checked later can show it
            // moving on.
            assertTrue(Host.waitFor(() -> OutgoingCallTest.status(s).matches("0:0[2-9]"), 5000));

            s.findViewById(R.id.bottom_menu_key_call_hold).performClick();
            // Hold is a re-INVITE whose SDP marks the stream sendonly.
            assertTrue(FarEnd.body(far.awaitRequest(Request.INVITE, 5000)).contains("a=sendonly"));
            // After hold, the call screen closes and SipPhone comes back in front.
            assertTrue(Host.waitFor(() -> Host.front() == p && s.isDestroyed(), 5000));
            TextView held = p.findViewById(R.id.bottom_menu_key_call_retrieve_text);
            assertTrue(Host.waitFor(() -> p.findViewById(R.id.bottom_menu_key_call_retrieve).getVisibility() == View.VISIBLE, 5000));
            // The retrieve text is the number, " - " and a time from 0:04 up, later than the 0:02
            // seen before hold, so the clock kept counting while held.
            assertTrue(Host.waitFor(() -> held.getText().toString().matches("102 - 0:0[4-9]"), 5000));

            p.findViewById(R.id.bottom_menu_key_call_retrieve).performClick();
            // Retrieve opens a call screen again, which is picked up through
            // OutgoingCallTest.screen.
            ScreenCall back = OutgoingCallTest.screen();
            // The retrieve re-INVITE restores two-way media with sendrecv.
            assertTrue(FarEnd.body(far.awaitRequest(Request.INVITE, 5000)).contains("a=sendrecv"));
            assertTrue(Host.waitFor(() -> OutgoingCallTest.status(back).matches("0:0[6-9]"), 5000)); // the clock goes on
            assertEquals("102", ((TextView) back.findViewById(R.id.call_view_number)).getText().toString());

            back.findViewById(R.id.bottom_menu_key_call_hang_up).performClick();
            assertNotNull(far.awaitRequest(Request.BYE, 5000));
            assertTrue(Host.waitFor(back::isDestroyed, 5000));

            // a new call held and ended by the far end: Retrieve goes, and the next call has no held call
            ScreenCall second = connected(p, far);
            second.findViewById(R.id.bottom_menu_key_call_hold).performClick();
            assertTrue(FarEnd.body(far.awaitRequest(Request.INVITE, 5000)).contains("a=sendonly"));
            View retrieve = p.findViewById(R.id.bottom_menu_key_call_retrieve);
            assertTrue(Host.waitFor(() -> second.isDestroyed() && retrieve.getVisibility() == View.VISIBLE, 5000));
            // The far end hangs up while the call is still on hold.
            far.hangUp();
            assertTrue(Host.waitFor(() -> retrieve.getVisibility() != View.VISIBLE, 5000));
            assertEquals(-1, SipPhone.holdCallId);
            // A further call must show 102 and account 101, with nothing left from the held call.
            ScreenCall next = connected(p, far);
            assertEquals("102", ((TextView) next.findViewById(R.id.call_view_number)).getText().toString());
            assertEquals("101", ((TextView) next.findViewById(R.id.call_view_account)).getText().toString());
            next.findViewById(R.id.bottom_menu_key_call_hang_up).performClick();
            assertNotNull(far.awaitRequest(Request.BYE, 5000));
            assertTrue(Host.waitFor(next::isDestroyed, 5000));
        }
    }
}
