/*
 * Tests the screen that edits a host and port kept in a JSON config file on external storage. The
 * update helper opens the address dialog, reads the address it shows, enters a new host:port and
 * confirms. Each test then checks the file, the toast and the service broadcasts. The cases are an
 * update reached from the login menu, a missing file that an update creates, and addresses that
 * are refused for not having exactly one colon.
 */
package qa.isc.ISCDispatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import qa.isc.ISCDispatcher.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Host and port are kept under two keys, both as strings; the dialog shows them joined as
     * host:port.
     */
    private static final String CONFIG = "{\"IPAddress\":\"tracker.example\",\"Port\":\"7070\"}";
    /**
     * The fixed location the screen reads and writes, inside Robolectric's external storage for
     * this test.
     */
    private final File config = new File(Environment.getExternalStorageDirectory(), "Tracking Service/config.txt");

    private SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void writeConfig() throws Exception {
        // The folder may not exist yet in fresh test storage.
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), CONFIG);
    }

    /** Opens the dialog and returns the address it shows; when given, types the new one and presses Update. */
    private String update(SettingsActivity activity, String address) {
        activity.findViewById(R.id.update_ip_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = dialog.findViewById(R.id.ip_address);
        String shown = field.getText().toString();
        field.setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so it has finished before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    private List<String> serviceBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).filter(a -> a.startsWith("service.intent.action")).collect(Collectors.toList());
    }

    @Test
    public void updateFromTheLoginMenuRewritesTheConfigAndRestartsTheService() throws Exception {
        writeConfig();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.settings);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        assertEquals("tracker.example:7070", update(activity, "tracker.example:9090"));
        // Only the port changes: 9090 replaces 7070, and the host and key order stay as written.
        assertEquals(CONFIG.replace("7070", "9090"), Files.readString(config.toPath()));
        assertEquals(activity.getString(R.string.update_success_message), ShadowToast.getTextOfLatestToast());
        // The stop broadcast has to come before the start broadcast.
        assertEquals(List.of("service.intent.action.STOPSERVICE", "service.intent.action.STARTSERVICE"), serviceBroadcasts());
    }

    @Test
    public void missingConfigIsReportedAndCreatedByAnUpdate() throws Exception {
        SettingsActivity activity = start();
        activity.findViewById(R.id.update_ip_btn).performClick();
        assertEquals(activity.getString(R.string.file_not_found_message), ShadowToast.getTextOfLatestToast());
        // The dialog opens even without the file. It is closed here so that update reopens it, now
        // showing an empty address.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertEquals("", update(activity, "tracker.example:7070"));
        // The new file equals CONFIG exactly, so "tracker.example:7070" was split at the colon
        // into the IPAddress and Port keys.
        assertEquals(CONFIG, Files.readString(config.toPath()));
        assertEquals(activity.getString(R.string.update_success_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressWithoutExactlyOneColonIsRefused() throws Exception {
        writeConfig();
        SettingsActivity activity = start();
        for (String address : new String[]{"", "tracker.example", "tracker.example:70:70"}) {
            // Cleared on every round; otherwise the previous round's fail toast alone would pass
            // the check.
            ShadowToast.reset();
            update(activity, address);
            assertEquals(activity.getString(R.string.update_fail_message), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(CONFIG, Files.readString(config.toPath()));
        // Refused addresses leave the file untouched and send no service broadcasts.
        assertEquals(List.of(), serviceBroadcasts());
    }
}
