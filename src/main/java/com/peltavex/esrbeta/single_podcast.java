/*
 * Plays one podcast in an ExoPlayer beside its name, description, school name and banner image. It
 * coordinates with the other player screens through shared preference flags. onCreate reads the
 * podcast from intent extras, raises check_podcast in Podcast_Settings, builds the player through
 * load_player and starts a main-thread poll. While playing, the poll either swaps in a newer
 * podcast stored in Podcast_Settings or, when the live, episode or episode spot flag is raised,
 * lowers them, releases the player and closes. The state listener keeps playerplaying, which
 * decides whether onPause and the back dialog post a notification and whether back asks before
 * leaving.
 */
package com.peltavex.esrbeta;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

public class single_podcast extends AppCompatActivity {
    private Context con = this;
    private TextView name, desc, podcast_school;
    /**
     * episode_id is the podcast id that the poll compares with Podcast_Settings; school_name_str
     * fills the podcast_school view.
     */
    private String prod_name, prod_desc, prod_img, prod_mp3, prod_name_intent, prod_id_intent, episode_id, school_name_str;
    private ImageView image;
    private SimpleExoPlayer player;
    private NotificationManager mNotificationManager;
    private PlayerNotificationManager notificationManager;
    /**
     * Lets the anonymous poll runnable and the dialog handlers finish this activity.
     */
    public single_podcast context = this;
    public int CHANNEL_ID = 1;
    /**
     * Built during construction on the main thread, so the poll runs on the main looper next to
     * the view and player calls. The back, stop and poll exits drop its callbacks.
     */
    final Handler handler_check_episode_change = new Handler();
    /**
     * Set to 1 when playWhenReady holds in STATE_READY and to 0 once playWhenReady is false;
     * buffering and other states leave it unchanged.
     */
    private int playerplaying = 0;
    // Follows the state of each player that load_player builds
    private Player.Listener state_listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_podcast);
        // The caller passes the podcast text, image path, audio URL, episode_id and school_name.
        // No return ids are read, because back leads to ESR_Podcasts.
        Intent i = getIntent();
        prod_name = i.getExtras().getString("prod_name");
        prod_desc = i.getExtras().getString("prod_desc");
        prod_img = i.getExtras().getString("prod_img");
        prod_mp3 = i.getExtras().getString("prod_mp3");
        episode_id = i.getExtras().getString("episode_id");
        school_name_str = i.getExtras().getString("school_name");
        getSupportActionBar().setTitle(prod_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        name = findViewById(R.id.podcast_name);
        desc = findViewById(R.id.podcast_desc);
        image = findViewById(R.id.podcast_img);
        podcast_school = findViewById(R.id.podcast_school);

        // A playing single_episode screen polls check_podcast, and on seeing yes it releases its
        // player and closes. The back, stop and poll exits here set it to no again.
        SharedPreferences podcast_settings = getSharedPreferences("Podcast_Settings",MODE_PRIVATE);
        SharedPreferences.Editor editor = podcast_settings.edit();
        editor.putString("check_podcast", "yes");
        editor.apply();

        // The first run comes after 1000 ms, when onCreate has returned and both player and
        // state_listener are assigned.
        handler_check_episode_change.postDelayed ( new Runnable ( ) {
            @Override
            /*Polls the shared settings repeatedly, starting one second after creation*/
            public void run() {

                /*Checks if the new episode_id is the same as the one that is on this screen*/
                SharedPreferences check_podcast_id = getSharedPreferences("Podcast_Settings", MODE_PRIVATE);
                String episode_id_refresh = check_podcast_id.getString("episode_id", "");
                // Each run reads three flags, check_episode from Episode_Settings and from
                // Episode_Spot_Settings plus live_player from Live_Settings. single_episode raises
                // the first of them in its onCreate.
                SharedPreferences check_episode = getSharedPreferences("Episode_Settings", MODE_PRIVATE);
                String check_episode_refresh = check_episode.getString("check_episode", "no");
                SharedPreferences check_episode_spot = getSharedPreferences("Episode_Spot_Settings", MODE_PRIVATE);
                String check_episode_spot_refresh = check_episode_spot.getString("check_episode", "no");
                SharedPreferences check_liveplayer = getSharedPreferences("Live_Settings",MODE_PRIVATE);
                String check_liveplayer_status = check_liveplayer.getString("live_player", "no");

                // While paused or not started, the runnable only reposts itself, so swaps and
                // shutdowns wait until playback is running.
                if (player.isPlaying()) {
                    // A different podcast stored in Podcast_Settings is swapped in place while
                    // playing.
                    if (!episode_id_refresh.equals(episode_id)) {
                        SharedPreferences podcast_settings = getSharedPreferences("Podcast_Settings", MODE_PRIVATE);
                        String prod_name_refresh = podcast_settings.getString("prod_name", "");
                        prod_name = prod_name_refresh;
                        getSupportActionBar().setTitle(prod_name);
                        String prod_desc_refresh = podcast_settings.getString("prod_desc", "");
                        String prod_img_refresh = podcast_settings.getString("prod_img", "");
                        String prod_mp3_refresh = podcast_settings.getString("prod_mp3", "");
                        // The school name is refreshed too, so every field on screen matches the
                        // stored podcast.
                        String school_name = podcast_settings.getString("school_name", "");
                        // Example: the screen holds id 12 and Podcast_Settings holds 15 while
                        // playing, so the stored fields are shown, episode_id becomes 15, and
                        // later passes match.
                        episode_id = episode_id_refresh;
                        // Released first, because load_player replaces the player field without
                        // releasing the old one.
                        player.setPlayWhenReady(false);
                        player.release();

                        name.setText(prod_name_refresh);
                        desc.setText(prod_desc_refresh);
                        podcast_school.setText(school_name);
                        // The stored image value is a path appended to the fixed banner address,
                        // built the same way as in onCreate.
                        Picasso.get().load("http://media.example/app/archives/get-banner/" +  prod_img_refresh).into(image);
                        load_player(prod_mp3_refresh);
                        // Each new player starts without listeners, so the saved state_listener is
                        // attached to keep playerplaying tracking it.
                        player.addListener(state_listener);
                    }
                    else if (check_liveplayer_status.contains("yes") || check_episode_refresh.contains("yes") || check_episode_spot_refresh.contains("yes")) {
                        SharedPreferences live_settings = getSharedPreferences("Live_Settings",MODE_PRIVATE);
                        SharedPreferences.Editor edit_live_settings = live_settings.edit();
                        edit_live_settings.putString("live_player", "no");

                        SharedPreferences episode_settings = getSharedPreferences("Episode_Settings",MODE_PRIVATE);
                        SharedPreferences.Editor editor = episode_settings.edit();
                        editor.putString("check_episode", "no");
                        editor.apply();
                        edit_live_settings.apply();

                        SharedPreferences episode_spot_settings = getSharedPreferences("Episode_Spot_Settings",MODE_PRIVATE);
                        SharedPreferences.Editor editor3 = episode_spot_settings.edit();
                        editor3.putString("check_episode", "no");
                        editor3.apply();

                        player.setPlayWhenReady(false);
                        player.release();
                        // finish only schedules destruction, so the flag write and the callback
                        // removal below still run in this pass.
                        context.finish();

                        SharedPreferences check_podcast = getSharedPreferences("Podcast_Settings",MODE_PRIVATE);
                        SharedPreferences.Editor check_podcast_edit = check_podcast.edit();
                        check_podcast_edit.putString("check_podcast", "no");
                        check_podcast_edit.apply();
                        // Clearing the queue and returning before the repost ends the poll for
                        // good.
                        handler_check_episode_change.removeCallbacksAndMessages(null);
                        return;
                    }
                }
                // In any other case the check is rescheduled 1 ms later.
                handler_check_episode_change.postDelayed ( this, 1 );
            }
        }, 1000 );

        name.setText(prod_name);
        desc.setText(prod_desc);
        podcast_school.setText(school_name_str);
        // The banner is loaded from the fixed address plus the image path from the extras.
        Picasso.get().load("http://media.example/app/archives/get-banner/" +  prod_img).into(image);

        // player stays null until this call, so the listener can only be added after it.
        load_player(prod_mp3);

        // Kept in state_listener so the poll can reuse this instance on replacement players.
        player.addListener(state_listener = new Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Player state has changed.
                if (playWhenReady && playbackState == Player.STATE_READY) {
                    // playing
                    playerplaying = 1;
                } else if(!playWhenReady){
                    //pausing
                    playerplaying = 0;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        /*Cancel notification*/
        NotificationManager notificationManager2 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels id 0, the id addNotification posts under.
        notificationManager2.cancel(0);

        /*StopPlayer*/
        super.onDestroy();
        handler_check_episode_change.removeCallbacksAndMessages(null);
        // Stops and releases the last player that load_player built.
        if(player != null)
        {
            player.stop();
            player.release();
        }

    }

    @Override
    public void onPause()
    {
        // The notification is posted before the screen goes to the background, but only when
        // playerplaying is 1.
        addNotification();
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        //back button pressed
        onBackPressed();
        // Returning true marks the up button as handled once the back logic has run.
        return true;
    }

    @Override
    public void onBackPressed() {
        // While playing, a dialog offers to keep playing elsewhere or to stop; when not playing,
        // the screen closes and ESR_Podcasts opens directly.
        if(playerplaying == 1) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.AlertDialogBox_title_single_episode);
            alertDialog.setMessage(R.string.AlertDialogBox_message_single_episode);
            // Opens Menu without finishing, so playback goes on behind the notification.
            alertDialog.setPositiveButton(R.string.menu, (dialog, which) -> {
                Intent intent = new Intent(single_podcast.super.getApplicationContext(), Menu.class);
                addNotification();
                startActivity(intent);
            });
            // Opens ESR_Podcasts with no extras while this screen keeps playing.
            alertDialog.setNeutralButton(R.string.other_episodes, (dialog, which) -> {
                Intent intent = new Intent(single_podcast.super.getApplicationContext(), ESR_Podcasts.class);
                addNotification();
                startActivity(intent);

            });
            // Stop releases the player, finishes, lowers check_podcast and ends the poll. Unlike
            // single_episode, it starts no other screen.
            alertDialog.setNegativeButton(R.string.stop_playing, (dialog, which) -> {
                player.setPlayWhenReady(false);
                player.release();
                context.finish();
                final SharedPreferences check_podcast = getSharedPreferences("Podcast_Settings",MODE_PRIVATE);
                final SharedPreferences.Editor editor_check_podcast = check_podcast.edit();
                editor_check_podcast.putString("check_podcast", "no");
                editor_check_podcast.apply();
                handler_check_episode_change.removeCallbacksAndMessages(null);
            });
            alertDialog.show();
        }
        else {
            // Same teardown as stop but without a release, which onDestroy performs; then
            // ESR_Podcasts is opened.
            context.finish();
            final SharedPreferences check_podcast = getSharedPreferences("Podcast_Settings",MODE_PRIVATE);
            final SharedPreferences.Editor editor_check_podcast = check_podcast.edit();
            editor_check_podcast.putString("check_podcast", "no");
            editor_check_podcast.apply();
            handler_check_episode_change.removeCallbacksAndMessages(null);
            startActivity(new Intent(getApplicationContext(), ESR_Podcasts.class));
        }
    }

    void load_player(String player_url) {
        PlayerView playerView = findViewById(R.id.podcast_player);
        // Detaches the view from the previous player before the new one is attached.
        playerView.setPlayer(null);
        // Create the player
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        new DefaultRenderersFactory(con, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        // Overwrites player without releasing the old instance, so callers release it beforehand.
        player = new SimpleExoPlayer.Builder(con).setTrackSelector(trackSelector).build();

        String userAgent = Util.getUserAgent(con, "single_podcast");
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(con, userAgent),
                new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(Uri.parse(player_url)));
        // Prepared but not started; playback waits for the user's play control.
        player.prepare(mediaSource);

        // Set the player to the view
        playerView.setPlayer(player);
        // A zero timeout keeps the controls visible instead of hiding them automatically.
        playerView.setControllerShowTimeoutMs(0);
    }

    private void addNotification() {
        // Nothing is posted unless the listener last saw playback running.
        if(playerplaying == 1) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notify_002");
        Intent notificationIntent = new Intent(getApplicationContext(), single_podcast.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings the existing single_podcast forward instead of a
        // new instance, and FLAG_UPDATE_CURRENT refreshes a matching pending intent with request
        // code 12345.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 12345, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // Add as notification
        builder.setSmallIcon(R.drawable.esr_full_logo1);
        builder.setContentTitle(getString(R.string.notification_title_single_episode));
        builder.setContentText(prod_name);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 on, the notify_002 channel is created with low importance so that the
        // builder's channel exists before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "notify_002";
            CharSequence name = getString(R.string.notification_title_single_episode);
            int importance = NotificationManager.IMPORTANCE_LOW;
            android.app.NotificationChannel mChannel = new android.app.NotificationChannel(channelID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(channelID);
            	builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.drawable.esr_full_logo1);
                builder.setContentTitle(getString(R.string.notification_title_single_episode));
                builder.setContentText(prod_name);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                builder.setAutoCancel(true);
                builder.setOngoing(true);
        }
        // Posting under id 0 replaces any earlier notification with that id, and onDestroy cancels
        // it.
        mNotificationManager.notify(0, builder.build());
        }
    }
}
