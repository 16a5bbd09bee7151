/*
 * Picks the interface language and hands off to the privacy policy step. Choosing a radio button
 * sets language_choosen to "el" or "en" and reveals the send button. The click applies that locale
 * through setLocale, which also saves it as Lang in the Settings preferences, where
 * Wizard_Privacy_Policy reads it back. The click then writes firstStart "yes" to
 * MainActivityLanguageSettings and replaces this screen with Wizard_Privacy_Policy.
 */
package com.peltavex.esrbeta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class Wizard_Activity_Language extends AppCompatActivity {

    private View view_icon_background;
    private RadioButton radioButtonGreek,radioButtonEnglish;
    private Button send_btn;
    private RadioGroup radioGroup;
    private String language_choosen;

    private Context con = this;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_);

        // SET ACTION BAR TITLE
        getSupportActionBar().setTitle("Επιλέξτε Γλώσσα | Choose Language");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        view_icon_background = findViewById(R.id.view_down_language_activity);
        view_icon_background.setBackgroundResource(R.drawable.graphics_14_small);

        radioGroup = findViewById(R.id.radioGroup);
        radioButtonGreek = findViewById(R.id.radioButtonGreek);
        radioButtonEnglish = findViewById(R.id.radioButtonEnglish);

        send_btn = findViewById(R.id.button_send_language);
        // Kept hidden until a radio choice sets language_choosen, so a click never passes null to
        // setLocale.
        send_btn.setVisibility(View.GONE);

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // The locale is applied before the next activity starts, and that activity also
                 // reloads Lang from Settings itself.
                 setLocale(language_choosen);

                /** GET SHARED PREFERENCES MODE PRIVATE AND INSERT THE KEY-VALUE PAIRS INTO THE PREFERENCES FILE **/
                SharedPreferences prefs = getSharedPreferences("MainActivityLanguageSettings", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("firstStart", "yes");
                editor.apply();

                  openNextStep();
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedRadioButton = group.findViewById(checkedId);

                // Position decides the language: the first child gives "el" and any other index
                // gives "en".
                int index = group.indexOfChild(checkedRadioButton);

                if (index == 0) {
                    language_choosen = "el";
                } else {
                    language_choosen = "en";
                }
                send_btn.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setLocale(String lang) {
        // The Locale has only a language code and no country, so resource lookup matches on
        // language alone.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // This changes the base context's resources in place. Views already inflated keep their
        // text, and only text looked up afterwards uses the new locale.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // STORE THE CHOSEN LANGUAGE SO IT CAN BE LOADED AGAIN LATER
        SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Wizard_Privacy_Policy.loadLocale reads this key back from the same Settings file.
        editor.putString("Lang", lang);
        editor.apply();
    }

    // load language saved in shared preferences
    private void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String language = prefs.getString("Lang", "");
        setLocale(language);
    }

    void openNextStep() {
        Intent intent = new Intent(con, Wizard_Privacy_Policy.class);
        startActivity(intent);
        // finish() drops the language screen, so pressing back from the next step does not return
        // here.
        finish();
    }
}
