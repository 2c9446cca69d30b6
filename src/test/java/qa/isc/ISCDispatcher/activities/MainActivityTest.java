/*
 * Tests the job list screen against the shared dispatch server state. It covers paging and
 * refresh, empty, refused and offline loads, the details screen with dialing, each kind of status
 * step, and logout. `workflow` builds six statuses: a plain step with a required note, an optional
 * step that can be skipped, an administrator status, and a request that can be accepted or
 * declined. `job` adds jobs to the state, `start` builds the activity and keeps its list, and the
 * other helpers read rows, drive the dialogs and read a job's step history. Once the screen is
 * running, the state is changed and read only while holding its lock.
 */
package qa.isc.ISCDispatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import dispatchserver.DispatchState;
import dispatchserver.DispatchState.Status;
import qa.isc.ISCDispatcher.DispatcherTestCase;
import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.events.RefreshListEvent;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.models.JobModel;

/** The job list, job details, status steps and logout, driven against the dispatch server replacement. */
public class MainActivityTest extends DispatcherTestCase {
    /**
     * Set by `start`; the row and text helpers read from them.
     */
    private MainActivity activity;
    private ListView list;

    /** The workflow the tests use; 2, 4 and 6 are the statuses whose rows show no action button, 4 has no colour. */
    private void workflow() {
        // New needs a note and leads to Closed.
        status(1, "New", "#1976D2", "", 2).IsNoteRequired = true;
        status(2, "Closed", "#388E3C", "Close", 0);
        // Visit is optional, so its step offers Next to Closed or Skip to Escalated.
        Status visit = status(3, "Visit", "#FBC02D", "Inspect", 2);
        visit.IsOptional = true;
        visit.Skip = 4;
        status(4, "Escalated", null, "Administrator Action", 0);
        // Requested offers Accept, which leads back to New, or Decline, which leads to Declined.
        Status request = status(5, "Requested", "#7B1FA2", "Request", 0);
        request.Accept = 1;
        request.Decline = 6;
        status(6, "Declined", "#D32F2F", "Decline", 0);
    }

    private Status status(int id, String name, String color, String action, int next) {
        Status s = new Status(id, name, color, id, action, next);
        state.Statuses.add(s);
        return s;
    }

    private JsonObject job(int id, int statusId, boolean general) {
        JsonObject job = state.addJob(id, "J" + id, employee.Id, statusId, general);
        job.addProperty("JobTypeName", "Repair");
        job.addProperty("CustomerName", "ACME");
        return job;
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.jobs_list);
    }

    /** Waits until the list holds this many jobs (the adapter also counts the footer). */
    private void awaitRows(int count) {
        // For 4 jobs the adapter reports 5.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count + 1);
    }

    private View row(int position) {
        // `getChildAt` counts only rows on screen, so the adapter position is shifted by the first
        // visible row; a row that is off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String statusOf(int position) {
        return ((TextView) row(position).findViewById(R.id.status)).getText().toString();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(String item) {
        ShadowAlertDialog shadow = shadowOf(dialog());
        // Looks up the position of the label among the dialog's items and clicks that item.
        shadow.clickOnItem(Arrays.asList(shadow.getItems()).indexOf(item));
    }

    /** Types the note into the open note dialog and presses Yes (its check is attached once the dialog shows). */
    private static AlertDialog confirm(String note) {
        // The second idle runs the work the click posted before the caller inspects the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog notes = dialog();
        ((EditText) notes.findViewById(R.id.notes)).setText(note);
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return notes;
    }

    private List<DispatchState.Step> history(int jobId, boolean general) {
        synchronized (state) {
            return state.history(jobId, general);
        }
    }

    @Test
    public void firstPageShowsRowsWithStatusColourAndActionButton() {
        workflow();
        job(1, 1, false);
        job(2, 2, false);
        job(3, 4, false);
        job(4, 6, false);
        start();
        awaitRows(4);
        assertEquals("J1 - Repair - ACME", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("New", statusOf(0));
        // The status text is drawn in the status's colour from the workflow.
        assertEquals(Color.parseColor("#1976D2"), ((TextView) row(0).findViewById(R.id.status)).getCurrentTextColor());
        assertEquals("Escalated", statusOf(2));
        // Only the New row keeps its action button. The rows at Closed, Escalated and Declined
        // hide theirs as INVISIBLE, which keeps the space the button takes.
        int[] visibility = {View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE};
        for (int i = 0; i < visibility.length; i++) {
            assertEquals(visibility[i], row(i).findViewById(R.id.actionBtn).getVisibility());
        }
        // FirebaseInstanceId gives no token without Play services: the app sends the text "null".
        await(() -> requestsTo("Account/RegisterDispatcherFirebaseDeviceToken") == 1);
        synchronized (state) {
            assertEquals("null", employee.FirebaseToken);
        }
    }

    @Test
    public void scrollingToTheBottomAppendsPagesWhileRowsRemainAlsoAfterARefresh() {
        workflow();
        // The first load shows ten of twelve jobs. Scrolling to the footer loads the last two, and
        // that short page ends paging: a further scroll hides the footer spinner without a third
        // list request.
        for (int i = 1; i <= 12; i++) job(i, 1, false);
        start();
        awaitRows(10);
        list.smoothScrollToPosition(10);
        awaitRows(12);
        // Position 11 holds J12, the last job of the second page.
        assertEquals("J12 - Repair - ACME", ((JobModel) list.getItemAtPosition(11)).getTitle());
        list.smoothScrollToPosition(12);
        await(() -> activity.findViewById(R.id.footerLoading).getVisibility() == View.GONE);
        assertEquals(2, requestsTo("Job/GetByEmployee"));

        // A refresh event starts again from the first page, and paging must work again afterwards.
        EventBus.getDefault().post(new RefreshListEvent("New job dispatched"));
        awaitRows(10);
        list.smoothScrollToPosition(10);
        awaitRows(12);
    }

    @Test
    public void swipeRefreshAndRefreshListEventReload() {
        workflow();
        job(1, 1, false);
        start();
        awaitRows(1);
        synchronized (state) {
            // The job is added under the lock because the running screen's requests are answered
            // from this state.
            job(2, 1, false);
        }
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        long t = SystemClock.uptimeMillis();
        // A press, a drag from 10 to 600 pixels down in 30-pixel moves, and a release form the
        // pull that starts a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 160, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 160, 600, 0));
        assertTrue(swipe.isRefreshing());
        // The spinner's animation ends when it is drawn; Robolectric draws nothing, so end it as drawing would.
        ReflectionHelpers.callInstanceMethod(swipe.getChildAt(1), "onAnimationEnd");
        awaitRows(2);
        assertFalse(swipe.isRefreshing());

        synchronized (state) {
            job(3, 1, false);
        }
        // The refresh event also shows its message as a toast.
        EventBus.getDefault().post(new RefreshListEvent("New job dispatched"));
        awaitRows(3);
        assertEquals("New job dispatched", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noJobsShowsTheNoResultText() {
        start();
        // With no jobs the list is hidden and the result text shows the no-result message.
        await(() -> text(R.id.result).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.no_result), text(R.id.result).getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void uploadTimeoutBroadcastReachesTheListAsAnAlert() {
        start();
        await(() -> text(R.id.result).getVisibility() == View.VISIBLE);
        // A broadcast with this action makes the running list show the timeout message as a toast.
        activity.sendBroadcast(new Intent(".events.timeOutConnIntent"));
        await(() -> string(R.string.timeout_connection).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusedRequestShowsItsMessageAndRetryReloads() {
        workflow();
        // Employee 99 is unknown to the server, so the job request is refused. Its message is
        // shown as a toast, the result text shows the timeout message and the retry button
        // appears.
        Global.deviceModel.setEmployeeId(99);
        start();
        await(() -> activity.findViewById(R.id.retryBtn).getVisibility() == View.VISIBLE);
        assertEquals("Employee 99 not found", ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.timeout_connection), text(R.id.result).getText().toString());

        synchronized (state) {
            // Once the employee and a job exist, retry loads the list and hides both the result
            // text and the button.
            state.Employees.add(new DispatchState.Employee(99, 990, 3, "new@isc.qa", "pw", "token-99"));
            state.addJob(1, "J1", 99, 1, false);
        }
        activity.findViewById(R.id.retryBtn).performClick();
        awaitRows(1);
        assertEquals(View.GONE, text(R.id.result).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.retryBtn).getVisibility());
    }

    @Test
    public void offlineShowsTheConnectionTextAndRetryReloads() {
        workflow();
        job(1, 1, false);
        // Starting offline sends no request at all, neither for the job list nor for the device
        // token.
        setOnline(false);
        start();
        assertEquals(string(R.string.connection_error_message), text(R.id.result).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retryBtn).getVisibility());
        assertEquals(0, requestsTo("Job/GetByEmployee") + requestsTo("Account/RegisterDispatcherFirebaseDeviceToken"));

        setOnline(true);
        activity.findViewById(R.id.retryBtn).performClick();
        awaitRows(1);
        assertEquals("New", statusOf(0));
    }

    @Test
    public void tappingARowOpensItsDetailsAndANumberDials() {
        workflow();
        JsonObject job = job(1, 1, false);
        // The timestamp is shown day first, with two spaces before the time, and only the mobile
        // number is set, so only its row is shown.
        job.addProperty("DispatchedDate", "2026-03-04T10:20:30");
        job.addProperty("ContactMobileNumber", "5551234");
        start();
        awaitRows(1);
        list.performItemClick(row(0), 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(JobDetailsActivity.class.getName(), opened.getComponent().getClassName());

        JobDetailsActivity details = Robolectric.buildActivity(JobDetailsActivity.class, opened).setup().get();
        assertEquals("J1 - Repair - ACME", ((TextView) details.findViewById(R.id.job_title)).getText().toString());
        assertEquals("04/03/2026  10:20:30", ((TextView) details.findViewById(R.id.dispatched_date)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.mobile_number_layout).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.office_number_layout).getVisibility());

        details.findViewById(R.id.contact_mobile_number).performClick();
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(details).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
        // Showing the dialer needs no permission, so a denial opens it too.
        details.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("tel:5551234", shadowOf(details).getNextStartedActivity().getDataString());
        // Once the permission is granted, the answer opens the dialer with a tel: URI made from
        // the number.
        shadowOf(details.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        details.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // With the permission already held, a tap opens the dialer straight away.
        details.findViewById(R.id.contact_mobile_number).performClick();
        assertEquals("tel:5551234", shadowOf(details).getNextStartedActivity().getDataString());
    }

    @Test
    public void plainStepNeedsItsRequiredNoteAndShowsTheNewStatus() {
        workflow();
        job(1, 1, false);
        start();
        awaitRows(1);
        // New requires a note, so the dialog marks it required, and an empty note keeps the dialog
        // open with an error on the box.
        row(0).findViewById(R.id.actionBtn).performClick();
        assertEquals(string(R.string.required), ((TextView) dialog().findViewById(R.id.isOptional)).getText().toString());
        AlertDialog notes = confirm("");
        assertTrue(notes.isShowing());
        assertEquals(string(R.string.required_field), ((EditText) notes.findViewById(R.id.notes)).getError().toString());

        // A real note closes the dialog and moves the job to Closed. It also hides the action
        // button and records a Next step carrying the note.
        confirm("Replaced the fuse");
        assertFalse(notes.isShowing());
        await(() -> statusOf(0).equals("Closed"));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.actionBtn).getVisibility());
        assertEquals("Job J1 moved to Closed", ShadowToast.getTextOfLatestToast());
        DispatchState.Step step = history(1, false).get(0);
        assertEquals("Next", step.Kind);
        assertEquals("Replaced the fuse", step.Notes);
    }

    @Test
    public void optionalStatusOffersNextAndSkipAndGeneralJobsUseTheirEndpoint() {
        workflow();
        // Both jobs are at the optional Visit status. Job 1 is general, so its step goes to the
        // general job endpoint and is stored in the general history.
        job(1, 3, true);
        job(2, 3, false);
        start();
        awaitRows(2);
        row(0).findViewById(R.id.actionBtn).performClick();
        assertEquals(Arrays.asList("Next", "Skip"), Arrays.asList(shadowOf(dialog()).getItems()));
        choose("Next");
        // After Next the note is marked optional, so an empty note is accepted.
        assertEquals(string(R.string.optional), ((TextView) dialog().findViewById(R.id.isOptional)).getText().toString());
        confirm("");
        await(() -> statusOf(0).equals("Closed"));
        assertEquals(1, requestsTo("GeneralJob/GetNextStatus"));

        row(1).findViewById(R.id.actionBtn).performClick();
        // Skip moves job 2 to Escalated and stores the note with the step.
        choose("Skip");
        confirm("Customer away");
        await(() -> statusOf(1).equals("Escalated"));
        DispatchState.Step skip = history(2, false).get(0);
        assertEquals("Skip", skip.Kind);
        assertEquals("Customer away", skip.Notes);
        assertEquals("Next", history(1, true).get(0).Kind);
    }

    private static ProgressDialog progress() {
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void offlineSkipAndDeclineCloseTheirProgressDialog() {
        workflow();
        job(1, 3, false);
        job(2, 5, false);
        start();
        awaitRows(2);
        // Offline, Skip and Decline send no step request, but each must still close the progress
        // dialog it opened.
        setOnline(false);
        row(0).findViewById(R.id.actionBtn).performClick();
        choose("Skip");
        confirm("Customer away");
        assertFalse(progress().isShowing());
        row(1).findViewById(R.id.actionBtn).performClick();
        choose("Decline");
        confirm("Out of area");
        assertFalse(progress().isShowing());
        assertEquals(0, requestsTo("Job/GetNextStatus"));
    }

    @Test
    public void refreshDuringAStatusStepLeavesItsProgressDialogToItsAnswer() {
        workflow();
        job(1, 1, false);
        start();
        awaitRows(1);
        // The note is confirmed without idling the looper afterwards, so the progress dialog is
        // still showing when the refresh event arrives. The dialog must stay until the step's own
        // answer brings the toast.
        row(0).findViewById(R.id.actionBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog().findViewById(R.id.notes)).setText("Replaced the fuse");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProgressDialog progress = progress();
        assertTrue(progress.isShowing());
        EventBus.getDefault().post(new RefreshListEvent("New job dispatched"));
        await(() -> "Job J1 moved to Closed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
    }

    @Test
    public void requestIsAcceptedWithGpsOnAndDeclinedWithAReason() {
        workflow();
        // Job 1 has a stored start latitude; it is checked after accepting to see what the app
        // sent in its place.
        job(1, 5, false).addProperty("StartLatitude", 25.3);
        job(2, 5, false);
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, Accept stops at the GPS toast.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        awaitRows(2);
        row(0).findViewById(R.id.actionBtn).performClick();
        choose("Accept");
        assertEquals(string(R.string.gps_is_disabled), ShadowToast.getTextOfLatestToast());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        row(0).findViewById(R.id.actionBtn).performClick();
        choose("Accept");
        // Without the location permission the app asks for it and goes on without a fix.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The accepted request goes back to New with IsAccepted true, and the stored start
        // latitude becomes 0 because no fix was sent.
        confirm("");
        await(() -> statusOf(0).equals("New"));
        assertEquals(Boolean.TRUE, history(1, false).get(0).IsAccepted);
        synchronized (state) {
            assertEquals(0.0, state.job(1, false).get("StartLatitude").getAsDouble(), 0);
        }

        row(1).findViewById(R.id.actionBtn).performClick();
        choose("Decline");
        // Declining requires a reason: a note of one space is refused as blank and keeps the
        // dialog open, while a real reason closes it.
        assertEquals(string(R.string.required), ((TextView) dialog().findViewById(R.id.isOptional)).getText().toString());
        assertTrue(confirm(" ").isShowing());
        assertFalse(confirm("Out of area").isShowing());
        await(() -> statusOf(1).equals("Declined"));
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.actionBtn).getVisibility());
        assertEquals("Out of area", history(2, false).get(0).Notes);
    }

    @Test
    public void logoutClearsThePasswordAndReturnsToLogin() {
        start();
        // Logout removes the password and the logged-in flag but keeps the user name. It finishes
        // the screen, opens login and sends no logout request.
        shadowOf(activity).clickMenuItem(R.id.logout);
        SharedPreferences prefs = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        assertFalse(prefs.contains("password"));
        assertFalse(prefs.contains("isLoggedIn"));
        assertEquals(employee.Email, prefs.getString("userName", null));
        assertTrue(activity.isFinishing());
        assertEquals(0, requestsTo("DispatchingDevice/Logout"));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
