/*
 * Shared setup and helpers for the delivery screen tests. The `@Before` method fills the shared
 * server state, and `openDirectly` starts the screen with a job and item list built from that
 * state. Alternatively a test starts the screen itself from the job list. Either way the screen is
 * kept in `deliver`, which every other helper reads its views from, so it must be set before they
 * are used. The helpers type into and pick from the auto-complete boxes, and read texts, errors,
 * serial suggestions and delivered rows.
 */
package qa.isc.ISCDispatcher.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import dispatchserver.DispatchState;
import qa.isc.ISCDispatcher.DispatcherTestCase;
import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.models.ItemModel;
import qa.isc.ISCDispatcher.models.JobModel;

/** A job of customer 50 at a "Barcode" status, and an employee holding two serials and ten cables. */
public abstract class DeliveryTestCase extends DispatcherTestCase {
    /**
     * Set by `openDirectly` or by a test that starts the screen from the job list.
     */
    DeliverActivity deliver;

    @Before
    public void stock() {
        // Status 1 has the Barcode action and leads to status 2; status 2 has 0 as its next
        // status.
        state.Statuses.add(new DispatchState.Status(1, "Delivering", "#1976D2", 3, "Barcode", 2));
        state.Statuses.add(new DispatchState.Status(2, "Delivered", "#388E3C", 4, "Close", 0));
        // The job carries CustomerId 50, the customer that delivered serials are assigned to.
        state.addJob(1, "J1", employee.Id, 1, false).addProperty("CustomerId", 50);
        state.Items.add(new DispatchState.Item(1, "Router", true));
        state.Items.add(new DispatchState.Item(2, "Cable", false));
        // Both serials belong to item 1 and are held by the test employee, who also holds 10 of
        // item 2.
        state.Serials.add(new DispatchState.Serial(1, 1, "SN-100", employee.Id));
        state.Serials.add(new DispatchState.Serial(2, 1, "SN-200", employee.Id));
        state.Stock.add(new DispatchState.Stock(employee.Id, 2, 10));
    }

    /** Starts the screen as the Barcode row does, with the job and the items the server holds. */
    void openDirectly() {
        // The job is built from JSON holding only its id and customer id.
        JobModel job = JobModel.fromJson("{\"Object\": {\"Id\": 1, \"CustomerId\": 50}}");
        ArrayList<ItemModel> items = new ArrayList<>();
        // Each server item is copied into an `ItemModel`, so the screen receives the same items,
        // ids and serialized flags that the server holds.
        for (DispatchState.Item i : state.Items) {
            ItemModel item = new ItemModel();
            item.setId(i.Id);
            item.setName(i.Name);
            item.setIsSerialized(i.IsSerialized);
            items.add(item);
        }
        Intent intent = new Intent(context, DeliverActivity.class)
                .putExtra("currentJob", job).putParcelableArrayListExtra("itemList", items);
        deliver = Robolectric.buildActivity(DeliverActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    void typeIn(int id, String text) {
        TextView box = deliver.findViewById(id);
        box.requestFocus();
        box.setText(text);
    }

    /**
     * Types part of a name, waits for the one suggestion and picks it. Robolectric leaves the
     * window GONE, so the framework does not open the dropdown itself: the test opens it.
     */
    void pick(int id, String typed, String expected) {
        AutoCompleteTextView box = deliver.findViewById(id);
        typeIn(id, typed);
        // Android filters suggestions asynchronously, so the test waits until exactly one match
        // equal to the expected name is listed before it opens the dropdown.
        await(() -> box.getAdapter().getCount() == 1 && expected.equals(box.getAdapter().getItem(0).toString()));
        box.showDropDown();
        await(box::isPopupShowing);
        box.setListSelection(0);
        // `performCompletion` commits the selected row of the open dropdown as if it had been
        // tapped, and the assertion checks that the box now shows the chosen name.
        box.performCompletion();
        assertEquals(expected, box.getText().toString());
    }

    String text(int id) {
        return ((TextView) deliver.findViewById(id)).getText().toString();
    }

    String error(int id) {
        CharSequence error = ((TextView) deliver.findViewById(id)).getError();
        // Gives null instead of the text "null" when the box has no error.
        return error == null ? null : error.toString();
    }

    ListAdapter serials() {
        return ((AutoCompleteTextView) deliver.findViewById(R.id.serialAutoComplete)).getAdapter();
    }

    ListView delivered() {
        ListView list = deliver.findViewById(R.id.delivered_listview);
        // Before the first delivery the list has no adapter; an empty ListView is returned then,
        // so waits on `getCount` read 0 instead of failing.
        return list.getAdapter() == null ? new ListView(deliver) : list;
    }

    String row(int position) {
        // Joins name, a space, type and value. A type text of "S/N: " and a value of SN-200 give
        // "Router S/N: SN-200".
        View v = delivered().getAdapter().getView(position, null, delivered());
        return ((TextView) v.findViewById(R.id.name)).getText() + " "
                + ((TextView) v.findViewById(R.id.type)).getText() + ((TextView) v.findViewById(R.id.value)).getText();
    }
}
