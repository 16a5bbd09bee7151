package com.peltavex.esrbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import station.StationStandIn;

/** Jobs 13 and 14: settings, and deleting the user's data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void itsItemsOpenTheirScreensDataUsageReturnsHereAndBackStartsTheMenu() {
        Host.user("en");
        ESR_Settings settings = Host.open(ESR_Settings.class);
        // Delete and feedback only start their screens, and settings stays open.
        settings.findViewById(R.id.option_delete_data).performClick();
        Host.started(settings, DeleteUserData.class);
        settings.findViewById(R.id.option_feedback).performClick();
        Host.started(settings, Settings_Feedback_Activity.class);
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        Host.started(settings, Menu.class);

        settings = Host.open(ESR_Settings.class);
        // Unlike the others, data usage finishes settings, and saving "no" there brings settings
        // back.
        settings.findViewById(R.id.option_data_usage).performClick();
        assertTrue(settings.isFinishing());
        Wizard_Activity_Data_Usage data = Host.next(settings, Wizard_Activity_Data_Usage.class);
        data.findViewById(R.id.radioButtonDataNo).performClick();
        data.findViewById(R.id.button_send_data_usage).performClick();
        assertEquals("no", Host.pref("Date_Save", "User_Agreement"));
        settings = Host.next(data, ESR_Settings.class);
        settings.findViewById(R.id.option_about).performClick();
        Host.started(settings, AboutApp.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deletingRemovesThisDevicesReportAndSettingsThenSaysSoOnce() {
        Host.station();
        Host.user("en");
        // The stored date and the "yes" agreement let Menu send its report before anything is
        // deleted.
        Host.pref("Date_Save", "Date", "2020-01-01");
        Host.pref("Date_Save", "User_Agreement", "yes");
        Host.open(Menu.class);
        Host.waitFor(() -> !StationStandIn.reports().isEmpty());

        ESR_Settings settings = Host.open(ESR_Settings.class);
        settings.findViewById(R.id.option_delete_data).performClick();
        DeleteUserData delete = Host.next(settings, DeleteUserData.class);
        View go = delete.findViewById(R.id.button_send_data_delete);
        // The send button stays hidden until a choice is made.
        assertEquals(View.GONE, go.getVisibility());
        delete.findViewById(R.id.radioButtonDataDeleteYes).performClick();
        go.performClick();
        Host.waitFor(delete::isFinishing);
        assertTrue(StationStandIn.reports().isEmpty());
        assertEquals("no", Host.pref("Date_Save", "User_Agreement"));
        assertEquals("yes", Host.pref("Show_Delete_Message", "Delete"));

        settings = Host.next(delete, ESR_Settings.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Settings shows the deleted message; after a reset, a newly opened settings screen shows
        // no dialog, so the message appears only once.
        assertEquals(settings.getString(R.string.data_deleted_msg), shadowOf(dialog).getMessage());
        ShadowAlertDialog.reset();
        Host.open(ESR_Settings.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void keepingJustClosesAndNothingHeldIsNotCalledDeleted() {
        Host.station();
        Host.user("en");
        Host.pref("Date_Save", "User_Agreement", "yes");
        DeleteUserData keep = Host.open(DeleteUserData.class);
        // Choosing No closes the screen, sends no delete request and keeps the agreement as it
        // was.
        keep.findViewById(R.id.radioButtonDataDeleteNo).performClick();
        keep.findViewById(R.id.button_send_data_delete).performClick();
        assertTrue(keep.isFinishing());
        Host.idle(1000);
        assertFalse(StationStandIn.requests().stream().anyMatch(r -> r.contains("mobile-data-delete")));
        assertEquals("yes", Host.pref("Date_Save", "User_Agreement"));

        // No report was sent in this test, so deleting sets the flag to "no", keeps the screen
        // open and starts nothing.
        DeleteUserData delete = Host.open(DeleteUserData.class);
        delete.findViewById(R.id.radioButtonDataDeleteYes).performClick();
        delete.findViewById(R.id.button_send_data_delete).performClick();
        Host.waitFor(() -> Host.pref("Show_Delete_Message", "Delete") != null);
        assertEquals("no", Host.pref("Show_Delete_Message", "Delete"));
        assertEquals("no", Host.pref("Date_Save", "User_Agreement"));
        assertFalse(delete.isFinishing());
        assertNull(shadowOf(delete).getNextStartedActivity());

        // A second send repeats the request, so two identical delete requests are logged.
        delete.findViewById(R.id.button_send_data_delete).performClick();
        Host.waitFor(() -> deletions().size() == 2);
        assertEquals(deletions().get(0), deletions().get(1));
    }

    private static List<String> deletions() {
        // Keeps only the requests that went to the delete endpoint.
        return StationStandIn.requests().stream().filter(r -> r.contains("mobile-data-delete")).collect(Collectors.toList());
    }
}
