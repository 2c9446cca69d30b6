/*
 * Tests the photo list that the camera screen opens for job J8: re-uploading photos that failed
 * offline, keeping that upload when the list is recreated, and taking more photos from the list.
 * Each test starts from the camera screen built in openCamera, takes photos with takePhoto, and
 * builds the list from the intent the camera screen started. Uploads are asynchronous, so tests
 * wait on row text or on the server's attachment count.
 */
package qa.isc.ISCDispatcher.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.models.JobModel;

public class DisplayImagesActivityTest extends CameraTestCase {
    /**
     * Kept as a controller so that later intents reach the same camera instance.
     */
    private ActivityController<OpenCamActivity> cam;

    @Before
    public void openCamera() {
        state.addJob(8, "J8", employee.Id, 1, false);
        // The job handed to the camera matches the one seeded on the server: id 8, status 1.
        JobModel job = new Gson().fromJson("{Id: 8, UniqueNumber: 'J8', JobStatusId: 1}", JobModel.class);
        cam = Robolectric.buildActivity(OpenCamActivity.class, new Intent(context, OpenCamActivity.class).putExtra("selectedJob", job)).setup();
    }

    private int attachments() {
        synchronized (state) {
            return state.Attachments.size();
        }
    }

    @Test
    public void offlinePhotoFailsAndIsUploadedAgainOnline() throws Exception {
        setOnline(false);
        takePhoto(cam.get(), 400, 300, 1);
        takePhoto(cam.get(), 400, 300, 1);
        // The second photo makes the camera screen open the list.
        Intent listRequest = shadowOf(cam.get()).getNextStartedActivity();
        DisplayImagesActivity display = Robolectric.buildActivity(DisplayImagesActivity.class, listRequest).setup().get();
        ListView rows = display.findViewById(R.id.listView1);
        assertEquals("Upload failed", rowStatus(rows, 0));
        assertEquals("Upload failed", rowStatus(rows, 1));

        setOnline(true);
        View reupload = row(rows, 1).findViewById(R.id.reUploadBtn);
        assertEquals(View.VISIBLE, reupload.getVisibility());
        reupload.performClick();
        await(() -> rowStatus(rows, 1).equals("Upload complete"));
        assertEquals("Upload failed", rowStatus(rows, 0));
        // Row 0 is still failed, and only the re-uploaded photo reached the server.
        assertEquals(1, attachments());

        display.findViewById(R.id.finish_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // A failed row remains, so finishing asks for confirmation first.
        assertEquals(context.getString(R.string.cancel_process), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(display.isFinishing());
        // Confirming deletes the resized and original pictures and resets the shared capture
        // count.
        assertFalse(picture("ResizedPictures", "J8_1_2.jpg").exists() || picture("OriginalSizePictures", "J8_1_1.jpg").exists());
        assertEquals(0, Global.capturingCount);
        shadowOf(cam.get()).receiveResult(listRequest, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
        Intent result = shadowOf(cam.get()).getResultIntent();
        assertTrue(result.hasExtra("isCompleted"));
        // Abandoning with a failed row makes the camera screen pass on an isCompleted that is
        // present and false.
        assertFalse(result.getBooleanExtra("isCompleted", true));
    }

    @Test
    public void recreatedListKeepsTheUploadsDoneSinceItsLaunch() throws Exception {
        setOnline(false);
        takePhoto(cam.get(), 400, 300, 1);
        takePhoto(cam.get(), 400, 300, 1);
        Intent listRequest = shadowOf(cam.get()).getNextStartedActivity();
        // The launch intent goes through a parcel, so the activity cannot change lists the test
        // still holds.
        ActivityController<DisplayImagesActivity> list = Robolectric.buildActivity(DisplayImagesActivity.class, parcelled(listRequest)).setup();
        setOnline(true);
        ListView rows = list.get().findViewById(R.id.listView1);
        row(rows, 1).findViewById(R.id.reUploadBtn).performClick();
        await(() -> rowStatus(rows, 1).equals("Upload complete"));

        Bundle saved = new Bundle();
        // Saving state and then destroying the activity mimics a recreation. The new instance gets
        // its own parcelled copy of the same launch intent.
        list.saveInstanceState(saved).pause().stop().destroy();
        DisplayImagesActivity again = Robolectric.buildActivity(DisplayImagesActivity.class, parcelled(listRequest)).setup(saved).get();
        // The re-upload happened after launch, so the launch intent alone would not show row 1 as
        // complete.
        assertEquals("Upload complete", rowStatus(again.findViewById(R.id.listView1), 1));
        assertEquals("Upload failed", rowStatus(again.findViewById(R.id.listView1), 0));
    }

    /** The system delivers and keeps a launch intent as a parcel: the activity gets copies of its lists. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel is rewound before reading, so the intent is rebuilt from what was just
        // written.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void takePhotoReturnsToTheCameraUpToTheMaximum() throws Exception {
        takePhoto(cam.get(), 400, 300, 1);
        takePhoto(cam.get(), 400, 300, 1);
        ActivityController<DisplayImagesActivity> list = Robolectric.buildActivity(DisplayImagesActivity.class,
                shadowOf(cam.get()).getNextStartedActivity()).setup();
        await(() -> attachments() == 2);

        list.get().findViewById(R.id.take_photo_btn).performClick();
        // Paused as it would be when the camera screen comes forward.
        list.pause();
        Intent toCamera = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(OpenCamActivity.class.getName(), toCamera.getComponent().getClassName());
        cam.newIntent(toCamera);
        Intent capture = shadowOf(cam.get()).getNextStartedActivityForResult().intent;
        shadowOf(cam.get()).receiveResult(capture, Activity.RESULT_CANCELED, null);
        Intent back = shadowOf(cam.get()).getNextStartedActivity();
        // Cancelling the capture returns to the existing list, reordered to the front instead of
        // starting a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        list.newIntent(back).resume();

        list.get().findViewById(R.id.take_photo_btn).performClick();
        list.pause();
        cam.newIntent(shadowOf(list.get()).getNextStartedActivity());
        takePhoto(cam.get(), 400, 300, 1);
        list.newIntent(shadowOf(cam.get()).getNextStartedActivity()).resume();
        ListView rows = list.get().findViewById(R.id.listView1);
        await(() -> rows.getAdapter().getCount() == 3 && rowStatus(rows, 2).equals("Upload complete"));
        assertEquals(3, attachments());

        // Earlier starts are cleared, so a null below can only mean this click started nothing.
        shadowOf(list.get()).clearNextStartedActivities();
        list.get().findViewById(R.id.take_photo_btn).performClick();
        // With three photos, the button no longer opens the camera.
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }
}
