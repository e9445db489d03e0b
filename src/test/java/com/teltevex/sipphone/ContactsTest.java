/*
 * Tests the Contacts tab end to end: opening it through SipPhone.FragmentOneClick, reading
 * MessageListViewFragment's list, tapping a contact to get the number dialog, and tapping a number
 * to fill the dial field or store a favorite. Whether the tab opens depends on the static
 * SipPhone.permissionToReadContacts and on which permissions Host refuses, so each test sets up
 * that state first.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The Contacts tab over the device's contacts (stubs/java/device/ContactsProvider). */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private static SipPhone start() throws Exception {
        // The static survives between tests in one JVM, so it is cleared and then awaited, which
        // proves this start granted it again.
        SipPhone.permissionToReadContacts = false; // a new process
        SipPhone p = Host.start();
        assertTrue(Host.waitFor(() -> SipPhone.permissionToReadContacts, 5000));
        return p;
    }

    /** Opens the Contacts tab, taps the first contact (Anna, mobile and home) and returns its number dialog. */
    private static AlertDialog pickAnna(SipPhone p) {
        p.FragmentOneClick(null);
        MessageListViewFragment f = (MessageListViewFragment) p.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        ListView l = f.getListView();
        // Position 0 is the first name in display-name order; the click goes through
        // onListItemClick to the host, which shows the number dialog read back here.
        l.performItemClick(null, 0, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String row(ListView l, int pos) {
        View v = l.getAdapter().getView(pos, null, l);
        // Joins a number row's group label and its number with a colon, as in Mobile:694 123 4567.
        return ((TextView) v.findViewById(R.id.group)).getText() + ":" + ((TextView) v.findViewById(R.id.title)).getText();
    }

    private static String dialField(SipPhone p) {
        return ((EditText) p.findViewById(R.id.dial_field)).getText().toString();
    }

    @Test
    public void listsContacts_numbersWithGroups_prefixAdded() throws Exception {
        SipPhone p = start();
        // The prefix is saved before the tab opens, so the dialog below finds it.
        p.getSharedPreferences("sipPhoneSettings", Context.MODE_PRIVATE).edit().putString("prefix", "00").commit();
        p.FragmentOneClick(null);
        ListView contacts = ((MessageListViewFragment) p.getSupportFragmentManager().findFragmentById(R.id.fragment_place)).getListView();
        String[] names = new String[contacts.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) ((Map<?, ?>) contacts.getItemAtPosition(i)).get("contact_name");
        }
        // The names come sorted because listContacts queries with DISPLAY_NAME ASC.
        assertArrayEquals(new String[] {"Anna Papadopoulou", "Bob Miller", "Carla Rossi", "Nikos Georgiou"}, names);

        AlertDialog dialog = pickAnna(p);
        ListView numbers = dialog.getListView();
        assertEquals(2, numbers.getAdapter().getCount());
        assertEquals("Mobile:694 123 4567", row(numbers, 0));
        assertEquals("Home:210 123 4567", row(numbers, 1));
        CheckBox prefix = dialog.findViewById(R.id.prefix_checkbox);
        assertTrue(prefix.isEnabled());
        assertTrue(prefix.isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.add_favorite_checkbox)).isChecked());

        numbers.performItemClick(null, 1, 1);
        // Row 1 is Home 210 123 4567: the spaces are dropped and the checked prefix 00 is put in
        // front, giving 002101234567.
        assertEquals("002101234567", dialField(p));
    }

    @Test
    public void noPrefix_boxDisabled_addToFavoritesOpensFavorites() throws Exception {
        SipPhone p = start();
        AlertDialog dialog = pickAnna(p);
        CheckBox prefix = dialog.findViewById(R.id.prefix_checkbox);
        // With no prefix saved, the box is disabled and unchecked, and it shows the no-prefix text
        // in place of a prefix.
        assertFalse(prefix.isEnabled());
        assertFalse(prefix.isChecked());
        assertEquals(p.getString(R.string.no_defined_prefix), prefix.getText().toString());

        ((CheckBox) dialog.findViewById(R.id.add_favorite_checkbox)).setChecked(true);
        dialog.getListView().performItemClick(null, 0, 0);
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof FavoritesListViewFragment);
        DBFavoriteHelper db = new DBFavoriteHelper(p);
        String[] favorite = db.getFavoritesData(db.getAllFavorites()[0]);
        assertEquals("Anna Papadopoulou", favorite[1]);
        // favorite[1] is the contact's name, and the number is stored without spaces and, with no
        // prefix, otherwise unchanged: 694 123 4567 becomes 6941234567.
        assertEquals("6941234567", favorite[2]);
        db.close();
    }

    @Test
    public void contactsPermissionAskedWhenNotGranted() throws Exception {
        SipPhone p = Host.start();
        // Waiting for RegistrationService gives the start-up sequence time to run while contacts
        // stay refused, so permissionToReadContacts remains false.
        Host.refused.add(Manifest.permission.READ_CONTACTS); // Host.start() empties it
        assertTrue(Host.waitFor(() -> Host.service(RegistrationService.class) != null, 15000));
        assertFalse(SipPhone.permissionToReadContacts);

        // refused again: the warning
        p.FragmentOneClick(null);
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS},
                shadowOf(p).getLastRequestedPermission().requestedPermissions);
        // When permission is refused, the tap leaves PhoneView in place and a dialog mentioning
        // contacts appears.
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof PhoneView);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("reach contacts"), 5000));

        // allowed: the next tap opens the contacts
        Host.refused.clear();
        // The first tap after clearing only asks and gets the grant; the second tap opens the
        // list.
        p.FragmentOneClick(null);
        assertTrue(Host.waitFor(() -> SipPhone.permissionToReadContacts, 5000));
        p.FragmentOneClick(null);
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof MessageListViewFragment);
    }
}
