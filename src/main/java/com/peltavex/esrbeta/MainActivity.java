/*
 * Plays a live MP3 radio stream with ExoPlayer, using a high or low bitrate URL picked from the
 * network type or the user's toggle, and shows the song text scraped from a web page. onCreate
 * applies the stored locale and builds the first player. It then starts main-thread loops: a
 * 20-second connectivity and now-playing refresh, a watcher that stops the stream while an episode
 * or podcast plays and restarts it afterwards, and a chat loader. The static flag (1 Wi-Fi or
 * high, 2 mobile or low, 3 offline) and toggle are shared by these loops and the click handlers.
 * Leaving while playing posts an ongoing notification that follows text_song.
 */
package com.peltavex.esrbeta;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import static androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC;

/**
 * Every Handler field below is built with no looper argument while the activity is constructed, so
 * each one posts to the main thread and its runnables may touch views directly.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Loaded in onCreate and started on btn_high whenever a stream starts or the quality is
     * switched.
     */
    private Animation rotate;

    /**
     * now_live is the now-playing page URL picked by language in onCreate; text_song keeps the
     * last parsed song text, stays null until a fetch succeeds, and becomes the notification's
     * content text.
     */
    private String now_live, text_song = null;
    /**
     * Replaced by every prepare_player_high or prepare_player_low call, so listeners and loops
     * read this field when they run to reach the current instance.
     */
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private NotificationManager mNotificationManager;

    /**
     * Static, so both values outlive a single activity instance in the process. flag holds 1 for
     * Wi-Fi or high quality, 2 for mobile data or low quality and 3 for no connection; toggle
     * holds 1 or 2 for the quality shown on the toggle button.
     */
    private static int toggle, flag;

    //Exoplayer
    private RenderersFactory renderersFactory;
    private TrackSelector trackSelector;
    /**
     * Each prepare method builds a new data source and extractor factory pair and wraps them in a
     * progressive media source for one continuous MP3 stream.
     */
    private DataSource.Factory dataSourceFactory;
    private ExtractorsFactory extractorsFactory;
    private PlayerNotificationManager notificationManager;
    /**
     * Language code read from the Settings preferences, empty when none was saved; Greek is
     * matched with contains("el").
     */
    private String language;
    private TextView now_live_text;
    /**
     * Play and stop button; its image switches to the no-internet drawable when the status loop
     * sees flag 3.
     */
    private ImageButton btn_high;
    /**
     * The status loop shows the no-internet dialog only while this is 1 and then increments it, so
     * that loop shows the dialog once per activity instance.
     */
    private int checker = 1;

    //MainActivity context
    private MainActivity context = this;

    //Play/pause button
    private boolean check_pause;

    /**
     * Sent to Menu as the "isplaying" extra: true when leaving with the stream still playing.
     */
    boolean isplaying_intent = false;

    /**
     * Launch intent kept for addNotification, which hands it to onNewIntent.
     */
    private  Intent get_Intent;

    private TextView learnMore;

    public int CHANNEL_ID = 1;

    //Updates the notification text
    final Handler handler_update_notification = new Handler();

    //Check
    final Handler handler_check_notification = new Handler();
    /**
     * Drives the episode and podcast watcher; its callbacks are removed when leaving through
     * either back-press path that finishes, and in onDestroy.
     */
    final Handler handler_check_player_change = new Handler();

    //Check status every 20 seconds, and load the chat once there is a connection
    final Handler handler_check_status = new Handler();
    /**
     * Retries loading the chat page until a connection exists.
     */
    final Handler webviewloader = new Handler();

    //Check if a player it is paused or not for back press dialog management
    private int playerPlaying = 0;

    //Check for boolean
    private boolean restart_stream = false;

    /**
     * Steps run in a fixed order: the locale, the network check, the first now-playing fetch, a
     * default player on the high stream, UI defaults for the detected network, and last
     * start_radio_on_activity_start, which replaces that default player with one for the current
     * flag and starts it.
     */
    @SuppressLint("RestrictedApi")
    @Override
    @Deprecated
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate so that language is set and the stored locale is
        // applied before the layout is inflated.
        loadLocale();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The title string is resolved after loadLocale, so it follows the stored language.
        getSupportActionBar().setTitle(R.string.Listen_Live_title);

        //Show the home icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Check for Language Settings
        SharedPreferences language_settings = getSharedPreferences("MainActivityLanguageSettings", Context.MODE_PRIVATE);
        // A missing key gives an empty string, which does not contain "yes", so only a "yes"
        // written by other code triggers the recreate below.
        String first_start = language_settings.getString("firstStart", "");
        if (language.contains("el")) {
            // Writing "no" before recreate() keeps the recreated instance out of this branch, so
            // each stored "yes" causes one recreate.
            if (first_start.contains("yes")) {
                SharedPreferences.Editor editor = getSharedPreferences("MainActivityLanguageSettings", Context.MODE_PRIVATE).edit();
                editor.putString("firstStart", "no");
                editor.apply();
                recreate();
            }
        }

        get_Intent = getIntent();

        //Check the url for Now Playing according the system language
        if (language.contains("el")) {
            now_live = "http://radio-station.example/now-playing/song.php";
        } else {
            now_live = "http://radio-station.example/now-playing/song-en.php";
        }

        //Handler to check the player, starting after 10 seconds; if it is playing while an episode or podcast plays we need to shut down the stream
        //If not and the stream is shutted down and the variable that tells us that we need to restart again the player is true, then restart the player in low or high quality
        handler_check_player_change.postDelayed(new Runnable() {
            // First runs 10 seconds after onCreate, then posts itself again with a 1 ms delay, so
            // it keeps polling on the main thread until a back-press path or onDestroy removes its
            // callbacks.
            @Override
            public void run() {
                //Episode link
                SharedPreferences episode_settings = getSharedPreferences("Episode_Settings", Context.MODE_PRIVATE);
                // A missing key gives an empty string, which contains neither "yes" nor "no", so
                // such a key can neither stop the stream nor allow a restart. Example: episode
                // "yes" stops the stream; later episode "no" with the podcast key missing keeps it
                // stopped.
                String check_episode = episode_settings.getString("check_episode", "");

                //Podcast link
                SharedPreferences podcast_settings = getSharedPreferences("Podcast_Settings", Context.MODE_PRIVATE);
                String check_podcast = podcast_settings.getString("check_podcast", "");

                //Episode link
                SharedPreferences episode_spot_settings = getSharedPreferences("Episode_Spot_Settings", Context.MODE_PRIVATE);
                String check_episode_spot = episode_spot_settings.getString("check_episode", "");

                //If the episode or the Podcast is playing then stop the stream and release the stream, also set restart_stream to true
                if (player.isPlaying()) {
                    if (check_episode.contains("yes")||check_podcast.contains("yes")||check_episode_spot.contains("yes")) {
                        SharedPreferences.Editor editor = getSharedPreferences("Podcast_Settings", Context.MODE_PRIVATE).edit();
                        editor.putString("player", "no");
                        editor.apply();
                        player.setPlayWhenReady(false);
                        player.stop();
                        player.release();

                        SharedPreferences.Editor editor2 = getSharedPreferences("Live_Settings", Context.MODE_PRIVATE).edit();
                        editor2.putString("live_player", "no");
                        editor2.apply();
                        restart_stream = true;
                    }
                } else {
                    //If the episode and Podcast player is not playing and the stream it is release and flyg restart_stream is true, conitnue to play the stream
                    if (check_episode.contains("no") && check_podcast.contains("no") &&check_episode_spot.contains("no")) {
                        if (!player.isPlaying() && restart_stream) {
                            // The stream is rebuilt from flag: 1 picks the high URL, 2 the low
                            // one. With flag 3 neither branch runs, and restart_stream is still
                            // cleared below.
                            if (flag == 1 && !player.isPlaying()) {
                                prepare_player_high();
                                player.setPlayWhenReady(true);
                            } else if (flag == 2 && !player.isPlaying()) {
                                prepare_player_low();
                                player.setPlayWhenReady(true);
                            }
                            //Reset restart_stream once the stream is restarted
                            restart_stream = false;
                        }
                    }
                }
                handler_check_player_change.postDelayed(this, 1);
            }
        }, 10000);

        //Mark the live player as active
        SharedPreferences.Editor editor2 = getSharedPreferences("Live_Settings", Context.MODE_PRIVATE).edit();
        // Marks the live stream as active in Live_Settings; the watcher and both back-press paths
        // that finish the activity write "no" here.
        editor2.putString("live_player", "yes");
        editor2.apply();

        now_live_text = findViewById(R.id.now_live_text);
        learnMore = findViewById(R.id.learnMore);
        learnMore.append("\n");

        final Button togglebtn = findViewById(R.id.toggle);

        btn_high = findViewById(R.id.imageButton);

        //Audiomanager
        AudioManager mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // With a null listener this activity gets no callback when focus is later lost or
        // regained.
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        //Handler / check status every 20 seconds
        // chkStatus runs at once, so the checks below see the current network type without waiting
        // for the first 20-second tick.
        flag = 0;
        chkStatus();
        // Status loop: every 20 seconds it rechecks the network, restores the user's quality
        // choice, and refreshes the button, image and now-playing text.
        handler_check_status.postDelayed(new Runnable() {
            public void run() {
                // While connected, the quality chosen with the toggle stays; after a time without
                // a connection the network decides again.
                int quality = flag;
                chkStatus();
                // Example: the user picked low (flag 2) on Wi-Fi; chkStatus sets 1 and this line
                // puts 2 back. If the connection drops, flag stays 3; on the next tick quality is
                // 3, so the detected 1 or 2 is kept.
                if (flag != 3 && quality != 3) flag = quality;
                // Each connected tick also re-syncs toggle with flag and re-enables both buttons,
                // which an offline tick disabled.
                if (flag == 1) {
                    togglebtn.setText(R.string.high_quality);
                    toggle = 1;
                    btn_high.setImageResource(R.drawable.esr_flag_high);
                    togglebtn.setEnabled(true);
                    btn_high.setEnabled(true);
                    //fetch the info for now playing
                    Ion.with(getApplicationContext())
                            .load(now_live)
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    // A failed fetch returns early and leaves the previous text.
                                    if (e != null) return;
                                    Document doc = Jsoup.parse(result);
                                    // All elements with class caption are joined as HTML and the
                                    // regex strips every tag, e.g. <div class="caption">Song</div>
                                    // becomes Song.
                                    String text = doc.getElementsByClass("caption").toString().replaceAll("<[^>]*>", "");
                                    int newliner = 1;
                                    // insertToMiddle replaces the character just before index with
                                    // the given string, so index 1 swaps the first character for a
                                    // newline: "xSong" becomes "\nSong". An empty text comes back
                                    // unchanged.
                                    text = insertToMiddle(text, "\n", newliner);
                                    if (language.contains("el")) {
                                        // The character just before the label becomes a newline,
                                        // which moves the label onto its own line. A text without
                                        // the label after position 0 stays as it is.
                                        text = insertToMiddle(text, "\n", text.indexOf("Καλλιτέχνης"));
                                    } else {
                                        // Example: in "Title: X Artist: Y" the label starts at
                                        // index 9, so the space at 8 becomes a newline and the
                                        // artist moves to its own line; indexOf gives -1 when the
                                        // label is absent, which leaves the text unchanged.
                                        text = insertToMiddle(text, "\n", text.indexOf("Artist"));
                                    }
                                    // Stored for addNotification and its update loop, which post
                                    // this text.
                                    text_song = text;
                                    now_live_text.setText(text);
                                }
                            });
                } else if (flag == 2) {
                    // Same as the Wi-Fi branch except that the button reads low quality and toggle
                    // becomes 2.
                    togglebtn.setText(R.string.low_quality);
                    toggle = 2;
                    btn_high.setImageResource(R.drawable.esr_flag_high);
                    togglebtn.setEnabled(true);
                    btn_high.setEnabled(true);
                    Ion.with(getApplicationContext())
                            .load(now_live)
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    if (e != null) return;
                                    Document doc = Jsoup.parse(result);
                                    String text = doc.getElementsByClass("caption").toString().replaceAll("<[^>]*>", "");
                                    int newliner = 1;
                                    text = insertToMiddle(text, "\n", newliner);
                                    if (language.contains("el")) {
                                        text = insertToMiddle(text, "\n", text.indexOf("Καλλιτέχνης"));
                                    } else {
                                        text = insertToMiddle(text, "\n", text.indexOf("Artist"));
                                    }
                                    text_song = text;
                                    now_live_text.setText(text);
                                }
                            });
                } else if (flag == 3) {
                    // Offline: both buttons are disabled so no stream can be started from them,
                    // and the song text is replaced.
                    togglebtn.setText(R.string.no_internet_text);
                    btn_high.setImageResource(R.drawable.esr_flag_no_int);
                    togglebtn.setEnabled(false);
                    btn_high.setEnabled(false);
                    now_live_text.setText(R.string.no_internet_connection);
                    if (checker == 1) {
                        showStartDialog_no_internet();
                        checker++;
                    }
                }
                // Re-posts itself; only onDestroy removes these callbacks.
                handler_check_status.postDelayed(this, 20000);
            }
        }, 20000);
        // flag here is the network type chkStatus set above, so the first song text appears
        // without waiting for the 20-second tick.
        if (flag == 1 || flag == 2) {
            Ion.with(getApplicationContext())
                    .load(now_live)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // A failed fetch leaves the text shown before.
                            if (e != null) return;
                            Document doc = Jsoup.parse(result);
                            String text = doc.getElementsByClass("caption").toString().replaceAll("<[^>]*>", "");
                            int newliner = 1;
                            text = insertToMiddle(text, "\n", newliner);
                            if (language.contains("el")) {
                                text = insertToMiddle(text, "\n", text.indexOf("Καλλιτέχνης"));
                            } else {
                                text = insertToMiddle(text, "\n", text.indexOf("Artist"));
                            }
                            text_song = text;
                            now_live_text.setText(text);
                        }
                    });
        } else {
            now_live_text.setText(R.string.no_internet_connection);
        }
        //Prepare the player with the high quality stream
        check_pause = false;
        rotate = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotatebutton);

        //Player
        renderersFactory = new DefaultRenderersFactory(getApplicationContext(), DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        trackSelector = new DefaultTrackSelector();
        // This player is prepared on the high stream but not started;
        // start_radio_on_activity_start releases it and builds the one that plays.
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();

        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                "Exoplayer");
        extractorsFactory = new DefaultExtractorsFactory();
        // streamUrl is declared near the end of the class, but instance field initializers run
        // during construction, so it is set before onCreate.
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
                extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));
        player.prepare(mediaSource);

        // setStatusBarColor exists from API 21; the system bar flag lets the window draw the
        // colour, and the translucent flag is cleared so the colour shows.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = MainActivity.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        //Default toggle is high quality when it starts
        togglebtn.setText(R.string.high_quality);
        togglebtn.setEnabled(true);
        toggle = 1;
        btn_high.setEnabled(false);

        // A toast names the detected network; mobile data starts with the low quality choice.
        if (flag == 1) {
            Toast.makeText(this, R.string.wifi_connected, Toast.LENGTH_LONG).show();
            togglebtn.setText(R.string.high_quality);
            togglebtn.setEnabled(true);
            btn_high.setEnabled(true);
            toggle = 1;
        } else if (flag == 2) {
            Toast.makeText(this, R.string.mobile_data_conntected, Toast.LENGTH_LONG).show();
            togglebtn.setText(R.string.low_quality);
            togglebtn.setEnabled(true);
            btn_high.setEnabled(true);
            toggle = 2;
        } else if (flag == 3) {
            togglebtn.setText(R.string.no_internet_text);
            togglebtn.setEnabled(false);
            btn_high.setEnabled(false);
            btn_high.setImageResource(R.drawable.esr_flag_no_int);
            showStartDialog_no_internet();
        }

        // Mutes the current player while a call rings or is active and restores full volume when
        // the line goes idle; the stream keeps running underneath.
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    player.setVolume(0f);
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    player.setVolume(1f);
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    player.setVolume(0f);
                }
                super.onCallStateChanged(state, incomingNumber);

            }
        };


        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // getSystemService can return null on a device without telephony, and then call muting is
        // skipped.
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        }

        // Tapping the song text opens the now_playing screen.
        now_live_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open_now_playing_details();
            }
        });

        togglebtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                // Four cases: while playing on high, rebuild on the low stream and keep playing;
                // while playing on low, the reverse; when paused with check_pause set, release the
                // player and flip the choice; otherwise flip only the choice, which the next start
                // reads from flag.
                if (toggle == 1 && player.isPlaying()) {
                    togglebtn.setEnabled(false);
                    // prepare_player_low stops and releases the playing instance before building
                    // its replacement, so the switch restarts the stream on the other URL.
                    prepare_player_low();
                    player.setPlayWhenReady(true);
                    playerPlaying = 1;
                    togglebtn.setText(R.string.low_quality);
                    // Here flag records the chosen quality rather than the network type (1 high, 2
                    // low). The 20-second status loop keeps it while there is a connection.
                    flag = 2;
                    toggle = 2;
                    togglebtn.setEnabled(true);
                    btn_high.startAnimation(rotate);
                } else if (toggle == 2 && player.isPlaying()) {
                    togglebtn.setEnabled(false);
                    btn_high.setAnimation(null);
                    prepare_player_high();
                    player.setPlayWhenReady(true);
                    playerPlaying = 1;
                    togglebtn.setText(R.string.high_quality);
                    flag = 1;
                    toggle = 1;
                    togglebtn.setEnabled(true);
                    btn_high.startAnimation(rotate);
                } else if (!player.isPlaying() && check_pause) {
                    togglebtn.setEnabled(false);
                    player.stop();
                    player.release();
                    player = null;
                    btn_high.clearAnimation();
                    if (toggle == 1) {
                        togglebtn.setText(R.string.low_quality);
                        toggle = 2;
                        flag = 2;
                        togglebtn.setEnabled(true);
                    } else if (toggle == 2) {
                        togglebtn.setText(R.string.high_quality);
                        toggle = 1;
                        flag = 1;
                        togglebtn.setEnabled(true);
                    }
                    check_pause = false;
                } else {
                    // No stream change here; only flag and toggle flip, and the next start picks
                    // its URL from flag.
                    if (toggle == 1) {
                        togglebtn.setEnabled(false);
                        togglebtn.setText(R.string.low_quality);
                        toggle = 2;
                        flag = 2;
                        togglebtn.setEnabled(true);
                    } else if (toggle == 2) {
                        togglebtn.setEnabled(false);
                        togglebtn.setText(R.string.high_quality);
                        toggle = 1;
                        flag = 1;
                        togglebtn.setEnabled(true);
                    }

                }
            }
        });

        //ESRchat
        final WebView live_chat = findViewById(R.id.live_chat);
        WebSettings webSettings = live_chat.getSettings();
        // JavaScript is turned on for the chat page, and media in it may play without a user
        // gesture.
        live_chat.getSettings().setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // A plain WebViewClient keeps link navigation inside this view, and the WebChromeClient
        // handles the page's JavaScript dialogs and progress.
        live_chat.setWebViewClient(new WebViewClient());
        live_chat.setWebChromeClient(new WebChromeClient());

        //Load the chat once there is a connection, checking every 2 seconds
        // The chat page is retried every 2 seconds while there is no network. After the first
        // load, the pending retries are removed.
        webviewloader.postDelayed(new Runnable() {
            public void run() {
                // flag is refreshed by the 20-second status loop, so after a reconnect the chat
                // loads within about 2 seconds of the next status tick.
                if (flag == 3) {
                    live_chat.stopLoading();
                    webviewloader.postDelayed(this, 2000);
                } else {
                    live_chat.loadUrl("https://minnit.chat/ExampleRadio?embed&transparent");
                    webviewloader.removeCallbacksAndMessages(null);
                }
            }
        }, 2000);
        // Runs after the listeners are set, so for a connected flag the default player from above
        // is replaced and started.
        start_radio_on_activity_start();

        // Play and stop in one button: when the current player is idle it is released and rebuilt
        // for the current flag, then started; when playing it is paused, stopped and released, and
        // playerPlaying drops to 0 so back no longer asks about background play.
        btn_high.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (flag == 2 && !player.isPlaying()) {
                    player.stop();
                    player.release();
                    prepare_player_low();
                    player.setPlayWhenReady(true);
                    playerPlaying = 1;
                    btn_high.clearAnimation();
                    btn_high.startAnimation(rotate);
                } else if (flag == 1 && !player.isPlaying()) {
                    player.stop();
                    player.release();
                    prepare_player_high();
                    player.setPlayWhenReady(true);
                    playerPlaying = 1;
                    btn_high.clearAnimation();
                    btn_high.startAnimation(rotate);
                } else if (player.isPlaying()) {
                    player.setPlayWhenReady(false);
                    playerPlaying = 0;
                    player.stop();
                    player.release();
                    btn_high.clearAnimation();
                }

                // A new handler per click whose runnable re-posts itself at 1 ms intervals and
                // reads the player field each time, so it sees the instance built above.
                final Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!player.isPlaying()) {
                            btn_high.setAnimation(rotate);
                            handler2.removeCallbacksAndMessages(null);
                        }
                        handler2.postDelayed(this, 1);
                    }
                }, 1);
            }
        });
    }

    /**
     * Informational only; OK just dismisses it.
     */
    protected void showStartDialog_no_internet() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.no_internet_text)
                .setMessage(R.string.connect_to_internet_text)
                .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * The action bar's up arrow follows the same path as the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // playerPlaying becomes 1 only where a stream is started, and it selects whether the user
        // is asked about listening in the background.
        if (playerPlaying == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.return_to_menu);
            builder.setMessage(R.string.listen_in_background_text);
            // Yes keeps the stream and this activity alive, posts the notification and opens Menu
            // with isplaying true.
            builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isplaying_intent = true;
                    Intent intent = new Intent(getApplicationContext(), Menu.class);
                    intent.putExtra("isplaying", isplaying_intent);
                    addNotification();
                    startActivity(intent);
                }
            });
            // No pauses the stream, opens Menu, finishes this activity and marks the live player
            // inactive; the watcher is stopped so it cannot restart the stream afterwards.
            builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    player.setPlayWhenReady(false);
                    playerPlaying = 0;
                    isplaying_intent = false;
                    Intent intent = new Intent(getApplicationContext(), Menu.class);
                    intent.putExtra("isplaying", isplaying_intent);
                    startActivity(intent);
                    context.finish();
                    SharedPreferences.Editor editor2 = getSharedPreferences("Live_Settings", Context.MODE_PRIVATE).edit();
                    editor2.putString("live_player", "no");
                    editor2.apply();
                    handler_check_player_change.removeCallbacksAndMessages(null);
                }

            });
            builder.show();
        } else if(playerPlaying == 0){
            isplaying_intent = false;
            Intent intent = new Intent(this, Menu.class);
            intent.putExtra("isplaying", isplaying_intent);
            // CLEAR_TOP with SINGLE_TOP returns to an existing Menu in the task, dropping what is
            // above it, instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            context.finish();
            SharedPreferences.Editor editor2 = getSharedPreferences("Live_Settings", Context.MODE_PRIVATE).edit();
            editor2.putString("live_player", "no");
            editor2.apply();
            handler_check_player_change.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {
        //Clear the notification
        String ns = Context.NOTIFICATION_SERVICE;
        // Id 0 is the one addNotification posts, so the playing notification goes away with the
        // activity.
        NotificationManager nMgr = (NotificationManager) getSystemService(ns);
        nMgr.cancel(0);
        super.onDestroy();
        //Stop the stream when destroy
        if (player != null) {
            player.stop();
            player.release();
        }
        // Removing these callbacks ends the loops that would otherwise keep running against the
        // released player.
        handler_check_player_change.removeCallbacksAndMessages(null);
        handler_check_status.removeCallbacksAndMessages(null);
        webviewloader.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        // Any trip to the background while playing, including opening now_playing, posts the
        // notification; addNotification checks playerPlaying again.
        super.onPause();
        if (playerPlaying == 1) {
            addNotification();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Waits one second, then, when the intent carries the "click" extra set by the
        // notification's intent, removes notification 0 and stops the update and check loops.
        // addNotification also calls this directly with the launch intent.
        handler_check_notification.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    if (extras.containsKey("click")) {
                        mNotificationManager.cancel(0);
                        handler_update_notification.removeCallbacksAndMessages(null);
                        handler_check_notification.removeCallbacksAndMessages(null);
                    }
                }
            }
        }, 1000);
    }

    /**
     * Wi-Fi wins when both are up, and a network that is still connecting counts as connected;
     * anything else gives 3.
     */
    void chkStatus() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo datac = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifi != null && wifi.isConnectedOrConnecting()) {
            flag = 1;
        } else if (datac != null && datac.isConnectedOrConnecting()) {
            flag = 2;
        } else {
            flag = 3;
        }
    }

    /**
     * Only flags 1 and 2 start playback; with 3 the unstarted player from onCreate stays in place.
     * Otherwise the existing player is stopped and released before the matching prepare method
     * builds a new one, which is then started.
     */
    void start_radio_on_activity_start() {
        if (flag == 2 && !player.isPlaying()) {
            player.stop();
            player.release();
            prepare_player_low();
            player.setPlayWhenReady(true);
            playerPlaying = 1;
            btn_high.clearAnimation();
            btn_high.startAnimation(rotate);
        } else if (flag == 1 && !player.isPlaying()) {
            player.stop();
            player.release();
            prepare_player_high();
            player.setPlayWhenReady(true);
            playerPlaying = 1;
            btn_high.clearAnimation();
            btn_high.startAnimation(rotate);
        }

        final Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!player.isPlaying()) {
                    btn_high.setAnimation(rotate);
                    handler2.removeCallbacksAndMessages(null);
                }
                handler2.postDelayed(this, 1);
            }
        }, 1);
    }

    /**
     * Builds a fresh player on streamUrl and prepares it without starting; callers call
     * setPlayWhenReady(true). Only a playing instance is stopped and released here, so callers
     * replacing an idle one release it first, as start_radio_on_activity_start and the btn_high
     * listener do.
     */
    @Deprecated
    void prepare_player_high() {
        if (player.isPlaying()) {
            player.stop();
            player.release();
        }

        renderersFactory = new DefaultRenderersFactory(getApplicationContext(), DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        trackSelector = new DefaultTrackSelector();
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();

        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                "Exoplayer");
        extractorsFactory = new DefaultExtractorsFactory();
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
                extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));
        player.prepare(mediaSource);
    }

    /**
     * Same as prepare_player_high but on streamUrl2, the low bitrate stream.
     */
    @Deprecated
    void prepare_player_low() {

        if (player.isPlaying()) {
            player.stop();
            player.release();
            player = null;
        }

        renderersFactory = new DefaultRenderersFactory(getApplicationContext(), DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        trackSelector = new DefaultTrackSelector();
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                "Exoplayer");
        extractorsFactory = new DefaultExtractorsFactory();
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
                extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl2)));
        player.prepare(mediaSource);
    }

    /**
     * streamUrl feeds the first player and prepare_player_high; streamUrl2 feeds
     * prepare_player_low.
     */
    private final String streamUrl = "http://radio-station.example:1351/stream.mp3";
    private final String streamUrl2 = "http://radio-station.example:1351/stream56.mp3";

    /**
     * Posts notification 0 only while playerPlaying is 1. Its tap intent reopens this activity
     * with the "click" extra and REORDER_TO_FRONT, which brings the running instance forward and
     * delivers the intent to onNewIntent.
     */
    private void addNotification() {
        if (playerPlaying == 1) {
            // Schedules the click check against the launch intent saved in onCreate.
            onNewIntent(get_Intent);
            final NotificationCompat.Builder mBuilder;
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify_001");
            Intent ntIntent = new Intent(getApplicationContext(), MainActivity.class);
            ntIntent.putExtra("click", "true");
            ntIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent and refreshes
            // its extras on each call.
            PendingIntent pIntent = PendingIntent.getActivity(context, 12345, ntIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pIntent);
            mBuilder.setSmallIcon(R.drawable.esr_full_logo1);
            mBuilder.setContentTitle(getString(R.string.notification_title));
            mBuilder.setContentText(text_song);
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            mBuilder.setVisibility(VISIBILITY_PUBLIC);
            mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            mBuilder.setAutoCancel(true);
            mBuilder.setOngoing(true);
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8.0 a notification needs a channel to be shown, so the channel is
            // created first; creating one whose id already exists does not add a second.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "notify_001";
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        getString(R.string.notification_title),
                        NotificationCompat.PRIORITY_MAX
                );
                mNotificationManager.createNotificationChannel(channel);
                mBuilder.setChannelId(channelId);
                mBuilder.setContentIntent(pIntent);
                mBuilder.setSmallIcon(R.drawable.esr_full_logo1);
                mBuilder.setContentTitle(getString(R.string.notification_title));
                mBuilder.setContentText(text_song);
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.setVisibility(VISIBILITY_PUBLIC);
                mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                mBuilder.setAutoCancel(true);
                mBuilder.setOngoing(true);
            }
            // Id 0 ties this post to the cancel calls in onDestroy and onNewIntent and to the
            // updates below, which replace it in place.
            mNotificationManager.notify(0, mBuilder.build());
            text_check = text_song;
            // Every 20 seconds, while the current player plays, the notification is re-posted only
            // when text_song differs from text_check, so an unchanged song causes no update.
            handler_update_notification.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (player.isPlaying()) {
                        if (text_song != null && !text_song.equals(text_check)) {
                            mBuilder.setContentText(text_song);
                            text_check = text_song;
                            mNotificationManager.notify(0, mBuilder.build());
                        }
                    } else {
                        handler_update_notification.removeCallbacksAndMessages(null);
                    }
                    handler_update_notification.postDelayed(this, 20000);
                }
            }, 20000);
        }
    }

    /**
     * Song text last put into the notification, compared by the update loop.
     */
    private String text_check;

    /**
     * Opens the song details screen; this activity stays in the back stack.
     */
    void open_now_playing_details() {
        Intent intent = new Intent(this, now_playing.class);
        startActivity(intent);
    }

    /**
     * Sets the JVM default locale and the base context's resource configuration, then saves the
     * code back under Lang, so the stored value is rewritten on each load.
     */
    private void setLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        //save the language that has been selected
        SharedPreferences.Editor editor = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
        editor.putString("Lang", lang);
        editor.apply();

    }

    //loaded the language using the key
    private void loadLocale() {
        // Runs before super.onCreate; getSharedPreferences already works then because the base
        // context is attached before onCreate is called.
        SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        language = prefs.getString("Lang", "");
        setLocale(language);

    }

    //Replace the character before the given index with the given string
    String insertToMiddle(String originalString, String stringToBeInserted, int index) {
        // A text without that character (an empty caption, or no label found) stays as it is
        if (index < 1 || index > originalString.length()) return originalString;

        // Create a new string
        String newString = originalString.substring(0, index - 1)
                + stringToBeInserted
                + originalString.substring(index);

        // return the modified String
        return newString;
    }
}
