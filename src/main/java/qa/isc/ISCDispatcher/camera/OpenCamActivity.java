/*
 * Runs the photo capture loop for a job. It launches the system camera with an output file, then
 * shrinks and rotates each result, saves a resized JPEG and starts its upload. After each photo it
 * decides whether to capture again or show DisplayImagesActivity. The static imageNumber (0-based)
 * names the next file in both picture folders, while Global.capturingCount counts photos taken
 * across the session; the two copies of a photo are linked only by sharing a file name. Once
 * Global.minPhotosCount photos exist, further photos come from the display screen's button, which
 * brings this activity back through onNewIntent. The display screen's result is passed on to this
 * activity's caller.
 */
package qa.isc.ISCDispatcher.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.activities.BaseActivity;
import qa.isc.ISCDispatcher.activities.MainActivity;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.models.JobModel;

public class OpenCamActivity extends BaseActivity {

    static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
    static final int DISPLAY_IMAGE_ACTIVITY_REQUEST_CODE = 2;
    /**
     * Content or file URI handed to the camera as EXTRA_OUTPUT; kept in the saved state.
     */
    Uri fileUri;
    /**
     * Folder for the resized copies; the camera writes full-size images to
     * "ISCDispatcher/OriginalSizePictures".
     */
    String directory="ISCDispatcher/ResizedPictures";
    /**
     * 0-based index of the photo being taken, while file names use imageNumber + 1. It is static
     * because the static getOutputMediaFile reads it.
     */
    static int imageNumber;
    /**
     * Static for the same reason: getOutputMediaFile builds file names from its ids.
     */
    static JobModel selectedJob;
    int rotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Throws when the intent has no extras; the outer catch logs it and the camera is not
            // opened.
            selectedJob = Objects.requireNonNull(getIntent().getExtras()).getParcelable("selectedJob");
            // A new session starts with empty upload lists and index 0. Global.capturingCount is
            // not reset here. When the activity is recreated, onRestoreInstanceState puts back the
            // saved lists and index, and the camera already open delivers its photo here.
            completedUploadArray = new ArrayList<>();
            uncompletedUploadArray = new ArrayList<>();
            imageNumber = 0;
            try {
                if (savedInstanceState == null) openCam();
            } catch (Exception e) {
                Helper.logExceptionToFile(e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            Helper.logExceptionToFile(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        // Reached when the display screen reorders this activity to the front; the camera opens
        // for the current imageNumber, which was already advanced after the last photo.
        openCam();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The activity can be recreated while the camera app is in front. onActivityResult finds
        // the photo by its name, which getOutputMediaFile builds again from imageNumber.
        outState.putParcelable("file_uri", fileUri);
        outState.putInt("rotation", rotation);
        outState.putInt("imageNumber", imageNumber);
        outState.putIntegerArrayList("completedUploadArray", completedUploadArray);
        outState.putIntegerArrayList("uncompletedUploadArray", uncompletedUploadArray);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fileUri = savedInstanceState.getParcelable("file_uri");
        rotation = savedInstanceState.getInt("rotation");
        imageNumber = savedInstanceState.getInt("imageNumber");
        completedUploadArray = savedInstanceState.getIntegerArrayList("completedUploadArray");
        uncompletedUploadArray = savedInstanceState.getIntegerArrayList("uncompletedUploadArray");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Locks the screen orientation based on the saved rotation value.
        setDeviceOrientation(rotation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Rebuilds the same name the camera wrote to, because imageNumber is only
                // incremented further down. saveInFile then writes the scaled copy under that same
                // name in the resized folder.
                Bitmap bitmap = decodeFile(getOutputMediaFile(getApplicationContext(), "ISCDispatcher/OriginalSizePictures").getPath());
                saveInFile(bitmap, directory);
                // The count goes up before the upload, and the upload gets the 0-based index.
                Global.capturingCount ++;
                uploadImage(bitmap, imageNumber, selectedJob.getId(), selectedJob.isGeneralJob());
                imageNumber++;
                // With a minimum of 3, the first photo leaves imageNumber at 1 and reopens the
                // camera. The third leaves it at 3 and starts the display screen without
                // reordering. A fourth, taken from the display screen, gives a count of 4, which
                // brings the existing display screen back to the front.
                if (imageNumber < Global.minPhotosCount) {
                    openCam();
                } if (imageNumber == Global.minPhotosCount) {
                    openDisplayImageActivity(false);
                } if (Global.capturingCount > Global.minPhotosCount && Global.capturingCount <= Global.maxPhotosCount) {
                    openDisplayImageActivity(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // On cancel with enough photos, the list is shown. Otherwise Yes resets the
                // counters and returns, and No reopens the camera for the same imageNumber.
                if (Global.capturingCount >= Global.minPhotosCount) {
                    openDisplayImageActivity(true);
                } else {
                    AlertDialog.Builder alertBuilder=new AlertDialog.Builder(this);
                    alertBuilder.setTitle(getString(R.string.cancel_process));
                    alertBuilder.setMessage(getString(R.string.cancel_process_message));
                    alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            setResult(RESULT_OK, intent);
                            imageNumber = 0;
                            Global.capturingCount = 0;
                            finish();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openCam();
                        }
                    }).show();
                }
            }
        } else if (requestCode == DISPLAY_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Null data counts as not completed; either way this activity closes and passes
            // isCompleted on with RESULT_OK.
            Intent intent = new Intent();
            boolean isCompleted = false;
            if (data != null) {
                isCompleted = data.getBooleanExtra("isCompleted", false);
            }
            intent.putExtra("isCompleted", isCompleted);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Without the flag, a new DisplayImagesActivity is started. With it, the existing one is
     * reused, and its onNewIntent/setIntent makes onResume read these fresh lists.
     */
    private void openDisplayImageActivity(boolean isBringToFront) {
        Intent intent = new Intent(getApplicationContext(), DisplayImagesActivity.class);
        intent.putExtra("completedUploadArray", completedUploadArray);
        intent.putExtra("uncompletedUploadArray", uncompletedUploadArray);
        intent.putExtra("selectedJob",selectedJob);
        if (isBringToFront) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivityForResult(intent, DISPLAY_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void openCam() {
        // Without a camera, the user only sees a message and no activity is started.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Helper.alert(getApplicationContext(), getString(R.string.no_camera_message));
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File mediaFile = getOutputMediaFile(getApplicationContext(), "ISCDispatcher/OriginalSizePictures");
            if (mediaFile != null) {
                // From Android M on, the file is shared through a FileProvider content URI with
                // this authority; older versions use a plain file URI.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    fileUri = FileProvider.getUriForFile(this, "qa.isc.ISCDispatcher.provider", mediaFile);
                }else{
                    fileUri= Uri.fromFile(mediaFile);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            } else {
                Helper.alert(getApplicationContext(), "Fail to open the camera!");
            }
        }
    }

    /**
     * Returns null only when the folder is missing and cannot be created. The name depends on
     * imageNumber, so the value at camera launch must still hold when the result arrives.
     */
    private static File getOutputMediaFile(Context context, String directory){
        File mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), directory);
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.d(directory, "failed to create directory");
                return null;
            }
        }
        String imageFileName;
        if (!TextUtils.isEmpty(selectedJob.getUniqueNumber())) {
            imageFileName =  selectedJob.getUniqueNumber() + "_" + selectedJob.getJobStatusId() + "_" + (imageNumber + 1) + ".jpg";
        } else {
            imageFileName =  selectedJob.getJobActionId() + "_" + selectedJob.getJobStatusId() + "_" + (imageNumber + 1) + ".jpg";
        }
        return new File(mediaStorageDir.getPath() + File.separator + imageFileName);
    }

    /**
     * The first decode reads bounds only and returns no pixels; the target size is chosen from
     * those bounds.
     */
    private Bitmap decodeFile(String filePath) {
        Bitmap scaledBitmap;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        //max Height and width values of the compressed image is taken as 1716x1512
        float maxHeight = 1716f;
        float maxWidth = 1512f;
        float imgRatio = (float) actualWidth / (float) actualHeight;
        //width and height values are set maintaining the aspect ratio of the image
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // 0.8811189 is 1512/1716. A 3000x4000 image (ratio 0.75) becomes 1287x1716; a
            // 4000x3000 image (ratio 1.33) becomes 1512x1134.
            if (imgRatio < 0.8811189f) {
                actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > 0.8811189f) {
                actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }
        //setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        //inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        try {
            //load the bitmap from its path
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        try {
            // The output bitmap has exactly the target size, and the sampled bitmap is drawn into
            // it.
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            scaledBitmap = null;
        }
        // After the second decode, outWidth and outHeight hold the sampled size. For example,
        // 1287/1500 = 0.858 on both axes scales the centred 1500x2000 bitmap to fill 1287x1716.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        // Throws a NullPointerException when the allocation above failed with OutOfMemoryError.
        Canvas canvas = new Canvas(Objects.requireNonNull(scaledBitmap));
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);
            // The three rotations mean the stored image must turn 90, 180 and 270 degrees
            // clockwise; any other value leaves it as is.
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // A 90 or 270 degree turn swaps the size, so 1287x1716 becomes 1716x1287. Null is
            // returned only when reading the EXIF data throws an IOException.
            return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Writes the bitmap as JPEG at quality 70 under the current imageNumber's name in the given
     * folder. Errors are shown to the user as messages, not thrown.
     */
    private void saveInFile(Bitmap bitmap, String directory) {
        FileOutputStream fileOutputStream;
        File imageFile=getOutputMediaFile(getApplicationContext(), directory);

        if (imageFile == null){
            Helper.alert(getApplicationContext(), "Error creating media file, check storage permissions");
            return;
        }

        try{
            fileOutputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        }catch (FileNotFoundException e) {
            Helper.alert(getApplicationContext(), "File not found: " + e.getMessage());
        } catch (IOException e) {
            Helper.alert(getApplicationContext(), "Error accessing file: " + e.getMessage());
        }
    }

    private void setDeviceOrientation(int rotation) {
        // Any value other than 0, 90, 180 or 270 leaves the requested orientation unchanged.
        if (rotation == 90 || rotation == 270) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (rotation == 0 || rotation == 180) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Starts from the smaller rounded size ratio, then raises it until the decoded pixel count is
     * at most twice the target. For 3000x4000 to 1287x1716, 12,000,000/4 = 3,000,000 is at most
     * 4,416,984, so the result stays 2.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.min(heightRatio, widthRatio);
        }
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }
}
