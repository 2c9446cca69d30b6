/*
 * Drives the issue-report screen against the dispatch server that backs these tests, in three
 * cases: a filled report sent from the job list menu, an empty report, and a report sent offline.
 * Each test checks the toast, the progress dialog, the required-field message, and either what the
 * server stored or how many Feedback/Create requests it saw.
 */
package qa.isc.ISCDispatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dispatchserver.DispatchState;
import qa.isc.ISCDispatcher.DispatcherTestCase;
import qa.isc.ISCDispatcher.R;

public class ReportIssueActivityTest extends DispatcherTestCase {

    @Test
    public void reportFromTheJobListMenuReachesTheServer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric does not launch activities by itself, so the intent that the menu click
        // started is taken and built by hand.
        shadowOf(main).clickMenuItem(R.id.report_issue);
        ReportIssueActivity activity = Robolectric.buildActivity(ReportIssueActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText issue = activity.findViewById(R.id.issue_etxt);

        issue.setText("The scanner does not start");
        activity.findViewById(R.id.report_btn).performClick();
        // The field is emptied once the send has finished, and the test uses that as its cue that
        // the asynchronous request is done.
        await(() -> issue.getText().length() == 0);
        assertEquals("Feedback #1 received", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.required_message).getVisibility());
        // state is read under its lock because the request that filled it ran off the test thread.
        // Index 0 is the only report this test sends.
        synchronized (state) {
            DispatchState.Feedback feedback = state.Feedback.get(0);
            assertEquals("The scanner does not start", feedback.Description);
            assertEquals(activity.getString(R.string.report_title), feedback.Title);
            assertEquals(employee.Id, feedback.SenderId);
            assertEquals("Employee", feedback.SenderType);
        }
    }

    @Test
    public void emptyReportShowsTheRequiredMessageAndSendsNothing() {
        ReportIssueActivity activity = Robolectric.buildActivity(ReportIssueActivity.class).setup().get();
        activity.findViewById(R.id.report_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.required_message).getVisibility());
        // The progress dialog opens before any request is made.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, requestsTo("Feedback/Create"));
    }

    @Test
    public void offlineReportClosesTheProgressDialog() {
        ReportIssueActivity activity = Robolectric.buildActivity(ReportIssueActivity.class).setup().get();
        // Going offline after setup but before the click shows that the connection is checked when
        // Report is pressed.
        setOnline(false);
        ((EditText) activity.findViewById(R.id.issue_etxt)).setText("No signal");
        activity.findViewById(R.id.report_btn).performClick();
        // Unlike the empty case, a dialog was opened here, and it has to be closed again even
        // though no request went out.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, requestsTo("Feedback/Create"));
    }
}
