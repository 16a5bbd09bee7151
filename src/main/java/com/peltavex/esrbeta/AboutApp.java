/*
 * Shows an "about" screen whose two text blocks are chosen by language and whose contact views
 * open an email chooser or, after a confirmation dialog, a web-search intent. onCreate applies the
 * language saved in the "Settings" preferences first, then wires the views and fills the texts.
 * The email views call open_email and the link views call open_browser. Both the toolbar arrow and
 * the Back key leave through onBackPressed, which opens the settings screen.
 */
package com.peltavex.esrbeta;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class AboutApp extends AppCompatActivity {

    // DEFINITION OF INSTANCES
    private TextView stefanos_email, stefanos_linkedin, george_site, george_email, george_linkedin, symeon_site, symeon_email, symeon_linkedin, text1, text2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        // Runs before the title and the texts below are set, so the default locale checked further
        // down is the one taken from the saved "Lang" preference.
        loadLocale();

        // XML DESIGN AND INITIALIZATIONS
        getSupportActionBar().setTitle(R.string.about_app);
        // Taps on this arrow reach onSupportNavigateUp, which hands them to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // enable BACK button

        text1 = findViewById(R.id.about_app_textView1);
        text2 = findViewById(R.id.about_app_textView2);

        stefanos_email = findViewById(R.id.stefanos_email);
        stefanos_linkedin = findViewById(R.id.stefanos_linkedin);
        george_site = findViewById(R.id.george_site);
        george_email = findViewById(R.id.george_email);
        george_linkedin = findViewById(R.id.george_linkedin);
        symeon_site = findViewById(R.id.symeon_site);
        symeon_email = findViewById(R.id.symeon_email);
        symeon_linkedin = findViewById(R.id.symeon_linkedin);

        // TEXTVIEW INITS //

        stefanos_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_email("petros.delta@broadcast.example");
            }
        });

        stefanos_linkedin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_browser("https://www.linkedin.com/in/petros-delta/");
            }
        });

        george_site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_browser("http://yannis-zeta.example");
            }
        });

        george_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_email("yannis.zeta@broadcast.example");
            }
        });

        george_linkedin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_browser("https://www.linkedin.com/in/yannis-zeta/");
            }
        });

        symeon_site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_browser("https://pavlos-eta.example/");
            }
        });

        symeon_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_email("pavlos.eta@broadcast.example");
            }
        });

        symeon_linkedin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_browser("https://linkedin.com/in/pavlos-eta");
            }
        });

        // Only an exact match of the default locale's display language with the Greek name selects
        // the Greek texts, and any other language falls back to English. Because loadLocale has
        // just reset the default locale, the saved preference decides the branch rather than the
        // device setting alone.
        if (Locale.getDefault().getDisplayLanguage().equals("Ελληνικά")) {
            text1.setText("Τρέχουσα έκδοση: v2.0.1\nΗμερομηνία ενημέρωσης: 10/11/2020\n\nΟμάδα Ανάπτυξης (Java, XML Design, PHP, SQL):\n");
            text2.setText("\nΗ αρχική ιδέα και πιλοτική εφαρμογή αναπτύχθηκε το σχολικό έτος 2018-19 για εκπαιδευτικούς σκοπούς, από τις μαθήτριες της Α' Λυκείου Ν. Μαρμαρά Μαρία Άλφα & Ελένη Βήτα, στο πλαίσιο του μαθήματος Εφαρμογές Πληροφορικής, με υπεύθυνο εκπαιδευτικό και ιδρυτικό μέλος του Sample Youth Broadcast τον Νίκο Γάμμα (ΠΕ86). \n \n Η πρώτη έκδοση της εφαρμογής (v1.0) σχεδιάστηκε και υλοποιήθηκε το ακαδημαϊκό έτος 2019-20, από τον  φοιτητή του Τμήματος Μηχανικών Πληροφορικής και Ηλεκτρονικών Συστημάτων του Διεθνούς Πανεπιστημίου της Ελλάδος (ΔΙΠΑΕ) και μέλος του Sample Youth Broadcast Πέτρο Δέλτα. Στο πλαίσιο της πτυχιακής του εργασίας, με επιβλέποντα καθηγητή τον Ανδρέα Έψιλον, η εφαρμογή εξελίχθηκε και προστέθηκαν πολλές νέες δυνατότητες. \n \n Η επόμενη και παρούσα έκδοση (v2.x) προέκυψε από τη βελτιστοποίηση της πτυχιακής εργασίας, από τους φοιτητές και μέλη του Sample Youth Broadcast Γιάννη Ζήτα και Παύλο Ήτα.");
        } else {
            text1.setText("Current version: v2.0.1\nDate of update: 10/11/2020\n\nDevelopment Team (Java, XML Design, PHP, SQL):\n");
            text2.setText("\nThe initial idea and pilot application was developed in the school year 2018-19 for educational purposes, by the students of the 1st Lyceum of N. Marmara Maria Alfa & Eleni Vita, during the course of Informatics, guided by the ICT teacher and co- founder of Sample Youth Broadcast Nikos Gamma.\n \n The first version of the application (v1.0) was designed and implemented in the academic year 2019-20, by the student of the Department of Computer Engineering and Electronic Systems of International Hellenic University (IHU) and member of Sample Youth Broadcast Petros Delta. Offered as the object of his thesis, under the supervision of Professor Andreas Epsilon, the application was developed and many new features were added.\n \n The next and current version (v2.x) resulted from the optimization of the thesis, by the undergraduate students and members of the Sample Youth Broadcast Yannis Zeta and Pavlos Ita.");
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up navigation as handled, after the back logic has already run.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back always starts the settings screen and finishes this one, so this screen is not left
        // on the back stack.
        Intent settings_intent = new Intent(this, ESR_Settings.class);
        startActivity(settings_intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Changes the JVM default locale and the base context's resource configuration, then saves the
     * same code to preferences. The save uses apply, which writes asynchronously and reports no
     * failure.
     */
    private void setLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Because loadLocale calls this method, every start of the screen writes the value it has
        // just read back into the preferences.
        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putString("Lang", lang);
        editor.apply();
    }

    private void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        // When no language has been saved yet, the empty default is passed on to setLocale
        // unchanged.
        String language = prefs.getString("Lang", "");
        setLocale(language);
    }

    /**
     * Nothing is launched until the user presses the positive button. Cancel only closes the
     * dialog.
     */
    void open_browser(final String url) { // DISPLAY ALERT DIALOG
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.open_link);
        builder.setMessage(R.string.ext_link_attempt);

        // OPTIONS BUTTONS
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { // CANCEL
            @Override
            public void onClick(DialogInterface dialog, int which) { // USER CANCEL
                // do nothing
            }
        });
        builder.setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The URL is sent as the query text of a web-search intent, so the handling app
                // receives it as a search string rather than as data to view.
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH); // START WEB BROWSER
                intent.putExtra(SearchManager.QUERY, url);
                startActivity(intent);
            }
        });
        builder.show();
    }

    void open_email(String email) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The bare "mailto:" scheme limits the chooser to apps that handle mail. The recipient
        // travels separately in the EXTRA_EMAIL array.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        // If no activity can take the chooser intent, a long toast tells the user that no email
        // client was found, instead of letting the exception escape.
        try { startActivity(Intent.createChooser(emailIntent, getString(R.string.select_email_app))); }
        catch (ActivityNotFoundException ex) { Toast.makeText(AboutApp.this, R.string.no_email_client, Toast.LENGTH_LONG).show(); }
    }
}
