/*
 * Shows what the station is airing now and next by fetching a language-specific HTML page and
 * filling the screen from elements looked up by id. onCreate binds the views and calls loadLocale
 * so that language is set before parse_document picks the Greek or English URL. The Ion callback
 * then fills either a song/artist view or a current-production block, followed by the
 * next-production block and the music zone. The callback also records the song flag and the
 * current and next production names and ids, which the click listeners read later. A song tap asks
 * before running a web search through openbrowser, while a production tap opens
 * esr_schedule_details with that name and id.
 */
package com.peltavex.esrbeta;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class now_playing extends AppCompatActivity {

    private TextView playing_now_song_artist;
    private TextView now_playing_music_zone_dynamic;
    private ImageView prod_playing_now_img;
    private TextView start_end_time_now_prod;
    private TextView school_name_prod_now;
    private TextView now_playing_music_zone;
    private ImageView prod_playing_next_img;
    private TextView start_end_time_next_prod;
    private TextView school_name_prod_next;
    private TextView next_playing_broadcast;
    private TextView next_playing_also;
    private TextView next_playing_also1;
    private TextView next_playing_also2;


    /**
     * Greek and English variants of the same page; onCreate passes one of them to parse_document
     * depending on language.
     */
    private String en_url = "http://station.example/now-playing/index-mobile-en.php";
    private String el_url = "http://station.example/now-playing/index-mobile.php";
    /**
     * A production id read from the page is appended directly to this base to form the banner
     * image URL that Picasso loads.
     */
    private String banner_base_url = "http://station.example/app/productions/get-image-banner/";

    /**
     * Read from the Settings preference in loadLocale; onCreate, the fetch callback and
     * openbrowser all test it with contains("el"), so it must be set before parse_document runs.
     */
    private String language;

    /**
     * Kept as a field so the anonymous click listener can build its dialog with the activity
     * rather than with the listener object.
     */
    private now_playing context  = this;
    /**
     * Filled by the fetch callback only in its production branch, where the page's
     * song-artist-info element is empty.
     */
    private String now_production_id;
    private String now_production_name;

    /**
     * Set by the callback only when next-show-info is empty, which is the case where a next
     * production is listed with id and name.
     */
    private String next_production_name;
    private String next_production_id;
    /**
     * True when song-artist-info has text; it decides whether a tap on the now-playing view opens
     * a web search or the production details. Until the callback runs it keeps its default of
     * false.
     */
    private boolean song;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_now_playing);

        getSupportActionBar().setTitle(R.string.Listen_Live_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        playing_now_song_artist = findViewById(R.id.playing_now_song_artist);
        prod_playing_now_img = findViewById(R.id.prod_playing_now_img);
        start_end_time_now_prod = findViewById(R.id.start_end_time_now_prod);
        school_name_prod_now = findViewById(R.id.school_name_prod_now);
        now_playing_music_zone = findViewById(R.id.now_playing_music_zone);
        now_playing_music_zone_dynamic = findViewById(R.id.now_playing_music_zone_dynamic);

        next_playing_broadcast = findViewById(R.id.next_playing_broadcast);
        prod_playing_next_img = findViewById(R.id.prod_playing_next_img);
        start_end_time_next_prod = findViewById(R.id.start_end_time_next_prod);
        school_name_prod_next = findViewById(R.id.school_name_prod_next);
        next_playing_also = findViewById(R.id.next_playing_also);

        next_playing_also1 = findViewById(R.id.next_playing_also1);
        next_playing_also2= findViewById(R.id.next_playing_also2);

        //Set correct url based on locale

        loadLocale();

        // Uses contains rather than equals, so any stored value containing "el" selects the Greek
        // page; every other value falls back to English.
        if (language.contains("el")) {
            parse_document(el_url);
        } else {
            parse_document(en_url);
        }

        playing_now_song_artist.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (song){
                    //Ask before searching the web for the song
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(R.string.open_link);
                    builder.setMessage(R.string.ext_link_playerSong);

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // cancel
                        }
                    });

                    // Only the positive button starts the search; the negative button just
                    // dismisses the dialog.
                    builder.setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //search the web
                            openbrowser();
                        }
                    });

                    builder.show();

                } else {

                    //open_production_info
                    open_esr_schedule_details_activity(now_production_name, now_production_id);

                }

            }
        });

        // The callback makes this view clickable only in the branch that fills
        // next_production_name and next_production_id; when next-show-info has text it sets the
        // view unclickable.
        next_playing_broadcast.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                open_esr_schedule_details_activity(next_production_name, next_production_id);

            }
        });

    }

    /**
     * Treats the action bar up arrow as a back press, so both paths close the activity the same
     * way.
     */
    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    /**
     * Applies the language to the default Locale and to the base context's resources, then writes
     * it back under the same Settings key that loadLocale reads.
     */
    private void setLocale(String lang) {

        //Change Locale to user selected locale
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Resources looked up after this, such as the dialog title and button texts, resolve
        // against the new locale.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        //Save changes to preferences
        SharedPreferences Settings = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = Settings.edit();
        editor.putString("Lang", lang);
        editor.apply();

    }

    /**
     * Must run before parse_document, because it fills language, which the fetch callback and
     * openbrowser read.
     */
    private void loadLocale() {

        //Get user locale
        SharedPreferences Settings = getSharedPreferences("Settings", MODE_PRIVATE);
        language = Settings.getString("Lang", "");
        setLocale(language);

    }


    void parse_document(String url){
        Ion.with(getApplicationContext())
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A failed fetch leaves the screen as it is.
                        if (e != null) return;
                        // Which element ids are read below depends on whether song-artist-info has
                        // text.
                        Document doc = Jsoup.parse(result);



                        // Non-empty song-artist-info means music is playing instead of a
                        // production. This branch fills the artist view and the music zone, and
                        // the else branch fills the production block.
                        if (!doc.getElementById("song-artist-info").text().equals("")) {

                            song = true;

                            if (language.contains("el")) {

                                // Replaces the character just before the Greek artist label with a
                                // newline, so that title and artist sit on separate lines. If the
                                // label is absent, indexOf gives -1 and insertToMiddle returns the
                                // text unchanged.
                                String fulltitle = insertToMiddle(doc.getElementById("song-artist-info").text(), "\n", doc.getElementById("song-artist-info").text().indexOf("Καλλιτέχνης"));
                                SpannableString underline_string = new SpannableString(fulltitle);
                                // The underline covers the whole text to mark the view as
                                // tappable. getText in openbrowser later reads this same text
                                // back.
                                underline_string.setSpan(new UnderlineSpan(), 0, underline_string.length(), 0);
                                playing_now_song_artist.setText(underline_string);
                                playing_now_song_artist.setClickable(true);

                            } else {

                                // Same split with the English label. For "Song: Hey Artist: Joe",
                                // indexOf gives 10, so the space at 9 is replaced and the text
                                // becomes "Song: Hey\nArtist: Joe".
                                String fulltitle = insertToMiddle(doc.getElementById("song-artist-info").text(), "\n", doc.getElementById("song-artist-info").text().indexOf("Artist"));

                                SpannableString underline_string = new SpannableString(fulltitle);
                                underline_string.setSpan(new UnderlineSpan(), 0, underline_string.length(), 0);
                                playing_now_song_artist.setText(underline_string);
                                playing_now_song_artist.setClickable(true);
                            }

                            //Music zone
                            now_playing_music_zone_dynamic.setText(doc.getElementById("music-zone-now").text());

                        } else {

                            song = false;
                            //Production
                            playing_now_song_artist.setClickable(true);
                            // The element is read once and reused for both the banner URL and
                            // now_production_id, so the two always match.
                            Element prod_id = doc.getElementById("now-show-id");
                            playing_now_song_artist.setText(doc.getElementById("now-show-name").text());

                            //Load Production Image
                            Picasso.get()
                                    .load(banner_base_url + prod_id.text())
                                    .into(prod_playing_now_img);
                            // Made visible once the load is queued; Picasso fills the view when
                            // the image arrives.
                            prod_playing_now_img.setVisibility(View.VISIBLE);

                            //Start - End Time
                            start_end_time_now_prod.setText(doc.getElementById("now-show-start-time").text() + " - " + doc.getElementById("now-show-end-time").text());
                            // The two page values are joined as "start - end", e.g. "10:00 -
                            // 11:00".
                            start_end_time_now_prod.setVisibility(View.VISIBLE);


                            //School name
                            school_name_prod_now.append(doc.getElementById("now-show-school-name").text());
                            // append rather than setText keeps any text the view already holds, so
                            // the school name follows it.
                            school_name_prod_now.setVisibility(View.VISIBLE);

                            //Hide irrelevant info
                            now_playing_music_zone.setVisibility(View.GONE);
                            // Both the music-zone label and its value are hidden because a
                            // production, not a song, is airing.
                            now_playing_music_zone_dynamic.setVisibility(View.GONE);

                            // These two values feed the else branch of the now-playing click
                            // listener.
                            now_production_id = prod_id.text();
                            now_production_name = doc.getElementById("now-show-name").text();
                        }

                        //Next playing
                        Element next_prod_id = doc.getElementById("next-show-info");

                        // Text in next-show-info is shown as plain, non-clickable text in a fixed
                        // colour. Only when it is empty are a next production's id, name, image
                        // and times read.
                        if (!(next_prod_id.text().isEmpty())){

                            next_playing_broadcast.setText(next_prod_id.text());
                            next_playing_broadcast.setClickable(false);
                            next_playing_broadcast.setTextColor(getResources().getColor(R.color.colordarkpink));

                        } else {

                            // The same variable now holds the next-show-id element, whose text
                            // forms both the banner URL and next_production_id.
                            next_prod_id = doc.getElementById("next-show-id");
                            String next_show_name_str = doc.getElementById("next-show-name").text();
                            SpannableString underline_string = new SpannableString(next_show_name_str);

                            underline_string.setSpan(new UnderlineSpan(), 0, underline_string.length(), 0);
                            next_playing_broadcast.setText(underline_string);
                            // Made clickable here because this branch also stores the id and name
                            // that the next-production listener passes on.
                            next_playing_broadcast.setClickable(true);

                            //Load Production Image
                            Picasso.get()
                                    .load(banner_base_url + next_prod_id.text())
                                    .into(prod_playing_next_img);
                            prod_playing_next_img.setVisibility(View.VISIBLE);

                            //Start - End Time
                            start_end_time_next_prod.setText(doc.getElementById("next-show-start-time").text() + " - " + doc.getElementById("next-show-end-time").text());
                            start_end_time_next_prod.setVisibility(View.VISIBLE);

                            //School name
                            school_name_prod_next.append(doc.getElementById("next-show-school-name").text());
                            // Appended like the current show's school name, after any text the
                            // view already holds.
                            school_name_prod_next.setVisibility(View.VISIBLE);

                            next_production_id = next_prod_id.text();

                            next_production_name = doc.getElementById("next-show-name").text();

                            // The "also" heading is bolded only when a next production is listed.
                            next_playing_also.setTypeface(null, Typeface.BOLD);


                        }

                        //Music zone
                        next_playing_also1.setText(doc.getElementById("music-zone").text());
                        // The music zone and its limits are filled in both branches, after the
                        // next-show block.
                        next_playing_also2.setText(doc.getElementById("music-zone-limits").text());

                    }


                });
    }

    /**
     * Replaces the character just before index with string. For "Song: X Artist: Y", index 8 and
     * "\n" give "Song: X\nArtist: Y". Outside 1 to original.length() (no label found), original
     * is returned as it is.
     */
    String insertToMiddle(String original, String string, int index) {
        // Guards the substring calls. Index 0 would make index-1 negative, and -1 is what indexOf
        // returns when the label is missing.
        if (index < 1 || index > original.length()) return original;
        //UTIL
        // Create a new String from the parts

        String pre = original.substring(0, index-1);
        String post = original.substring(index);


        return pre + string + post;
    }

    void openbrowser(){

        String link_out = "";
        // Reads the displayed text back instead of the fetched page, so the query depends on the
        // view still holding the song text set by the callback.
        link_out = playing_now_song_artist.getText().toString();
        String link_to_search = "";

        if (language.contains("el")) {

            // Strips both labels, then the newline that insertToMiddle added, so only title and
            // artist remain for the query.
            link_out = link_out.replaceAll("Τραγούδι:","");
            link_out = link_out.replaceAll("Καλλιτέχνης:","");
            link_to_search = link_out.replace("\n","");
            Toast.makeText(this,link_to_search,Toast.LENGTH_SHORT).show();
        }
        else {

            link_out = link_out.replaceAll("Song:","");
            link_out = link_out.replaceAll("Artist:","");

            // Trace: "Song: Hey\nArtist: Joe" becomes " Hey\nArtist: Joe", then " Hey\n Joe", and
            // finally " Hey Joe".
            link_to_search = link_out.replace("\n","");
            // The toast shows the exact query that is about to be searched.
            Toast.makeText(this,link_to_search,Toast.LENGTH_SHORT).show();
        }

        // ACTION_WEB_SEARCH hands the query to whichever app handles web searches. startActivity
        // throws ActivityNotFoundException if no app handles it.
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, link_to_search); // query contains search string
        startActivity(intent);

    }

    /**
     * Both click listeners route through here, passing name and id as the prod_name and prod_id
     * extras.
     */
    void open_esr_schedule_details_activity(String prod_name, String prod_id){
        Intent esrintent = new Intent(this,esr_schedule_details.class);
        esrintent.putExtra("prod_name", prod_name);
        esrintent.putExtra("prod_id", prod_id);

        startActivity(esrintent);
    }

}
