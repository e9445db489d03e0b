/*
 * Registers 101 and exchanges SIP MESSAGE requests with a FarEnd acting as 102. Typing *767* and
 * pressing call opens a message dialog instead of a call screen; its To and text fields become the
 * MESSAGE's recipient and body. Both sent and received messages are then shown as text of the
 * notification with id NOTIFICATION_ID_MESSAGE, which notice reads.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import javax.sip.header.ToHeader;
import javax.sip.message.Request;

/** Text messages: *767* on the dial pad opens the message dialog; sent and received MESSAGEs. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /** The text of the message notification. */
    private static String notice() {
        Notification n = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(RegistrationService.NOTIFICATION_ID_MESSAGE);
        // An absent notification gives "", so the waits below keep polling instead of failing on
        // null; String.valueOf turns missing text into "null".
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void dialedStar767OpensDialogAndMessagesGoBothWays() throws Exception {
        SipPhone p = RegistrationTest.startWith("", "pass101");
        assertTrue(Host.waitFor(() -> RegistrationService.accountOneIsRegistered, 10000));
        try (FarEnd far = new FarEnd("102", "pass102", 5074)) {
            assertEquals(200, far.register());
            // The keys are pressed in order star, 7, 6, 7, star, building "*767*".
            for (int key : new int[] {R.id.t9_key_star, R.id.t9_key_7, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_star}) {
                p.findViewById(key).performClick();
            }
            assertEquals("*767*", PhoneView.mDialField.getText().toString());
            p.findViewById(R.id.bottom_menu_key_call_one).performClick();
            Host.run(100);
            assertSame(p, Host.front()); // no call screen
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            ((EditText) dialog.findViewById(R.id.text_to_field)).setText("102");
            ((EditText) dialog.findViewById(R.id.text_message_field)).setText("hello far end");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            Request m = far.awaitRequest(Request.MESSAGE, 5000);
            assertNotNull(m);
            assertEquals("hello far end", FarEnd.body(m));
            // The To address is 102 at the PBX's loopback address on port 5060.
            assertEquals("sip:102@127.0.0.1:5060", ((ToHeader) m.getHeader(ToHeader.NAME)).getAddress().getURI().toString());
            assertTrue(Host.waitFor(() -> notice().contains("Message: hello far end"), 5000));
            // The notice text is also passed as the failure message, so a mismatch shows what was
            // actually there.
            assertTrue(notice(), notice().contains("to: sip:102@127.0.0.1:5060"));

            far.message("101", "hi back");
            assertTrue(Host.waitFor(() -> notice().contains("Message: hi back"), 5000));
            // The received notice must name the sender, 102, before the recipient, 101.
            assertTrue(notice(), notice().matches("from: .*102@127\\.0\\.0\\.1.*to: .*101@127\\.0\\.0\\.1.*"));
        }
    }
}
