/*
 * Shows an incoming Firebase push in the status bar and then asks the app to refresh.
 * onMessageReceived acts only on messages that carry a notification payload and passes them to
 * sendNotification. That method builds a notification with a bundled custom sound that opens
 * LoginActivity when tapped. It posts the notification and then sends the body text as a
 * RefreshListEvent over EventBus.
 */
package qa.isc.ISCDispatcher.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.activities.LoginActivity;
import qa.isc.ISCDispatcher.events.RefreshListEvent;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    public CustomFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with only a data payload gets just this log line and nothing else.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage);
        }
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        // CLEAR_TOP closes any activities above an existing LoginActivity instead of stacking
        // another copy.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Builds an android.resource URI that points at the raw "solemn" sound bundled in this
        // package.
        Uri defaultSoundUri = Uri.parse
                (ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + getPackageName() + "/" + R.raw.solemn);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.white_logo)
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8.0 the sound and importance come from the channel, not the builder, so the
        // same URI is set on the channel. Recreating an existing channel does not change its
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "dispatcher_channel";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Dispatcher Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(defaultSoundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channelId);
        }

        // The fixed ID 0 makes each new push replace the previous notification rather than add
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        // Posted after the notification is shown, so subscribers reload their list; the body text
        // travels as the event message.
        EventBus.getDefault().post(new RefreshListEvent(remoteMessage.getNotification().getBody()));
    }
}
