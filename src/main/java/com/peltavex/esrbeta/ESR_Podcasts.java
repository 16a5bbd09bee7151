/*
 * Shows a searchable list of podcast episodes fetched as JSON from the audio portal and opens the
 * tapped one in single_podcast. onCreate loads the saved language and builds the request URL,
 * either from a saved search query or from the plain listing for that language. Json_parser
 * refills parallel string lists and a list of PodcastDetails for the adapter. The
 * "Podcast_Settings" preferences carry the query, the scroll position and the chosen episode
 * between visits. Tapping an item writes them and finishes the activity, and back navigation
 * clears the saved query.
 */
package com.peltavex.esrbeta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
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

import pl.droidsonroids.gif.GifImageView;

public class ESR_Podcasts extends AppCompatActivity {

    private ListView list;
    private TextView nores;
    /**
     * language comes from the "Settings" preference "Lang" via loadLocale. json_podcasts_link is
     * rebuilt for each search and always ends with the api-key parameter.
     */
    private String school_str_txt, text_query, language,json_podcasts_link;
    private SearchView searchView;
    private ESR_Podcasts con;
    private Context con_this = this;
    /**
     * The String lists are parallel: entry i of each describes the same episode, in response
     * order. They are cleared together on every response so positions line up with the ListView
     * rows.
     */
    private ArrayList<String> id = new ArrayList<>();
    private ArrayList<String> production_id = new ArrayList<>();
    private ArrayList<String> description = new ArrayList<>();
    private ArrayList<String> date = new ArrayList<>();
    private ArrayList<String> time = new ArrayList<>();
    private ArrayList<String> prod_name = new ArrayList<>();
    private ArrayList<String> banner = new ArrayList<>();
    private ArrayList<String> type = new ArrayList<>();
    private ArrayList<String> school = new ArrayList<>();
    private ArrayList<PodcastDetails> details = new ArrayList<>();
    private ArrayList<String> mp3 = new ArrayList<>();
    private RequestQueue mQueue;
    private GifImageView loadinggif;
    /**
     * index_lv is the first visible row and top_lv its pixel offset, saved on item click so the
     * list can reopen where the user left it.
     */
    private int index_lv, top_lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esr_podcasts);
        con = this;
        // This must run before the branch below, which reads language; otherwise language would
        // still be null there.
        loadLocale();
        getSupportActionBar().setTitle(R.string.podcasts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences pref = getSharedPreferences("Podcast_Settings",MODE_PRIVATE);
        // On a first visit these default to 0 and "". Values written by a previous item click
        // restore that search and scroll position.
        index_lv = pref.getInt("index", 0);
        top_lv = pref.getInt("top", 0);
        text_query = pref.getString("query","");

        list = findViewById(R.id.listviewpodcasts);
        list.setVisibility(View.GONE);
        loadinggif = findViewById(R.id.loading_pods);
        loadinggif.setVisibility(View.VISIBLE);

        mQueue = Volley.newRequestQueue(this);

        searchView = findViewById(R.id.search_view);
        nores = findViewById(R.id.no_res);

        // An empty saved language falls to the else branch. With no query it requests lang=en and
        // sets language to "en", which Json_parser later uses to pick the English field names.
        if (language.contains("el")){
            if (!text_query.isEmpty()){
                // The query is passed through Uri.encode so that spaces or "&" in it cannot break
                // the query string. setQuery with false fills the box without submitting a second
                // search.
                json_podcasts_link = "http://audio-portal.example/mobile-app/podcasts.php?name="+Uri.encode(text_query)+"&lang="+language;
                searchView.setQuery(text_query,false);
            } else {
                json_podcasts_link = "http://audio-portal.example/mobile-app/podcasts.php?lang=el";
                language = "el";
            }
        } else {
            if (!text_query.isEmpty()){
                json_podcasts_link = "http://audio-portal.example/mobile-app/podcasts.php?name="+Uri.encode(text_query)+"&lang="+language;
                searchView.setQuery(text_query,false);
            } else {
                json_podcasts_link = "http://audio-portal.example/mobile-app/podcasts.php?lang=en";
                language = "en";
            }
        }

        // Add api-key
        String akey = getString(R.string.apikey);
        // Every branch above already has a "?" parameter, so the key is always appended with "&".
        json_podcasts_link+="&api-key="+akey;

        Json_parser();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // text_query is updated so that an item click saves the search that produced the
                // current list.
                text_query = query;
                json_podcasts_link = "http://audio-portal.example/mobile-app/podcasts.php?name="+Uri.encode(query)+"&lang="+language;
                // Add api-key
                String akey = getString(R.string.apikey);
                json_podcasts_link+="&api-key="+akey;
                nores.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                loadinggif.setVisibility(View.VISIBLE);
                Json_parser();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Returning false leaves typing to the default behaviour; a fetch happens only on
                // submit.
                return false;
            }
        });

        // On click item listener
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences pref = getSharedPreferences("Podcast_Settings",MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // ESR_Podcasts.this is needed because the listener's own parameter named id hides
                // the id list field.
                editor.putString("episode_id",ESR_Podcasts.this.id.get(position));
                editor.putString("prod_name",prod_name.get(position));
                editor.putString("prod_desc",description.get(position));
                editor.putString("prod_img",banner.get(position));
                editor.putString("prod_mp3",mp3.get(position));
                editor.putString("school_name",school.get(position));
                editor.putString("player","yes");
                // The scroll position is the first visible row plus the top offset of the first
                // child view, with 0 when no child is laid out.
                int index = list.getFirstVisiblePosition();
                View v = list.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                editor.putInt("index",index);
                editor.putInt("top",top);
                editor.putString("query",text_query);
                editor.apply();

                // The same episode details go both to preferences and to the Intent. This activity
                // then finishes, so a later return creates it anew and onCreate reloads using the
                // saved query and position.
                Intent intent = new Intent(con_this,single_podcast.class);
                intent.putExtra("prod_name",prod_name.get(position));
                intent.putExtra("prod_desc",description.get(position));
                intent.putExtra("prod_img",banner.get(position));
                intent.putExtra("prod_mp3",mp3.get(position));
                intent.putExtra("episode_id",ESR_Podcasts.this.id.get(position));
                intent.putExtra("school_name",school.get(position));
                startActivity(intent);
                con.finish();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();


    }


    void Json_parser() {

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                json_podcasts_link,
                new Response.Listener<String>(){

                    // Parses the array into the lists and shows them. On an empty array it shows
                    // "no results"; on a request error it shows "no internet connection".
                    @Override
                    public void onResponse(String response) {

                        // Clear Arraylists
                        ESR_Podcasts.this.id.clear();
                        // Clearing before parsing restarts every list at index 0. Without it,
                        // get(i) below would read entries left over from the previous search.
                        production_id.clear();
                        description.clear();
                        date.clear();
                        time.clear();
                        prod_name.clear();
                        banner.clear();
                        details.clear();
                        mp3.clear();
                        type.clear();
                        school.clear();
                        list.setAdapter(null);

                        try{
                            JSONArray jar = new JSONArray(response);
                            if (jar.length()!=0){
                                loadinggif.setVisibility(View.GONE);


                                // The English and other-language branches read the same keys
                                // except description/name/type, which come from
                                // "description"/"name"/"entype" or "grdesc"/"grname"/"grtype".
                                for (int i=0;i<jar.length();i++){

                                    // Language selection
                                    if (language.contains("en")){

                                        // Fetching results
                                        JSONObject obj = jar.getJSONObject(i);
                                        // The episode's mp3 URL is not taken from the response; it
                                        // is built from mp3_id. For example, mp3_id "42" gives
                                        // ".../get-episode/42.mp3".
                                        String id_str = obj.getString("mp3_id");
                                        ESR_Podcasts.this.id.add(id_str);
                                        String prod_id_str = obj.getString("production_id");
                                        production_id.add(prod_id_str);
                                        String description_str = obj.getString("description");
                                        description.add(description_str);
                                        String date_str = obj.getString("broadcast_day");
                                        date.add(date_str);
                                        String time_str = obj.getString("start_time");
                                        time.add(time_str);
                                        String banner_str = obj.getString("banner");
                                        banner.add(banner_str);
                                        String prod_name_str = obj.getString("name");
                                        prod_name.add(prod_name_str);
                                        String mp3_str = "http://audio-portal.example/app/archives/get-episode/"+id_str+".mp3";
                                        mp3.add(mp3_str);
                                        String type_str = obj.getString("entype");
                                        type.add(type_str);
                                        String school_str = obj.getString("school_name");
                                        school.add(school_str);
                                        school_str_txt = getString(R.string.school);
                                    } else {

                                        // Fetching results
                                        JSONObject obj = jar.getJSONObject(i);
                                        String id_str = obj.getString("mp3_id");
                                        ESR_Podcasts.this.id.add(id_str);
                                        String prod_id_str = obj.getString("production_id");
                                        production_id.add(prod_id_str);
                                        String description_str = obj.getString("grdesc");
                                        description.add(description_str);
                                        String date_str = obj.getString("broadcast_day");
                                        date.add(date_str);
                                        String time_str = obj.getString("start_time");
                                        time.add(time_str);
                                        String banner_str = obj.getString("banner");
                                        banner.add(banner_str);
                                        String prod_name_str = obj.getString("grname");
                                        prod_name.add(prod_name_str);
                                        String mp3_str = "http://audio-portal.example/app/archives/get-episode/"+id_str+".mp3";
                                        mp3.add(mp3_str);
                                        String type_str = obj.getString("grtype");
                                        type.add(type_str);
                                        String school_str = obj.getString("school_name");
                                        school.add(school_str);
                                        school_str_txt = getString(R.string.school);
                                    }

                                    // Initialization
                                    PodcastDetails detail = new PodcastDetails(
                                            prod_name.get(i),
                                            description.get(i),
                                            ESR_Podcasts.this.id.get(i),
                                            production_id.get(i),
                                            date.get(i),
                                            time.get(i),
                                            banner.get(i),
                                            type.get(i),
                                            school.get(i),
                                            school_str_txt
                                    );

                                    // Each PodcastDetails is built from index i of the lists just
                                    // filled, so the adapter's row i matches position i in the
                                    // click listener.
                                    details.add(detail);
                                    Podcast_Adapter adapter = new Podcast_Adapter(con_this,details);
                                    list.setAdapter(adapter);
                                }
                                list.setVisibility(View.VISIBLE);
                                // The scroll position is restored only when something was saved; 0
                                // and 0 is already the top of the list.
                                if (index_lv != 0 || top_lv != 0){
                                    list.setSelectionFromTop(index_lv,top_lv);
                                }
                            } else {
                                // A valid but empty array shows the no-results text, and the list
                                // stays hidden.
                                list.setAdapter(null);
                                nores.setVisibility(View.VISIBLE);
                                loadinggif.setVisibility(View.GONE);
                                nores.setText(R.string.no_results);
                            }
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a failed request the loading animation is replaced by the
                        // no-connection text, and the list stays hidden.
                        loadinggif.setVisibility(View.GONE);
                        nores.setVisibility(View.VISIBLE);
                        nores.setText(R.string.no_internet_connection);
                    }
                });

        mQueue.add(stringRequest);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {

        list.setAdapter(null);

        SharedPreferences lv_position = getSharedPreferences("Podcast_Settings",MODE_PRIVATE);
        String check_pref = lv_position.getString("check_podcast","");

        // The "check_podcast" flag is read from the same preferences. When it contains "no", the
        // saved scroll position is reset as well.
        if (check_pref.contains("no")){
            SharedPreferences pref = getSharedPreferences("Podcast_Settings",MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("index",0);
            editor.putInt("top",0);
            editor.putString("query","");
            editor.apply();
        }
        // The query is cleared on every back press, so the next visit loads the unfiltered
        // listing; without the flag above, the old scroll position is still kept.
        SharedPreferences pref = getSharedPreferences("Podcast_Settings",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("query","");
        editor.apply();
        this.finish();
        super.onBackPressed();
    }

    /**
     * Sets the JVM default locale and this context's resource configuration so later getString
     * calls use lang, then writes lang back to "Lang".
     */
    private void setLocale(String lang) {

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        SharedPreferences shared_pref = getSharedPreferences("Settings",MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_pref.edit();
        editor.putString("Lang",lang);
        editor.apply();
    }

    // Load locale method
    private void loadLocale() {

        // Falls back to "" when no language was ever saved, and that value is passed on to
        // setLocale unchanged.
        SharedPreferences shared_pref = getSharedPreferences("Settings",MODE_PRIVATE);
        language = shared_pref.getString("Lang","");
        setLocale(language);
    }
}
