package com.teltevex.sipphone;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScratchContactsTest {
    @Test
    public void scratch() throws Exception {
        SipPhone p = Host.start();
        Host.run(4000);
        p.FragmentOneClick(null);
        Host.step();
        Fragment f = p.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        System.out.println("SCRATCH after contacts tab: " + f.getClass().getSimpleName() + " perm=" + SipPhone.permissionToReadContacts);
        p.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        p.FragmentOneClick(null);
        Host.step();
        MessageListViewFragment m = (MessageListViewFragment) p.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        ListView lv = m.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            System.out.println("SCRATCH row " + ((TextView) lv.getAdapter().getView(i, null, lv)).getText());
        }
        p.getSharedPreferences("sipPhoneSettings", Context.MODE_PRIVATE).edit().putString("prefix", "00").commit();
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Host.step();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("SCRATCH dialog " + d + " showing=" + d.isShowing());
        ListView dl = ((AlertDialog) d).getListView();
        for (int i = 0; i < dl.getAdapter().getCount(); i++) {
            View row = dl.getAdapter().getView(i, null, dl);
            System.out.println("SCRATCH number " + ((TextView) row.findViewById(R.id.group)).getText() + " " + ((TextView) row.findViewById(R.id.title)).getText());
        }
        dl.performItemClick(dl.getAdapter().getView(1, null, dl), 1, 1);
        Host.step();
        PhoneView pv = (PhoneView) p.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        System.out.println("SCRATCH dial field " + ((TextView) pv.getView().findViewById(R.id.dial_field)).getText());
        System.out.println("SCRATCH name lookup " + SipPhone.getContactName(p, "6941234567") + " / " + SipPhone.getContactName(p, "1002") + " / " + SipPhone.getContactName(p, "555"));

        p.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Host.step();
        f = p.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        System.out.println("SCRATCH help " + f.getClass().getSimpleName());
        f.getView().findViewById(R.id.helpWikiUrl).performClick();
        Host.step();
        System.out.println("SCRATCH wiki intent " + Host.otherActivities);

        android.database.Cursor c = p.getContentResolver().query(android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.DURATION}, null, null, null);
        while (c.moveToNext()) {
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(p,
                    android.content.ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI, c.getLong(0))),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(c.getInt(1), 0));
        }
        c.close();
        ((android.media.AudioManager) p.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(android.media.AudioManager.STREAM_RING, 5, 0);
        p.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Host.step();
        f = p.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        Spinner s = f.getView().findViewById(R.id.ringToneSpinner);
        System.out.println("SCRATCH ringtones " + s.getAdapter().getCount() + " selected " + s.getSelectedItemPosition());
        try {
            s.setSelection(2);
            Host.step();
            System.out.println("SCRATCH dialog after select " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getLatestDialog().isShowing());
            System.out.println("SCRATCH saved " + p.getSharedPreferences("sipPhoneSettings", Context.MODE_PRIVATE).getString("ringToneUri", null));
        } catch (Throwable t) {
            System.out.println("SCRATCH ringtone select failed " + t);
        }
    }
}
