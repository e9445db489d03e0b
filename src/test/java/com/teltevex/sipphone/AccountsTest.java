/*
 * Drives the Accounts screen of a started SipPhone through slot 1 and checks each step in three
 * places: the views of AccountView, the stored row read back through DBAccountHelper, and the
 * registration flags held in RegistrationService's static fields. The single test's steps build on
 * each other in order (enter, register, unregister, register again, delete), so a failure part way
 * leaves the later steps unchecked.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** The Accounts screen: enter, register, unregister and delete an account in a slot. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Slot 1's input fields, in the same order as the errors and values arrays below; index 1, the
     * LAN address, is the one field with no required error.
     */
    private static final int[] FIELDS = {R.id.xymphonyUrl1, R.id.xymphonyUrlLan1, R.id.xymphonyPort1,
            R.id.account1, R.id.authId1, R.id.password1};

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Every tap is followed by Host.run(50), so the click's effects have had time to run before
     * the caller asserts on the views.
     */
    private static void click(View v, int id) {
        v.findViewById(id).performClick();
        Host.run(50);
    }

    @Test
    public void accountEnteredRegistersUnregistersAndIsDeleted() throws Exception {
        // Set before Host.start, so the app finds overlay drawing allowed from its first check.
        ShadowSettings.setCanDrawOverlays(true);
        SipPhone p = Host.start();
        StartTest.waitForServices(p);
        assertTrue(p.onOptionsItemSelected(new RoboMenuItem(R.id.action_accounts)));
        // The menu item puts AccountView into fragment_place; v is taken after it, so later
        // lookups read that fragment's views.
        View v = p.getSupportFragmentManager().findFragmentById(R.id.fragment_place).getView();
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof AccountView);

        // two slots, one panel open at a time
        assertEquals(View.GONE, v.findViewById(R.id.xymphonyUrl1).getVisibility());
        click(v, R.id.xymphony_account_1);
        assertEquals(View.VISIBLE, v.findViewById(R.id.xymphonyUrl1).getVisibility());
        // Opening slot 2 closes slot 1, so at most one panel shows; tapping slot 1 again closes
        // slot 2.
        click(v, R.id.xymphony_account_2);
        assertEquals(View.VISIBLE, v.findViewById(R.id.xymphonyUrl2).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.xymphonyUrl1).getVisibility());
        click(v, R.id.xymphony_account_1);
        assertEquals(View.GONE, v.findViewById(R.id.xymphonyUrl2).getVisibility());

        // every required field empty: each shows its error, nothing is saved
        click(v, R.id.xymphony_sign_in_button_1);
        // 0 marks a field that must stay without an error; an empty port reports the valid-port
        // message rather than a required one.
        int[] errors = {R.string.error_field_required_ip, 0, R.string.error_field_valid_port,
                R.string.error_field_required_account, R.string.error_field_required_accesscode,
                R.string.error_field_required_password};
        for (int i = 0; i < FIELDS.length; i++) {
            CharSequence error = ((EditText) v.findViewById(FIELDS[i])).getError();
            if (errors[i] == 0) {
                assertNull(error);
            } else {
                assertEquals(p.getString(errors[i]), String.valueOf(error));
            }
        }
        assertFalse(new DBAccountHelper(p).accountDefined("1"));

        // An empty LAN address is accepted; with the other five filled, the tap below saves and
        // registers.
        String[] values = {"127.0.0.1", "", "5060", "101", "101", "pass101"};
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) v.findViewById(FIELDS[i])).setText(values[i]);
        }
        click(v, R.id.xymphony_sign_in_button_1);
        // The stored order differs from FIELDS: slot, URL, LAN, account, password, auth id, port,
        // so pass101 sits at index 4 and port 5060 comes last.
        assertArrayEquals(new String[] {"1", "127.0.0.1", "", "101", "pass101", "101", "5060"},
                new DBAccountHelper(p).getAccountsData("1"));
        // Each summary is its prompt, a colon and the saved value; an empty LAN value leaves just
        // the prompt and ": ".
        assertEquals(p.getString(R.string.prompt_xymphony_url) + ": 127.0.0.1", text(v, R.id.titleXymphonyUrl1));
        assertEquals(p.getString(R.string.prompt_xymphony_url_lan) + ": ", text(v, R.id.titleXymphonyUrlLan1));
        assertEquals(p.getString(R.string.prompt_xymphony_port) + ": 5060", text(v, R.id.titleXymphonyPort1));
        assertEquals(p.getString(R.string.prompt_account) + ": 101", text(v, R.id.titleAccount1));
        assertEquals(p.getString(R.string.prompt_auth_id) + ": 101", text(v, R.id.titleAuthId1));
        assertEquals(View.GONE, v.findViewById(R.id.xymphonyUrl1).getVisibility());
        // Registration goes through the PBX, so the flag is polled for up to 10 s; the extra 100
        // ms lets the star icon catch up before it is read.
        assertTrue(Host.waitFor(() -> RegistrationService.accountOneIsRegistered, 10000));
        Host.run(100);
        assertEquals(android.R.drawable.star_big_on, RegistrationTest.star(p));

        // Unregister, then Register again
        click(v, R.id.xymphony_account_1);
        Button signIn = v.findViewById(R.id.xymphony_sign_in_button_1);
        // While the account is registered, the same button reads Unregister; after unregistering,
        // it reads Register again.
        assertEquals(p.getString(R.string.action_unregister), signIn.getText().toString());
        click(v, R.id.xymphony_sign_in_button_1);
        assertTrue(Host.waitFor(() -> !RegistrationService.accountOneIsRegistered, 5000));
        assertEquals(android.R.drawable.star_big_off, RegistrationTest.star(p));
        // An empty current multi-account id shows the SDK holds no active account after the
        // unregister.
        assertTrue(RegistrationService.abtoPhone.getCurrentMultiAccountId().isEmpty());
        click(v, R.id.xymphony_account_1);
        assertEquals(p.getString(R.string.action_register), signIn.getText().toString());
        click(v, R.id.xymphony_sign_in_button_1);
        assertTrue(Host.waitFor(() -> RegistrationService.accountOneIsRegistered, 10000));

        // Delete, confirmed: the row blanked, unregistered, the summaries emptied
        click(v, R.id.xymphony_account_1);
        click(v, R.id.xymphony_delete_button_1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // Only the positive button deletes; slot 1's row keeps its key and blanks the six values.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(confirm.isShowing());
        assertArrayEquals(new String[] {"1", "", "", "", "", "", ""}, new DBAccountHelper(p).getAccountsData("1"));
        assertTrue(Host.waitFor(() -> !RegistrationService.accountOneIsRegistered, 5000));
        assertTrue(RegistrationService.abtoPhone.getCurrentMultiAccountId().isEmpty());
        assertEquals(p.getString(R.string.prompt_xymphony_url) + ": ", text(v, R.id.titleXymphonyUrl1));
        assertEquals(p.getString(R.string.prompt_account) + ": ", text(v, R.id.titleAccount1));
        assertEquals(p.getString(R.string.prompt_auth_id) + ": ", text(v, R.id.titleAuthId1));
        assertEquals("", text(v, R.id.account1));
    }
}
