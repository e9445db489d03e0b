/*
 * Checks the call records list over WAV files placed in the external storage folder before the
 * menu item opens the fragment. Activities the app starts outside itself are collected by Host in
 * otherActivities. started waits for one with a given action and removes it, so a later wait for
 * the same action finds the next one. Two file sizes, 64 KB and 6 MB, separate an email share that
 * shows no warning from one that shows a size toast.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

/** The call records list (menu Call records) over Teltevex/CallRecords. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    private static Intent started(String action) {
        // The wait's result is not asserted: if no match arrives within 5 s the loop finds none,
        // null is returned and the caller fails when it uses it.
        Host.waitFor(() -> Host.otherActivities.stream().anyMatch(i -> action.equals(i.getAction())), 5000);
        for (Intent i : Host.otherActivities) {
            if (action.equals(i.getAction())) {
                // Returns right after removing, since continuing a for-each loop after a remove
                // could throw ConcurrentModificationException.
                Host.otherActivities.remove(i);
                return i;
            }
        }
        return null;
    }

    @Test
    public void listed_tapPlays_emailAttaches_deleteRemoves() throws Exception {
        SipPhone p = Host.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "Teltevex/CallRecords");
        // mkdirs returns false if the folder already exists, so the test needs storage without
        // that folder.
        assertTrue(dir.mkdirs());
        File small = new File(dir, "1001_2026-01-01.wav");
        File big = new File(dir, "1002_2026-01-02.wav");
        // setLength gives each file an exact size without writing any audio: 65536 bytes and
        // 6291456 bytes.
        try (RandomAccessFile f = new RandomAccessFile(small, "rw")) {
            f.setLength(64 * 1024);
        }
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(6 * 1024 * 1024);
        }

        p.onOptionsItemSelected(new RoboMenuItem(R.id.action_records));
        RecordView records = (RecordView) p.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        ListView l = records.getListView();
        assertEquals(2, l.getAdapter().getCount());
        // The list order is not fixed, so s is whichever position holds the small file and 1 - s
        // holds the big one.
        int s = l.getItemAtPosition(0).equals(small.getName()) ? 0 : 1;
        assertEquals(big.getName(), l.getItemAtPosition(1 - s));

        l.performItemClick(null, s, s);
        Intent play = started(Intent.ACTION_VIEW);
        assertEquals(Uri.fromFile(small), play.getData());
        assertEquals("audio/*", play.getType());

        // The toast count is taken first, to show that sharing the small file adds no toast.
        int toasts = ShadowToast.shownToastCount();
        records.onContextItemSelected(RecentsTest.longPress(R.id.menu_record_email, s));
        // Email goes through a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the file as
        // EXTRA_STREAM.
        Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(small), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(toasts, ShadowToast.shownToastCount()); // no size warning

        records.onContextItemSelected(RecentsTest.longPress(R.id.menu_record_email, 1 - s));
        send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(big), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // 6291456 bytes / 1048576 gives "6.0MB", which is shown with the size warning text.
        assertEquals("6.0MB: " + p.getString(R.string.notify_share_file_size), ShadowToast.getTextOfLatestToast());

        // Delete removes the file from storage and its row from the list, leaving only the small
        // file.
        records.onContextItemSelected(RecentsTest.longPress(R.id.menu_record_delete, 1 - s));
        assertFalse(big.exists());
        assertEquals(1, records.getListView().getAdapter().getCount());
        assertEquals(small.getName(), records.getListView().getItemAtPosition(0));
    }
}
