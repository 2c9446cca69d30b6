package qa.isc.ISCDispatcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;


import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import dispatchserver.DispatchServer;
import dispatchserver.DispatchState;
import qa.isc.ISCDispatcher.activities.BaseActivity;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.models.DispatchingDeviceModel;

/**
 * Starts the dispatch server replacement on 127.0.0.1 and points Global.serverAddress at it, then
 * sets what a login would have set (login itself never completes: the app's update check stays).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DispatcherTestCase {
    protected DispatchState state = new DispatchState();
    protected DispatchServer server;
    protected DispatchState.Employee employee = new DispatchState.Employee(7, 70, 3, "field@isc.qa", "secret1", "token-7");
    protected Context context;
    private NetworkInfo onlineNetwork;

    @Before
    public void startServerAndLogIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        state.Employees.add(employee);
        server = new DispatchServer(state).start();
        Global.serverAddress = server.getBaseUrl();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "qa.isc.ISCDispatcher.firebaseinitprovider");
        onlineNetwork = connectivity().getActiveNetworkInfo();
        logIn(null);
    }

    @After
    public void stopServer() {
        // A request still running would deliver its result into the next test's activity.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> requests.getActiveCount() == 0);
        server.stop();
    }

    /** The state that login sets: device model, cookie, photo counts and the stored user settings. */
    protected void logIn(String licenseExpiredDate) {
        DispatchingDeviceModel device = new DispatchingDeviceModel();
        device.setUserId(employee.UserId);
        device.setEmployeeId(employee.Id);
        device.setCompanyId(employee.CompanyId);
        device.setEmail(employee.Email);
        device.setFirstName("Field");
        device.setLastName("Employee");
        device.setKey("key-" + employee.Id);
        device.setToken(employee.Token);
        device.setLicenseExpiredDate(licenseExpiredDate);
        Global.deviceModel = device;
        Helper.getToken(context);
        Global.minPhotosCount = 2;
        Global.maxPhotosCount = 3;
        Global.capturingCount = 0;
        Global.completedUploadCount = 0;
        Global.totalRecords = 0;
        Global.imageAdapter = null;
        BaseActivity.mNotifyManager = null;
        context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("isLoggedIn", true).putInt("employeeId", employee.Id)
                .putString("userName", employee.Email).putString("password", employee.Password).commit();
    }

    protected void setOnline(boolean online) {
        shadowOf(connectivity()).setActiveNetworkInfo(online ? onlineNetwork : null);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Runs the main looper until the condition holds: requests run on real threads, their results on the main looper. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Number of requests the server received on a path such as "Job/GetByEmployee". */
    protected int requestsTo(String path) {
        synchronized (state) {
            return (int) state.Requests.stream().filter(r -> r.Path.equalsIgnoreCase("/" + path)).count();
        }
    }
}
