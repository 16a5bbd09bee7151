/*
 * Shows the web page named by the url extra in a WebView with zoom controls, JavaScript and
 * gesture-free media playback, and leads back to Wizard_Privacy_Policy when back is pressed.
 */
package com.peltavex.esrbeta;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class webview_terms_and_privacy_wizard extends AppCompatActivity {
    private WebView webview_privacy_terms_wizard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_terms_and_privacy_wizard);

        /*Get url from intent*/
        Intent i = getIntent();
        String webpage_url = i.getExtras().getString("url");

        /*Set webview*/
        webview_privacy_terms_wizard = findViewById(R.id.webview_privacy_terms_wizard);
        WebSettings webSettings = webview_privacy_terms_wizard.getSettings();

        /*Zoom support*/
        webview_privacy_terms_wizard.getSettings().setBuiltInZoomControls(true);

        /*Enable scripts*/
        webview_privacy_terms_wizard.getSettings().setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser, and the WebChromeClient handles page dialogs and progress.
        webview_privacy_terms_wizard.setWebViewClient(new WebViewClient());
        webview_privacy_terms_wizard.setWebChromeClient(new WebChromeClient());

        /*Load url*/
        webview_privacy_terms_wizard.loadUrl(webpage_url);
    }

    @Override
    public void onBackPressed() {
        // Back always opens Wizard_Privacy_Policy and finishes this screen instead of going back
        // through the page history.
        startActivity(new Intent(webview_terms_and_privacy_wizard.this, Wizard_Privacy_Policy.class));
        this.finish();
        super.onBackPressed();
    }
}
