/*
 * Serves as the app's main menu. Before inflating its layout, it applies the saved language,
 * resets the podcast and episode player flags, and on a first run records today's date and opens
 * the language wizard. Once a day, if the user agreed, it sends a GET request with the device's
 * network addresses, model, Android version and cache size to a server. A repeating handler task
 * polls connectivity through chkStatus, which stores the result in flag. The live and news options
 * stay disabled while there is no network, and the podcasts option asks for confirmation on mobile
 * data.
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
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu extends AppCompatActivity {

    /**
     * Menu rows; option_listen_live and option_esr_news are the two that the connectivity poll
     * enables or disables.
     */
    private LinearLayout option_listen_live, option_esr_news, option_podcasts, option_schedule, option_settings, option_upcoming_shows;
    private View view_icon, view_background;
    /**
     * Connection state written by chkStatus: 1 for Wi-Fi, 2 for mobile data, 3 for none. The poll
     * and the podcasts click handler both read it.
     */
    private int flag;
    /**
     * The poll shows the no-connection dialog only while this is 1 and then increments it, so the
     * dialog appears at most once per activity instance.
     */
    private int checker = 1;
    Context con=this;

    /**
     * Base endpoint; onCreate appends the query string once per instance, so send_data must run
     * only after that has happened.
     */
    private String send_url = "http://station.example/mobile-app/mobile-data-insert.php";
    private String language;
    private RequestQueue mQueue;

    private Boolean isplaying_intent = false;
    /**
     * Static, so the value is shared across Menu instances; each listen-live click overwrites it
     * from the launching intent before openActivityListenLive reads it.
     */
    public static boolean isplaying;
    private String agree = "yes";
    // Checks the connection while there is none
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView so the layout is inflated with the saved
        // language's resources.
        loadLocale();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Resets the podcast screen's stored player state to "no" and its list position (index and
        // top) to 0 every time the menu is created.
        SharedPreferences.Editor editor1 = getSharedPreferences("Podcast_Settings", Context.MODE_PRIVATE).edit();
        editor1.putString("player", "no");
        editor1.putInt("index", 0);
        editor1.putInt("top", 0);
        editor1.apply();


        SharedPreferences.Editor editor_episode = getSharedPreferences("Episode_Settings", Context.MODE_PRIVATE).edit();
        editor_episode.putString("player", "no");
        editor_episode.apply();


        SharedPreferences sp = getSharedPreferences("prefs",MODE_PRIVATE);
        // Read before showStartDialog can clear it, so this run still acts on the stored value.
        boolean firstStart = sp.getBoolean("firstStart", true);

        SharedPreferences spMessage = getSharedPreferences("ShowStartUpMessage", Context.MODE_PRIVATE);
        String message_show = spMessage.getString("Show", "");

        // The welcome dialog appears when the stored value contains "yes"; showStartDialog then
        // stores "no", so it shows only once.
        if(message_show.contains("yes")){
            showStartDialog();
        }

        if (firstStart == true)
        {
            // Storing today's date here means the once-a-day upload check below sees the same date
            // and skips sending on this run.
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

            SharedPreferences.Editor editorESR = getSharedPreferences("Date_Save", Context.MODE_PRIVATE).edit();
            editorESR.putString("Date", date);
            editorESR.apply();

            startActivity(new Intent(con,Wizard_Activity_Language.class));
            // finish only marks the activity to close; the rest of onCreate still runs, including
            // the upload check and view setup.
            finish();
        }


        // Must exist before send_data, which adds its request to this queue.
        mQueue = Volley.newRequestQueue(this);

        String mac_wlan = Utils.getMACAddress("wlan0");
        String mac_eth = Utils.getMACAddress("eth0");

        String ipv4 = Utils.getIPAddress(true);
        String ipv6 = Utils.getIPAddress(false);

        //indicate phone model
        String phoneModel = Build.MODEL;
        //indicate android version
        String androidVersion = Build.VERSION.RELEASE;

        // Total size in bytes of the internal and external cache directories; getDirSize returns 0
        // for a null directory, as when external storage is unavailable.
        long size = 0;
        long size1 =getDirSize(this.getCacheDir());
        long size2 =getDirSize(this.getExternalCacheDir());

        size = size+size1;
        size = size+size2;


        // Each text value goes through Uri.encode, so separators such as the colons in MAC or IPv6
        // strings are percent-escaped instead of breaking the query; size is a plain number.
        send_url = send_url+"?mac_wlan="+Uri.encode(mac_wlan)+"&mac_eth="+Uri.encode(mac_eth)+"&ipv4="+Uri.encode(ipv4)+"&ipv6="+Uri.encode(ipv6)+"&device_model="+Uri.encode(phoneModel)+"&android_version="+Uri.encode(androidVersion)+"&size="+String.valueOf(size);

        String key_api = getString(R.string.apikey);
        send_url = send_url+"&api-key="+Uri.encode(key_api);

        String date_saved,agree_user;
        SharedPreferences sharedPreferences = getSharedPreferences("Date_Save", Context.MODE_PRIVATE);
        date_saved = sharedPreferences.getString("Date", "");
        agree_user = sharedPreferences.getString("User_Agreement", "");

        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        // Sends at most once per calendar day. If the saved date is yesterday's and the agreement
        // value contains "yes", the request is queued and today's date is stored, so later
        // launches that day skip it. Without agreement the date stays unchanged.
        if(!date_saved.equals(date) && agree_user.contains("yes")){
            //Send Data to the server
            send_data();

            //save a new day
            SharedPreferences.Editor editorESR = getSharedPreferences("Date_Save", Context.MODE_PRIVATE).edit();
            editorESR.putString("Date", date);
            editorESR.apply();
        }

        view_icon = findViewById(R.id.view_down);
        view_icon.setBackgroundResource(R.drawable.graphics_14_small);

        view_background = findViewById(R.id.view_background);
        view_background.setBackgroundResource(R.color.apple);

        // Posted to the main looper, so the runnable runs after onCreate returns, when the option
        // views assigned below are already set. While there is no connection it disables live and
        // news and re-posts itself every 5000 ms; once a connection is found it enables them and
        // stops polling.
        handler.postDelayed(new Runnable() {
            public void run() {
                chkStatus();

                if(flag==3){
                    if(checker == 1){
                        showStartDialog_no_internet();
                        checker = checker+1;
                    }

                    option_listen_live.setEnabled(false);
                    option_esr_news.setEnabled(false);

                    handler.postDelayed(this, 5000);
                } else {
                    // the connection is back
                    option_listen_live.setEnabled(true);
                    option_esr_news.setEnabled(true);
                }


            }
        }, 2);


        option_listen_live = findViewById(R.id.option_listen_live);
        option_listen_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The extra comes from the intent that started this menu; without it, playback is
                // treated as stopped.
                Intent i_intent = getIntent();

                if(i_intent.hasExtra("isplaying") == true){
                    isplaying = i_intent.getExtras().getBoolean("isplaying");
                    openActivityListenLive();
                }else {
                    isplaying = false;
                    openActivityListenLive();
                }

            }
        });

        option_esr_news = findViewById(R.id.option_esr_news);
        option_esr_news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityESRnews();
            }
        });

        option_upcoming_shows = findViewById(R.id.option_upcoming_shows);
        option_upcoming_shows.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityESRUpcomingShows();
            }
        });

        option_schedule = findViewById(R.id.option_schedule);
        option_schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityESRScedule();
            }
        });

        option_settings = findViewById(R.id.option_settings);
        option_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityESR_Settings();
            }
        });

        option_podcasts = findViewById(R.id.option_podcasts);
        option_podcasts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // On mobile data (flag 2) the user must confirm before the podcasts screen opens,
                // and the negative button just closes the dialog. On Wi-Fi or with no connection
                // it opens directly.
                if (flag == 2)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(con);
                    alertDialogBuilder.setTitle(R.string.warning_str);
                    alertDialogBuilder.setMessage(R.string.podcast_msg);

                    alertDialogBuilder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            openActivityESR_Podcasts();
                        }
                    });

                    alertDialogBuilder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    alertDialogBuilder.show();
                }else{
                    openActivityESR_Podcasts();
                }

            }
        });


    }


    @Override
    protected void onDestroy() {
        // Removes the pending poll runnable so it cannot touch views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Recursively sums file lengths in bytes under f. It returns 0 for a null directory or when
     * listFiles returns null, and entries that are neither file nor directory add nothing.
     */
    public  long getDirSize(File f)
    {
        long size=0;
        if (f == null) {
            return size;
        }
        File flist[] = f.listFiles();
        if (flist == null) {
            return size;
        }
        for (File file : flist) {
            if (file != null && file.isDirectory()) {
                size = size + getDirSize(file);
            }
            else if (file != null && file.isFile()) {
                size = size + file.length();
            }
        }
        return size;
    }



    private void openActivityESR_Podcasts(){
        Intent intent = new Intent(this, ESR_Podcasts.class);
        startActivity(intent);
    }

    /**
     * With playback running, CLEAR_TOP plus SINGLE_TOP reuses an existing MainActivity in the
     * task, clearing activities above it, and passes click=true. Otherwise it starts MainActivity
     * without extras.
     */
    void openActivityListenLive() {

        if(isplaying){
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("click", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

    }

    void openActivityESRnews() {
        Intent intent = new Intent(this, ESR_News.class);
        startActivity(intent);
    }

    void openActivityESRUpcomingShows() {
        Intent intent = new Intent(this, ESR_UpcomingShows.class);
        startActivity(intent);
    }

    /**
     * Unlike news and upcoming shows, this and the settings screen finish the menu, so pressing
     * back does not return here.
     */
    void openActivityESRScedule() {
        Intent intent = new Intent(this, ESR_Scedule.class);
        startActivity(intent);
        finish();
    }

    /**
     * Wi-Fi is checked first, so it wins when both networks are up; a network that is still
     * connecting counts as connected.
     */
    void chkStatus() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifi != null && wifi.isConnectedOrConnecting ()) {
            flag = 1;
        }
        else if (mobile != null && mobile.isConnectedOrConnecting ()) {
            flag = 2;
        }
        else {
            flag =3;
        }
    }

    protected void showStartDialog_no_internet() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.no_internet_text)
                .setMessage(R.string.connect_to_internet_text)

                .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * After showing the welcome dialog, it records that both the first start and the welcome
     * message are done, so neither repeats on later launches.
     */
    protected void showStartDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.welcome_msg)
                .setMessage(R.string.welcome_msg_inside)

                .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();

        SharedPreferences.Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
        editor.putBoolean("firstStart", false);
        editor.apply();

        SharedPreferences.Editor sp_message = getSharedPreferences("ShowStartUpMessage", Context.MODE_PRIVATE).edit();
        sp_message.putString("Show", "no");
        sp_message.apply();
    }

    void openActivityESR_Settings() {

        Intent intentSettings = new Intent(this, ESR_Settings.class);
        startActivity(intentSettings);

        finish();

    }

    /**
     * Applies lang as the process default locale and to the base context's resources, and writes
     * it back to the Settings preferences under "Lang".
     */
    private void setLocale(String lang) {

        //force the app to use the chosen lang
        Locale myLocale = new Locale(lang);
        //Save the new lang that the app is using
        //For not loosing the app's lang when it's loaded again
        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putString("Lang", lang);
        editor.apply();
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Reads the saved language and applies it through setLocale; onCreate calls it before
     * super.onCreate.
     */
    private void loadLocale() {
        SharedPreferences shared = getSharedPreferences("Settings", MODE_PRIVATE);
        //Load the lang that the app is using
        language = shared.getString("Lang", "");
        setLocale(language);
    }

    /**
     * Queues a GET to send_url. The response is expected to be a JSON array whose first object has
     * a "message" string. Parse errors are only printed and network errors are ignored, so a
     * failure has no visible effect.
     */
    void send_data(){
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, send_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray data_send = new JSONArray(response);
                            JSONObject sendObject = data_send.getJSONObject(0);

                            String send_data = sendObject.getString("message");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });


        // Add the request to the RequestQueue.
        mQueue.add(stringRequest);

    }
}
