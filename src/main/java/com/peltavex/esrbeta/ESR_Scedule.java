/*
 * Fetches today's schedule as a JSON array with Volley, shows it in a list through
 * scheduleadapter, and opens esr_schedule_details for a tapped row. onCreate restores the stored
 * locale before inflating the layout. It then completes the request URL from the default locale's
 * display language and the API key, and sends the request once. The response fills id and details
 * in the same order, so a row's position indexes both lists. Back and Up start Menu again and
 * finish this screen.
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

/**
 * Today's schedule: each show coloured by its type; a tap opens the production's details.
 */
public class ESR_Scedule extends AppCompatActivity {

    private Context con = this;
    /**
     * Completed only in onCreate: "el" or "en" is appended, then "&api-key=" and the key, giving
     * for example "...schedule.php?lang=el&api-key=<key>".
     */
    private String url = "http://station.example/mobile-app/schedule.php?lang=";
    /**
     * Each show's id is appended to this to give the address of its banner image.
     */
    private String banner_url = "http://station.example/app/productions/get-image-banner/";
    private RequestQueue mQueue;
    private ListView list;
    private TextView no_shows;
    /**
     * Show ids, parallel to details. The click listener reads id.get(position) for the row at that
     * position.
     */
    private ArrayList<String> id = new ArrayList<>();
    private ArrayList<ShowsDetails> details = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadLocale();
        setContentView(R.layout.activity_esr_scedule);

        getSupportActionBar().setTitle(R.string.menu_schedule);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This is true only when the default locale that loadLocale just set displays its language
        // name as "Ελληνικά". A stored "el" gives lang=el. Any other stored code, including "",
        // gives lang=en.
        if (Locale.getDefault().getDisplayLanguage().equals("Ελληνικά")) {
            url += "el";
        } else {
            url += "en";
        }
        url += "&api-key=" + getString(R.string.apikey);

        list = findViewById(R.id.listview_schedule);
        no_shows = findViewById(R.id.no_shows);
        mQueue = Volley.newRequestQueue(this);

        // Volley delivers the response later, on the main thread. The click listener below is
        // therefore in place before any row exists.
        Json_parser();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                Intent intent = new Intent(con, esr_schedule_details.class);
                intent.putExtra("prod_name", details.get(position).getShowtitle());
                intent.putExtra("prod_id", id.get(position));
                startActivity(intent);
            }
        });
    }

    void Json_parser() {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both lists are cleared before filling, so a response replaces the previous rows
                // instead of adding to them.
                id.clear();
                details.clear();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // A show missing one of the read keys throws a JSONException and ends the
                    // loop. Shows parsed before it are kept.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject show = jsonArray.getJSONObject(i);
                        id.add(show.getString("id"));
                        details.add(new ShowsDetails(show.getString("prod_name"), show.getString("timestart"),
                                show.getString("timeend"), show.getString("prod_type"),
                                banner_url + show.getString("id"), show.getString("school_name")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs after a parse error too. The list then shows whatever was read, and
                // the empty message appears only when nothing was read. For example, "[]" gives no
                // rows and no_shows VISIBLE.
                list.setAdapter(new scheduleadapter(con, details));
                no_shows.setVisibility(details.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        mQueue.add(request);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The menu finished itself when it opened the schedule, so Back starts it again.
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
        // An empty default means no language has been chosen yet. setLocale then applies the root
        // locale, so the URL gets lang=en.
        setLocale(prefs.getString("Lang", ""));
    }
}
