/*
 * Tests the Favorites tab that reads rows stored through DBFavoriteHelper. The first test checks
 * that rows come back sorted by name, that tapping a row puts its number in the dial field, and
 * that the context menu's delete removes the row from both the list and the database. The second
 * test checks that the add dialog refuses a missing name or number, saves a complete entry with a
 * toast, and that its neutral button closes it and shows MessageListViewFragment. Each test starts
 * a fresh SipPhone through Host.start and reaches the list through openFavorites.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The Favorites tab over XymphonyFavorites.db. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Calls the tab's click handler with a null view, then takes whatever fragment now fills
     * fragment_place; the cast throws if another fragment type is there.
     */
    private static FavoritesListViewFragment openFavorites(SipPhone p) {
        p.FragmentFourClick(null);
        return (FavoritesListViewFragment) p.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    /**
     * Joins each adapter item's contact_name with a trailing ';', so three rows give
     * "Anna;Bob;Zoe;" and an empty list gives "". Each item must be a Map.
     */
    private static String names(ListView l) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            s.append(((Map<?, ?>) l.getItemAtPosition(i)).get("contact_name")).append(';');
        }
        return s.toString();
    }

    @Test
    public void sortedByName_tapDials_longPressDeletes() throws Exception {
        SipPhone p = Host.start();
        DBFavoriteHelper db = new DBFavoriteHelper(p);
        // The rows are inserted out of order, so only the tab's sorting can put Anna first.
        db.insertFavorite("Zoe", "300");
        db.insertFavorite("Anna", "100");
        db.insertFavorite("Bob", "200");
        db.close();

        ListView l = openFavorites(p).getListView();
        assertEquals("Anna;Bob;Zoe;", names(l));

        // Position 1 of the sorted list is Bob, so the dial field must receive 200.
        l.performItemClick(null, 1, 1);
        assertEquals("200", ((EditText) p.findViewById(R.id.dial_field)).getText().toString());

        // The tab is opened again after the tap, and the long press acts on that fresh fragment.
        FavoritesListViewFragment f = openFavorites(p);
        // Deleting position 0 removes Anna, which leaves "Bob;Zoe;" on screen and two of the three
        // rows.
        f.onContextItemSelected(RecentsTest.longPress(R.id.menu_favorite_delete, 0));
        assertEquals("Bob;Zoe;", names(f.getListView()));
        // A new helper reads the database itself, so the check covers storage as well as the list.
        assertEquals(2, new DBFavoriteHelper(p).numberOfRows());
    }

    @Test
    public void addDialogWantsNameAndNumber_browseOpensContacts() throws Exception {
        SipPhone p = Host.start();
        FavoritesListViewFragment f = openFavorites(p);
        p.findViewById(R.id.key_add_favorite).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Host.run(0); // the dialog's onShow, which sets the buttons' handlers, comes through the looper
        EditText name = dialog.findViewById(R.id.add_favorite_name);
        EditText number = dialog.findViewById(R.id.add_favorite_number);

        // Only the number is filled in, so the name field must carry the error and the dialog must
        // stay open.
        number.setText("555");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(p.getString(R.string.error_field_required_favorite_name), name.getError().toString());
        assertTrue(dialog.isShowing());

        name.setText("Dora");
        number.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(p.getString(R.string.error_field_required_favorite_number), number.getError().toString());
        assertTrue(dialog.isShowing());
        // Neither refused attempt may have written a row.
        assertEquals(0, new DBFavoriteHelper(p).numberOfRows());

        number.setText("555");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // The toast is the name directly followed by the success string, with no separator.
        assertEquals("Dora" + p.getString(R.string.add_favorite_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Dora;", names(f.getListView()));

        // Browse closes the dialog and opens the contacts list
        Host.waitFor(() -> SipPhone.permissionToReadContacts, 5000);
        // The second dialog is opened only once the contacts permission has come through, which
        // Host grants when it answers the request unless the permission is refused.
        p.findViewById(R.id.key_add_favorite).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        Host.run(0);
        // The neutral button is Browse, and its result is checked by the class of the fragment
        // that now fills fragment_place.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof MessageListViewFragment);
    }
}
