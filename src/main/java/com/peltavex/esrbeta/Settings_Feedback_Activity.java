/*
 * Shows a feedback form and turns it into an email draft. It applies the saved language, then
 * picks the English or Greek category list by comparing the default locale's display language with
 * the Greek name for Greek. On send it reads the chosen category and opens an email app chooser
 * with a mailto intent whose subject and body come from the form fields. If no app can handle the
 * intent, a toast is shown; up navigation and back both finish the activity.
 */
package com.peltavex.esrbeta;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class Settings_Feedback_Activity extends AppCompatActivity {

    private EditText name,theme,msg;
    private Spinner list_spinner;
    private Button send_button;
    private String spinner_choose,language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_feedback);

        loadLocale();

        getSupportActionBar().setTitle(R.string.send_feedback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Locale.getDefault was set by loadLocale just above, so the saved language decides the
        // list; any language other than Greek falls back to English.
        if (Locale.getDefault().getDisplayLanguage().equals("Ελληνικά")){
            language = "gr";
        }else{
            language = "en";
        }

        name = findViewById(R.id.name);
        theme = findViewById(R.id.theme);
        msg = findViewById(R.id.msg);
        list_spinner = findViewById(R.id.list_spinner);

        if(language.equals("en")){
            // Both branches use the same layouts and differ only in the string array.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                    getResources().getStringArray(R.array.spinner_feedback_en));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            list_spinner.setAdapter(adapter);
        }else {

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                    getResources().getStringArray(R.array.spinner_feedback_el));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            list_spinner.setAdapter(adapter);
        }

        send_button = findViewById(R.id.send_button);
        send_button.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                // The selection is read at click time, so the email's category matches what is
                // shown when send is pressed.
                spinner_choose = list_spinner.getSelectedItem().toString();
                sendEmail();
            }
        });

    }

    private void sendEmail() {
        // ACTION_SENDTO with a bare mailto URI limits handlers to email apps; the recipient goes
        // in EXTRA_EMAIL.
        Intent email =  new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@station.example"});
        // Subject is the theme field text with a leading space.
        email.putExtra(Intent.EXTRA_SUBJECT, " "+ theme.getText());
        // Body lines are name, category and message, each after a label from string resources,
        // then a fixed footer after blank lines.
        email.putExtra(Intent.EXTRA_TEXT, getString(R.string.name_in_form)+name.getText()+"\n"+  getString(R.string.category_str)+spinner_choose+"\n"+getString(R.string.message_in_form)+msg.getText() + "\n\n\nSent from ESR Mobile App");

        try {
            // The chooser lets the user pick an app each time; with no email app,
            // ActivityNotFoundException is caught and a toast is shown instead.
            startActivity(Intent.createChooser(email,getString(R.string.select_email_app)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.no_email_client, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves like back; returning true marks the event as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Applies lang as the process default locale and to the base context's resources, and stores
     * it again under "Lang" in the Settings preferences.
     */
    private void setLocale(String lang) {

        //force the app to use the chosen lang
        Locale myLocale = new Locale(lang);
        //Save the new lang that the app is using
        //For not loosing the app's lang when it's loaded again
        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putString("Lang", lang);
        editor.apply();
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Reads the saved language and applies it; onCreate calls it after setContentView and before
     * the locale-based list choice.
     */
    private void loadLocale() {
        SharedPreferences shared = getSharedPreferences("Settings", MODE_PRIVATE);
        //Load the lang that the app is using
        String language = shared.getString("Lang", "");
        setLocale(language);
    }
}
