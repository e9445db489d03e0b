/*
 * Exercises the Recents tab over rows written straight into DBHelper before the tab is opened.
 * openRecents switches to the tab through SipPhone.FragmentThreeClick and reads the fragment back
 * from fragment_place. It is called again after any action that leaves the tab, so the list
 * reflects the database. Long-press actions are fed to onContextItemSelected through longPress,
 * which RecordsTest also uses, instead of through a real context menu. The second test checks the
 * trimming rule at its boundary of 50 entries.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;

/** The Recents tab over XymphonyRecents.db. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {

    /** A long-press menu item on row pos, as the list view hands it to the fragment. */
    static MenuItem longPress(int id, int pos) {
        // The menu info has no target view, and both its position and its id are pos, so a handler
        // that reads either field gets the same row.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
            }
        };
    }

    private static RecentsListViewFragment openRecents(SipPhone p) {
        // The tab handler is called directly with a null view, as a click handler that ignores its
        // argument.
        p.FragmentThreeClick(null);
        return (RecentsListViewFragment) p.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    private static String number(ListView l, int pos) {
        // Adapter items are maps, and the number is read under the key "dialed_number".
        return ((Map<?, ?>) l.getItemAtPosition(pos)).get("dialed_number").toString();
    }

    @Test
    public void listsNewestFirstWithStateAndAccount_tapAndLongPress() throws Exception {
        SipPhone p = Host.start();
        DBHelper db = new DBHelper(p);
        // Rows are inserted oldest first, one minute apart; the list shows the newest first, so
        // row i shows "100" + (4 - i) (row 0 is 1004, Nikos, busy, account 202).
        db.insertRecent("Anna", "1001", "outgoing", "2026 Jan 01 10:00:00", "201");
        db.insertRecent("Bob", "1002", "incoming", "2026 Jan 01 10:01:00", "202");
        db.insertRecent("Carla", "1003", "missed", "2026 Jan 01 10:02:00", "201");
        db.insertRecent("Nikos", "1004", "busy", "2026 Jan 01 10:03:00", "202");
        db.close();

        RecentsListViewFragment f = openRecents(p);
        ListView l = f.getListView();
        // Busy uses the app's own drawable, while missed, incoming and outgoing use the platform
        // call symbols, matched by the resource each row's image was created from.
        int[] icons = {R.drawable.sym_call_busy, android.R.drawable.sym_call_missed,
                android.R.drawable.sym_call_incoming, android.R.drawable.sym_call_outgoing};
        String[] accounts = {"202", "201", "202", "201"};
        assertEquals(4, l.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            View row = l.getAdapter().getView(i, null, l);
            assertEquals("100" + (4 - i), ((TextView) row.findViewById(R.id.dialed_number)).getText().toString());
            assertEquals(accounts[i], ((TextView) row.findViewById(R.id.which_account)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.list_image)).getDrawable()).getCreatedFromResId());
        }

        // tap: the number goes to the dial pad
        l.performItemClick(null, 2, 2);
        assertEquals("1002", ((EditText) p.findViewById(R.id.dial_field)).getText().toString());

        // long press: add to favorites, delete, call, delete all
        f = openRecents(p);
        // Row 1 is Carla, 1003; adding a favorite copies both the name and the number.
        f.onContextItemSelected(longPress(R.id.menu_recent_add_favorite, 1));
        DBFavoriteHelper favorites = new DBFavoriteHelper(p);
        assertEquals(1, favorites.numberOfRows());
        assertEquals("Carla", favorites.getFavoritesData(favorites.getAllFavorites()[0])[1]);
        assertEquals("1003", favorites.getFavoritesData(favorites.getAllFavorites()[0])[2]);
        favorites.close();

        // Deleting row 0 removes 1004, which leaves 3 rows headed by 1003.
        f.onContextItemSelected(longPress(R.id.menu_recent_delete, 0));
        l = f.getListView();
        assertEquals(3, l.getAdapter().getCount());
        assertEquals("1003", number(l, 0));

        // After the delete, row 2 is Anna's 1001; "call" puts that number in the dial field.
        f.onContextItemSelected(longPress(R.id.menu_recent_call, 2));
        assertEquals("1001", ((EditText) p.findViewById(R.id.dial_field)).getText().toString());

        f = openRecents(p);
        // Delete all empties both the list and the table.
        f.onContextItemSelected(longPress(R.id.menu_recent_delete_all, 0));
        assertEquals(0, f.getListView().getAdapter().getCount());
        db = new DBHelper(p);
        assertEquals(0, db.numberOfRows());
        db.close();
    }

    @Test
    public void over50EntriesTheOldestAreTrimmedTo25() throws Exception {
        SipPhone p = Host.start();
        DBHelper db = new DBHelper(p);
        // Fifty entries with numbers 1 to 50; the seconds are not zero-padded ("10:00:1" …
        // "10:00:50").
        for (int i = 1; i <= 50; i++) {
            db.insertRecent("", "" + i, "outgoing", "2026 Jan 01 10:00:" + i, "201");
        }
        // Exactly 50 entries are all kept; trimming only starts beyond 50.
        assertEquals(50, openRecents(p).getListView().getAdapter().getCount());

        // The 51st entry leaves the newest 25: 51 first, then 50 down to 27 at position 24, and
        // entries 1 to 26 are gone from the table as well.
        db.insertRecent("", "51", "incoming", "2026 Jan 01 10:01:00", "201");
        ListView l = openRecents(p).getListView();
        assertEquals(25, l.getAdapter().getCount());
        assertEquals("51", number(l, 0));
        assertEquals("27", number(l, 24));
        assertEquals(25, db.numberOfRows());
        db.close();
    }
}
