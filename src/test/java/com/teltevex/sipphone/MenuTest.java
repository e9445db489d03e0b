package com.teltevex.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSettings;

/** The help screen, and the purchase menu item and dialog. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void helpShowsScreenWithWikiLink() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        SipPhone p = Host.start();
        StartTest.waitForServices(p);
        assertTrue(StartTest.menu(p).performIdentifierAction(R.id.action_help, 0));
        Fragment help = p.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        assertTrue(help instanceof HelpView);
        TextView link = help.getView().findViewById(R.id.helpWikiUrl);
        assertEquals(p.getString(R.string.url_wiki), link.getText().toString());
        // The count before the click is where the activity started by the link will appear in
        // Host.otherActivities.
        int n = Host.otherActivities.size();
        link.performClick();
        assertEquals("http://" + p.getString(R.string.url_wiki), StartTest.other(n).getDataString());
    }

    @Test
    public void noStoreKeepsTrialAndDisablesPurchase() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        RegistrationService.blockCall = false; // so that only billing's answer can set it
        SipPhone p = Host.start();
        StartTest.waitForServices(p);
        // With no store answering, the trial stays in force: calls stay blocked and nothing counts
        // as purchased.
        assertTrue(RegistrationService.blockCall);
        assertFalse(RegistrationService.isPurchasedFromSipPhone);
        Menu menu = StartTest.menu(p);
        MenuItem purchase = menu.findItem(R.id.action_purchase);
        assertFalse(purchase.isEnabled());
        // A disabled item's action is not performed, so this returns false.
        assertFalse(menu.performIdentifierAction(R.id.action_purchase, 0));
        assertEquals(p.getString(R.string.action_purchase), purchase.getTitle().toString());

        // Calling onOptionsItemSelected directly gets past the disabled item, so the purchase
        // dialog can still be checked.
        p.onOptionsItemSelected(new RoboMenuItem(R.id.action_purchase));
        AlertDialog dialog = StartTest.dialog(p.getString(R.string.action_purchase));
        Host.run(100);
        assertEquals(p.getString(R.string.warning_in_app_purchase),
                ((TextView) shadowOf(dialog).getView().findViewById(R.id.purchase_in_app_text)).getText().toString());
        // In the trial case the dialog shows the in-app purchase warning and keeps its positive
        // button visible.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void purchasedShowsPurchasedAndLiftsLimit() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // a purchase recorded earlier, as SipPhone records one from the store's history
        Host.app().getSharedPreferences("sipPhoneSettings", 0).edit().putBoolean("isPurchased", true).commit();
        // Set to the opposite of the expected outcome, so the assertion below shows the app itself
        // lifted the limit.
        RegistrationService.blockCall = true;
        SipPhone p = Host.start();
        StartTest.waitForServices(p);
        assertFalse(RegistrationService.blockCall);
        assertTrue(RegistrationService.isPurchasedFromSipPhone);
        Menu menu = StartTest.menu(p);
        assertEquals(p.getString(R.string.action_purchased), menu.findItem(R.id.action_purchase).getTitle().toString());

        p.onOptionsItemSelected(new RoboMenuItem(R.id.action_purchase));
        Host.run(100);
        AlertDialog dialog = StartTest.dialog(p.getString(R.string.action_purchased));
        assertEquals(p.getString(R.string.warning_in_app_already_purchased),
                ((TextView) shadowOf(dialog).getView().findViewById(R.id.purchase_in_app_text)).getText().toString());
        // Once purchased, the positive button is hidden and only the OK button remains to close
        // the dialog.
        assertEquals(View.INVISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(p.getString(R.string.action_ok), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
