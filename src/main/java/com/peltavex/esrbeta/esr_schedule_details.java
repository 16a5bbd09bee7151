/*
 * Shows the details of one production and, when the server has one, its promotional spot. onCreate
 * appends the prod_id extra (and the API key) to base URLs, reads the connection type once, then
 * starts three independent requests: Ion checks the spot page, Volley fetches the production JSON
 * for the text views, and Picasso loads the banner. The spot check records its answer as "yes" or
 * "no" under check_episode in Episode_Spot_Settings, and pausing or leaving the screen sets it
 * back to "no". The episodes button opens the episodes activity, asking first when only mobile
 * data is connected.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class esr_schedule_details extends AppCompatActivity {

    private TextView tv_name;
    private TextView production_spot_text;
    /**
     * Set to this in onCreate; con below holds the same activity and is what the dialog and
     * ExoPlayer builder use, since both need this activity rather than the application context.
     */
    public esr_schedule_details context;
    private RequestQueue mQueue;
    private ImageView production_image;
    private TextView production_desc;
    private TextView production_type;
    private TextView production_zone;
    private TextView production_frequency;
    private TextView production_objects;
    private TextView production_school;

    private PlayerView playerView;
    private SimpleExoPlayer exoplayer;

    /**
     * Each base URL is completed in onCreate by appending the production id; for prod_id 42,
     * data_url ends in "?id=42&api-key=" followed by the key from R.string.apikey, while image_url
     * and spot_url just end in "/42".
     */
    private String full_url = "http://broadcast-site.example/mobile-app/episodes.php?prod_id=";
    private String image_url = "http://broadcast-site.example/app/productions/get-image-banner/";
    private String data_url = "http://broadcast-site.example/mobile-app/latest-shows-activity.php?id=";

    private String spot_url = "http://broadcast-site.example/app/productions/get-spot/";
    private String lang;
    /**
     * Inverted flag: 0 means a spot was found, 1 means none. It starts at 1 so that nothing counts
     * as available until the Ion check answers.
     */
    public int spot_exists = 1;

    // 1 = wifi, 2 = mobile data, 3 = no connection
    private int flag;
    private String production_id;
    private String production_name;
    private Button open_episodes_button;
    private Context con = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esr_schedule_details);

        // Runs before anything reads the locale, so the Locale.getDefault() check further down and
        // later getString calls follow the language stored in Settings.
        loadLocale();
        // Takes a single snapshot of the connection; flag is not refreshed if the network changes
        // while the screen is open.
        chkStatus();
        context = this;
        mQueue = Volley.newRequestQueue(this);
        Intent intent = getIntent();
        // The activity must be started with a non-null extras bundle holding "prod_name" and
        // "prod_id" as strings, or getExtras() here fails.
        String prod_name = intent.getExtras().getString("prod_name");
        String prod_id_source = intent.getExtras().getString("prod_id");
        full_url = full_url + prod_id_source;
        String api_key = getString(R.string.apikey);
        full_url = full_url + "&api-key=" + api_key;
        production_name = prod_name;
        image_url = image_url + prod_id_source;
        data_url = data_url + prod_id_source;
        data_url = data_url + "&api-key=" + api_key;


        getSupportActionBar().setTitle(prod_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Every opening of this screen overwrites index and top in Episode_Settings with 0.
        SharedPreferences save_index_top_episode = getSharedPreferences("Episode_Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = save_index_top_episode.edit();

        editor.putInt("index", 0);
        editor.putInt("top", 0);
        editor.apply();

        tv_name = findViewById(R.id.production_name);
        production_spot_text = findViewById(R.id.production_spot_text);

        open_episodes_button = findViewById(R.id.open_episodes);

        open_episodes_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // warn before opening episodes over mobile data
                if(flag == 2){
                    // Shown only on mobile data; the positive button opens the episodes screen and
                    // the negative one does nothing, so the dialog simply closes.
                    AlertDialog.Builder builder = new AlertDialog.Builder(con);
                    builder.setTitle(R.string.warning_str);
                    builder.setMessage(R.string.podcast_msg);
                    builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            open_episodes_activity();
                        }
                    });
                    builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){

                        }
                    });
                    builder.show();
                }else {
                    open_episodes_activity();
                }
            }
        });
        playerView = findViewById(R.id.exoplayer_spot);
        spot_url = spot_url + prod_id_source;
        // The display language name of the default locale, set by loadLocale above, decides the
        // JSON field suffix: "el" for the Greek name, "en" for anything else.
        String display_language = Locale.getDefault().getDisplayLanguage();
        if (display_language.equals("Ελληνικά"))
        {
            lang = "el";
        }
        else {
            lang = "en";
        }

        Ion.with(getApplicationContext())
                .load(spot_url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // nothing to show when the check failed or the user has left
                        if (e != null || isFinishing()) return;
                        // the server answers with a "not found" page when there is no spot
                        Document document = Jsoup.parse(result);
                        // Selects every h1.header-title element, turns their HTML into one string
                        // and strips tags, leaving the text. If the page has no such heading the
                        // result is empty, does not contain "not found", and the spot is treated
                        // as present.
                        String title = document.select("h1.header-title").toString().replaceAll("<[^>]*>","");
                        String compare_str = "not found";
                        if(title.contains(compare_str)){
                            spot_exists = 1;

                            // No spot: check_episode becomes "no" and the player is hidden further
                            // down.
                            SharedPreferences check_spot = getSharedPreferences("Episode_Spot_Settings", MODE_PRIVATE);
                            SharedPreferences.Editor editor = check_spot.edit();
                            editor.putString("check_episode", "no");
                            editor.apply();
                        }else{
                            spot_exists = 0;

                            // Spot found: check_episode becomes "yes" before the player is built.
                            SharedPreferences check_spot = getSharedPreferences("Episode_Spot_Settings", MODE_PRIVATE);
                            SharedPreferences.Editor editor = check_spot.edit();
                            editor.putString("check_episode", "yes");
                            editor.apply();

                        }

                        if(spot_exists == 0){
                            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(con, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

                            DefaultTrackSelector defaultTrackSelector = new DefaultTrackSelector();
                            // A new player is built for each successful check; the fields hold
                            // only the latest one, which onPause, onBackPressed and onDestroy act
                            // on.
                            exoplayer = new SimpleExoPlayer.Builder(con).setTrackSelector(defaultTrackSelector).build();
                            String userAgent = Util.getUserAgent(con, "esr_schedule_details");
                            // The same spot_url that answered the check is used as the media URI,
                            // read progressively with the default extractors and a user agent
                            // built from the given name.
                            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(con, userAgent), new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(Uri.parse(spot_url)));
                            // playWhenReady is not set, so the prepared player stays at its
                            // default of not playing until the user starts it from the controller.
                            exoplayer.prepare(mediaSource);
                            playerView.setPlayer(exoplayer);
                            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                            playerView.setVisibility(View.VISIBLE);
                            // A timeout of 0 keeps the controller on screen instead of hiding it
                            // after a delay.
                            playerView.setControllerShowTimeoutMs(0);

                        }else{
                            // INVISIBLE hides the player and its caption but keeps the space they
                            // take in the layout.
                            playerView.setVisibility(View.INVISIBLE);
                            production_spot_text.setVisibility(View.INVISIBLE);
                        }

                    }
                });

        production_desc = findViewById(R.id.production_desc);
        production_type = findViewById(R.id.production_type);
        production_zone = findViewById(R.id.production_zone);
        production_frequency = findViewById(R.id.production_frequency);
        production_objects = findViewById(R.id.production_objects);
        production_school = findViewById(R.id.production_school);

        production_image = findViewById(R.id.production_image);

        // Called only after all text views are looked up and lang is chosen, because the response
        // handler writes to those views and builds field names from lang.
        Json_Parser();
        Picasso.get().load(image_url).into(production_image);

    }

    /**
     * Queues one GET for data_url; the response is parsed on the listener and written straight
     * into the text views, each as a bold heading from string resources followed by the value.
     */
    void Json_Parser(){

        StringRequest request = new StringRequest(Request.Method.GET, data_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONArray json = new JSONArray(response);
                    // Only the first element is read; an empty array throws JSONException, caught
                    // below, and every view keeps its layout text.
                    JSONObject jsonobject = json.getJSONObject(0);
                    String prod_id = jsonobject.getString("production_id");
                    // The only place production_id is set, so the episodes screen gets a null id
                    // if opened before this response arrives.
                    production_id = prod_id;
                    // Falls back to English when the localized value is the text "null", for
                    // example production_name_el holding null while production_name_en has a name.
                    String prod_name = jsonobject.getString("production_name_" + lang);
                    if("null".equals(prod_name)){
                        prod_name = jsonobject.getString("production_name_en");
                    }
                    tv_name.setText(prod_name);

                    String prod_desc = jsonobject.getString("production_description_" + lang);
                    if("null".equals(prod_desc)){
                        prod_desc = jsonobject.getString("production_description_en");
                    }
                    // The flags argument of Html.fromHtml exists from API 24 (N); older devices
                    // use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        production_desc.setText(Html.fromHtml("<b>" + getString(R.string.prod_desc) + "</b><br></br>", Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        production_desc.setText(Html.fromHtml("<b>" + getString(R.string.prod_desc) + "</b><br></br>"));
                    }
                    // The description is appended as plain text right after the heading's line
                    // break, without the leading space the other fields get.
                    production_desc.append(prod_desc);

                    // Type, zone, frequency and subjects are read with the lang suffix only, with
                    // no English fallback.
                    String prod_type = jsonobject.getString("type_name_" + lang);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        production_type.setText(Html.fromHtml("<b>" + getString(R.string.prod_type) + "</b><br></br>", Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        production_type.setText(Html.fromHtml("<b>" + getString(R.string.prod_type) + "</b><br></br>"));

                    }
                    production_type.append(" " + prod_type);

                    String prod_zone = jsonobject.getString("zone_" + lang);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        production_zone.setText(Html.fromHtml("<b>" + getString(R.string.zone) + "</b><br></br>", Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        production_zone.setText(Html.fromHtml("<b>" + getString(R.string.zone) + "</b><br></br>"));

                    }
                    production_zone.append(" " + prod_zone);

                    String prod_frequency = jsonobject.getString("frequency_" + lang);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        production_frequency.setText(Html.fromHtml("<b>" + getString(R.string.prod_freq) + "</b><br></br>", Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        production_frequency.setText(Html.fromHtml("<b>" + getString(R.string.prod_freq) + "</b><br></br>"));

                    }
                    production_frequency.append(" " + prod_frequency);

                    String prod_objects = jsonobject.getString("subjects_" + lang);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        production_objects.setText(Html.fromHtml("<b>" + getString(R.string.prod_tags) + "</b><br></br>", Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        production_objects.setText(Html.fromHtml("<b>" + getString(R.string.prod_tags) + "</b><br></br>"));

                    }
                    production_objects.append(" " + prod_objects);

                    String prod_school = jsonobject.getString("school_name_" + lang);
                    if("null".equals(prod_school)){
                        prod_school = jsonobject.getString("school_name_en");

                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        production_school.setText(Html.fromHtml("<b>" + getString(R.string.school) + "</b><br></br>", Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        production_school.setText(Html.fromHtml("<b>" + getString(R.string.school) + "</b><br></br>"));

                    }
                    production_school.append(" " + prod_school);
                } catch (JSONException e) {
                    // A missing key or malformed JSON stops filling at that field; views already
                    // set keep their new text and the rest keep their old.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network and HTTP errors are ignored, so the text views keep what the layout gave
            // them.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        mQueue.add(request);

    }
    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }
    @Override
    public void onBackPressed() {

        // exoplayer is null when no spot was found or the check has not finished.
        if (exoplayer != null) {
            exoplayer.stop();
            exoplayer.release();
        }

        // check_episode is written as "no" both before and after finish(); finish() only schedules
        // the close, so the code after it still runs.
        SharedPreferences check_spot = getSharedPreferences("Episode_Spot_Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = check_spot.edit();

        editor.putString("check_episode", "no");
        editor.apply();
        finish();

        check_spot = getSharedPreferences("Episode_Spot_Settings", MODE_PRIVATE);
        editor = check_spot.edit();
        editor.putString("check_episode", "no");
        editor.apply();

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Releases the player on every destruction path, including ones that never pass through
        // onBackPressed.
        if (exoplayer != null) {
            exoplayer.stop();
            exoplayer.release();

        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // paused only, so that the spot plays again on return; onDestroy releases it
        if (exoplayer != null) {
            exoplayer.setPlayWhenReady(false);
        }
        // Every pause, including the one caused by starting the episodes activity, sets
        // check_episode to "no".
        SharedPreferences check_spot = getSharedPreferences("Episode_Spot_Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = check_spot.edit();

        editor.putString("check_episode", "no");
        editor.apply();
        super.onPause();

    }

    /**
     * Passes the id parsed from the JSON, not the prod_id extra, together with the name received
     * in the intent.
     */
    void open_episodes_activity(){
        Intent openepisodes = new Intent(this, open_episodes.class);
        openepisodes.putExtra("prod_id", production_id);
        openepisodes.putExtra("prod_name", production_name);
        startActivity(openepisodes);
    }
    /**
     * Wi-Fi is checked first, so with both connections up flag is 1; getNetworkInfo can return
     * null for a type the device lacks, which falls through to the next case.
     */
    void chkStatus() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo chkMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mWifi != null && mWifi.isConnectedOrConnecting()) {
            flag = 1;
        } else if (chkMobile != null && chkMobile.isConnectedOrConnecting()) {
            flag = 2;
        } else {
            flag = 3;
        }
    }

    /**
     * Sets the process default locale and updates this context's resource configuration, then
     * stores lang under "Lang" in Settings, rewriting the same value when called from loadLocale.
     */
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

    /**
     * When "Lang" has never been stored, the empty default is passed on to setLocale unchanged.
     */
    private void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String language = prefs.getString("Lang", "");
        setLocale(language);
    }


}
