/*
 * Lists a production's episodes fetched as JSON and opens one in single_episode when tapped.
 * onCreate loads the locale, reads the prod_id and prod_name extras, and builds the request URL
 * with a language and the api key. Json_parser then queues a Volley GET, and its response fills
 * five parallel lists and the adapter's list. A tap writes the chosen episode and the list's
 * scroll position into the Episode_Settings preferences, starts single_episode with the same
 * fields as extras, and finishes this activity. The saved scroll position is restored after the
 * next load and reset to zero on back.
 */
package com.peltavex.esrbeta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class open_episodes extends AppCompatActivity {

    /**
     * Two references to the same activity, used as the Context inside anonymous listeners and to
     * call finish.
     */
    private Context con = this;
    private open_episodes context = this;

    //Arrays
    private ArrayList<String> name = new ArrayList<>();
    /**
     * name, desc, image, mp3 and id are parallel lists: index i of each describes the same episode
     * and matches list row i, which the click handler relies on.
     */
    private ArrayList<String> desc = new ArrayList<>();
    private ArrayList<String> image = new ArrayList<>();
    private ArrayList<String> mp3 = new ArrayList<>();
    private ArrayList<String> id = new ArrayList<>();
    private Schedule_Show_Details_Adapter scheduleShowDetailsAdapter;
    /**
     * Adapter data; its rows are added in the same loop step, and therefore the same order, as the
     * parallel lists.
     */
    private ArrayList<Schedule_Show_Details> details = new ArrayList<>();

    private ListView lv;
    private TextView not_found_txt;

    private RequestQueue mQueue;
    public String episode_id;

    /**
     * Scroll state restored from Episode_Settings: index is the first visible row and top is that
     * row's pixel offset.
     */
    private int top_lv;
    private int index_lv;

    /**
     * Base URL; onCreate appends prod_id, lang and api-key to it once per activity instance.
     */
    private String full_url = "http://station.example/mobile-app/episodes.php?prod_id=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_episodes);

        loadLocale();

        mQueue = Volley.newRequestQueue(this);

        //Get id from processor intent
        Intent intent = getIntent();
        // Final so the click listener can write these into preferences and pass them on to
        // single_episode.
        final String prod_id = intent.getExtras().getString("prod_id");
        final String production_name = intent.getExtras().getString("prod_name");

        //Get last position and top of listview from episode settings
        SharedPreferences sharedPreferences = getSharedPreferences("Episode_Settings", Context.MODE_PRIVATE);
        // Zero for both means there is no saved position, which is also what onBackPressed writes.
        index_lv = sharedPreferences.getInt("index",0);
        top_lv = sharedPreferences.getInt("top",0);

        //Construct production full url
        full_url = full_url+prod_id;
        // getDisplayLanguage returns the language's name as written in the default locale, which
        // loadLocale has just set. It is compared with a fixed name to choose lang=el, and any
        // other name gives lang=en.
        String lang = Locale.getDefault().getDisplayLanguage();
        if (lang.equals("Ελληνικά")){
            full_url = full_url+"&lang=el";
        } else {
            full_url = full_url+"&lang=en";
        }

        //Add api key to url
        String apikey = getString(R.string.apikey);
        // Final shape: the base, then prod_id, then &lang=el or &lang=en, then &api-key= followed
        // by the key string resource.
        full_url = full_url+"&api-key="+apikey;

        //Set actionbar title
        getSupportActionBar().setTitle(production_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //LIST VIEW
        //Reference listview xml
        lv = findViewById(R.id.listview_episodes);
        not_found_txt = findViewById(R.id.no_episodes);

        //Retrieve results to be displayed in list view
        Json_parser();


        // position indexes the parallel lists directly, which works because each row was added in
        // the same loop step as its list entries.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                // Everything passed to single_episode is also saved in Episode_Settings, along
                // with the production id and name and a player flag.
                SharedPreferences Episodesettings = getSharedPreferences("Episode_Settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = Episodesettings.edit();
                editor.putString("episode_id",id.get(position));

                editor.putString("prod_name",name.get(position));
                editor.putString("prod_desc",desc.get(position));
                editor.putString("prod_img",image.get(position));
                editor.putString("prod_mp3",mp3.get(position));
                editor.putString("prod_id_intent",prod_id);
                editor.putString("prod_name_intent",production_name);

                //Retrieve current position of lisview
                int currentFirstVisPos = lv.getFirstVisiblePosition();
                // getChildAt(0) is the first visible row view; its top is negative when that row
                // is partly scrolled off. setSelectionFromTop later restores this offset.
                View v = lv.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                //Set lisview settings
                editor.putInt("index",currentFirstVisPos);
                editor.putInt("top",top);


                editor.putString("player","yes");
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so the next activity already sees these values.
                editor.apply();


                Intent intent = new Intent(con, single_episode.class);
                intent.putExtra("prod_name",name.get(position));
                intent.putExtra("prod_desc",desc.get(position));
                intent.putExtra("prod_img",image.get(position));
                intent.putExtra("prod_mp3",mp3.get(position));
                intent.putExtra("episode_id",id.get(position));
                intent.putExtra("prod_id_intent",prod_id);
                intent.putExtra("prod_name_intent",production_name);

                //Start new activity
                startActivity(intent);

                //Finish current activity
                context.finish();

            }
        });


    }



    /**
     * Sends a GET on mQueue; the listener clears all lists first, so a repeated response never
     * duplicates rows.
     */
    void Json_parser(){



        StringRequest request = new StringRequest(Request.Method.GET, full_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                details.clear();

                name.clear();
                desc.clear();
                image.clear();
                mp3.clear();
                id.clear();

                try {
                    //Convert retrieved response to json array
                    JSONArray jsonArray = new JSONArray(response);

                    //Check if there are any results to display
                    if (jsonArray.length()!=0) {



                        // Keys "2" and "3" supply the episode name and description. getString
                        // throws JSONException if a key is missing, which ends the loop and leaves
                        // the rows built so far.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            //Get each episodes fields as json object
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            //Episodes credentials
                            String episode_id = jsonObject.getString("id");
                            id.add(episode_id);
                            String episode_name = jsonObject.getString("2");
                            name.add(episode_name);
                            String episode_desc = jsonObject.getString("3");
                            desc.add(episode_desc);
                            // The mp3 and banner URLs are derived from the episode id rather than
                            // read from the JSON.
                            String episode_mp3 = "http://station.example/app/archives/get-episode/"+episode_id+".mp3";
                            mp3.add(episode_mp3);
                            String episode_image = "http://station.example/app/archives/get-banner/"+episode_id;
                            image.add(episode_image);


                            //Credentials to ArrayList
                            Schedule_Show_Details detail = new Schedule_Show_Details(episode_name,episode_mp3,episode_desc,episode_image);
                            details.add(detail);
                            // A new adapter is created and set on each iteration, each over the
                            // same growing details list, so after the loop the list shows every
                            // episode.
                            scheduleShowDetailsAdapter = new Schedule_Show_Details_Adapter(con, details);
                            lv.setAdapter(scheduleShowDetailsAdapter);


                        }
                        //Go to last position and position if user comes from player activity
                        if (index_lv != 0 || top_lv != 0){
                            // Restores the row and offset saved when an episode was last opened;
                            // skipped when both are zero.
                            lv.setSelectionFromTop(index_lv, top_lv);
                        }
                    } else {
                        //Show message to user for empty list
                        lv.setVisibility(View.GONE);
                        // An empty array hides the list and shows the not-found text instead.
                        not_found_txt.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    // A malformed response is only logged, and the screen keeps whatever it
                    // already showed.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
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

        //To prevent issue with lastviewed
        //Set sharedpref values to 0
        lv.setAdapter(null);
        // Resets the saved scroll position so the next opening starts at the top; only the episode
        // click path saves a non-zero position.
        SharedPreferences Episodesettings = getSharedPreferences("Episode_Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = Episodesettings.edit();
        editor.putInt("index", 0);
        editor.putInt("top", 0);
        editor.apply();

        finish();
        super.onBackPressed();
    }

    /**
     * Same locale handling as in now_playing: applies lang to the default Locale and the
     * resources, then stores it back under the Settings "Lang" key.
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
     * Runs first in onCreate, so the default Locale is set before getDisplayLanguage is read.
     */
    private void loadLocale() {
        //LoadLocale
        SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        String language = prefs.getString("Lang", "");
        setLocale(language);
    }
}
