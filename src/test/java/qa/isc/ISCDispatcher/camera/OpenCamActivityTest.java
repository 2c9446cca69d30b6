/*
 * Tests the camera screen that collects a job's photos. The cases are the whole path from the job
 * list through uploads and the photo list to the status change, scaling and EXIF turning of
 * photos, cancelling before enough photos, upload failures before the list opens, and recreation
 * while the camera is open. Results between separately built activities are passed by hand, and
 * the server's state shows what arrived. Global.capturingCount and BaseActivity's upload arrays
 * are static, so tests read them directly.
 */
package qa.isc.ISCDispatcher.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import dispatchserver.DispatchState;
import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.activities.BaseActivity;
import qa.isc.ISCDispatcher.activities.MainActivity;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.models.JobModel;

public class OpenCamActivityTest extends CameraTestCase {

    @Test
    public void photosAreUploadedListedAndMoveTheJobOn() throws Exception {
        // The action "Camera" on status 1 makes the row's button open this screen; status 2,
        // "Done", is where the job ends.
        state.Statuses.add(new DispatchState.Status(1, "Photos", "#1976D2", 1, "Camera", 2));
        state.Statuses.add(new DispatchState.Status(2, "Done", "#9E9E9E", 2, "", 0));
        state.addJob(5, "J5", employee.Id, 1, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView jobs = main.findViewById(R.id.jobs_list);
        await(() -> jobs.getAdapter() != null && jobs.getAdapter().getCount() == 2);
        row(jobs, 0).findViewById(R.id.actionBtn).performClick();
        Intent camRequest = shadowOf(main).getNextStartedActivity();
        OpenCamActivity cam = Robolectric.buildActivity(OpenCamActivity.class, camRequest).setup().get();
        takePhoto(cam, 1800, 2400, 1);
        takePhoto(cam, 1800, 2400, 1);

        Intent listRequest = shadowOf(cam).getNextStartedActivity();
        DisplayImagesActivity display = Robolectric.buildActivity(DisplayImagesActivity.class, listRequest).setup().get();
        ListView rows = display.findViewById(R.id.listView1);
        await(() -> rowStatus(rows, 0).equals("Upload complete") && rowStatus(rows, 1).equals("Upload complete"));
        File first = picture("ResizedPictures", "J5_1_1.jpg");
        // The label is the file name plus its size in whole kilobytes. Integer division truncates,
        // so 2047 bytes shows as 1 KB.
        assertEquals("J5_1_1.jpg\n (" + first.length() / 1024 + " KB.)",
                ((TextView) row(rows, 0).findViewById(R.id.imageName)).getText().toString());
        assertNotNull(((ImageView) row(rows, 1).findViewById(R.id.image)).getDrawable());
        // The notification is looked up by id 5, the same number as the job's Id.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        assertEquals("Uploading complete", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With every row uploaded, finish asks nothing and deletes the job's pictures at once.
        display.findViewById(R.id.finish_btn).performClick();
        assertFalse(first.exists() || picture("OriginalSizePictures", "J5_1_2.jpg").exists());
        assertEquals(0, Global.capturingCount);
        shadowOf(cam).receiveResult(listRequest, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
        assertTrue(shadowOf(cam).getResultIntent().getBooleanExtra("isCompleted", false));
        shadowOf(main).receiveResult(camRequest, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling shows the list's confirmation dialog; accepting it moves the job to "Done".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> rowStatus(jobs, 0).equals("Done"));
        synchronized (state) {
            assertEquals(2, state.Attachments.size());
            for (DispatchState.Attachment attachment : state.Attachments) {
                assertEquals(5, attachment.JobId);
                assertFalse(attachment.IsGeneralJob);
            }
        }
    }

    @Test
    public void photoIsScaledWithinTheLimitAndTurnedByExif() throws Exception {
        state.addJob(6, "G6", employee.Id, 1, true);
        JobModel job = new Gson().fromJson("{Id: 6, UniqueNumber: 'G6', JobStatusId: 1, IsGeneralJob: true}", JobModel.class);
        OpenCamActivity cam = Robolectric.buildActivity(OpenCamActivity.class,
                new Intent(context, OpenCamActivity.class).putExtra("selectedJob", job)).setup().get();
        // EXIF 6 asks for a quarter turn clockwise and EXIF 8 for one anticlockwise.
        takePhoto(cam, 2000, 1000, 6);
        takePhoto(cam, 400, 300, 8);
        await(() -> { synchronized (state) { return state.Attachments.size() == 2; } });

        Bitmap turnedRight = decode(picture("ResizedPictures", "G6_1_1.jpg"));
        // Turned, the first photo is 1000x2000; it is then scaled down, keeping its 1:2 shape, to
        // 756x1512.
        assertEquals(756, turnedRight.getWidth());
        assertEquals(1512, turnedRight.getHeight());
        // The clockwise turn moves the red left half to the top, so the top middle (x 378 of 756)
        // is red.
        assertEquals(Color.RED, nearest(turnedRight.getPixel(378, 10)));
        Bitmap turnedLeft = decode(picture("ResizedPictures", "G6_1_2.jpg"));
        // The second photo is turned but not scaled: 400x300 becomes 300x400.
        assertEquals(300, turnedLeft.getWidth());
        assertEquals(400, turnedLeft.getHeight());
        // Turned anticlockwise, the red half goes to the bottom, so the top middle (x 150 of 300)
        // is blue.
        assertEquals(Color.BLUE, nearest(turnedLeft.getPixel(150, 10)));
        synchronized (state) {
            DispatchState.Attachment attachment = state.Attachments.get(0);
            assertEquals(6, attachment.JobId);
            assertTrue(attachment.IsGeneralJob);
            byte[] png = Base64.decode(attachment.Data, Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
            assertEquals("image/png", bounds.outMimeType);
            // Only the bounds are decoded: the upload is a PNG with the same 756 width as the
            // resized file.
            assertEquals(756, bounds.outWidth);
        }
    }

    @Test
    public void cancellingTheCameraBeforeTheMinimumAsksToAbandon() throws Exception {
        state.addJob(7, "J7", employee.Id, 1, false);
        JobModel job = new Gson().fromJson("{Id: 7, UniqueNumber: 'J7', JobStatusId: 1}", JobModel.class);
        OpenCamActivity cam = Robolectric.buildActivity(OpenCamActivity.class,
                new Intent(context, OpenCamActivity.class).putExtra("selectedJob", job)).setup().get();
        // One photo does not open the list, so cancelling the next capture asks whether to abandon
        // the job.
        takePhoto(cam, 400, 300, 1);
        Intent capture = shadowOf(cam).getNextStartedActivityForResult().intent;
        shadowOf(cam).receiveResult(capture, Activity.RESULT_CANCELED, null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.cancel_process), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining keeps the process going, so a new capture request was started.
        capture = shadowOf(cam).getNextStartedActivityForResult().intent;
        shadowOf(cam).receiveResult(capture, Activity.RESULT_CANCELED, null);
        // The one photo already kept is still counted.
        assertEquals(1, Global.capturingCount);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cam.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        assertEquals(0, Global.capturingCount);
    }

    @Test
    public void uploadFailuresBeforeTheListOpensAreShownAndMarkedFailed() throws Exception {
        // Job 9 is not on the server, whose 404 is no status the upload reads.
        JobModel job = new Gson().fromJson("{Id: 9, UniqueNumber: 'J9', JobStatusId: 1}", JobModel.class);
        OpenCamActivity cam = Robolectric.buildActivity(OpenCamActivity.class,
                new Intent(context, OpenCamActivity.class).putExtra("selectedJob", job)).setup().get();
        takePhoto(cam, 400, 300, 1);
        // The first upload gets the server's 404 and shows the generic server error.
        await(() -> context.getString(R.string.server_error_message).equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        // With the server stopped, the second upload times out instead.
        takePhoto(cam, 400, 300, 1);
        await(() -> "Your socket connection timed out".equals(ShadowToast.getTextOfLatestToast()));
        // Both photo numbers end up in the static list of uploads that did not complete.
        assertEquals(Arrays.asList(1, 2), BaseActivity.uncompletedUploadArray);
    }

    @Test
    public void recreatedWhileTheCameraIsOpenItCountsOnWithoutASecondCamera() throws Exception {
        state.addJob(7, "J7", employee.Id, 1, false);
        JobModel job = new Gson().fromJson("{Id: 7, UniqueNumber: 'J7', JobStatusId: 1}", JobModel.class);
        ActivityController<OpenCamActivity> cam = Robolectric.buildActivity(OpenCamActivity.class,
                new Intent(context, OpenCamActivity.class).putExtra("selectedJob", job)).setup();
        takePhoto(cam.get(), 400, 300, 1);
        await(() -> BaseActivity.completedUploadArray.contains(1));
        // This capture stays pending across the recreation; the photo is later returned through it
        // to the new instance.
        Intent capture = shadowOf(cam.get()).getNextStartedActivityForResult().intent;
        Bundle saved = new Bundle();
        cam.saveInstanceState(saved).pause().stop().destroy();
        OpenCamActivity again = Robolectric.buildActivity(OpenCamActivity.class, cam.getIntent()).setup(saved).get();
        // The restored screen knows a capture is pending and does not start a second camera.
        assertNull(shadowOf(again).getNextStartedActivityForResult());

        long first = picture("ResizedPictures", "J7_1_1.jpg").length();
        takePhoto(capture, again, 200, 100, 1);
        // The first picture is untouched and the returned photo becomes number 2, so the count
        // survived through the saved state.
        assertEquals(first, picture("ResizedPictures", "J7_1_1.jpg").length());
        assertTrue(picture("ResizedPictures", "J7_1_2.jpg").exists());
        Intent list = shadowOf(again).getNextStartedActivity();
        assertTrue(list.getIntegerArrayListExtra("completedUploadArray").contains(1));
    }

    /** The colour a JPEG pixel stands for: red or blue. */
    private static int nearest(int pixel) {
        // JPEG compression shifts colours, so the stronger of red and blue is taken instead of an
        // exact match.
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }
}
