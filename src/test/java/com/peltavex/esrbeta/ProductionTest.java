package com.peltavex.esrbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import station.StationStandIn;

/** Jobs 7 and 8: a production's details, its episodes, and one episode. */
@RunWith(RobolectricTestRunner.class)
public class ProductionTest {

    @Before
    public void station() {
        Host.station();
        Host.picasso();
        Host.user("el");
    }

    /**
     * Only prod_id decides what is fetched: the name label is later expected to hold the fetched
     * name, not the one passed here.
     */
    private static ActivityController<esr_schedule_details> details(String id) {
        Intent intent = new Intent(Host.app(), esr_schedule_details.class);
        intent.putExtra("prod_name", "name").putExtra("prod_id", id);
        // setup runs create through resume, so the screen starts its requests right away.
        return Robolectric.buildActivity(esr_schedule_details.class, intent).setup();
    }

    private static void play(PlayerView view) {
        view.findViewById(com.google.android.exoplayer2.ui.R.id.exo_play).performClick();
        // Playback is judged on the player itself, not on the button.
        Host.waitFor(() -> view.getPlayer().isPlaying());
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheTextsBannerSpotAndEpisodesAfterAskingOnMobileData() {
        ActivityController<esr_schedule_details> controller = details("103");
        esr_schedule_details details = controller.get();
        // The name label stays empty until the fetch answers, so its first text marks the details
        // as loaded.
        Host.waitFor(() -> !text(details, R.id.production_name).isEmpty());
        assertEquals("Green Planet", text(details, R.id.production_name));
        assertTrue(text(details, R.id.production_desc).endsWith("News and ideas for the environment."));
        // The type and school labels carry a prefix, hence endsWith with the leading space.
        assertTrue(text(details, R.id.production_type).endsWith(" Περιβάλλον"));
        assertTrue(text(details, R.id.production_school).endsWith(" Πειραματικό Σχολείο Χανίων"));
        ImageView banner = details.findViewById(R.id.production_image);
        Host.waitFor(() -> banner.getDrawable() != null);
        PlayerView spot = details.findViewById(R.id.exoplayer_spot);
        // Production 103 has a spot, so a player is attached and shown and "yes" is stored.
        Host.waitFor(() -> spot.getPlayer() != null);
        assertEquals(View.VISIBLE, spot.getVisibility());
        assertEquals("yes", Host.pref("Episode_Spot_Settings", "check_episode"));
        // The spot must still play after a pause and a resume.
        controller.pause().resume();
        play(spot);

        // On mobile data, opening the episodes first asks, and nothing starts until the positive
        // button is pressed.
        details.findViewById(R.id.open_episodes).performClick();
        assertNull(shadowOf(details).getNextStartedActivity());
        Host.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("103", Host.started(details, open_episodes.class).getStringExtra("prod_id"));
    }

    @Test
    public void aProductionWithoutASpotHidesItsPlayerAndOffMobileDataItsEpisodesOpenAtOnce() {
        // Without a mobile radio the episodes open at once, with no dialog.
        Host.noMobileRadio();
        esr_schedule_details details = details("102").get();
        // Production 102 has no spot: "no" is stored, and both the player and its label become
        // INVISIBLE rather than GONE.
        Host.waitFor(() -> "no".equals(Host.pref("Episode_Spot_Settings", "check_episode")));
        assertEquals(View.INVISIBLE, details.findViewById(R.id.exoplayer_spot).getVisibility());
        assertEquals(View.INVISIBLE, details.findViewById(R.id.production_spot_text).getVisibility());
        details.findViewById(R.id.open_episodes).performClick();
        Host.started(details, open_episodes.class);
    }

    @Test
    public void whenTheSpotCannotBeCheckedThereIsNoPlayer() {
        // With the station down the spot request is still logged, and after it no player is
        // attached.
        Host.stationDown();
        esr_schedule_details details = details("103").get();
        Host.waitFor(() -> StationStandIn.requests().contains("/app/productions/get-spot/103"));
        Host.idle(1000);
        assertNull(((PlayerView) details.findViewById(R.id.exoplayer_spot)).getPlayer());
    }

    @Test
    public void anEpisodePlaysAndBackWhilePlayingOffersMenuOtherEpisodesOrStop() {
        Intent list = new Intent(Host.app(), open_episodes.class).putExtra("prod_id", "101").putExtra("prod_name", "Science");
        open_episodes episodes = Host.open(open_episodes.class, list);
        ListView items = episodes.findViewById(R.id.listview_episodes);
        Host.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 2);
        // Clicking position 1 stores index 0 under Episode_Settings and starts single_episode with
        // the episode's name as prod_name.
        items.performItemClick(null, 1, 1);
        assertEquals(0, Host.app().getSharedPreferences("Episode_Settings", 0).getInt("index", -1));
        Intent chosen = Host.started(episodes, single_episode.class);
        assertEquals("Πώς λειτουργούν οι μαγνήτες;", chosen.getStringExtra("prod_name"));

        ActivityController<single_episode> controller = Robolectric.buildActivity(single_episode.class, chosen).setup();
        single_episode episode = controller.get();
        PlayerView view = episode.findViewById(R.id.episode_player);
        play(view);
        // The chosen episode is 502.
        assertTrue(StationStandIn.requests().contains("/app/archives/get-episode/502.mp3"));

        // Paused while playing, the screen must post exactly one notification; it is resumed
        // before the episode is swapped.
        controller.pause();
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        controller.resume();

        // another screen stores another episode: this one plays it, and Back still asks
        Player first = view.getPlayer();
        Host.pref("Episode_Settings", "prod_img", "http://station.example/app/archives/get-banner/501");
        Host.pref("Episode_Settings", "prod_mp3", "http://station.example/app/archives/get-episode/501.mp3");
        Host.pref("Episode_Settings", "episode_id", "501");
        Host.waitFor(() -> view.getPlayer() != first);
        play(view);

        episode.onBackPressed();
        // Neutral opens the episode list of the same production, 101, and playback goes on.
        Host.tap(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("101", Host.started(episode, open_episodes.class).getStringExtra("prod_id"));
        assertTrue(view.getPlayer().isPlaying());
        episode.onBackPressed();
        // Negative also starts the list, but it finishes this screen and stores check_episode as
        // "no".
        Host.tap(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(Host.started(episode, open_episodes.class));
        assertTrue(episode.isFinishing());
        assertEquals("no", Host.pref("Episode_Settings", "check_episode"));

        // A second screen, taken through its whole lifecycle, must leave no message 0 on its
        // handler.
        single_episode gone = Robolectric.buildActivity(single_episode.class, chosen).setup().pause().stop().destroy().get();
        assertFalse(gone.handler_check_episode_change.hasMessages(0));
    }
}
