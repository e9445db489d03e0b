/*
 * Opens the settings fragment from the toolbar menu and checks that each control writes its key in
 * the "sipPhoneSettings" preferences and raises the restart offer. The negative button only closes
 * the offer. The positive button schedules an alarm that relaunches SipPhone and ends the process;
 * exitTrapped turns that exit into an exception the test expects. The second test then starts a
 * new SipPhone on Wi-Fi and reads the saved mode from SipPhone.useData and from
 * RegistrationService's private useData.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** Settings, and the mode set on the seek bar is the "useData" the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static View open(SipPhone p) {
        // The menu is prepared first, then the settings action is performed; 100 ms lets the
        // fragment transaction finish before fragment_place is read.
        assertTrue(StartTest.menu(p).performIdentifierAction(R.id.action_settings, 0));
        Host.run(100);
        return ((SettingsView) p.getSupportFragmentManager().findFragmentById(R.id.fragment_place)).getView();
    }

    /** The restart offer that the last change showed, ready to be clicked. */
    private static AlertDialog offer(SipPhone p) {
        // The latest dialog must be showing and carry the restart text; 50 ms pass before it is
        // handed back for a click.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals(p.getString(R.string.warning_settings_restart), shadowOf(offer).getMessage().toString());
        Host.run(50);
        return offer;
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(SipPhone p) {
        return shadowOf((AlarmManager) p.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void eachSettingIsSavedAndLaterJustCloses() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from now on is recorded, so the ringtone preview player can be
        // found later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SipPhone p = Host.start();
        StartTest.waitForServices(p);
        View v = open(p);
        SharedPreferences prefs = p.getSharedPreferences("sipPhoneSettings", 0);
        // keys and boxes are paired by index; every box starts checked, and getBoolean defaults to
        // true so a key that was never written fails the check.
        String[] keys = {"runInBg", "startInBoot", "enhancedMicGain", "touchTone"};
        int[] boxes = {R.id.runInBackgroundCheckBox, R.id.startInBootCheckBox, R.id.microphoneGainCheckBox,
                R.id.keypadTouchToneCheckBox};
        for (int i = 0; i < keys.length; i++) {
            CheckBox box = v.findViewById(boxes[i]);
            assertTrue(box.isChecked());
            box.performClick();
            assertFalse(keys[i], prefs.getBoolean(keys[i], true));
            AlertDialog offer = offer(p);
            // The negative button must close the offer, and no relaunch may follow from it
            // (checked at the end).
            offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.run(50);
            assertFalse(offer.isShowing());
        }
        ((EditText) v.findViewById(R.id.prefixText)).setText("00");
        assertEquals("00", prefs.getString("prefix", ""));
        // The Wi-Fi image sets mode 1 in place of the default 2 and raises the offer again.
        v.findViewById(R.id.imageWiFi).performClick();
        assertEquals(1, prefs.getInt("useData", 2));
        offer(p).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Spinner ringtones = v.findViewById(R.id.ringToneSpinner);
        assertTrue(ringtones.getCount() > 1);
        // A position other than the current one is picked, so the selection really changes.
        int pick = ringtones.getSelectedItemPosition() == 0 ? 1 : 0;
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // one callback, as on a device
        ringtones.setSelection(pick);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // The newest player must reach STARTED within 5 s; its source Uri is saved as ringToneUri
        // and the picked index as ringTone.
        assertTrue(Host.waitFor(() -> !players.isEmpty()
                && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED, 5000));
        assertEquals(players.get(players.size() - 1).getSourceUri().toString(), prefs.getString("ringToneUri", ""));
        assertEquals(pick, prefs.getInt("ringTone", -1));
        offer(p).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // saved before a ringtone left the device, the index is now past the list: the path picks
        prefs.edit().putInt("ringTone", ringtones.getCount()).commit();
        // An index equal to the count is one past the last item; the reopened spinner must still
        // land on pick, found from the saved Uri.
        assertEquals(pick, ((Spinner) open(p).findViewById(R.id.ringToneSpinner)).getSelectedItemPosition());
        // None of the alarms may start an activity, because every offer was refused with the
        // negative button.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms(p)) {
            assertFalse(a.operation != null && shadowOf(a.operation).isActivity()); // no relaunch
        }
        assertTrue(Host.front() == p && !p.isFinishing());
    }

    @Test
    public void modeDraggedOnBarIsUsedAfterRestart() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        SipPhone p = Host.start();
        StartTest.waitForServices(p);
        SeekBar bar = open(p).findViewById(R.id.seekBar1);
        // The bar starts at mode 2, the default, the same value the getInt calls use.
        assertEquals(2, bar.getProgress());
        drag(bar, 2, 1); // Wi-Fi only
        assertEquals(1, bar.getProgress());
        assertEquals(1, p.getSharedPreferences("sipPhoneSettings", 0).getInt("useData", 2));

        AlertDialog offer = offer(p);
        // The click is bracketed by wall-clock times; the relaunch must trigger 3000 ms after the
        // click, so it falls between clicked + 3000 and after + 3000.
        long clicked = System.currentTimeMillis();
        exitTrapped(offer.getButton(AlertDialog.BUTTON_POSITIVE));
        long after = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm relaunch = null;
        // The last alarm whose operation starts an activity is taken as the relaunch.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms(p)) {
            if (a.operation != null && shadowOf(a.operation).isActivity()) {
                relaunch = a;
            }
        }
        assertEquals(SipPhone.class.getName(), shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(relaunch.triggerAtTime >= clicked + 3000 && relaunch.triggerAtTime <= after + 3000);

        // the relaunch, on Wi-Fi as the mode needs
        shadowOf((ConnectivityManager) p.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A new start stands in for the relaunch; the mode must reach both the activity's static
        // and the service's private field.
        SipPhone again = Host.start();
        StartTest.waitForServices(again);
        assertEquals(1, SipPhone.useData);
        Field read = RegistrationService.class.getDeclaredField("useData");
        read.setAccessible(true);
        assertEquals(1, read.getInt(null));
    }

    /** Drags the bar's thumb from one mode to another as a finger would. */
    private static void drag(SeekBar bar, int from, int to) {
        // width is the track without the padding, and mode m sits at paddingLeft + width * m /
        // max; with a width of 300 and a max of 2, a drag from 2 to 1 touches down at 300, moves
        // through 300, 225 and 150, and lifts at 150.
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        assertTrue(width > 0);
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        float[] xs = {from, (from + to) / 2f, to};
        // Each event is 50 ms after the previous one, so the bar sees a continuous finger drag
        // rather than a jump.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                bar.getPaddingLeft() + width * from / bar.getMax(), y, 0));
        for (float x : xs) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, MotionEvent.ACTION_MOVE,
                    bar.getPaddingLeft() + width * x / bar.getMax(), y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP,
                bar.getPaddingLeft() + width * to / bar.getMax(), y, 0));
    }

    /** Clicks a button whose handler ends the process; the exit is stopped and expected. */
    private static void exitTrapped(View button) {
        // The previous manager is kept so the finally block can put it back even if the click
        // throws something else.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Both permission checks allow everything, so only the exit is blocked.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            button.performClick();
            // Reached only if the click returned without the app calling System.exit.
            fail("the app did not exit");
        } catch (SecurityException expected) {
            // System.exit(0), as the app leaves for its relaunch
        } finally {
            System.setSecurityManager(before);
        }
    }
}
