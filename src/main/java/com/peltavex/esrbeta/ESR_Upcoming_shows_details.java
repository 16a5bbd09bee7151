/*
 * Shows the details of one production, named by the intent extra "id". onCreate appends that id to
 * three URLs and loads the banner image with Picasso. Json_Parser fetches the production record
 * with Volley and fills the text views. Ion downloads the spot page and Jsoup checks its header to
 * decide whether to build an ExoPlayer on that same URL. The outcome is kept in spot_exists, which
 * the back, pause and destroy handlers read before they touch the player.
 */
package com.peltavex.esrbeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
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
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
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

public class ESR_Upcoming_shows_details extends AppCompatActivity {
    private TextView upcoming_title;
    private ImageView upcoming_image;
    private TextView upcoming_spot_text;
    private TextView upcoming_desc;
    private TextView upcoming_type;
    private TextView upcoming_zone;
    private TextView upcoming_frequency;
    private TextView upcoming_objects;
    private TextView upcoming_school;

    private RequestQueue mQueue;
    /**
     * Base JSON endpoint; onCreate appends the id and API key to it, so Json_Parser must only run
     * after onCreate has built the query.
     */
    private String url = "http://schoolradio.example/mobile-app/latest-shows-activity.php";
    private String production_id;
    /**
     * The production id is appended as the last path segment, e.g. id 42 ends the path in
     * ".../get-image-banner/42".
     */
    private String banner_url = "http://schoolradio.example/app/productions/get-image-banner/";
    /**
     * Used twice: as the page checked for a spot and as the media URI handed to ExoPlayer.
     */
    private String spot_url = "http://schoolradio.example/app/productions/get-spot/";
    private String language;
    private PlayerView playerView;
    private SimpleExoPlayer exoplayer;
    /**
     * 0 means a spot was found and a player was built, and 1 means no spot. It starts at 1, so
     * before the Ion callback runs the lifecycle handlers treat the screen as having no player.
     */
    public int spot_exists = 1;

    /**
     * Keeps a reference to the activity for the anonymous callbacks, where "this" would be the
     * callback object.
     */
    private Context con = this;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esr_upcoming_shows_details);

        // Runs after setContentView, so the views already inflated keep the texts they were
        // created with. The getString calls below and in Json_Parser resolve in the stored
        // language.
        loadLocale();

        getSupportActionBar().setTitle(R.string.upcoming_shows_details_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Set strings for json request
        production_id = getIntent().getExtras().getString("id");
        // With id 42, the query becomes "?id=42&api-key=" followed by the key from string
        // resources.
        url+="?id="+production_id;
        String api = getString(R.string.apikey);
        url+="&api-key="+api;
        banner_url+=production_id;
        spot_url+=production_id;



        //Initialize viewer settings
        String display_language = Locale.getDefault().getDisplayLanguage();
        // getDisplayLanguage names the language in the current default locale, so this string
        // matches only when loadLocale has left the default locale set to Greek.
        if(display_language.equals("Ελληνικά")){
            language = "el";
        }else{
            language = "en";
        }

        //Volley
        mQueue = Volley.newRequestQueue(this);

        //Init components
        upcoming_title = findViewById(R.id.upcoming_title);
        upcoming_image = findViewById(R.id.upcoming_image);
        // Picasso loads the image asynchronously and sets it on the view when it arrives.
        Picasso.get().load(banner_url).into(upcoming_image);
        upcoming_spot_text = findViewById(R.id.upcoming_spot_text);
        playerView = findViewById(R.id.upcoming_exoplayer_spot);
        upcoming_desc = findViewById(R.id.upcoming_desc);
        upcoming_type = findViewById(R.id.upcoming_type);
        upcoming_zone = findViewById(R.id.upcoming_zone);
        upcoming_frequency = findViewById(R.id.upcoming_frequency);
        upcoming_objects = findViewById(R.id.upcoming_objects);
        upcoming_school = findViewById(R.id.upcoming_school);

        // Called only after every view is found, because the response listener writes to those
        // fields.
        Json_Parser();

        Ion.with(getApplicationContext()).load(spot_url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // nothing to show when the check failed or the user has left
                if(e != null || isFinishing()) return;
                // All h1.header-title elements are serialised and their tags stripped. For
                // example, "<h1 class="header-title">Page not found</h1>" becomes "Page not
                // found". If no such element exists, title is empty and the spot counts as
                // present.
                Document doc = Jsoup.parse(result);
                String title = doc.select("h1.header-title").toString().replaceAll("<[^>]*>", "");
                if(title.contains("not found")){
                    spot_exists = 1;
                    // The outcome is stored as "yes" or "no" under check_episode and check_podcast
                    // in two separate preference files.
                    SharedPreferences.Editor editor1 = getSharedPreferences("Episode_Spot_Settings", MODE_PRIVATE).edit();
                    editor1.putString("check_episode", "no");
                    editor1.apply();

                    SharedPreferences.Editor editor2 = getSharedPreferences("Podcast_Settings", MODE_PRIVATE).edit();
                    editor2.putString("check_podcast", "no");
                    editor2.apply();
                }else{
                    spot_exists = 0;

                    SharedPreferences.Editor editor1 = getSharedPreferences("Episode_Spot_Settings", MODE_PRIVATE).edit();
                    editor1.putString("check_episode", "yes");
                    editor1.apply();

                    SharedPreferences.Editor editor2 = getSharedPreferences("Podcast_Settings", MODE_PRIVATE).edit();
                    editor2.putString("check_podcast", "yes");
                    editor2.apply();
                }

                if(spot_exists==0){
                    DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(con, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
                    DefaultTrackSelector trackSelector = new DefaultTrackSelector();

                    // Stored in the field so onPause, onBackPressed and onDestroy can pause, stop
                    // and release it. spot_exists is set to 0 before this, in the same callback.
                    exoplayer = new SimpleExoPlayer.Builder(con).setTrackSelector(trackSelector).build();
                    String applicationName = "ESR_News_Activity";
                    String userAgent = Util.getUserAgent(con, applicationName);
                    ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(con, userAgent);
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(spot_url)));
                    // Prepares without setting playWhenReady, so the spot waits for the user to
                    // press play.
                    exoplayer.prepare(mediaSource);

                    playerView.setPlayer(exoplayer);
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);

                    playerView.setVisibility(View.VISIBLE);
                    // A timeout of 0 keeps the playback controls from hiding on their own.
                    playerView.setControllerShowTimeoutMs(0);

                }else{
                    // Hides both the player and its caption text, so no empty player area appears
                    // when there is no spot.
                    playerView.setVisibility(View.INVISIBLE);
                    upcoming_spot_text.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Requests the production record as a JSON array and reads only its first element. Each field
     * is looked up by a language-suffixed key, e.g. "zone_el" or "zone_en". Each view gets a bold
     * label from string resources followed by the value appended as plain text.
     */
    void Json_Parser(){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            String title;
                            JSONArray json_arr = new JSONArray(response);
                            JSONObject obj = json_arr.getJSONObject(0);


                            //Set upcoming show title
                            title = obj.getString("production_name_"+language);
                            if(title=="null") title = obj.getString("production_name_en");
                            upcoming_title.setText(title);


                            //Set upcoming show description
                            String desc = obj.getString("production_description_"+language);
                            if(desc=="null") desc = obj.getString("production_description_en");
                            // The flag overload of Html.fromHtml exists only from API 24 (N);
                            // older devices use the single-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                upcoming_desc.setText(Html.fromHtml("<b>"+getString(R.string.prod_desc)+"</b><br></br>", Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                upcoming_desc.setText(Html.fromHtml("<b>"+getString(R.string.prod_desc)+"</b><br></br>"));
                            }
                            // The value is appended without HTML parsing, so any markup in it
                            // shows as literal text.
                            upcoming_desc.append(desc);


                            //Set upcoming show tags
                            String type = obj.getString("type_name_"+language);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                upcoming_type.setText(Html.fromHtml("<b>"+getString(R.string.prod_type)+"</b>", Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                upcoming_type.setText(Html.fromHtml("<b>"+getString(R.string.prod_type)+"</b>"));
                            }
                            // The space separates the bold label from the value, because the label
                            // HTML ends right after the closing tag.
                            upcoming_type.append(" "+type);

                            //Set upcoming show broadcasting area
                            String zone = obj.getString("zone_"+language);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                upcoming_zone.setText(Html.fromHtml("<b>"+getString(R.string.zone)+"</b>", Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                upcoming_zone.setText(Html.fromHtml("<b>"+getString(R.string.zone)+"</b>"));
                            }
                            upcoming_zone.append(" "+zone);

                            //Set upcoming show frequency
                            String frequency = obj.getString("frequency_"+language);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                upcoming_frequency.setText(Html.fromHtml("<b>"+getString(R.string.prod_freq)+"</b>", Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                upcoming_frequency.setText(Html.fromHtml("<b>"+getString(R.string.prod_freq)+"</b>"));
                            }
                            upcoming_frequency.append(" "+frequency);

                            //Set upcoming show objects
                            String subjects = obj.getString("subjects_"+language);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                upcoming_objects.setText(Html.fromHtml("<b>"+getString(R.string.prod_tags)+"</b>", Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                upcoming_objects.setText(Html.fromHtml("<b>"+getString(R.string.prod_tags)+"</b>"));
                            }
                            upcoming_objects.append(" "+subjects);

                            //Set upcoming show school
                            String school = obj.getString("school_name_"+language);
                            if(school=="null") school = obj.getString("school_name_en");
                            // A fixed set of numeric and named entities is mapped to ASCII first.
                            // Then any other "&#...;" sequence is deleted. For example, "St
                            // Mary&#8217;s &#8211; Annex" becomes "St Mary's - Annex", and
                            // "Caf&#233;" becomes "Caf".
                            school = school.replace("&#8211;", "-");
                            school = school.replace("&#038;", "&");
                            school = school.replace("&#8216;", "'");
                            school = school.replace("&#8217;", "'");
                            school = school.replace("&#8220;", "\"");
                            school = school.replace("&#8221;", "\"");
                            school = school.replace("&#8230;", "...");
                            school = school.replace("&amp;", "&");
                            school = school.replaceAll("(&#[^&#]*);", "");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                upcoming_school.setText(Html.fromHtml("<b>"+getString(R.string.school)+"</b>", Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                upcoming_school.setText(Html.fromHtml("<b>"+getString(R.string.school)+"</b>"));
                            }
                            upcoming_school.append(" "+school);



                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Volley runs the request off the main thread and calls the listeners on the main thread,
        // so the views can be updated directly.
        mQueue.add(stringRequest);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed so the player cleanup and preference reset also
        // happen here.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The null check also covers a back press after the spot was found but before the player
        // exists.
        if(spot_exists==0){
            if(exoplayer!=null){
                exoplayer.stop();
                exoplayer.release();
            }
        }

        // Only check_episode is reset on leaving; check_podcast keeps the value the spot check
        // wrote.
        SharedPreferences.Editor editor = getSharedPreferences("Episode_Spot_Settings", MODE_PRIVATE).edit();
        editor.putString("check_episode", "no");
        editor.apply();

        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if(spot_exists==0){
            if(exoplayer!=null){
                exoplayer.stop();
                exoplayer.release();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pauses rather than releases, so the prepared media and position stay available if the
        // activity resumes. This line assumes exoplayer exists whenever spot_exists is 0, because
        // both are set together in the Ion callback.
        if((spot_exists==0) && (exoplayer.isPlaying())){
            exoplayer.setPlayWhenReady(false);
        }
        super.onPause();
    }

    /**
     * Changes the process-wide default locale and the base context's resource configuration. It
     * then writes the language back to the same "Lang" key that loadLocale reads.
     */
    private void setLocale(String lang){
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putString("Lang", lang);
        editor.apply();
    }

    private void loadLocale(){
        SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);
        // When no language has been saved, the default "" is passed to setLocale unchanged.
        String lang = preferences.getString("Lang", "");
        setLocale(lang);
    }
}
