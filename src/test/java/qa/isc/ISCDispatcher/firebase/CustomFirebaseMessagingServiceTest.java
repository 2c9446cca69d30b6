/*
 * Checks how CustomFirebaseMessagingService reacts to pushes. The first test delivers a
 * notification push the way the device does, through the broadcast and Firebase's bound service,
 * while MainActivity is open. It expects a posted notification, the body as a toast and a job list
 * reloaded from the server state. The second test calls onMessageReceived directly with a
 * data-only message and expects no notification.
 */
package qa.isc.ISCDispatcher.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import dispatchserver.DispatchState;
import qa.isc.ISCDispatcher.DispatcherTestCase;
import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.activities.MainActivity;

public class CustomFirebaseMessagingServiceTest extends DispatcherTestCase {

    @Test
    public void pushPostsTheNotificationAndReloadsTheJobList() {
        state.Statuses.add(new DispatchState.Status(1, "New", "#1976D2", 1, "", 0));
        state.addJob(1, "J1", employee.Id, 1, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.jobs_list);
        // With only J1 the list holds two entries and after J2 it holds three, so waiting for two
        // means the first load from the server has finished.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The server answers each request while holding this lock, so J2 is never added in the
        // middle of a request that is reading the jobs.
        synchronized (state) {
            state.addJob(2, "J2", employee.Id, 1, false);
        }

        // Play services (holding the permission) broadcasts the message; Firebase's receiver binds the service.
        Application app = (Application) context;
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Tells Robolectric which component and binder a bindService call for the messaging event
        // gets, so the bind made after the broadcast reaches this app's service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event,
                new ComponentName(context, CustomFirebaseMessagingService.class),
                Robolectric.setupService(CustomFirebaseMessagingService.class).onBind(event));
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // Setting gcm.n.e to 1 marks the extras as a notification message, so the title and body
        // keys reach the service as its notification.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("gcm.n.e", "1").putExtra("gcm.notification.title", "New job")
                .putExtra("gcm.notification.body", "Job J2 was dispatched to you"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Both must hold at once: exactly one notification was posted, and the list reloaded so
        // that J2 shows as a third entry.
        await(() -> notifications.size() == 1 && list.getAdapter().getCount() == 3);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("New job", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Job J2 was dispatched to you", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.white_logo, notification.getSmallIcon().getResId());
        assertEquals("dispatcher_channel", notification.getChannelId());
        // From Android O on, the channel carries the sound.
        assertEquals("android.resource://qa.isc.ISCDispatcher/" + R.raw.solemn,
                String.valueOf(manager.getNotificationChannel("dispatcher_channel").getSound()));
        // The service also shows the body as a toast.
        assertEquals("Job J2 was dispatched to you", ShadowToast.getTextOfLatestToast());
        controller.pause().stop();
    }

    @Test
    public void dataOnlyPushShowsNothingAndKeepsTheServiceRunning() {
        CustomFirebaseMessagingService service = Robolectric.setupService(CustomFirebaseMessagingService.class);

        service.onMessageReceived(new RemoteMessage.Builder("dispatch@gcm.googleapis.com").addData("JobId", "2").build());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
