/*
 * Drives HttpAsyncTaskHelper and MainActivity against the dispatch server. One test checks the
 * headers sent with and without Global.userCookieModel. Two tests point Global.serverAddress at a
 * port that answers 500, or at one where nothing listens, and check the messages the app shows.
 * The last test logs in with a past license date and expects the app to return to LoginActivity.
 */
package qa.isc.ISCDispatcher.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import dispatchserver.DispatchState;
import qa.isc.ISCDispatcher.DispatcherTestCase;
import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.activities.LoginActivity;
import qa.isc.ISCDispatcher.activities.MainActivity;
import qa.isc.ISCDispatcher.enums.HttpRequestType;
import qa.isc.ISCDispatcher.models.JobModel;
import qa.isc.ISCDispatcher.models.ResponseModel;

/** The request rules of HttpAsyncTaskHelper against the dispatch server replacement. */
public class HttpAsyncTaskHelperTest extends DispatcherTestCase {

    private ResponseModel postJobList() throws Exception {
        // Posts {"EmployeeId": id} to Job/GetByEmployee and waits at most 30 seconds for the
        // result, so a hang fails the test rather than blocking it.
        return new HttpAsyncTaskHelper(context, HttpRequestType.HttpPost, new TypeToken<ArrayList<JobModel>>() {
        }, "{\"EmployeeId\":" + employee.Id + "}").execute(Global.serverAddress + "Job/GetByEmployee")
                .get(30, TimeUnit.SECONDS);
    }

    private DispatchState.Request lastRequest() {
        // The server appends to Requests while holding this lock, so the last entry is read under
        // the lock too; with no request yet, the get throws.
        synchronized (state) {
            return state.Requests.get(state.Requests.size() - 1);
        }
    }

    @Test
    public void headersAreSentOnceACookieExists() throws Exception {
        state.addJob(1, "J1", employee.Id, 1, false);
        ResponseModel answer = postJobList();
        assertTrue(answer.isSuccess());
        assertEquals(1, answer.getList().size());
        assertEquals("Basic " + employee.Token, lastRequest().Authorization);
        // The cookie is sent unchanged in the APICookie header.
        assertEquals(Global.userCookieModel, lastRequest().APICookie);

        // Without a cookie the helper sends no Authorization header either, and the server's 401
        // message comes back as the answer's message.
        Global.userCookieModel = null;
        answer = postJobList();
        assertFalse(answer.isSuccess());
        assertEquals("Not authorized: the APICookie header is missing", answer.getMessage());
        assertNull(lastRequest().Authorization);
    }

    @Test
    public void aServerErrorGivesTheServerErrorMessage() throws Exception {
        // Port 0 lets the system pick a free port, and every path answers 500 with an HTML page.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            byte[] page = "<html><body>Internal Server Error</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        broken.start();
        try {
            Global.serverAddress = "http://127.0.0.1:" + broken.getAddress().getPort() + "/";
            ResponseModel answer = postJobList();
            assertFalse(answer.isSuccess());
            // The HTML body is not shown to the user; the helper puts the app's own server error
            // text in the answer.
            assertEquals(context.getString(R.string.server_error_message), answer.getMessage());
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void anUnreachableServerGivesTheTimeoutMessageOnTheList() throws Exception {
        // Opening and then closing a socket on a free port leaves a port where nothing listens, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            Global.serverAddress = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.findViewById(R.id.retryBtn).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.timeout_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredLicenseGoesBackToLogin() {
        // With a license date long past, the job list request is refused with License expired.
        logIn("2000-01-01");
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("License expired", ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen starts with the earlier activities cleared, and the saved login flag is
        // removed.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).contains("isLoggedIn"));
    }
}
