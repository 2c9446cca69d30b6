/*
 * Tests the screen that a job row's action button opens to navigate to the job's end point. The
 * routing back end is picked by the action text of the job's status. openJobList seeds two
 * statuses and two jobs, only J3 with coordinates, and loads the job list. clickAction presses a
 * row's button and returns the intent the navigation screen is then built from. The Sygic case
 * follows the recorded remote API calls and the confirmation that moves the job on; the Google
 * case covers GPS being off, a job with no address, and the maps intent.
 */
package qa.isc.ISCDispatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sygic.sdk.remoteapi.Api;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import dispatchserver.DispatchState;
import qa.isc.ISCDispatcher.DispatcherTestCase;
import qa.isc.ISCDispatcher.R;

public class StartNavigationActivityTest extends DispatcherTestCase {
    private MainActivity main;
    private ListView jobs;

    private void openJobList(String action) {
        // Jobs start at status 1, whose action text selects the routing under test. Status 2,
        // "Arrived", is where a confirmed job goes.
        state.Statuses.add(new DispatchState.Status(1, "On the way", "#1976D2", 1, action, 2));
        state.Statuses.add(new DispatchState.Status(2, "Arrived", "#9E9E9E", 2, "", 0));
        JsonObject job = state.addJob(3, "J3", employee.Id, 1, false);
        job.addProperty("EndLatitude", 25.5);
        job.addProperty("EndLongitude", 51.25);
        state.addJob(4, "J4", employee.Id, 1, false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        jobs = main.findViewById(R.id.jobs_list);
        // The list loads asynchronously. Once it is filled, rows 0 and 1 are J3 and J4 as the
        // tests use them.
        await(() -> jobs.getAdapter() != null && jobs.getAdapter().getCount() == 3);
    }

    /** Clicks a row's action button and starts the screen it asked for. */
    private Intent clickAction(int row) {
        // The row view is built fresh from the adapter, so its button acts on the current data.
        jobs.getAdapter().getView(row, null, jobs).findViewById(R.id.actionBtn).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private void setGps(boolean enabled) {
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    @Test
    public void sygicReachedMovesTheJobOn() {
        openJobList("Sygic Routing");
        // Api keeps its calls in a static list, so earlier entries are cleared to make the exact
        // sequence checkable.
        Api.CALLS.clear();
        Intent request = clickAction(0);
        StartNavigationActivity navigation = Robolectric.buildActivity(StartNavigationActivity.class, request).setup().get();
        await(() -> Api.CALLS.size() == 6);
        // J3's end point appears in two forms. First as integers scaled by 100000, longitude first
        // (51.25 gives 5125000, 25.5 gives 2550000). Then as text with five decimals, latitude
        // first.
        assertEquals(List.of("init com.sygic.drive com.sygic.drive.SygicService", "connect", "registerCallback",
                "show false", "address 5125000 2550000", "navigate 25.50000,51.25000 5125000 2550000"), Api.CALLS);

        navigation.findViewById(R.id.yesButton).performClick();
        assertTrue(navigation.isFinishing());
        // Robolectric does not route results between separately built activities, so the
        // navigation screen's result is handed to the job list by hand.
        shadowOf(main).receiveResult(request, shadowOf(navigation).getResultCode(), shadowOf(navigation).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the list show its confirmation dialog. Accepting it sends the status change
        // to the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ((TextView) jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.status)).getText().toString().equals("Arrived"));
        synchronized (state) {
            JsonObject job = state.job(3, false);
            assertEquals(2, job.get("JobStatusId").getAsInt());
            // The status update leaves the job's coordinates as they were.
            assertEquals(25.5, job.get("EndLatitude").getAsDouble(), 0);
            assertEquals(51.25, job.get("EndLongitude").getAsDouble(), 0);
        }
    }

    @Test
    public void googleNavigationNeedsGpsAndWarnsWithoutAddress() {
        openJobList("Google Routing");
        setGps(false);
        Intent request = clickAction(1);
        // Row 1 is J4, which has no coordinates: the warning appears at the click, and the
        // navigation screen is still started.
        assertEquals(context.getString(R.string.no_address_found_message), ShadowToast.getTextOfLatestToast());
        StartNavigationActivity navigation = Robolectric.buildActivity(StartNavigationActivity.class, request).setup().get();
        assertEquals(context.getString(R.string.gps_disabled), ShadowToast.getTextOfLatestToast());
        // With GPS off, no maps app is opened.
        assertNull(shadowOf(navigation).getNextStartedActivity());
        navigation.findViewById(R.id.noButton).performClick();
        assertTrue(navigation.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(navigation).getResultCode());
        assertNull(shadowOf(navigation).getResultIntent());

        setGps(true);
        navigation = Robolectric.buildActivity(StartNavigationActivity.class, clickAction(0)).setup().get();
        Intent maps = shadowOf(navigation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // Row 0 is J3: its latitude and longitude go into the navigation URI unchanged, and the
        // intent is addressed to the Google Maps package.
        assertEquals("google.navigation:q=25.5,51.25", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
    }
}
