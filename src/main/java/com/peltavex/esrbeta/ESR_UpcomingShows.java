/*
 * Shows up to four upcoming shows as cards. onCreate builds a language-specific list URL, binds
 * the card views and calls Json_parser, which fetches the list through Volley and fills parallel
 * lists that the cards and their click handlers read by index. The scroll view stays hidden from
 * the start of each load until a non-empty list is fully parsed. Every failure path, including an
 * empty list, ends in showDialog, whose button leaves the screen. Tapping a card passes that
 * show's id to the details screen, and a swipe refresh repeats the same fetch.
 */
package com.peltavex.esrbeta;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ESR_UpcomingShows extends AppCompatActivity {

    private String url; // url of the latest shows list
    /**
     * Base path for banner images; a show's id is appended directly, so a show with id 12 loads
     * its banner from this path followed by 12.
     */
    private String banner_url;
    private String language;

    /**
     * Volley queue that carries the show list request sent by Json_parser.
     */
    private RequestQueue mQueue;
    private RequestQueue mQueue_school_name;

    /**
     * Parallel lists filled in response order by Json_parser: index i of id, school_names,
     * book_date, prod_type, name and time all describe the same show, and card n reads index n-1
     * of each.
     */
    private ArrayList<String> id = new ArrayList <>();
    private ArrayList<String> school_names = new ArrayList <>();
    private ArrayList<String> book_date = new ArrayList <>();
    private ArrayList<String> prod_type = new ArrayList <>();
    private ArrayList<String> name = new ArrayList<>();
    private ArrayList<String> start_time = new ArrayList <>();
    private ArrayList<String> time = new ArrayList <>();
    private String test;

    private ScrollView recent_scroll_view;
    private SwipeRefreshLayout swipe_to_refresh_recent;

    private TextView title1, title2, title3 ,title4 , school1,school2,school3,school4 , datetime1, datetime2,datetime3, datetime4,start_time1,
            start_time2, start_time3, start_time4, type1, type2, type3, type4;
    private GifImageView image_0, image_1,image_2,image_3;

    private LinearLayout option_show1,option_show2, option_show3, option_show4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView and getString so the layout, the title and the API key string
        // resolve under the saved language; it also sets the default locale that the language
        // check below reads.
        loadLocale();
        setContentView(R.layout.activity_esr_upcoming_shows);

        getSupportActionBar().setTitle(R.string.next_shows_title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Picks the Greek list when the default locale's display language equals the Greek name
        // for Greek, and the English list for every other language; both branches then append the
        // API key, so the query holds lang first and api-key second.
        if(Locale.getDefault().getDisplayLanguage().equals("Ελληνικά")){
            url = "http://broadcast.example/mobile-app/latest-shows.php?lang=el";
            language = "gr";

            // API
            String api_key= getString(R.string.apikey);
            url +="&api-key="+api_key;
        } else {

            url = "http://broadcast.example/mobile-app/latest-shows.php?lang=en";
            language = "en";

            // API
            String api_key= getString(R.string.apikey);
            url +="&api-key="+api_key;
        }
        banner_url = "http://broadcast.example/app/productions/get-image-banner/";

        // Volley.newRequestQueue creates and starts a queue bound to this activity's context.
        mQueue = Volley.newRequestQueue(ESR_UpcomingShows.this);
        mQueue_school_name = Volley.newRequestQueue(ESR_UpcomingShows.this);

        // Card View 1
        title1 = findViewById(R.id.title1);
        datetime1 = findViewById(R.id.datetime1);
        start_time1 = findViewById(R.id.start_end0);
        school1 = findViewById(R.id.school1);
        type1 = findViewById(R.id.type1);
        image_0 = findViewById(R.id.image_0);

        // Card View 2
        title2 = findViewById(R.id.title2);
        datetime2 = findViewById(R.id.datetime2);
        start_time2 = findViewById(R.id.start_end1);
        school2 = findViewById(R.id.school2);
        type2 = findViewById(R.id.type2);
        image_1 = findViewById(R.id.image_1);

        // Card View 3
        title3 = findViewById(R.id.title3);
        datetime3 = findViewById(R.id.datetime3);
        start_time3 = findViewById(R.id.start_end2);
        school3 = findViewById(R.id.school3);
        type3 = findViewById(R.id.type3);
        image_2 = findViewById(R.id.image_2);

        // Card View 4
        title4 = findViewById(R.id.title4);
        datetime4 = findViewById(R.id.datetime4);
        start_time4 = findViewById(R.id.start_end3);
        school4 = findViewById(R.id.school4);
        type4 = findViewById(R.id.type4);
        image_3 = findViewById(R.id.image_3);

        // Card view options
        option_show1 = findViewById(R.id.option_show1);
        option_show2 = findViewById(R.id.option_show2);
        option_show3 = findViewById(R.id.option_show3);
        option_show4 = findViewById(R.id.option_show4);

        swipe_to_refresh_recent = findViewById(R.id.swipe_to_refresh_recent);
        recent_scroll_view = findViewById(R.id.recent_scroll);

        // Hidden until Json_parser parses a non-empty list, so the cards cannot be tapped while
        // their lists may still be empty or stale.
        recent_scroll_view.setVisibility(View.INVISIBLE);

        // First load; the scroll view stays hidden until this response is parsed.
        Json_parser();

        // The request is asynchronous, so the spinner is stopped right after enqueuing, before any
        // response arrives; the hidden scroll view is what marks the reload as pending.
        swipe_to_refresh_recent.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                recent_scroll_view.setVisibility(View.INVISIBLE);
                Json_parser();
                // reset state of SwipeRefresh
                swipe_to_refresh_recent.setRefreshing(false);
            }
        });

        // Each card opens the show at its own index; the scroll view is only shown after a load
        // that also decides which cards stay visible, so any card that can be tapped has a
        // matching entry in id.
        option_show1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUpcomingShowsDetails(id.get(0));
            }
        });
        option_show2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUpcomingShowsDetails(id.get(1));
            }
        });
        option_show3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUpcomingShowsDetails(id.get(2));
            }
        });
        option_show4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUpcomingShowsDetails(id.get(3));
            }
        });
    }

    /**
     * Fetches the show list as a JSON array with a GET request; Volley calls the listeners on the
     * main thread, so they can update views directly. Each element must hold prod_name, book_date,
     * id, school_name, prod_type, timestart and timeend, otherwise getString throws and the dialog
     * is shown.
     */
    void  Json_parser(){

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonarray = new JSONArray(response);
                            // An empty array leaves the lists from the previous load untouched and
                            // goes straight to the dialog.
                            if (jsonarray.length() != 0) {
                                // drop the results of a previous load
                                name.clear();
                                book_date.clear();
                                id.clear();
                                school_names.clear();
                                prod_type.clear();
                                time.clear();

                                for (int i = 0; i < jsonarray.length(); i++) {
                                    JSONObject jsonobject = jsonarray.getJSONObject(i);

                                    String prodName = jsonobject.getString("prod_name");
                                    name.add(prodName);

                                    String bookDate = jsonobject.getString("book_date");
                                    // Reformats the date from year-month-day to day-month-year; a
                                    // value the first pattern cannot parse throws ParseException
                                    // and ends the load in the dialog.
                                    SimpleDateFormat sdf2 = new  SimpleDateFormat("yyyy-MM-dd");
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                                    String formattedDate = sdf.format(sdf2.parse(bookDate));
                                    book_date.add(formattedDate);

                                    String showId = jsonobject.getString("id");
                                    id.add(showId);

                                    String schoolName = jsonobject.getString("school_name");
                                    school_names.add(schoolName);

                                    String prodType = jsonobject.getString("prod_type");
                                    prod_type.add(prodType);

                                    // Start and end are joined into one label, so a start of 18:00
                                    // and an end of 20:00 become 18:00 - 20:00.
                                    String timeStart = jsonobject.getString("timestart");
                                    String timeEnd = jsonobject.getString("timeend");
                                    time.add(timeStart+" - "+timeEnd);

                                }

                                // a refresh may bring back cards that fewer shows had hidden
                                option_show2.setVisibility(View.VISIBLE);
                                option_show3.setVisibility(View.VISIBLE);
                                option_show4.setVisibility(View.VISIBLE);

                                // The count of shows decides how many cards are filled: card n
                                // gets index n-1 of each list plus its banner from banner_url and
                                // that show's id. Cards past the count are set to GONE so they
                                // take no space; with one show, cards two to four are removed.
                                if(jsonarray.length() == 1){

                                    title1.setText(name.get(0));
                                    school1.setText(school_names.get(0));
                                    datetime1.setText(book_date.get(0));
                                    start_time1.setText(time.get(0));
                                    type1.setText(prod_type.get(0));

                                    Picasso.get().load(banner_url + id.get(0)).into(image_0);

                                    option_show2.setVisibility(View.GONE);
                                    option_show3.setVisibility(View.GONE);
                                    option_show4.setVisibility(View.GONE);

                                } else if(jsonarray.length() == 2){

                                    title1.setText(name.get(0));
                                    title2.setText(name.get(1));

                                    school1.setText(school_names.get(0));
                                    school2.setText(school_names.get(1));

                                    datetime1.setText(book_date.get(0));
                                    start_time1.setText(time.get(0));

                                    datetime2.setText(book_date.get(1));
                                    start_time2.setText(time.get(1));

                                    type1.setText(prod_type.get(0));
                                    type2.setText(prod_type.get(1));

                                    Picasso.get().load(banner_url + id.get(0)).into(image_0);
                                    Picasso.get().load(banner_url + id.get(1)).into(image_1);

                                    option_show3.setVisibility(View.GONE);
                                    option_show4.setVisibility(View.GONE);

                                } else if(jsonarray.length() == 3){

                                    title1.setText(name.get(0));
                                    title2.setText(name.get(1));
                                    title3.setText(name.get(2));

                                    school1.setText(school_names.get(0));
                                    school2.setText(school_names.get(1));
                                    school3.setText(school_names.get(2));

                                    datetime1.setText(book_date.get(0));
                                    datetime2.setText(book_date.get(1));
                                    datetime3.setText(book_date.get(2));

                                    start_time1.setText(time.get(0));
                                    start_time2.setText(time.get(1));
                                    start_time3.setText(time.get(2));


                                    type1.setText(prod_type.get(0));
                                    type2.setText(prod_type.get(1));
                                    type3.setText(prod_type.get(2));

                                    Picasso.get().load(banner_url + id.get(0)).into(image_0);
                                    Picasso.get().load(banner_url + id.get(1)).into(image_1);
                                    Picasso.get().load(banner_url + id.get(2)).into(image_2);

                                    option_show4.setVisibility(View.GONE);

                                } else if(jsonarray.length() == 4) {

                                    title1.setText(name.get(0));
                                    title2.setText(name.get(1));
                                    title3.setText(name.get(2));
                                    title4.setText(name.get(3));

                                    school1.setText(school_names.get(0));
                                    school2.setText(school_names.get(1));
                                    school3.setText(school_names.get(2));
                                    school4.setText(school_names.get(3));

                                    datetime1.setText(book_date.get(0));
                                    datetime2.setText(book_date.get(1));
                                    datetime3.setText(book_date.get(2));
                                    datetime4.setText(book_date.get(3));

                                    start_time1.setText(time.get(0));
                                    start_time2.setText(time.get(1));
                                    start_time3.setText(time.get(2));
                                    start_time4.setText(time.get(3));


                                    type1.setText(prod_type.get(0));
                                    type2.setText(prod_type.get(1));
                                    type3.setText(prod_type.get(2));
                                    type4.setText(prod_type.get(3));

                                    Picasso.get().load(banner_url + id.get(0)).into(image_0);
                                    Picasso.get().load(banner_url + id.get(1)).into(image_1);
                                    Picasso.get().load(banner_url + id.get(2)).into(image_2);
                                    Picasso.get().load(banner_url + id.get(3)).into(image_3);
                                }

                                // Reached only after every element was parsed, so the visible
                                // cards always hold values from this load.
                                recent_scroll_view.setVisibility(View.VISIBLE);

                            } else {
                                showDialog();
                            }

                        } catch (JSONException e) {
                            // A JSON or date error can stop the loop part way, leaving the lists
                            // with only the elements read before it; the scroll view stays hidden
                            // and the dialog appears instead.
                            e.printStackTrace();
                            showDialog();
                        } catch( ParseException e){
                            e.printStackTrace();
                            showDialog();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and HTTP error statuses land here and share the same dialog as
                // an empty or malformed list.
                showDialog();
            }
        });

        mQueue.add(stringRequest);
    }

    /**
     * Reports that no shows could be loaded; its only button calls onBackPressed, which finishes
     * this activity and returns to the previous screen.
     */
    protected void showDialog(){
        new AlertDialog.Builder(ESR_UpcomingShows.this)
                .setTitle(R.string.error)
                .setMessage(R.string.no_results)
                .setPositiveButton(R.string.return_to_menu, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                        onBackPressed();

                    }
                })
                .create()
                .show();
    }

    /**
     * Passes the chosen show's id to ESR_Upcoming_shows_details as a string extra under the key
     * id.
     */
    void  openUpcomingShowsDetails(String id){

        Intent intent = new Intent(this, ESR_Upcoming_shows_details.class);
        intent.putExtra("id", id);
        startActivity(intent);

    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow behaves like back, finishing this activity; returning true
        // marks the navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Both the up arrow and the dialog button route through here to close this activity.
        finish();
        super.onBackPressed();
    }

    // applies the given language and saves it
    private void setLocale(String lang) {
        // Builds a locale from the stored language code, makes it the process default and pushes
        // it into the base context's resources so later lookups use it. The code is also written
        // back to the Settings preferences under Lang, asynchronously through apply.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putString("Lang", lang);
        editor.apply();
    }

    // restores the saved language
    private void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        // When no language was saved, the default given here is passed to setLocale unchanged and
        // saved back under Lang.
        String language = prefs.getString("Lang", "");
        setLocale(language);
    }
}
