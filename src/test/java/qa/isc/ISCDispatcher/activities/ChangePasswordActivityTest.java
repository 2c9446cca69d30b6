/*
 * Tests the password change screen under Robolectric. `submit` fills the three password boxes and
 * presses save, `assertError` compares a box's error with a string resource, and `storedPassword`
 * reads the saved password back from the UserSettings preferences. The first test opens the screen
 * from the job list menu and checks that a valid change reaches the preferences, the shared server
 * state and a toast. The second test breaks each validation rule in turn, then sends a wrong
 * current password and checks that nothing changes. Reads of the shared employee record are made
 * while holding the state lock.
 */
package qa.isc.ISCDispatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import qa.isc.ISCDispatcher.DispatcherTestCase;
import qa.isc.ISCDispatcher.R;

public class ChangePasswordActivityTest extends DispatcherTestCase {

    /**
     * Old errors are cleared first, so an error read afterwards can only come from this submission
     * and not from a box that failed on an earlier one. The callers read errors right after the
     * click without waiting, which means validation has run by the time `performClick` returns.
     */
    private void submit(ChangePasswordActivity activity, String current, String newPassword, String confirm) {
        for (int id : new int[]{R.id.currentPasswordText, R.id.newPasswordText, R.id.confirmPasswordText}) {
            ((EditText) activity.findViewById(id)).setError(null);
        }
        ((EditText) activity.findViewById(R.id.currentPasswordText)).setText(current);
        ((EditText) activity.findViewById(R.id.newPasswordText)).setText(newPassword);
        ((EditText) activity.findViewById(R.id.confirmPasswordText)).setText(confirm);
        activity.findViewById(R.id.saveButton).performClick();
    }

    private void assertError(ChangePasswordActivity activity, int field, int message) {
        // `String.valueOf` turns a missing error into the text "null", so a box without an error
        // fails the comparison with a readable message instead of a null pointer.
        assertEquals(activity.getString(message), String.valueOf(((EditText) activity.findViewById(field)).getError()));
    }

    private String storedPassword() {
        // Gives null when no password has been stored under the key.
        return context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("password", null);
    }

    @Test
    public void changeFromTheJobListMenuStoresTheNewPassword() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the menu item only records the intent that would start the screen; the test
        // builds the activity from that intent so it runs as if launched from the list.
        shadowOf(main).clickMenuItem(R.id.change_password);
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        submit(activity, "secret1", "secret22", "secret22");
        // Saving goes through the server, so the test waits for the screen to finish before it
        // reads the toast and the stored values.
        await(activity::isFinishing);
        assertEquals("Password changed for field@isc.qa", ShadowToast.getTextOfLatestToast());
        assertEquals("secret22", storedPassword());
        // The employee record lives in the shared server state, so it is read under that state's
        // lock.
        synchronized (state) {
            assertEquals("secret22", employee.Password);
        }
    }

    @Test
    public void invalidFieldsSendNothingAndAWrongCurrentPasswordIsRefused() {
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Each submission breaks one rule: empty current password, empty new password, a new
        // password made only of symbols, one of five characters, an empty confirmation, and a
        // confirmation that differs. The message on the named box shows which check fired.
        submit(activity, "", "secret22", "secret22");
        assertError(activity, R.id.currentPasswordText, R.string.required_validation_message);
        submit(activity, "secret1", "", "");
        assertError(activity, R.id.newPasswordText, R.string.required_validation_message);
        submit(activity, "secret1", "+-*/!?", "+-*/!?");
        assertError(activity, R.id.newPasswordText, R.string.atLeast_one_validation_message);
        submit(activity, "secret1", "abc12", "abc12");
        assertError(activity, R.id.newPasswordText, R.string.length_validation_message);
        submit(activity, "secret1", "secret22", "");
        assertError(activity, R.id.confirmPasswordText, R.string.required_validation_message);
        submit(activity, "secret1", "secret22", "secret23");
        assertError(activity, R.id.confirmPasswordText, R.string.confirm_password_error_message);

        // Requests run one after another, so only this one reaching the server proves none went before.
        submit(activity, "wrong1", "secret22", "secret22");
        await(() -> "The current password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, requestsTo("Account/ChangePassword"));
        // A refused change keeps the screen open and leaves both the stored password and the
        // server's record at the old value.
        assertFalse(activity.isFinishing());
        assertEquals("secret1", storedPassword());
        synchronized (state) {
            assertEquals("secret1", employee.Password);
        }
    }
}
