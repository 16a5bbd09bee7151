package com.peltavex.esrbeta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Settings: the data usage choice, deleting the user's data, feedback and about. It tells the
 * user, once, when the station's server has deleted the data.
 */
public class ESR_Settings extends AppCompatActivity {

    private Context con = this;
    private TextView option_data_usage, option_delete_data, option_feedback, option_about;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esr_settings);

        loadLocale();

        getSupportActionBar().setTitle(R.string.menu_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Written "yes" by DeleteUserData once the server has deleted the data.
        SharedPreferences delete_message = getSharedPreferences("Show_Delete_Message", MODE_PRIVATE);
        if (delete_message.getString("Delete", "").contains("yes")) {
            delete_message.edit().putString("Delete", "no").apply();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.user_data_delete_activity_title)
                    .setMessage(R.string.data_deleted_msg)
                    .setPositiveButton(R.string.ok_text, null)
                    .create().show();
        }

        option_data_usage = findViewById(R.id.option_data_usage);
        option_data_usage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the data usage step return here instead of going on to the menu.
                SharedPreferences.Editor editor = getSharedPreferences("EnableAgreement", MODE_PRIVATE).edit();
                editor.putString("Return", "yes");
                editor.apply();
                // The data usage step starts settings again when it is done.
                startActivity(new Intent(con, Wizard_Activity_Data_Usage.class));
                finish();
            }
        });

        option_delete_data = findViewById(R.id.option_delete_data);
        option_delete_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(con, DeleteUserData.class));
            }
        });

        option_feedback = findViewById(R.id.option_feedback);
        option_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(con, Settings_Feedback_Activity.class));
            }
        });

        option_about = findViewById(R.id.option_about);
        option_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AboutApp starts settings again on Back.
                startActivity(new Intent(con, AboutApp.class));
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The menu finished itself when it opened settings, so Back starts it again.
        startActivity(new Intent(this, Menu.class));
        finish();
        super.onBackPressed();
    }

    private void setLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putString("Lang", lang);
        editor.apply();
    }

    private void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        setLocale(prefs.getString("Lang", ""));
    }
}
