package com.peltavex.esrbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import station.StationStandIn;

/** Job 9: podcasts, their search, and one podcast playing. */
@RunWith(RobolectricTestRunner.class)
public class PodcastsTest {

    /**
     * The list stays hidden until its data arrives, so its visibility is the sign that rows can be
     * read.
     */
    private static ListView loaded(ESR_Podcasts podcasts) {
        ListView list = podcasts.findViewById(R.id.listviewpodcasts);
        Host.waitFor(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static String title(ListView list, int row) {
        // Builds a fresh row view, with no recycled view passed in, and reads its title text.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title_of_show_mp3)).getText().toString();
    }

    /** Taps the first podcast of the list and opens it. */
    private static ActivityController<single_podcast> first(ESR_Podcasts podcasts) {
        ListView list = loaded(podcasts);
        // The item click starts single_podcast, and that started intent is built into a real
        // activity whose setup takes it through create to resume.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return Robolectric.buildActivity(single_podcast.class, Host.started(podcasts, single_podcast.class)).setup();
    }

    private static void play(single_podcast podcast) {
        PlayerView view = podcast.findViewById(R.id.podcast_player);
        // The play button lives in the ExoPlayer UI's own layout, hence the library's resource id.
        view.findViewById(com.google.android.exoplayer2.ui.R.id.exo_play).performClick();
        // The field is read by reflection and cast to int, and a value of 1 marks playback as
        // started.
        Host.waitFor(() -> (int) ReflectionHelpers.getField(podcast, "playerplaying") == 1);
    }

    @Test
    public void aPodcastChosenFromTheGreekListPlaysAndANotificationStaysWhileAway() {
        Host.station();
        Host.picasso();
        Host.user("el");
        ESR_Podcasts podcasts = Host.open(ESR_Podcasts.class);
        ListView list = loaded(podcasts);
        // Seven Greek podcasts are expected, and rows 0 and 4 are checked by title.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Γιατί ο ουρανός είναι μπλε;", title(list, 0));
        assertEquals("Εξοικονόμηση νερού", title(list, 4));

        ActivityController<single_podcast> controller = first(podcasts);
        single_podcast podcast = controller.get();
        assertEquals("Γιατί ο ουρανός είναι μπλε;", ((TextView) podcast.findViewById(R.id.podcast_name)).getText().toString());
        assertEquals("1ο Γυμνάσιο Πάτρας", ((TextView) podcast.findViewById(R.id.podcast_school)).getText().toString());
        play(podcast);
        assertTrue(StationStandIn.requests().contains("/app/archives/get-episode/501.mp3"));
        assertTrue(isPlaying(podcast));

        // Pausing the activity, as when the user leaves, must post notification 0, and a tap on it
        // must reopen single_podcast.
        controller.pause();
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Γιατί ο ουρανός είναι μπλε;", shadowOf(notification).getContentText());
        assertEquals("Αναπαραγωγή επεισοδίου", shadowOf(notification).getContentTitle());
        assertEquals(single_podcast.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // After destroy, no episode-change check may stay queued on the handler.
        controller.stop().destroy();
        assertFalse(podcast.handler_check_episode_change.hasMessages(0));
    }

    private static boolean isPlaying(single_podcast podcast) {
        return ((SimpleExoPlayer) ReflectionHelpers.getField(podcast, "player")).isPlaying();
    }

    @Test
    public void backGoesToTheListOrWhilePlayingOffersMenuOtherPodcastsOrStop() {
        Host.station();
        Host.picasso();
        Host.user("en");
        // A podcast that never played finishes on Back with no dialog.
        single_podcast idle = first(Host.open(ESR_Podcasts.class)).get();
        idle.onBackPressed();
        assertTrue(idle.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Host.next follows the list that the finished screen started.
        single_podcast podcast = first(Host.next(idle, ESR_Podcasts.class)).get();
        play(podcast);
        // another podcast stored meanwhile is played here, and Back still asks
        Object player = ReflectionHelpers.getField(podcast, "player");
        // Storing another episode's mp3 and id under Podcast_Settings is expected to make the
        // screen build a new player.
        Host.pref("Podcast_Settings", "prod_mp3", "http://audio-portal.example/app/archives/get-episode/502.mp3");
        Host.pref("Podcast_Settings", "episode_id", "502");
        Host.waitFor(() -> ReflectionHelpers.getField(podcast, "player") != player);
        // Play is pressed on the new player so that Back sees a podcast playing.
        play(podcast);
        podcast.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(podcast.getString(R.string.AlertDialogBox_title_single_episode), shadowOf(dialog).getTitle());
        // Positive starts Menu and neutral starts the podcast list; after both, the screen is not
        // finishing and is still playing.
        Host.tap(DialogInterface.BUTTON_POSITIVE);
        Host.started(podcast, Menu.class);
        podcast.onBackPressed();
        Host.tap(DialogInterface.BUTTON_NEUTRAL);
        Host.started(podcast, ESR_Podcasts.class);
        assertFalse(podcast.isFinishing());
        assertTrue(isPlaying(podcast));

        podcast.onBackPressed();
        // Negative stops playback: the screen finishes without starting anything, and
        // check_podcast is stored as "no".
        Host.tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(podcast.isFinishing());
        assertNull(shadowOf(podcast).getNextStartedActivity());
        assertEquals("no", Host.pref("Podcast_Settings", "check_podcast"));
    }

    @Test
    public void searchFindsPodcastsByNameOrSaysThereAreNone() {
        Host.station();
        Host.picasso();
        Host.user("en");
        ESR_Podcasts podcasts = Host.open(ESR_Podcasts.class);
        ListView list = loaded(podcasts);
        SearchView search = podcasts.findViewById(R.id.search_view);
        TextView none = podcasts.findViewById(R.id.no_res);

        // Passing true submits the query, and exactly one match is expected.
        search.setQuery("magnet", true);
        Host.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        assertEquals("How do magnets work?", title(list, 0));
        assertEquals(View.GONE, none.getVisibility());

        search.setQuery("volcano", true);
        // When nothing matches, the list is hidden and the no-results text shows instead.
        Host.waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(podcasts.getString(R.string.no_results), none.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        // With the station down, the same text box says there is no connection and the loading
        // indicator is gone.
        Host.stationDown();
        search.setQuery("magnet", true);
        Host.waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(podcasts.getString(R.string.no_internet_connection), none.getText().toString());
        assertEquals(View.GONE, podcasts.findViewById(R.id.loading_pods).getVisibility());
    }
}
