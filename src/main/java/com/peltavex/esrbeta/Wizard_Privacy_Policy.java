/*
 * Shows the terms of use and privacy policy links and lets the user continue only once both
 * acceptance boxes are ticked. onCreate first reloads the saved language into lang and reapplies
 * it, then records connectivity once in flag through chkStatus. Tapping either underlined link
 * asks for confirmation and passes the Greek or English page to openWebView, which opens the
 * in-app web view only if flag recorded wifi or mobile data. The checkbox listeners only set the
 * terms and privacy ints. A Handler loop re-run every millisecond turns those ints into the send
 * button's visibility, and it is removed on send and in onDestroy.
 */
package com.peltavex.esrbeta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class Wizard_Privacy_Policy extends AppCompatActivity {

    private View view_icon_background;
    private Button send_btn;
    private CheckBox termsaccept, privacysaccept;
    private String agree;
    /**
     * 1 for wifi, 2 for mobile, 3 for none. chkStatus sets it once in onCreate, so openWebView
     * judges the network as it was when the screen opened.
     */
    private int flag;
    /**
     * Set to this in onCreate; the dialog builders and the web view intent use it.
     */
    private Context context;
    private Context con = this;
    /**
     * Each flag is 1 while its checkbox is ticked, also when a recreated screen restores the box.
     * Both must be 1 before the send button shows.
     */
    private int terms = 0;
    private int privacy = 0;

    private String terms_en = "http://app-host.example/mobile-app/terms-en.html";
    private String terms_el = "http://app-host.example/mobile-app/terms-el.html";
    private String privacy_en = "http://app-host.example/mobile-app/privacy-policy-en.html";
    private String privacy_el = "http://app-host.example/mobile-app/privacy-policy-el.html";
    private TextView terms_tv, privacy_tv;
    /**
     * lang is filled by loadLocale from Settings/Lang. It is "" when nothing is saved, which the
     * link dialogs treat as English.
     */
    private String privacy_txt,lang;


    /**
     * Created while the activity is built on the main thread, so the runnables it posts run on the
     * UI thread and may touch views.
     */
    final Handler handler_check = new Handler();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard__privacy__policy);

        // Runs before the setText and getString calls below, so those texts use the saved
        // language. It also fills lang for the link dialogs.
        loadLocale();
        context = this;
        // Check if Internet Exists
        chkStatus();

        // SET ACTION BAR TITLE
        getSupportActionBar().setTitle(R.string.privacy_policy_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        view_icon_background = findViewById(R.id.view_down_privacy_policy);
        view_icon_background.setBackgroundResource(R.drawable.graphics_14_small);

        send_btn = findViewById(R.id.button_send_privacy_policy);
        send_btn.setVisibility(View.GONE);

        termsaccept = findViewById(R.id.termsaccept);
        termsaccept.setText(R.string.acceptance_terms_of_use_wizard);

        privacysaccept = findViewById(R.id.privacysaccept);
        privacysaccept.setText(R.string.acceptance_privacy_policy_wizard);


        terms_tv = findViewById(R.id.terms_of_use_wizard_textview);
        SpannableString content_terms = new SpannableString(getString(R.string.Wizard_Terms_of_Use_HyperLink_str));
        // The underline spans the whole string, from 0 to its length, so the text looks like a
        // link.
        content_terms.setSpan(new UnderlineSpan(), 0, content_terms.length(), 0);
        terms_tv.setText(content_terms);

        privacy_tv = findViewById(R.id.privacy_policy_wizard_textview);
        SpannableString content = new SpannableString(getString(R.string.privacy));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        privacy_tv.setText(content);


        terms_tv.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {


                // Ask before opening the external link
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.open_link);
                builder.setMessage(R.string.ext_link_terms);
                // The empty listener still adds a cancel button; tapping it just closes the
                // dialog.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Matches "el" as saved by the language step. Any other value, including
                        // "", opens the English page.
                        if(lang.contains("el")) {
                            openWebView(terms_el);
                        }

                        else {
                            openWebView(terms_en);
                        }

                    }
                });
                builder.show();
            }
        });


        privacy_tv.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {


                // Ask before opening the external link
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.open_link);
                builder.setMessage(R.string.ext_link_terms);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Same language test as the terms link: "el" gives the Greek page and
                        // anything else the English one.
                        if(lang.contains("el")) {
                            openWebView(privacy_el);
                        }

                        else {
                            openWebView(privacy_en);
                        }
                    }
                });
                builder.show();
            }
        });


        termsaccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                // Follow the terms acceptance box
                if (isChecked) {
                    terms= 1;

                } else {

                    terms=0;

                }



            }


        });

        privacysaccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                // Follow the privacy acceptance box
                if (isChecked) {
                    privacy= 1;

                } else {

                    privacy=0;

                }
            }


        });

        // Keep polling the flags and show the send button only when both are accepted
        handler_check.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Reads both ints on each pass. With both at 1 the button shows, and unticking
                // either box hides it again on the next pass.
                if (terms == 1 && privacy == 1) {
                    send_btn.setVisibility(View.VISIBLE);
                } else {
                    send_btn.setVisibility(View.GONE);
                }
                // Re-posting itself keeps the loop alive until removeCallbacksAndMessages(null)
                // clears the handler's queue.
                handler_check.postDelayed(this, 1);
            }
        }, 1);


        // SEND BUTTON ACTION
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stops the loop before leaving, so it no longer re-posts while the activity
                // finishes.
                handler_check.removeCallbacksAndMessages(null);
                openNextStep();
            }
        });
    }

    void openNextStep() {
        Intent intent = new Intent(con, Wizard_Activity_Data_Usage.class);
        startActivity(intent);
        finish();
    }

    void chkStatus() {

        ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Wifi is tested first, so a device with both connections records 1.
        if (wifi != null && wifi.isConnectedOrConnecting()) {
            flag = 1;
        } else if (mobile != null && mobile.isConnectedOrConnecting()) {
            flag = 2;

        } else {
            flag = 3;
        }

    }

    // Open WebView and Load URL Links for Terms on Privacy
    void openWebView(String url) {

        // Flag 3 means neither network was connected or connecting when chkStatus ran.
        if ((flag == 1) || (flag == 2)) {
            // A network connection is available
            Intent intent = new Intent(context, webview_terms_and_privacy_wizard.class);
            intent.putExtra("url", url);
            startActivity(intent);
            // This instance is finished, so returning from the web view cannot reach it.
            finish();

        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.no_internet_text)
                    .setMessage(R.string.connect_to_internet_text)
                    .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    @Override
    protected void onDestroy() {
        // A screen left without the send button stops its polling too
        handler_check.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // load language preference saved in shared preferences
    private void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        lang = prefs.getString("Lang", "");
        // Reapplying the language also rewrites the same value to Settings/Lang.
        setLocale(lang);
    }

    private void setLocale(String lang){
        // The parameter lang shadows the field, and this method reads only its argument.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        SharedPreferences.Editor editor = getSharedPreferences("Settings",MODE_PRIVATE).edit();
        editor.putString("Lang",lang);
        editor.apply();
    }


}
