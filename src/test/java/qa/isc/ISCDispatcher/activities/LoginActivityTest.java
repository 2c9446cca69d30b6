/*
 * Runs the login screen under Robolectric on its own, without the shared dispatcher setup. The
 * tests check the footer year and the required-field errors, and that a filled form stops at the
 * update toast without starting another screen. They also check that an offline login shows a
 * toast with its own view, and that the settings menu item opens the settings screen.
 */
package qa.isc.ISCDispatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import qa.isc.ISCDispatcher.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherShowsTheFormAndKeepsTheUpdateCheck() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(((TextView) activity.findViewById(R.id.copyRights)).getText().toString().contains(year));

        // Pressing login with both boxes empty puts the same required message on both input
        // layouts.
        activity.findViewById(R.id.loginButton).performClick();
        String required = activity.getString(R.string.required_field);
        assertEquals(required, ((TextInputLayout) activity.findViewById(R.id.email_input_layout)).getError());
        assertEquals(required, ((TextInputLayout) activity.findViewById(R.id.password_input_layout)).getError());

        ((EditText) activity.findViewById(R.id.emailText)).setText("field@isc.qa");
        ((EditText) activity.findViewById(R.id.passwordText)).setText("secret1");
        // With both boxes filled the email error clears, but the update toast appears and no
        // screen is started, so the login goes no further than the update check.
        activity.findViewById(R.id.loginButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("download the latest"));
        assertNull(((TextInputLayout) activity.findViewById(R.id.email_input_layout)).getError());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineLoginShowsTheWarningToast() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.emailText)).setText("field@isc.qa");
        ((EditText) activity.findViewById(R.id.passwordText)).setText("secret1");
        // Toasts are reset first, so the toast checked below can only come from this click.
        ShadowToast.reset();
        activity.findViewById(R.id.loginButton).performClick();
        // The offline warning is a toast with its own view, and a non-null view is what tells it
        // apart.
        assertNotNull(ShadowToast.getLatestToast().getView());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsItemOpensSettings() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(activity.getActionBar());
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
