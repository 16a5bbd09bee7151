/*
 * Shows the station's news page in a WebView, in Greek or English according to the language code
 * stored under "Lang" in the "Settings" preferences. onCreate calls loadLocale first. loadLocale
 * reads the stored code into the language field and reapplies it as the default locale through
 * setLocale. onCreate then sets up the WebView and loads the page, passing the language the field
 * selects. Up navigation behaves like Back.
 */
package com.peltavex.esrbeta;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * The station's news page, in the chosen language.
 */
public class ESR_News extends AppCompatActivity {

    private WebView webview_news;
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esr_news);

        loadLocale();

        // The title is looked up after loadLocale, so it comes from the resources loadLocale has
        // just updated.
        getSupportActionBar().setTitle(R.string.menu_news);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webview_news = findViewById(R.id.webview_news);
        WebSettings webSettings = webview_news.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // A plain WebViewClient keeps links the page opens inside this view instead of handing
        // them to another app.
        webview_news.setWebViewClient(new WebViewClient());
        webview_news.setWebChromeClient(new WebChromeClient());

        // Any code containing "el" selects Greek, for example "el" or "el_GR". Anything else
        // selects English, including "" when nothing was ever saved and "en".
        webview_news.loadUrl("http://station.example/mobile-app/news.php?lang=" + (language.contains("el") ? "el" : "en"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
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
        // Defaults to "" when no language has been saved. setLocale then applies the root locale
        // and stores "" back under "Lang".
        language = prefs.getString("Lang", "");
        setLocale(language);
    }
}
