package qa.isc.ISCDispatcher.activities;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import dispatchserver.DispatchState;
import qa.isc.ISCDispatcher.DispatcherTestCase;
import qa.isc.ISCDispatcher.R;

public class MainActivityTest extends DispatcherTestCase {

    @Test
    public void firstPageShowsTheEmployeesJobs() {
        state.Statuses.add(new DispatchState.Status(1, "New", "#1976D2", 1, "", 2));
        state.Statuses.add(new DispatchState.Status(2, "Closed", "#9E9E9E", 2, "Close", 0));
        state.addJob(1, "J1", employee.Id, 1, false).addProperty("JobTypeName", "Repair");
        state.addJob(2, "J2", employee.Id, 2, false).addProperty("JobTypeName", "Install");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.jobs_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(1, requestsTo("Account/RegisterDispatcherFirebaseDeviceToken"));
    }
}
