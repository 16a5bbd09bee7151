/*
 * Robolectric tests of the feedback form and the about screen. The feedback form must hand an
 * email to the support address, through an app chooser, with its text in the user's language.
 * About must show its texts. Each email contact must go through a chooser. Each web contact must
 * ask in a dialog and then start a web search for its link. Without an email app, both screens
 * must show a toast instead. Closing about must return to settings. email() unwraps and checks the
 * chooser that every email passes through.
 */
package com.peltavex.esrbeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 and 16: feedback by email, and the about page with its contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /** The email that `from` handed to the app chooser it started last. */
    private static Intent email(Activity from) {
        // Takes one started intent off Robolectric's record, so each call consumes exactly one
        // start.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email travels inside the chooser as EXTRA_INTENT. ACTION_SENDTO with "mailto:"
        // limits the candidate apps to email apps.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        return email;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void feedbackGoesToAnEmailAppInTheChosenLanguage() {
        Host.user("el");
        Settings_Feedback_Activity form = Host.open(Settings_Feedback_Activity.class);
        Spinner category = form.findViewById(R.id.list_spinner);
        // The spinner holds four categories, and position 0 is the general comment.
        assertEquals(4, category.getCount());
        assertEquals("Γενικό σχόλιο", category.getItemAtPosition(0));
        type(form, R.id.name, "Ελένη");
        type(form, R.id.theme, "Πρόγραμμα");
        type(form, R.id.msg, "Περισσότερη μουσική");
        // Position 2 is the category that must appear in the body's "Κατηγορία" line.
        category.setSelection(2);
        form.findViewById(R.id.send_button).performClick();

        Intent email = email(form);
        assertArrayEquals(new String[] {"support@station.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Compared after trim(), so surrounding spaces in the subject do not fail the test.
        assertEquals("Πρόγραμμα", email.getStringExtra(Intent.EXTRA_SUBJECT).trim());
        // Only the start is checked: name, category and message lines in that order. Further text
        // may follow.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Όνομα: Ελένη\nΚατηγορία: Πρόταση\nΜήνυμα: Περισσότερη μουσική\n"));
    }

    @Test
    public void aboutShowsItsTextsAndEachContactOpensEmailOrTheWebAfterAsking() {
        Host.user("el");
        ESR_Settings settings = Host.open(ESR_Settings.class);
        settings.findViewById(R.id.option_about).performClick();
        // Settings finishes itself when it opens about, which is why about's Back must start
        // settings again at the end.
        assertTrue(settings.isFinishing());
        AboutApp about = Host.next(settings, AboutApp.class);
        assertEquals("Σχετικά με την εφαρμογή", about.getSupportActionBar().getTitle());
        assertTrue(((TextView) about.findViewById(R.id.about_app_textView1)).getText().toString().startsWith("Τρέχουσα έκδοση: v"));
        assertTrue(((TextView) about.findViewById(R.id.about_app_textView2)).getText().toString().startsWith("\nΗ αρχική ιδέα"));

        // Each email contact's view id, paired with the one address its chooser's email must
        // carry.
        Object[][] emails = {{R.id.stefanos_email, "petros.delta@broadcast.example"},
                {R.id.george_email, "yannis.zeta@broadcast.example"}, {R.id.symeon_email, "pavlos.eta@broadcast.example"}};
        for (Object[] contact : emails) {
            about.findViewById((Integer) contact[0]).performClick();
            assertArrayEquals(new String[] {(String) contact[1]}, email(about).getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
        Object[][] links = {{R.id.stefanos_linkedin, "https://www.linkedin.com/in/petros-delta/"},
                {R.id.george_site, "http://yannis-zeta.example"}, {R.id.george_linkedin, "https://www.linkedin.com/in/yannis-zeta/"},
                {R.id.symeon_site, "https://pavlos-eta.example/"}, {R.id.symeon_linkedin, "https://linkedin.com/in/pavlos-eta"}};
        for (Object[] link : links) {
            about.findViewById((Integer) link[0]).performClick();
            // A link starts nothing on its own. It first shows the confirmation dialog, whose
            // title is checked next.
            assertNull(shadowOf(about).getNextStartedActivity());
            assertEquals("Άνοιγμα συνδέσμου", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            Host.tap(DialogInterface.BUTTON_POSITIVE);
            Intent web = shadowOf(about).getNextStartedActivity();
            // The positive button starts ACTION_WEB_SEARCH with the link as the search query.
            assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
            assertEquals(link[1], web.getStringExtra(SearchManager.QUERY));
        }
        about.findViewById(R.id.george_site).performClick();
        // The negative button closes the dialog without starting anything.
        Host.tap(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(about).getNextStartedActivity());

        // Back on about must start settings and finish about.
        about.onBackPressed();
        Host.started(about, ESR_Settings.class);
        assertTrue(about.isFinishing());
    }

    @Test
    public void withoutAnEmailAppFeedbackAndAboutSaySo() {
        Host.user("en");
        // With activity checking on, startActivity throws when no app resolves the intent. Since
        // no email app is registered, the test passes only if each screen shows the toast instead
        // of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Settings_Feedback_Activity form = Host.open(Settings_Feedback_Activity.class);
        // The fields are left empty. The assertions only require that nothing starts and that the
        // toast appears.
        form.findViewById(R.id.send_button).performClick();
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());

        // Cleared so that the next assertion reads the about screen's toast, not the form's.
        ShadowToast.reset();
        AboutApp about = Host.open(AboutApp.class);
        about.findViewById(R.id.symeon_email).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }
}
