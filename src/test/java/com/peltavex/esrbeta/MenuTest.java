/*
 * Robolectric tests of Menu. Each option must start its own screen, and podcasts must ask first on
 * Robolectric's default network. Without a connection, the menu must show one dialog and disable
 * live radio and news until a network returns. The daily usage report must reach StationStandIn at
 * most once a day, and only after the user has agreed. The report's fields are compared with
 * Utils' address readings and with Build.
 */
package com.peltavex.esrbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import station.StationStandIn;

/** Jobs 3 and 4: the menu's options, and the daily usage report. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void eachOptionOpensItsScreenAndPodcastsAskFirstOnMobileData() {
        Host.user("en");
        Menu menu = Host.open(Menu.class);
        // Lets the work the menu posts to the main thread on opening run before the clicks.
        Host.run(10);
        Object[][] options = {
                {R.id.option_listen_live, MainActivity.class}, {R.id.option_esr_news, ESR_News.class},
                {R.id.option_upcoming_shows, ESR_UpcomingShows.class}, {R.id.option_schedule, ESR_Scedule.class},
                {R.id.option_settings, ESR_Settings.class}};
        // Host.started consumes one intent per click and checks its class. Each option must
        // therefore start its own screen first.
        for (Object[] option : options) {
            menu.findViewById((Integer) option[0]).performClick();
            Host.started(menu, (Class<?>) option[1]);
        }
        menu.findViewById(R.id.option_podcasts).performClick();
        // Podcasts starts nothing at first and shows a dialog. Only the positive button starts
        // ESR_Podcasts.
        assertNull(shadowOf(menu).getNextStartedActivity());
        Host.tap(DialogInterface.BUTTON_POSITIVE);
        Host.started(menu, ESR_Podcasts.class);
    }

    @Test
    public void withoutAConnectionItSaysSoOnceAndDisablesLiveRadioAndNewsUntilItIsBack() {
        Host.user("en");
        Host.network(false, false);
        Menu menu = Host.open(Menu.class);
        // 12 s of clock lets any repeated connection checks run, yet exactly one dialog may have
        // been shown.
        Host.run(12000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(menu.findViewById(R.id.option_listen_live).isEnabled());
        assertFalse(menu.findViewById(R.id.option_esr_news).isEnabled());
        assertTrue(menu.findViewById(R.id.option_podcasts).isEnabled());

        Host.network(true, false);
        // 5 s after Wi-Fi returns, live radio and news must be enabled again.
        Host.run(5000);
        assertTrue(menu.findViewById(R.id.option_listen_live).isEnabled());
        assertTrue(menu.findViewById(R.id.option_esr_news).isEnabled());
    }

    @Test
    public void theUsageReportGoesOnceADayAndOnlyWhenTheUserAgreed() {
        Host.station();
        Host.user("en");
        // An old date makes a report due. The first open runs with agreement "no", and the second
        // with "yes". The single report counted at the end shows that only the second open sent
        // one.
        Host.pref("Date_Save", "Date", "2020-01-01");
        Host.pref("Date_Save", "User_Agreement", "no");
        Host.open(Menu.class);
        Host.pref("Date_Save", "User_Agreement", "yes");
        Host.open(Menu.class);
        Host.waitFor(() -> !StationStandIn.reports().isEmpty());

        Map<String, String> report = StationStandIn.reports().get(0);
        assertEquals(Utils.getMACAddress("wlan0"), report.get("mac_wlan"));
        assertEquals(Utils.getMACAddress("eth0"), report.get("mac_eth"));
        assertEquals(Utils.getIPAddress(true), report.get("ipv4"));
        assertEquals(Utils.getIPAddress(false), report.get("ipv6"));
        assertEquals(Build.MODEL, report.get("device_model"));
        assertEquals(Build.VERSION.RELEASE, report.get("android_version"));
        // The size must be digits only, for example "2048". Its value is not checked.
        assertTrue(report.get("size").matches("\\d+"));
        // Sending the report stores today's date as yyyy-MM-dd, which makes it no longer due.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()), Host.pref("Date_Save", "Date"));

        // A third open on the same day, watched for 1.5 s of real time, must not add a second
        // report.
        Host.open(Menu.class);
        Host.idle(1500);
        assertEquals(1, StationStandIn.reports().size());
    }
}
