/*
 * Checks the boot receiver from outside: a BOOT_COMPLETED broadcast must start SipPhone as a new
 * task, unless the startInBoot setting is false.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start on boot: the manifest's receiver gets BOOT_COMPLETED from the system. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private static Intent boot() {
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the receiver before the started activity is read; null means
        // it started none.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void bootStartsSipPhone() {
        Intent started = boot();
        assertEquals(SipPhone.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is checked because the start comes from a receiver, not from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void startOnBootOffStartsNothing() {
        Host.app().getSharedPreferences("sipPhoneSettings", 0).edit().putBoolean("startInBoot", false).commit();
        assertNull(boot());
    }
}
