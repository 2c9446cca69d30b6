/*
 * Drives ChangeAppVersionActivity against the local dispatch server. Each test opens the screen
 * and looks a device up by serial number, through the keyboard's Done key, through loss of focus
 * or through a scan. It then checks what the form shows, what a save changes on the server, or
 * what the screen refuses. devices() gives the server three versions and two devices: one with an
 * object number and two allowed versions, and one without an object number. open() sets the screen
 * field that search() and text() read, so open() must run first.
 */
package qa.isc.ISCDispatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import dispatchserver.DispatchState;
import qa.isc.ISCDispatcher.DispatcherTestCase;
import qa.isc.ISCDispatcher.R;

public class ChangeAppVersionActivityTest extends DispatcherTestCase {
    /**
     * Kept as a field so a test can read the device's version after a save.
     */
    private final DispatchState.Device router = new DispatchState.Device();
    private ChangeAppVersionActivity screen;

    @Before
    public void devices() {
        state.ApplicationVersions.add(new DispatchState.ApplicationVersion(1, "1.0"));
        state.ApplicationVersions.add(new DispatchState.ApplicationVersion(2, "1.1"));
        state.ApplicationVersions.add(new DispatchState.ApplicationVersion(3, "2.0"));
        router.ItemId = 11;
        router.SerialNumber = "DEV-1";
        router.ObjectNumber = "OBJ-9";
        router.ApplicationVersionId = 1;
        // Allowing versions 2 and 3 gives the spinner three entries, a prompt row and then the
        // versions, with 2.0 last.
        router.AllowedVersionIds = List.of(2, 3);
        DispatchState.Device meter = new DispatchState.Device();
        meter.ItemId = 12;
        // With no ObjectNumber set, this device's form is expected to hide the object number row.
        meter.SerialNumber = "DEV-2";
        meter.ApplicationVersionId = 2;
        meter.AllowedVersionIds = List.of(1);
        state.Devices.add(router);
        state.Devices.add(meter);
    }

    @Test
    public void menuOpensTheFormAndSavingChangesTheDeviceVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.change_app_version);
        // open() asserts that the menu item started this screen before it builds it.
        open(shadowOf(main).getNextStartedActivity());
        search("DEV-1");
        await(() -> screen.findViewById(R.id.form_layout).getVisibility() == View.VISIBLE);
        assertEquals("1.0", text(R.id.current_app_version));
        assertEquals("OBJ-9", text(R.id.object_number));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.object_number_layout).getVisibility());
        Spinner versions = screen.findViewById(R.id.app_versions_spinner);
        assertEquals(3, versions.getCount());
        assertEquals(screen.getString(R.string.select_version), versions.getItemAtPosition(0).toString());
        assertEquals("2.0", versions.getItemAtPosition(2).toString());
        // Position 2 is 2.0, version id 3. Idling delivers the spinner's selection callback, which
        // is posted rather than run at once, before the save reads the selection.
        versions.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.saveButton).performClick();
        // The screen finishes only after the server has answered the save, and the toast then
        // names the chosen version.
        await(screen::isFinishing);
        assertEquals("Application version changed to 2.0", ShadowToast.getTextOfLatestToast());
        synchronized (state) {
            // The lock is held because the server's threads write the shared state.
            assertEquals(3, router.ApplicationVersionId);
        }
    }

    @Test
    public void leavingTheFieldSearchesAndSavingNeedsAVersion() {
        open(new Intent(context, ChangeAppVersionActivity.class));
        EditText serial = screen.findViewById(R.id.serial_number);
        serial.requestFocus();
        serial.setText("DEV-2");
        // Losing focus is the second way to start the lookup, besides the Done key.
        serial.clearFocus();
        await(() -> screen.findViewById(R.id.form_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.object_number_layout).getVisibility());
        screen.findViewById(R.id.saveButton).performClick();
        // With the prompt row still selected, the save is refused in the app and no change request
        // reaches the server.
        assertEquals(screen.getString(R.string.version_required), ShadowToast.getTextOfLatestToast());
        assertEquals(0, requestsTo("ApplicationVersion/ChangeApplicationVersion"));
    }

    @Test
    public void unknownSerialAndOfflineAreRefused() {
        open(new Intent(context, ChangeAppVersionActivity.class));
        search("NOPE");
        // The server's message for an unknown serial comes back as a toast.
        await(() -> "No device with serial number NOPE".equals(ShadowToast.getTextOfLatestToast()));
        setOnline(false);
        // Offline, the screen refuses before it sends anything, so the request count stays at the
        // one from the first search and the form stays hidden.
        search("DEV-1");
        assertEquals(screen.getString(R.string.connection_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, requestsTo("ApplicationVersion/GetChangeForm"));
        assertEquals(View.GONE, screen.findViewById(R.id.form_layout).getVisibility());
    }

    @Test
    public void scannedSerialIsSearchedOnceTheCameraIsAllowed() {
        open(new Intent(context, ChangeAppVersionActivity.class));
        screen.findViewById(R.id.scan_btn).performClick();
        // The scan button asks for camera permission first instead of opening the scanner.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is both recorded and reported, as the platform would do after its dialog, so
        // the screen goes on to start the scanner.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        BarcodeScannerActivityTest.answer(screen, "DEV-1");
        assertEquals("DEV-1", text(R.id.serial_number));
        // The scanned text fills the field and starts the lookup without the Done key.
        await(() -> "1.0".equals(text(R.id.current_app_version)));
    }

    private void open(Intent intent) {
        assertEquals(ChangeAppVersionActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(ChangeAppVersionActivity.class, intent).setup().get();
    }

    /** Types the serial number and presses the keyboard's Done key. */
    private void search(String serialNumber) {
        EditText serial = screen.findViewById(R.id.serial_number);
        serial.setText(serialNumber);
        // The editor action is called directly, standing in for the keyboard's Done key.
        serial.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
