/*
 * Base class for the camera tests. It runs with native graphics so bitmaps have real pixels.
 * Before each test it points public external storage at a temporary folder, resets and registers
 * the app's FileProvider, gives the device a camera and grants camera and storage permissions.
 * takePhoto stands in for the camera app: it answers the capture request with a half-red,
 * half-blue JPEG carrying a chosen EXIF orientation, written to the Uri the request asked for. The
 * other helpers locate saved pictures, decode them and read list rows.
 */
package qa.isc.ISCDispatcher.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import qa.isc.ISCDispatcher.DispatcherTestCase;
import qa.isc.ISCDispatcher.R;

/** Real bitmaps, a camera, its permissions and the app's FileProvider, as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CameraTestCase extends DispatcherTestCase {
    /** External storage outside Robolectric's "Class_method" folder: the photo list reads numbers from '_'-free paths. */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void giveTheDeviceACamera() {
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        // A device keeps its storage for the process, which FileProvider caches; here each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The provider is created under the authority the app's content Uris use. GET_META_DATA
        // makes the provider info carry its meta-data, which FileProvider needs to read its path
        // configuration.
        Robolectric.buildContentProvider(FileProvider.class).create(context.getPackageManager()
                .resolveContentProvider("qa.isc.ISCDispatcher.provider", PackageManager.GET_META_DATA));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Granted up front so no permission prompt interrupts the flow.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Plays the camera app: writes a JPEG, left half red and right half blue, behind the Uri it was given. */
    protected void takePhoto(Activity camera, int width, int height, int exifOrientation) throws IOException {
        // Takes the next capture request the activity started for a result.
        takePhoto(shadowOf(camera).getNextStartedActivityForResult().intent, camera, width, height, exifOrientation);
    }

    /** The same, for a camera that an earlier instance of the activity opened. */
    protected void takePhoto(Intent capture, Activity camera, int width, int height, int exifOrientation) throws IOException {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Red covers x from 0 to width/2, so after a turn the red half shows where the left edge
        // went.
        new Canvas(photo).drawRect(0, 0, width / 2f, height, red);
        // The JPEG is first written to a plain file, because ExifInterface edits files by path.
        File shot = storage.newFile();
        try (OutputStream out = new FileOutputStream(shot)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        // Only the EXIF tag records the orientation; the pixels stay unturned, so any rotation
        // seen later was done by the app.
        exif.saveAttributes();
        // The EXTRA_OUTPUT Uri is opened through the content resolver, so the write passes through
        // the FileProvider registered before the test.
        try (OutputStream out = context.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(shot.toPath(), out);
        }
        // No data intent is returned, as with a camera that saved to EXTRA_OUTPUT, so the activity
        // has to find the photo at its own Uri.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
    }

    protected File picture(String folder, String name) {
        // Where the app keeps a job's pictures. In these tests, folder is ResizedPictures or
        // OriginalSizePictures.
        return new File(context.getExternalFilesDir("Pictures"), "ISCDispatcher/" + folder + "/" + name);
    }

    protected static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    protected static View row(ListView list, int position) {
        // The view is built fresh from the adapter, so it reflects the data at this call, not what
        // was last drawn.
        return list.getAdapter().getView(position, null, list);
    }

    protected static String rowStatus(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.status)).getText().toString();
    }
}
