/*
 * Tests the scanner's round trip with the deliver screen. scan() and answer() take the intent the
 * caller started, build the real BarcodeScannerActivity from it, feed handleResult a decoded
 * Result, check the RESULT_OK reply and hand that reply back to the caller. Both helpers are
 * static so that other test classes can reuse them.
 */
package qa.isc.ISCDispatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import qa.isc.ISCDispatcher.R;

/** The camera can't deliver frames here: each test hands the scanner a decoded result as ZXingScannerView does. */
public class BarcodeScannerActivityTest extends DeliveryTestCase {

    /** Opens the scanner from the caller's scan button, "scans" the text and hands the reply back. */
    static void scan(Activity caller, String text) {
        caller.findViewById(R.id.scan_btn).performClick();
        answer(caller, text);
    }

    /** Runs the scanner the caller started and hands its reply back. */
    static void answer(Activity caller, String text) {
        // This fails when the caller has started no activity for result. The call also takes that
        // intent off the queue, so a later call sees the next one.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeScannerActivity.class.getName(), request.getComponent().getClassName());
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, request).setup().get();
        // handleResult reads only the text, so the raw bytes and result points are null.
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.CODE_128));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(text, shadowOf(scanner).getResultIntent().getStringExtra("result"));
        // The intent passed here is the one the caller sent, so Robolectric can match it to the
        // caller's request code.
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    }

    @Test
    public void scannedSerialIsDelivered() {
        openDirectly();
        pick(R.id.itemAutoComplete, "rou", "Router");
        await(() -> serials() != null);
        typeIn(R.id.serialAutoComplete, "200");
        await(() -> serials().getCount() == 1);
        // Typing "200" left one suggestion, yet the scanned text must still replace what was
        // typed.
        scan(deliver, "SN-100");
        assertEquals("SN-100", text(R.id.serialAutoComplete));
        deliver.findViewById(R.id.deliver_serial_btn).performClick();
        await(() -> delivered().getCount() == 1);
        assertEquals("Router S/N: SN-100", row(0));
        synchronized (state) {
            // The server's first serial record now carries customer 50, which shows the delivery
            // really reached the server.
            assertEquals(50, state.Serials.get(0).CustomerId);
        }
    }

    @Test
    public void unknownScanIsRefusedAndClearsTheChoice() {
        openDirectly();
        pick(R.id.itemAutoComplete, "rou", "Router");
        await(() -> serials() != null);
        pick(R.id.serialAutoComplete, "200", "SN-200");
        scan(deliver, "XYZ");
        assertEquals(deliver.getString(R.string.serial_number_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.serialAutoComplete));
        deliver.findViewById(R.id.deliver_serial_btn).performClick();
        assertEquals(deliver.getString(R.string.serial_number_required), error(R.id.serialAutoComplete));
        // The server received no dismiss request, so the app itself refused the unknown serial.
        assertEquals(0, requestsTo("Item/DismissSerializedItemStock"));
    }
}
