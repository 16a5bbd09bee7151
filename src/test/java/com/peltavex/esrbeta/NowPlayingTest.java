package com.peltavex.esrbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationStandIn;

/** Job 6: what plays now and next. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    @Before
    public void station() {
        Host.station();
        Host.picasso();
    }

    /** A finger's tap, which reaches only a clickable view. */
    private static void touch(View view) {
        // Both events share one down time, and the up event comes 50 ms later, so the pair reads
        // as a short tap rather than a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // A view runs its click on touch-up as posted work rather than at once, so pending work is
        // let run before the caller looks for a started activity.
        Host.run(1000);
    }

    @Test
    public void aSongCanBeLookedUpOnTheWebAfterAConfirmation() {
        // At 20:01 in English the screen is expected to show a song with its artist on two lines,
        // the Jazz zone, and no next show.
        Host.user("en");
        StationStandIn.setTime("20:01");
        now_playing screen = Host.open(now_playing.class);
        TextView song = screen.findViewById(R.id.playing_now_song_artist);
        Host.waitFor(() -> song.getText().toString().equals("Song: Blue Morning\nArtist: Anna Kosta"));
        assertEquals("Jazz", ((TextView) screen.findViewById(R.id.now_playing_music_zone_dynamic)).getText().toString());
        TextView next = screen.findViewById(R.id.next_playing_broadcast);
        assertEquals("No more shows today.", next.getText().toString());
        // With no next show the label must ignore taps.
        assertFalse(next.isClickable());

        // The first click only asks for confirmation: nothing starts until the dialog's positive
        // button is pressed.
        song.performClick();
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        Host.tap(DialogInterface.BUTTON_POSITIVE);
        Intent search = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The query is the title and artist joined by a space, and trim allows for surrounding
        // spaces.
        assertEquals("Blue Morning Anna Kosta", search.getStringExtra(SearchManager.QUERY).trim());
    }

    @Test
    public void aProductionOnAirAndTheNextOneOpenTheirDetails() {
        // In Greek at 08:30 a production booked 08:00 - 10:00 is on air, and its name takes the
        // song line.
        Host.user("el");
        StationStandIn.setTime("08:30");
        now_playing screen = Host.open(now_playing.class);
        TextView now = screen.findViewById(R.id.playing_now_song_artist);
        Host.waitFor(() -> now.getText().toString().equals("Γωνιά της Επιστήμης"));
        // The label puts a prefix before the school name, hence endsWith.
        assertTrue(((TextView) screen.findViewById(R.id.school_name_prod_now)).getText().toString().endsWith("1ο Γυμνάσιο Πάτρας"));
        assertEquals("08:00 - 10:00", ((TextView) screen.findViewById(R.id.start_end_time_now_prod)).getText().toString());

        // A real touch is used, so this passes only if the now-playing line is clickable.
        touch(now);
        Intent details = Host.started(screen, esr_schedule_details.class);
        // Productions are passed by id: 101 is on now and 102 comes next.
        assertEquals("101", details.getStringExtra("prod_id"));
        TextView next = screen.findViewById(R.id.next_playing_broadcast);
        assertEquals("Τα Βιβλία κι Εμείς", next.getText().toString());
        next.performClick();
        assertEquals("102", Host.started(screen, esr_schedule_details.class).getStringExtra("prod_id"));
    }

    @Test
    public void whenThePageCannotBeFetchedTheScreenStaysAsItIs() {
        Host.user("en");
        Host.stationDown();
        now_playing screen = Host.open(now_playing.class);
        Host.waitFor(() -> StationStandIn.requests().contains("/now-playing/index-mobile-en.php"));
        // Extra idle time lets any late handling run before the song line is checked to still be
        // empty.
        Host.idle(1000);
        assertEquals("", ((TextView) screen.findViewById(R.id.playing_now_song_artist)).getText().toString());
    }
}
