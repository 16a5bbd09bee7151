/*
 * Tests the upcoming-shows screen, which fills up to four cards from the station's bookings, and
 * the details screen that each card opens with its spot. The arrays CARDS, TITLES and DATES hold
 * the view ids of each card, so card i is checked through the same index in all three. Expected
 * dates are counted in days from the device's today and formatted as dd-MM-yyyy. Some tests
 * replace the bookings, and the @After method clears station.data so the next test sees the
 * default bookings. Empty bookings or a failed request bring an error dialog whose button closes
 * the screen.
 */
package com.peltavex.esrbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import station.StationStandIn;

/** Job 10: the upcoming shows, and one show's details with its spot. */
@RunWith(RobolectricTestRunner.class)
public class UpcomingShowsTest {

    /**
     * Index i in each array belongs to the same card, from 0 to 3.
     */
    private static final int[] CARDS = {R.id.option_show1, R.id.option_show2, R.id.option_show3, R.id.option_show4};
    private static final int[] TITLES = {R.id.title1, R.id.title2, R.id.title3, R.id.title4};
    private static final int[] DATES = {R.id.datetime1, R.id.datetime2, R.id.datetime3, R.id.datetime4};

    @After
    public void realData() {
        // Undoes any bookings a test replaced, so later tests get the default data.
        System.clearProperty("station.data");
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String day(int fromToday) {
        // For example, day(1) is tomorrow's date written as a two-digit day, a two-digit month and
        // a four-digit year, dashes between.
        return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    private static ESR_UpcomingShows loaded() {
        ESR_UpcomingShows shows = Host.open(ESR_UpcomingShows.class);
        // The scroll area becomes visible once the cards are filled, so its visibility marks the
        // screen as loaded.
        Host.waitFor(() -> shows.findViewById(R.id.recent_scroll).getVisibility() == View.VISIBLE);
        return shows;
    }

    /** Taps the card and opens the details it starts, once its spot is known. */
    private static PlayerView spot(ESR_UpcomingShows shows, int card, String id) {
        shows.findViewById(CARDS[card]).performClick();
        ESR_Upcoming_shows_details details = Host.next(shows, ESR_Upcoming_shows_details.class);
        // The details screen must receive the card's production id under "id".
        assertEquals(id, details.getIntent().getStringExtra("id"));
        PlayerView player = details.findViewById(R.id.upcoming_exoplayer_spot);
        // Either an attached player or a hidden player view means the spot check has answered.
        Host.waitFor(() -> player.getPlayer() != null || player.getVisibility() != View.VISIBLE);
        return player;
    }

    @Test
    public void fourCardsOpenTheirDetailsWithTheSpotWhenThereIsOne() {
        Host.station();
        Host.picasso();
        Host.user("en");
        ESR_UpcomingShows shows = loaded();
        View screen = shows.getWindow().getDecorView();
        String[] titles = {"Science Corner", "Books and Us", "Green Planet", "Sports Talk"};
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, screen.findViewById(CARDS[i]).getVisibility());
            assertEquals(titles[i], text(screen, TITLES[i]));
            // All four default bookings fall today, so each card shows day(0).
            assertEquals(day(0), text(screen, DATES[i]));
        }
        assertEquals("08:00 - 10:00", text(screen, R.id.start_end0));
        assertEquals("1st Junior High School of Patras", text(screen, R.id.school1));
        // The type label shows the raw type string.
        assertEquals("not_uploaded", text(screen, R.id.type3));

        PlayerView withSpot = spot(shows, 0, "101");
        // Production 101 has a spot, so its player shows; 102 has none, so both the player and its
        // label become INVISIBLE.
        assertEquals(View.VISIBLE, withSpot.getVisibility());
        // The details texts are found through the player's root view.
        View details = withSpot.getRootView();
        Host.waitFor(() -> text(details, R.id.upcoming_title).equals("Science Corner"));
        assertTrue(text(details, R.id.upcoming_school).endsWith(" 1st Junior High School of Patras"));

        PlayerView without = spot(shows, 1, "102");
        assertEquals(View.INVISIBLE, without.getVisibility());
        assertEquals(View.INVISIBLE, without.getRootView().findViewById(R.id.upcoming_spot_text).getVisibility());
    }

    @Test
    public void pullToRefreshShowsWhatTheStationNowHas() {
        Host.station();
        Host.picasso();
        Host.user("en");
        // Booking 105 is one day ahead and 102 four days ahead, so they fill the first two cards
        // and the third stays GONE.
        Host.stationData("bookings", "[{\"production_id\": \"105\", \"day\": 1, \"timestart\": \"09:00\", \"timeend\": \"10:00\", \"prod_type\": \"uploaded\"},"
                + "{\"production_id\": \"102\", \"day\": 4, \"timestart\": \"17:00\", \"timeend\": \"18:00\", \"prod_type\": \"live\"}]");
        ESR_UpcomingShows shows = loaded();
        View screen = shows.getWindow().getDecorView();
        assertEquals("Music Lab", text(screen, R.id.title1));
        assertEquals(day(1), text(screen, R.id.datetime1));
        assertEquals(day(4), text(screen, R.id.datetime2));
        assertEquals(View.GONE, screen.findViewById(R.id.option_show3).getVisibility());

        // With station.data cleared, the refresh is expected to bring back the four default shows.
        System.clearProperty("station.data");
        SwipeRefreshLayout swipe = shows.findViewById(R.id.swipe_to_refresh_recent);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        Host.waitFor(() -> text(screen, R.id.title1).equals("Science Corner"));
        assertEquals("Sports Talk", text(screen, R.id.title4));
        for (int card : CARDS) assertEquals(View.VISIBLE, screen.findViewById(card).getVisibility());
    }

    @Test
    public void withNoUpcomingShowsOrNoAnswerAnErrorDialogLeadsBack() {
        Host.station();
        Host.user("el");
        Host.stationData("bookings", "[]");
        // The first pass has no bookings and the second, after stationDown, gets no answer; both
        // must show the same Greek error, and the positive button finishes the screen.
        for (int i = 0; i < 2; i++) {
            // The reset makes the wait see this pass's dialog and not the one left from before.
            ShadowAlertDialog.reset();
            ESR_UpcomingShows shows = Host.open(ESR_UpcomingShows.class);
            Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Σφάλμα", shadowOf(dialog).getTitle());
            assertEquals("Δεν βρέθηκαν αποτελέσματα.", shadowOf(dialog).getMessage());
            Host.tap(DialogInterface.BUTTON_POSITIVE);
            assertTrue(shows.isFinishing());
            Host.stationDown();
        }
    }

    @Test
    public void whenTheSpotCannotBeCheckedThereIsNoPlayer() {
        Host.station();
        Host.user("en");
        Host.stationDown();
        Intent intent = new Intent(Host.app(), ESR_Upcoming_shows_details.class).putExtra("id", "101");
        ESR_Upcoming_shows_details details = Host.open(ESR_Upcoming_shows_details.class, intent);
        // With the station down, the spot request for 101 is still logged, and after idling no
        // player is attached.
        Host.waitFor(() -> StationStandIn.requests().contains("/app/productions/get-spot/101"));
        Host.idle(1000);
        assertEquals(null, ((PlayerView) details.findViewById(R.id.upcoming_exoplayer_spot)).getPlayer());
    }
}
