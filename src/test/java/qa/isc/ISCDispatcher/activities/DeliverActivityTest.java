/*
 * Tests the delivery screen that records items handed to a job's customer, using the job, items,
 * serials and stock set up by `DeliveryTestCase`. Serialized items are delivered by picking a
 * serial and the others by typing a quantity. Each delivery adds a row to the delivered list and
 * changes the server's serial owner or stock count. Other tests cover the shortcut when nothing is
 * held, serial and quantity validation, offline fetches, and the rule that a failed fetch for one
 * item must never let an earlier item be delivered. The private helpers at the end find and press
 * the job row, read its status and wait for the stock dialog.
 */
package qa.isc.ISCDispatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dispatchserver.DispatchState;
import qa.isc.ISCDispatcher.R;

public class DeliverActivityTest extends DeliveryTestCase {

    @Test
    public void barcodeRowDeliversSerialAndQuantityThenMovesTheJobOn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The action button of the job at the Barcode status starts the delivery screen for a
        // result; the test builds the screen from the recorded intent.
        ListView jobs = clickBarcodeRow(main);
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        deliver = Robolectric.buildActivity(DeliverActivity.class, started).setup().windowFocusChanged(true).get();

        pick(R.id.itemAutoComplete, "rOU", "Router");
        // Choosing a serialized item shows the serial layout and hides the quantity layout.
        assertEquals(View.VISIBLE, deliver.findViewById(R.id.serialized_layout).getVisibility());
        assertEquals(View.GONE, deliver.findViewById(R.id.non_serialized_layout).getVisibility());
        // The serial suggestions come from the server, so the box has an adapter only once that
        // fetch has been answered.
        await(() -> serials() != null);
        pick(R.id.serialAutoComplete, "200", "SN-200");
        deliver.findViewById(R.id.deliver_serial_btn).performClick();
        await(() -> delivered().getCount() == 1);
        assertEquals("Router S/N: SN-200", row(0));
        // Typing the shared prefix afterwards matches only SN-100, which shows that the delivered
        // serial is no longer offered.
        typeIn(R.id.serialAutoComplete, "SN-");
        await(() -> serials().getCount() == 1);
        assertEquals("SN-100", serials().getItem(0).toString());

        pick(R.id.itemAutoComplete, "CAB", "Cable");
        assertEquals(View.VISIBLE, deliver.findViewById(R.id.non_serialized_layout).getVisibility());
        awaitStock();
        deliverQuantity("3");
        await(() -> delivered().getCount() == 2);
        assertEquals("Cable Quantity: 3", row(1));
        // A successful quantity delivery empties the quantity box.
        assertEquals("", text(R.id.quantity));
        // Serial 2 now belongs to customer 50, serial 1 still has no customer, and the employee's
        // cable stock has fallen from 10 to 7.
        synchronized (state) {
            assertEquals(50, state.Serials.get(1).CustomerId);
            assertEquals(0, state.Serials.get(0).CustomerId);
            assertEquals(7, state.stock(employee.Id, 2).Quantity);
        }

        // Leaving the screen sets RESULT_OK. The test passes that result and its intent to the
        // list itself and runs the looper so the list can react.
        deliver.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(deliver).getResultCode());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(deliver).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog that the list shows for the result moves the job to its next
        // status, 2, which is Delivered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Delivered".equals(rowStatus(jobs)));
        synchronized (state) {
            assertEquals(2, state.history(1, false).get(0).ToStatusId);
        }
    }

    @Test
    public void withoutItemsTheJobMovesOnWithAnEmptyNote() {
        // With no stock and no serials, pressing the Barcode button moves the job on at once. No
        // delivery screen is started, and the step is stored with an empty note.
        state.Stock.clear();
        state.Serials.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView jobs = clickBarcodeRow(main);
        await(() -> "Delivered".equals(rowStatus(jobs)));
        assertNull(shadowOf(main).getNextStartedActivity());
        synchronized (state) {
            assertEquals("", state.history(1, false).get(0).Notes);
        }
    }

    @Test
    public void serialMustBeGivenAndKnown() {
        openDirectly();
        pick(R.id.itemAutoComplete, "rou", "Router");
        await(() -> serials() != null);
        deliver.findViewById(R.id.deliver_serial_btn).performClick();
        assertEquals(deliver.getString(R.string.serial_number_required), error(R.id.serialAutoComplete));
        // An unknown serial is refused with a toast, and after the looper has run no dismissal
        // request has reached the server.
        typeIn(R.id.serialAutoComplete, "SN-999");
        deliver.findViewById(R.id.deliver_serial_btn).performClick();
        assertEquals(deliver.getString(R.string.serial_number_invalid), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requestsTo("Item/DismissSerializedItemStock"));
    }

    @Test
    public void quantityIsRequiredAndBoundedByTheRemainingStock() {
        openDirectly();
        pick(R.id.itemAutoComplete, "cab", "Cable");
        awaitStock();
        deliverQuantity("");
        assertEquals(deliver.getString(R.string.quantity_required), error(R.id.quantity));
        // With 10 cables held, 11 is refused. After 4 are delivered only 6 remain, so 7 is refused
        // and 6 is accepted; that leaves 0 in stock and makes two dismissal requests.
        deliverQuantity("11");
        assertEquals(deliver.getString(R.string.quantity_invalid), error(R.id.quantity));
        deliverQuantity("4");
        await(() -> text(R.id.quantity).isEmpty());
        deliverQuantity("7");
        assertEquals(deliver.getString(R.string.quantity_invalid), error(R.id.quantity));
        deliverQuantity("6");
        await(() -> delivered().getCount() == 2);
        assertEquals(2, requestsTo("Item/DismissNonSerializedItemStock"));
        synchronized (state) {
            assertEquals(0, state.stock(employee.Id, 2).Quantity);
        }
    }

    @Test
    public void offlineSerialFetchMarksTheConnectionLost() {
        openDirectly();
        // Offline, choosing a serialized item shows the connection-lost toast and sends no serial
        // request. Pressing deliver afterwards only clears the item box.
        setOnline(false);
        pick(R.id.itemAutoComplete, "rou", "Router");
        assertEquals(deliver.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());
        deliver.findViewById(R.id.deliver_serial_btn).performClick();
        assertEquals("", text(R.id.itemAutoComplete));
        assertEquals(0, requestsTo("Item/GetSerialNumbersByItemAndEmployee"));
    }

    @Test
    public void afterAFailedFetchForAnotherItemTheEarlierItemIsNotDelivered() {
        // Fuse and Modem are one non-serialized and one serialized item that the employee holds
        // none of; they serve as the targets of fetches that fail while offline.
        state.Items.add(new DispatchState.Item(3, "Fuse", false));
        state.Items.add(new DispatchState.Item(4, "Modem", true));
        openDirectly();
        pick(R.id.itemAutoComplete, "cab", "Cable");
        awaitStock();
        // The Fuse stock fetch fails offline, so the quantity typed next must not be delivered
        // against Cable, the last item whose stock loaded; the item box is cleared instead.
        setOnline(false);
        pick(R.id.itemAutoComplete, "fus", "Fuse");
        setOnline(true);
        deliverQuantity("3");
        assertEquals("", text(R.id.itemAutoComplete));

        pick(R.id.itemAutoComplete, "rou", "Router");
        await(() -> serials() != null);
        // The same rule holds for serials: once the Modem fetch has failed, SN-100 of the earlier
        // Router must not be delivered.
        setOnline(false);
        pick(R.id.itemAutoComplete, "mod", "Modem");
        setOnline(true);
        typeIn(R.id.serialAutoComplete, "SN-100");
        deliver.findViewById(R.id.deliver_serial_btn).performClick();
        // Requests run one after another, so once this fetch is answered any delivery was too.
        pick(R.id.itemAutoComplete, "mod", "Modem");
        awaitStock();
        assertEquals(0, requestsTo("Item/DismissSerializedItemStock") + requestsTo("Item/DismissNonSerializedItemStock"));
    }

    /**
     * A count of 2 is the single job plus the list footer. The button is pressed on a view that
     * the adapter builds for row 0.
     */
    private ListView clickBarcodeRow(MainActivity main) {
        ListView jobs = main.findViewById(R.id.jobs_list);
        await(() -> jobs.getAdapter().getCount() == 2);
        jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.actionBtn).performClick();
        return jobs;
    }

    /**
     * Reads the status that the adapter currently gives row 0 by building that row anew.
     */
    private static String rowStatus(ListView jobs) {
        return ((TextView) jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.status)).getText().toString();
    }

    private void deliverQuantity(String quantity) {
        typeIn(R.id.quantity, quantity);
        deliver.findViewById(R.id.deliver_non_serial_btn).performClick();
    }

    /** The progress dialog closes when the stock answer has been handled. */
    private static void awaitStock() {
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
