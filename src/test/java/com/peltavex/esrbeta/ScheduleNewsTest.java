/*
 * Tests today's schedule list and the news page. The schedule tests build each row from the
 * adapter and check its title, time, school and background drawable, which follows the booking's
 * type. A click on a row must open that production's details by name and id. One test replaces the
 * bookings with a single one for another day. The news test checks that the page loads with the
 * user's language in its address.
 */
package com.peltavex.esrbeta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11 and 12: today's schedule, and the news. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleNewsTest {

    /**
     * Clearing station.data after each test keeps bookings replaced in one test from reaching the
     * next.
     */
    @After
    public void realData() {
        System.clearProperty("station.data");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void todaysShowsAreColouredByTypeAndOpenTheirProduction() {
        Host.station();
        Host.picasso();
        Host.user("el");
        ESR_Scedule schedule = Host.open(ESR_Scedule.class);
        ListView list = schedule.findViewById(R.id.listview_schedule);
        Host.waitFor(() -> list.getAdapter() != null);
        // Four shows are expected today, with backgrounds live, uploaded, not uploaded and live,
        // in that order.
        assertEquals(4, list.getAdapter().getCount());
        String[] names = {"Γωνιά της Επιστήμης", "Τα Βιβλία κι Εμείς", "Green Planet", "Αθλητική Κουβέντα"};
        int[] colours = {R.drawable.live_schedule_item, R.drawable.uploaded_schedule_item,
                R.drawable.not_uploaded__schedule_item, R.drawable.live_schedule_item};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], text(row, R.id.title_of_show));
            // getCreatedFromResId gives the drawable resource the row's background was made from.
            assertEquals(colours[i], shadowOf(row.getBackground()).getCreatedFromResId());
        }
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("10:00 - 12:00", text(row, R.id.starttime));
        assertEquals("2ο Λύκειο Λάρισας", text(row, R.id.school_name));
        assertEquals(View.GONE, schedule.findViewById(R.id.no_shows).getVisibility());

        // Clicking row 2 must pass its name and id, Green Planet and 103.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent details = Host.started(schedule, esr_schedule_details.class);
        assertEquals("Green Planet", details.getStringExtra("prod_name"));
        assertEquals("103", details.getStringExtra("prod_id"));
    }

    @Test
    public void aDayWithoutShowsSaysSo() {
        Host.station();
        Host.user("en");
        // The only booking is on day 1, not today, so the list is empty and the no-shows text
        // appears.
        Host.stationData("bookings", "[{\"production_id\": \"101\", \"day\": 1, \"timestart\": \"08:00\", \"timeend\": \"10:00\", \"prod_type\": \"live\"}]");
        ESR_Scedule schedule = Host.open(ESR_Scedule.class);
        TextView none = schedule.findViewById(R.id.no_shows);
        Host.waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("No results found.", none.getText().toString());
        ListView list = schedule.findViewById(R.id.listview_schedule);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void newsOpenTheStationsPageInTheChosenLanguage() {
        // Each language opens a fresh screen, and the lang parameter must match the user's
        // language.
        for (String lang : new String[] {"el", "en"}) {
            Host.user(lang);
            ESR_News news = Host.open(ESR_News.class);
            WebView page = news.findViewById(R.id.webview_news);
            assertEquals("http://station.example/mobile-app/news.php?lang=" + lang, shadowOf(page).getLastLoadedUrl());
        }
    }
}
