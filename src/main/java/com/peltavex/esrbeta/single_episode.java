/*
 * Shows one episode's name, description and image, and streams its audio in an ExoPlayer. It stays
 * in step with the other player screens through shared preference files. onCreate reads the
 * episode from intent extras, raises the check_episode flag, builds the player through load_player
 * and starts a poll on the main handler. While the player is playing, the poll either swaps in a
 * newer episode written to Episode_Settings or closes the screen when the live or podcast flag is
 * raised. A state listener keeps playerplaying current, and onPause, onBackPressed and
 * addNotification use that flag to decide whether to post a notification or to ask before leaving.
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

public class single_episode extends AppCompatActivity {
    private Context con = this;
    private TextView name, desc;
    /**
     * prod_id_intent and prod_name_intent are only carried back, as the prod_id and prod_name
     * extras, whenever this screen opens open_episodes. episode_id names the episode on screen,
     * and the poll compares it with the id stored in Episode_Settings.
     */
    private String prod_name, prod_desc, prod_img, prod_mp3, prod_name_intent, prod_id_intent, episode_id;
    private ImageView image;
    private SimpleExoPlayer player;
    private esr_schedule_details schedule_details;
    private NotificationManager mNotificationManager;
    private PlayerNotificationManager notificationManager;
    /**
     * Lets the anonymous poll runnable and the dialog handlers call finish on this activity; con
     * serves as the Context argument in load_player.
     */
    public single_episode context = this;
    public int CHANNEL_ID = 1;
    /**
     * Created during construction on the main thread, so it posts to the main looper, and the
     * poll, its view updates and its player calls all run there. The back, stop and poll exits
     * clear it with removeCallbacksAndMessages(null), which stops the self-reposting runnable.
     */
    final Handler handler_check_episode_change = new Handler();
    /**
     * Becomes 1 once the listener sees playWhenReady in STATE_READY and 0 once playWhenReady turns
     * false. Other states, such as buffering while playWhenReady stays true, leave it as it was.
     */
    private int playerplaying = 0;
    // Follows the state of each player that load_player builds
    private Player.Listener state_listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_episode);
        // The launching screen passes the episode's text, image URL, audio URL and episode_id,
        // plus the two values that are handed back to open_episodes.
        Intent i = getIntent();
        prod_name = i.getExtras().getString("prod_name");
        prod_desc = i.getExtras().getString("prod_desc");
        prod_img = i.getExtras().getString("prod_img");
        prod_mp3 = i.getExtras().getString("prod_mp3");
        episode_id = i.getExtras().getString("episode_id");
        prod_id_intent = i.getExtras().getString("prod_id_intent");
        prod_name_intent = i.getExtras().getString("prod_name_intent");
        getSupportActionBar().setTitle(prod_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        name = findViewById(R.id.episode_name);
        desc = findViewById(R.id.episode_desc);
        image = findViewById(R.id.episode_img);

        // A playing single_podcast screen polls this flag, and when it sees yes it releases its
        // player and closes. The back, stop and poll exits of this screen set it back to no.
        SharedPreferences episode_settings = getSharedPreferences("Episode_Settings",MODE_PRIVATE);
        SharedPreferences.Editor editor = episode_settings.edit();
        editor.putString("check_episode", "yes");
        editor.apply();

        // The first run waits 1000 ms, and onCreate has finished on the main thread by then, so
        // player and state_listener are already assigned when the runnable reads them.
        handler_check_episode_change.postDelayed ( new Runnable ( ) {
            @Override
            /*Polls the shared settings repeatedly, starting one second after creation*/
            public void run() {

                /*Checks if the new episode_id is the same as the one that is on this screen*/
                SharedPreferences check_episode_id = getSharedPreferences("Episode_Settings", MODE_PRIVATE);
                String episode_id_refresh = check_episode_id.getString("episode_id", "");
                SharedPreferences check_liveplayer = getSharedPreferences("Live_Settings",MODE_PRIVATE);
                String check_liveplayer_status = check_liveplayer.getString("live_player", "no");
                SharedPreferences check_podcast = getSharedPreferences("Podcast_Settings",MODE_PRIVATE);
                String check_podcast_status = check_podcast.getString("check_podcast", "no");
                // While the player is paused or not yet started, the runnable only reposts itself,
                // so a changed episode or a raised flag takes effect only once playback is
                // running.
                if (player.isPlaying()) {
                    // A differing id means another episode has been stored in Episode_Settings,
                    // and its fields replace the ones on screen. Example: the screen holds id 5
                    // and the file holds 7, so the old player is released, a player for the stored
                    // mp3 is built, episode_id becomes 7, and later passes match again.
                    if (!episode_id_refresh.equals(episode_id)) {
                        SharedPreferences episode_settings = getSharedPreferences("Episode_Settings", MODE_PRIVATE);
                        String prod_name_refresh = episode_settings.getString("prod_name", "");
                        prod_name = prod_name_refresh;
                        getSupportActionBar().setTitle(prod_name);
                        String prod_desc_refresh = episode_settings.getString("prod_desc", "");
                        String prod_img_refresh = episode_settings.getString("prod_img", "");
                        String prod_mp3_refresh = episode_settings.getString("prod_mp3", "");
                        prod_id_intent = episode_settings.getString("prod_id_intent", "");
                        prod_name_intent = episode_settings.getString("prod_name_intent", "");
                        episode_id = episode_id_refresh;
                        // The old player is released here because load_player overwrites the
                        // player field without releasing what it replaces.
                        player.setPlayWhenReady(false);
                        player.release();

                        name.setText(prod_name_refresh);
                        desc.setText(prod_desc_refresh);
                        Picasso.get().load(prod_img_refresh).into(image);
                        load_player(prod_mp3_refresh);
                        // Each player built by load_player starts without listeners, so the saved
                        // state_listener is attached again to keep playerplaying tracking the new
                        // one.
                        player.addListener(state_listener);
                    }
                    else if (check_liveplayer_status.contains("yes") || check_podcast_status.contains("yes")) {
                        SharedPreferences live_settings = getSharedPreferences("Live_Settings",MODE_PRIVATE);
                        SharedPreferences.Editor edit_live_settings = live_settings.edit();
                        edit_live_settings.putString("live_player", "no");

                        SharedPreferences episode_settings = getSharedPreferences("Episode_Settings",MODE_PRIVATE);
                        SharedPreferences.Editor editor = episode_settings.edit();
                        editor.putString("check_episode", "no");
                        editor.apply();

                        SharedPreferences podcast_settings = getSharedPreferences("Podcast_Settings",MODE_PRIVATE);
                        SharedPreferences.Editor check_podcast_edit = podcast_settings.edit();
                        check_podcast_edit.putString("check_podcast", "no");
                        check_podcast_edit.apply();

                        edit_live_settings.apply();
                        player.setPlayWhenReady(false);
                        player.release();
                        context.finish();
                        // Dropping queued callbacks and returning before the repost below ends the
                        // poll for good.
                        handler_check_episode_change.removeCallbacksAndMessages(null);
                        return;
                    }
                }
                // In every other case the runnable schedules itself again 1 ms later, so the check
                // repeats continuously on the main thread.
                handler_check_episode_change.postDelayed ( this, 1 );
            }
        }, 1000 );

        name.setText(prod_name);
        desc.setText(prod_desc);
        Picasso.get().load(prod_img).into(image);

        // player is null until this call, which is why the listener is added only after it.
        load_player(prod_mp3);

        // The listener is also kept in state_listener so the poll can attach the same instance to
        // every replacement player.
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
        // Id 0 is the id addNotification posts under, so this removes the playback notification
        // along with the screen.
        notificationManager2.cancel(0);

        /*StopPlayer*/
        super.onDestroy();
        handler_check_episode_change.removeCallbacksAndMessages(null);
        // Stops and releases whichever player load_player built last.
        if(player != null)
        {
            player.stop();
            player.release();
        }

    }

    @Override
    public void onPause()
    {
        // Posts the playback notification before the screen goes to the background, but only when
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
        // While playing, leaving becomes a choice in a dialog; otherwise the screen returns
        // straight to open_episodes.
        if(playerplaying == 1) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.AlertDialogBox_title_single_episode);
            alertDialog.setMessage(R.string.AlertDialogBox_message_single_episode);
            // Opens Menu without finishing, so this activity and its player keep running behind
            // the notification.
            alertDialog.setPositiveButton(R.string.menu, (dialog, which) -> {
                Intent intent = new Intent(single_episode.super.getApplicationContext(), Menu.class);
                addNotification();
                startActivity(intent);
            });
            // Opens open_episodes with the prod_id and prod_name extras, again leaving playback
            // running.
            alertDialog.setNeutralButton(R.string.other_episodes, (dialog, which) -> {
                Intent intent = new Intent(single_episode.super.getApplicationContext(), open_episodes.class);
                intent.putExtra("prod_id", prod_id_intent);
                intent.putExtra("prod_name", prod_name_intent);
                addNotification();
                startActivity(intent);

            });
            // Stop releases the player, opens open_episodes, finishes, lowers check_episode and
            // ends the poll, so no later run touches the released player.
            alertDialog.setNegativeButton(R.string.stop_playing, (dialog, which) -> {
                player.setPlayWhenReady(false);
                player.release();
                Intent intent = new Intent(single_episode.super.getApplicationContext(), open_episodes.class);
                intent.putExtra("prod_id", prod_id_intent);
                intent.putExtra("prod_name", prod_name_intent);
                startActivity(intent);
                context.finish();
                final SharedPreferences check_episode = getSharedPreferences("Episode_Settings",MODE_PRIVATE);
                final SharedPreferences.Editor editor_check_episode = check_episode.edit();
                editor_check_episode.putString("check_episode", "no");
                editor_check_episode.apply();
                handler_check_episode_change.removeCallbacksAndMessages(null);
            });
            alertDialog.show();
        }
        else {
            // Not playing: the same exit as the stop button but without a release here, because
            // onDestroy releases the player once finish completes.
            Intent intent = new Intent(getApplicationContext(), open_episodes.class);
            intent.putExtra("prod_id", prod_id_intent);
            intent.putExtra("prod_name", prod_name_intent);
            startActivity(intent);
            context.finish();
            final SharedPreferences check_episode = getSharedPreferences("Episode_Settings",MODE_PRIVATE);
            final SharedPreferences.Editor editor_check_episode = check_episode.edit();
            editor_check_episode.putString("check_episode", "no");
            editor_check_episode.apply();
            handler_check_episode_change.removeCallbacksAndMessages(null);
        }
    }

    void load_player(String player_url) {
        // Detaches the view from any earlier player before a new one is built and attached.
        PlayerView playerView = findViewById(R.id.episode_player);
        playerView.setPlayer(null);
        // Create the player
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        new DefaultRenderersFactory(con, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        // Overwrites player without releasing the previous instance, so callers must release it
        // first, as the poll does.
        player = new SimpleExoPlayer.Builder(con).setTrackSelector(trackSelector).build();

        String userAgent = Util.getUserAgent(con, "single_episode");
        // A progressive source streams a single media file from the URL, using the user agent
        // built above.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(con, userAgent),
                new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(Uri.parse(player_url)));
        // Preparing loads the media but does not start it, because playWhenReady keeps its default
        // and playback waits for the play control.
        player.prepare(mediaSource);

        // Set the player to the view
        playerView.setPlayer(player);
        // A timeout of 0 keeps the playback controls on screen instead of hiding them after a
        // delay.
        playerView.setControllerShowTimeoutMs(0);
    }

    private void addNotification() {
        // Only a running episode is announced; with playerplaying at 0, nothing is posted.
        if(playerplaying == 1) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notify_003");
        Intent notificationIntent = new Intent(getApplicationContext(), single_episode.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Tapping the notification uses FLAG_ACTIVITY_REORDER_TO_FRONT to bring the existing
        // single_episode forward instead of stacking a new copy. FLAG_UPDATE_CURRENT refreshes a
        // matching pending intent with request code 12345.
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
        // Ongoing stops the user from swiping it away, auto cancel removes it on tap, and
        // onDestroy cancels it by id.
        builder.setOngoing(true);
        mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 on, a notification needs an existing channel, so notify_003 is created
        // with low importance before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "notify_003";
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
        // Posting under id 0 replaces any notification already shown under that id.
        mNotificationManager.notify(0, builder.build());
        }
    }
}
