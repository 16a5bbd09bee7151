/*
 * Robolectric tests of live radio in MainActivity, run against StationStandIn. They cover which
 * stream plays on which network, the quality toggle, pause and play, the now-playing text, the
 * chat page, the no-connection state, leaving while playing, calls and episodes. Each test starts
 * from a reset station and an English-speaking user. The player is read through its private
 * "player" field. waitForStream drives the main thread until that player is playing a given
 * stream.
 */
package com.peltavex.esrbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import station.StationStandIn;

/** Job 5: live radio. */
@RunWith(RobolectricTestRunner.class)
public class LiveRadioTest {

    /**
     * Expected on Wi-Fi. LOW is expected when Wi-Fi is off, and whenever a test leaves
     * Robolectric's default network in place.
     */
    private static final String HIGH = "http://radio-station.example:1351/stream.mp3";
    private static final String LOW = "http://radio-station.example:1351/stream56.mp3";

    @Before
    public void station() {
        // The play button turns for ever. Robolectric's own view animations would run that turn,
        // and the clock with it, whenever the main thread idles; real ones run only where a window
        // draws them, and live radio opens here without one.
        ShadowView.setUseRealViewAnimations(true);
        Host.station();
        Host.user("en");
    }

    /** Live radio, resumed without a window. */
    private static MainActivity live() {
        // The activity is resumed without visible(), so no window is attached. With real view
        // animations, the endless play-button turn then never runs.
        return Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    }

    private static SimpleExoPlayer player(MainActivity live) {
        // This reads the private field by reflection, so renaming the field breaks every test
        // here.
        return ReflectionHelpers.getField(live, "player");
    }

    private static void waitForStream(MainActivity live, String url) {
        // Both conditions must hold. Waiting only for isPlaying would pass while the previous
        // stream is still playing after a switch.
        Host.waitFor(() -> player(live).isPlaying()
                && url.equals(player(live).getCurrentMediaItem().playbackProperties.uri.toString()));
    }

    @Test
    public void playsTheStreamTheNetworkCallsForShowsWhatIsPlayingAndTheChat() {
        // Fixes StationStandIn's clock at 20:01 for this test. Host.station() in the next test's
        // setup clears it.
        StationStandIn.setTime("20:01");
        MainActivity live = live();
        waitForStream(live, LOW);
        TextView toggle = live.findViewById(R.id.toggle);
        assertEquals(live.getString(R.string.low_quality), toggle.getText().toString());

        // The first click pauses immediately, so isPlaying is false at once. The second click
        // resumes the same low stream.
        live.findViewById(R.id.imageButton).performClick();
        assertFalse(player(live).isPlaying());
        live.findViewById(R.id.imageButton).performClick();
        waitForStream(live, LOW);

        TextView nowPlaying = live.findViewById(R.id.now_live_text);
        // The text starts with a newline, then the song line, then the artist line.
        Host.waitFor(() -> nowPlaying.getText().toString().equals("\nSong: Blue Morning\nArtist: Anna Kosta"));
        nowPlaying.performClick();
        Host.started(live, now_playing.class);

        // The chat's URL is checked only after 2000 ms of the main thread's clock have run.
        Host.run(2000);
        WebView chat = live.findViewById(R.id.live_chat);
        assertEquals("https://minnit.chat/ExampleRadio?embed&transparent", shadowOf(chat).getLastLoadedUrl());
    }

    @Test
    public void onWifiItPlaysHighQualityAndTheToggleSwitchesStream() {
        Host.network(true, false);
        MainActivity live = live();
        waitForStream(live, HIGH);
        TextView toggle = live.findViewById(R.id.toggle);
        assertEquals(live.getString(R.string.high_quality), toggle.getText().toString());
        // Switches from high to low. Running 20 s of clock afterwards shows that nothing switches
        // the label back on its own.
        toggle.performClick();
        waitForStream(live, LOW);
        assertEquals(live.getString(R.string.low_quality), toggle.getText().toString());
        Host.run(20000);
        assertEquals(live.getString(R.string.low_quality), toggle.getText().toString());
    }

    @Test
    public void withoutAMobileRadioOrWifiItSaysThereIsNoConnection() {
        // With the mobile network info null and Wi-Fi off, the toggle shows the no-internet text
        // and the play button is disabled.
        Host.noMobileRadio();
        MainActivity live = live();
        assertEquals(live.getString(R.string.no_internet_text), ((TextView) live.findViewById(R.id.toggle)).getText().toString());
        assertFalse(live.findViewById(R.id.imageButton).isEnabled());
    }

    @Test
    public void whenWhatIsPlayingCannotBeFetchedTheRadioAndItsNotificationGoOnUntilItCloses() {
        // An empty playlist gives the now-playing request nothing to show. The radio must still
        // keep playing.
        Host.stationData("playlist", "[]");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity live = controller.get();
        waitForStream(live, LOW);
        // Waits until the song request has reached the station, then lets 1 s of real time pass
        // before leaving.
        Host.waitFor(() -> StationStandIn.requests().contains("/now-playing/song-en.php"));
        Host.idle(1000);
        live.onBackPressed();
        Host.tap(DialogInterface.BUTTON_POSITIVE);
        Host.run(20000);
        assertTrue(player(live).isPlaying());

        controller.pause().stop().destroy();
        // After destroy, no message 0 may remain queued on the status handler, so the periodic
        // checks end with the activity.
        assertFalse(live.handler_check_status.hasMessages(0));
    }

    @Test
    public void leavingWhilePlayingAsksAndANotificationKeepsItGoingOrItStops() {
        MainActivity live = live();
        waitForStream(live, LOW);
        // Back followed by the positive button starts Menu with isplaying true. It posts the
        // notification, and the player keeps going.
        live.onBackPressed();
        Host.tap(DialogInterface.BUTTON_POSITIVE);
        Intent menu = Host.started(live, Menu.class);
        assertTrue(menu.getBooleanExtra("isplaying", false));
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(live.getString(R.string.notification_title),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        assertTrue(player(live).isPlaying());

        live.onBackPressed();
        // Back followed by the negative button starts Menu with isplaying false, stops the player
        // and finishes live radio.
        Host.tap(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Host.started(live, Menu.class).getBooleanExtra("isplaying", true));
        assertFalse(player(live).isPlaying());
        assertTrue(live.isFinishing());
    }

    @Test
    public void aCallMutesItAndAnEpisodeStopsItUntilItEnds() {
        MainActivity live = live();
        waitForStream(live, LOW);
        TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // run(0) delivers the call-state change on the main thread. A ringing call sets the volume
        // to 0, and idle restores it to 1.
        Host.run(0);
        assertEquals(0f, player(live).getVolume(), 0);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.run(0);
        assertEquals(1f, player(live).getVolume(), 0);

        // With podcast and episode-spot flags "no" and the episode flag "yes", the player must
        // stop within 10 s and store "no" under Live_Settings "live_player". Clearing the episode
        // flag must bring the low stream back.
        Host.pref("Podcast_Settings", "check_podcast", "no");
        Host.pref("Episode_Spot_Settings", "check_episode", "no");
        Host.pref("Episode_Settings", "check_episode", "yes");
        Host.run(10000);
        assertFalse(player(live).isPlaying());
        assertEquals("no", Host.pref("Live_Settings", "live_player"));
        Host.pref("Episode_Settings", "check_episode", "no");
        waitForStream(live, LOW);
    }
}
