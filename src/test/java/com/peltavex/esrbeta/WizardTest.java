/*
 * Tests the first-run flow of the app under Robolectric: a first launch of Menu hands over to the
 * language, terms-and-privacy and data-usage screens in turn, each of which stores its answer in
 * shared preferences before the next screen starts. The tests also check that the privacy screen
 * keeps its ticks across a rotation and stops its old polling, and that its terms and privacy
 * links open a web page only after a confirmation dialog and only when there is a connection. Each
 * test drives its screens through Host and reads back preferences, started activities and dialogs.
 */
package com.peltavex.esrbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 2: the first-run wizard, and its terms and privacy pages. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @Test
    public void firstRunGoesThroughTheWizardToTheMenuWhichGreetsOnce() {
        // On a first run Menu finishes at once, and the wizard's first screen is the next activity
        // it started.
        Menu first = Host.open(Menu.class);
        assertTrue(first.isFinishing());

        Wizard_Activity_Language language = Host.next(first, Wizard_Activity_Language.class);
        View saveLanguage = language.findViewById(R.id.button_send_language);
        // The save button stays hidden until a language is picked.
        assertEquals(View.GONE, saveLanguage.getVisibility());
        language.findViewById(R.id.radioButtonGreek).performClick();
        assertEquals(View.VISIBLE, saveLanguage.getVisibility());
        saveLanguage.performClick();
        // Picking Greek and saving stores "el" under Settings/Lang.
        assertEquals("el", Host.pref("Settings", "Lang"));

        Wizard_Privacy_Policy policy = Host.next(language, Wizard_Privacy_Policy.class);
        // A title in Greek letters shows that the stored language already applies to the next
        // screen.
        assertTrue(policy.getSupportActionBar().getTitle().toString().matches(".*[Α-Ωα-ω].*"));
        View accept = policy.findViewById(R.id.button_send_privacy_policy);
        View terms = policy.findViewById(R.id.termsaccept);
        View privacy = policy.findViewById(R.id.privacysaccept);
        terms.performClick();
        // The accept button is checked by polling, so each click is followed by Host.run before
        // its visibility is asserted.
        Host.run(5);
        assertEquals(View.GONE, accept.getVisibility());
        privacy.performClick();
        Host.run(5);
        // Only with both terms and privacy ticked does the accept button show.
        assertEquals(View.VISIBLE, accept.getVisibility());
        terms.performClick();
        Host.run(5);
        // Unticking terms hides the button again, so the ticks are rechecked on each poll and not
        // only added.
        assertEquals(View.GONE, accept.getVisibility());
        // Terms is ticked again so that both ticks are set when accept is pressed.
        terms.performClick();
        Host.run(5);
        accept.performClick();

        Wizard_Activity_Data_Usage data = Host.next(policy, Wizard_Activity_Data_Usage.class);
        View saveData = data.findViewById(R.id.button_send_data_usage);
        assertEquals(View.GONE, saveData.getVisibility());
        data.findViewById(R.id.radioButtonDataYes).performClick();
        saveData.performClick();
        // A "yes" answer is stored as "yes" under Date_Save/User_Agreement.
        assertEquals("yes", Host.pref("Date_Save", "User_Agreement"));

        Menu menu = Host.next(data, Menu.class);
        assertEquals(menu.getString(R.string.welcome_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Clearing the latest dialog lets the null check below prove that reopening Menu does not
        // greet a second time.
        ShadowAlertDialog.reset();
        Host.open(Menu.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ticksSurviveARotationAndTheLeftScreenStopsItsPolling() {
        // A language is stored first, as the wizard's earlier screen would leave it.
        Host.pref("Settings", "Lang", "en");
        ActivityController<Wizard_Privacy_Policy> controller = Robolectric.buildActivity(Wizard_Privacy_Policy.class).setup();
        Wizard_Privacy_Policy before = controller.get();
        before.findViewById(R.id.termsaccept).performClick();
        before.findViewById(R.id.privacysaccept).performClick();
        // Recreating the activity stands for a rotation; the ticks are set on the old instance.
        controller.recreate();
        // The old instance has no pending poll message left, so its polling stopped when it was
        // destroyed.
        assertFalse(before.handler_check.hasMessages(0));

        Wizard_Privacy_Policy policy = controller.get();
        View accept = policy.findViewById(R.id.button_send_privacy_policy);
        Host.run(5);
        // The new instance shows accept after polling, so both ticks came through the recreation.
        assertEquals(View.VISIBLE, accept.getVisibility());
        policy.findViewById(R.id.termsaccept).performClick();
        Host.run(5);
        assertEquals(View.GONE, accept.getVisibility());
    }

    @Test
    public void termsOpenInTheChosenLanguageAfterAConfirmation() {
        Host.pref("Settings", "Lang", "el");
        Wizard_Privacy_Policy policy = Host.open(Wizard_Privacy_Policy.class);
        policy.findViewById(R.id.terms_of_use_wizard_textview).performClick();
        // A tap on the link alone starts nothing; it waits for the confirmation dialog.
        assertNull(shadowOf(policy).getNextStartedActivity());
        Host.tap(DialogInterface.BUTTON_POSITIVE);

        webview_terms_and_privacy_wizard page = Host.next(policy, webview_terms_and_privacy_wizard.class);
        WebView web = page.findViewById(R.id.webview_privacy_terms_wizard);
        // The page loaded ends in "-el", following the stored language.
        assertEquals("http://app-host.example/mobile-app/terms-el.html", shadowOf(web).getLastLoadedUrl());
        page.onBackPressed();
        // Back from the web page returns to the privacy screen.
        Host.started(page, Wizard_Privacy_Policy.class);
    }

    @Test
    public void withoutAConnectionAPageGivesADialog() {
        // Host.network(false, false) is how this test takes the connection away.
        Host.network(false, false);
        Wizard_Privacy_Policy policy = Host.open(Wizard_Privacy_Policy.class);
        policy.findViewById(R.id.privacy_policy_wizard_textview).performClick();
        Host.tap(DialogInterface.BUTTON_POSITIVE);

        // After confirming, no page starts; a dialog titled with the no-internet text shows
        // instead.
        assertNull(shadowOf(policy).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(policy.getString(R.string.no_internet_text), shadowOf(dialog).getTitle());
    }
}
