/*
 * Checks the two ways the app ends for good (the Exit menu item, and a destroyed activity with
 * runInBg false) and the other case, where a destroyed RegistrationService schedules its own
 * restart. Ending for good is also proved from outside: a FarEnd's MESSAGE to account 101 must get
 * 404. ExitTrap wraps each exit, so the app's System.exit does not end the JVM running the tests.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.message.Request;

/** Exit: for good by the menu or by leaving without "run in background"; otherwise a restart. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    /** While open, System.exit is counted and stopped instead of ending the test run. */
    static final class ExitTrap implements AutoCloseable {
        final AtomicInteger exits = new AtomicInteger();
        private final SecurityManager before = System.getSecurityManager();

        ExitTrap() {
            // checkPermission allows everything, so only exit is intercepted; checkExit counts the
            // call and throws, which stops the exit.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    exits.incrementAndGet();
                    throw new SecurityException("exit " + status);
                }
            });
        }

        @Override
        public void close() {
            // Restores the manager found at construction, so the trap does not outlive its try
            // block.
            System.setSecurityManager(before);
        }
    }

    /**
     * Alarms pending in Robolectric's AlarmManager, used to look for a scheduled restart.
     */
    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The app has ended for good: accounts unregistered at the PBX, the service terminated, no restart. */
    private static void endedForGood(ExitTrap trap) throws Exception {
        assertTrue(Host.waitFor(() -> trap.exits.get() > 0, 5000));
        assertTrue(RegistrationService.abtoPhone.getCurrentMultiAccountId().isEmpty());
        assertTrue(Host.service(RegistrationService.class).terminate);
        assertFalse(RegistrationService.mRunning);
        // No alarm may start a service; a restart would show up as one whose PendingIntent targets
        // a service.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) {
            assertFalse(a.operation != null && shadowOf(a.operation).isService());
        }
        // A second party on its own port 5075 sends a MESSAGE to 101 through the PBX; 404 as the
        // final response means 101 has no registration left.
        try (FarEnd far = new FarEnd("102", "pass102", 5075)) {
            far.message("101", "anyone?");
            assertEquals(404, far.awaitResponse(Request.MESSAGE, 0, 5000).getStatusCode());
        }
    }

    @Test
    public void exitMenuUnregistersAndEndsForGood() throws Exception {
        SipPhone p = RegistrationTest.startWith("", "pass101");
        assertTrue(Host.waitFor(() -> RegistrationService.accountOneIsRegistered, 10000));
        try (ExitTrap trap = new ExitTrap()) {
            assertTrue(p.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit)));
            endedForGood(trap);
            // Either state is accepted, because the activity may still be finishing when this is
            // checked.
            assertTrue(p.isFinishing() || p.isDestroyed());
            assertFalse(RegistrationService.accountOneIsRegistered);
            assertEquals(android.R.drawable.star_big_off, RegistrationTest.star(p));
        }
    }

    @Test
    public void leavingWithoutRunInBackgroundEndsForGood() throws Exception {
        Host.app().getSharedPreferences("sipPhoneSettings", 0).edit().putBoolean("runInBg", false).commit();
        RegistrationTest.startWith("", "pass101");
        assertTrue(Host.waitFor(() -> RegistrationService.accountOneIsRegistered, 10000));
        try (ExitTrap trap = new ExitTrap()) {
            // Drives the first started activity through pause, stop and destroy, as leaving the
            // app would.
            Host.activities.get(0).pause().stop().destroy();
            endedForGood(trap);
        }
    }

    @Test
    public void serviceDestroyedOtherwiseRestartsIn2s() throws Exception {
        RegistrationTest.startWith("", "pass101");
        long before = System.currentTimeMillis();
        // onDestroy is called here without any exit request, which is the case that must restart.
        Host.service(RegistrationService.class).onDestroy();
        long after = System.currentTimeMillis();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm restart = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, restart.type);
        // The trigger time lies 2000 ms after the call, bounded by the clock read before and after
        // it: before 1000 and after 1005 allow 3000 to 3005.
        assertTrue(restart.triggerAtTime >= before + 2000 && restart.triggerAtTime <= after + 2000);
        assertTrue(shadowOf(restart.operation).isService());
        assertEquals(RegistrationService.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }
}
