/*
 * Covers start-up: the permission requests, the start and binding of both services, the tab and
 * Back navigation, the wiki links, the rating prompt and the display-over-other-apps warning. Each
 * test writes the state the app reads at start (the overlay flag, the install time, an account
 * row) before Host.start, then follows the dialogs, fragments and outside activity starts that
 * result. Tests end with waitForServices so that the start timer of one SipPhone cannot fire into
 * the next test. The dialog, menu, other and waitForServices helpers are also used by the other
 * test classes.
 */
package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;

/** Start and navigation (with the service bindings) and the display-over permission. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The shown android.app.AlertDialog with this title, or null. */
    static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only android.app.AlertDialog instances are matched; String.valueOf turns a null
            // title into the text "null" instead of throwing.
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The toolbar's options menu as the app has prepared it. */
    static Menu menu(SipPhone p) {
        // The menu is invalidated and the looper is run for 300 ms so the app's prepare step has
        // set item visibility before the menu is read.
        p.invalidateOptionsMenu();
        Host.run(300);
        return ((Toolbar) p.findViewById(R.id.toolbar)).getMenu();
    }

    /** Waits for the activity the app started outside itself; returns it. */
    static Intent other(int before) {
        // before is the list size taken before the action; the activity returned is the last one
        // added after it.
        assertTrue(Host.waitFor(() -> Host.otherActivities.size() > before, 5000));
        return Host.otherActivities.get(Host.otherActivities.size() - 1);
    }

    /** Waits until both services run, bound to p with p as their client (a test ending sooner
     *  would leave p's start timer to fire into the next test). */
    static void waitForServices(SipPhone p) {
        // Up to 20 s are allowed for all of the following: a CallService instance exists,
        // SipPhone's static references point at the running instances of both services, and both
        // services' static activity is p.
        assertTrue(Host.waitFor(() -> Host.service(CallService.class) != null
                && SipPhone.myService == Host.service(RegistrationService.class)
                && SipPhone.myCallService == Host.service(CallService.class)
                && RegistrationService.activity == p && CallService.activity == p, 20000));
    }

    private static Fragment shown(SipPhone p) {
        return p.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    private static void tab(SipPhone p, int name) {
        ArrayList<View> found = new ArrayList<>();
        // The tab is found by its label text, and the first view showing that text is clicked; 100
        // ms follow for the fragment change.
        p.getWindow().getDecorView().findViewsWithText(found, p.getString(name), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
        Host.run(100);
    }

    @Test
    public void startsBindsServicesAndNavigates() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // An install time of now marks a fresh install, which is too new for the rating prompt.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName())
                .firstInstallTime = System.currentTimeMillis(); // a fresh install: no rating asked
        SipPhone p = Host.start();
        // The last permission request must include at least the microphone and the contacts
        // permissions.
        assertTrue(Arrays.asList(shadowOf(p).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS)));
        waitForServices(p); // both started and bound, SipPhone the client of each
        // a later start (the app opened again) keeps each service: none stops itself after it
        Host.app().startService(new Intent(Host.app(), RegistrationService.class));
        Host.app().startService(new Intent(Host.app(), CallService.class));
        // No service may stop itself within 3 s of the second start.
        assertFalse(Host.waitFor(() -> shadowOf(Host.service(RegistrationService.class)).isStoppedBySelf()
                || shadowOf(Host.service(CallService.class)).isStoppedBySelf(), 3000));
        assertNotNull(p.getSupportActionBar());
        // With no account row, the "no account" view becomes visible.
        assertTrue(Host.waitFor(() -> p.findViewById(R.id.accountNone).getVisibility() == View.VISIBLE, 5000));
        assertTrue(shown(p) instanceof PhoneView);
        assertNull(dialog(p.getString(R.string.title_rate)));

        tab(p, R.string.tab_recents);
        assertTrue(shown(p) instanceof RecentsListViewFragment);
        tab(p, R.string.tab_favorites);
        assertTrue(shown(p) instanceof FavoritesListViewFragment);
        tab(p, R.string.tab_contacts);
        // The contacts tab shows MessageListViewFragment, and Back from it returns to the keypad
        // screen.
        assertTrue(shown(p) instanceof MessageListViewFragment);
        p.onBackPressed();
        assertTrue(shown(p) instanceof PhoneView);
        tab(p, R.string.tab_recents);
        tab(p, R.string.tab_keypad);
        assertTrue(shown(p) instanceof PhoneView);

        String wiki = "http://" + p.getString(R.string.url_wiki);
        int n = Host.otherActivities.size();
        p.findViewById(R.id.imageView).performClick();
        assertEquals(wiki, other(n).getDataString());
        p.findViewById(R.id.wikiUrl).performClick();
        assertEquals(wiki, other(n + 1).getDataString());
        p.onBackPressed(); // on the dial pad Back goes to the home screen
        assertTrue(other(n + 2).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void definedAccountShowsNumberAndStar() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        new DBAccountHelper(Host.app()).newAccount("1", "127.0.0.1", "", "5060", "101", "101", "pass101");
        SipPhone p = Host.start();
        TextView number = p.findViewById(R.id.accountOneNumber);
        // The number shows once the account has been read; slot two's star stays GONE because only
        // slot one has an account.
        assertTrue(Host.waitFor(() -> "101".contentEquals(number.getText()), 10000));
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.statusOneImage).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.accountNone).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.statusTwoImage).getVisibility());
        waitForServices(p);
    }

    @Test
    public void microphoneRefusedShowsPermissionWarning() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // RECORD_AUDIO is passed to Host.start as the refused permission; the warning must start
        // with the grant text and name that permission.
        SipPhone p = Host.start(Manifest.permission.RECORD_AUDIO);
        assertTrue(Host.waitFor(() -> dialog(p.getString(R.string.title_warning)) != null, 5000));
        String message = String.valueOf(shadowOf(dialog(p.getString(R.string.title_warning))).getMessage());
        assertTrue(message.startsWith(p.getString(R.string.permission_grant_warning)));
        assertTrue(message.contains(Manifest.permission.RECORD_AUDIO));
        // After 4 s, neither service has been tied to p: with the microphone refused, the services
        // are not started for it.
        Host.run(4000);
        assertNotSame(p, RegistrationService.activity); // not started nor bound
        assertNotSame(p, CallService.activity);
    }

    @Test
    public void ratingAskedOnceTwoDaysAfterInstall() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 3L * 24 * 3600 * 1000;
        SipPhone p = Host.start();
        String title = p.getString(R.string.title_rate);
        assertTrue(Host.waitFor(() -> dialog(title) != null, 5000));
        int n = Host.otherActivities.size();
        // The positive button opens the store page for this package and saves isRated as true.
        dialog(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.teltevex.sipphone", other(n).getDataString());
        assertTrue(p.getSharedPreferences("sipPhoneSettings", 0).getBoolean("isRated", false));

        waitForServices(p);
        // The dialog log is cleared so the check below sees only dialogs from the next start.
        ShadowDialog.reset();
        waitForServices(Host.start()); // the next start: rated, so not asked again
        assertNull(dialog(title));
    }

    @Test
    public void displayOverWarningAndManualSettingsOpenOverlayScreen() throws Exception {
        SipPhone p = Host.start(); // Settings.canDrawOverlays is false
        AlertDialog warning = dialog(p.getString(R.string.title_give_permission_display_over));
        assertNotNull(warning);
        Host.run(100);
        // The positive button opens the overlay settings screen for this package; it is the first
        // outside activity of the test.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent screen = other(0);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
        assertEquals("package:" + p.getPackageName(), screen.getDataString());

        // While the permission is missing, the manual settings menu item is visible and opens the
        // same screen.
        Menu menu = menu(p);
        assertTrue(menu.findItem(R.id.action_manual_settings).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.action_manual_settings, 0));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, other(1).getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted, the re-prepared menu hides that item.
        assertFalse(menu(p).findItem(R.id.action_manual_settings).isVisible());
        waitForServices(p);
    }
}
