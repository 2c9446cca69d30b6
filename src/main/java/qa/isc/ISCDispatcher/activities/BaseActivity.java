/*
 * Uploads captured images for a job to the server in the background and reports progress in a
 * system notification. uploadImage sets the per-image percentage, rebuilds the notification
 * through createNotifyManager, then either starts an ImageUploader or, when offline, records the
 * image as pending. ImageUploader encodes the bitmap as Base64 JSON and posts it. Its
 * onPostExecute then moves the image number between the static pending and completed lists, bumps
 * Global.completedUploadCount, broadcasts the completed list and updates the notification. The
 * remaining helpers read files and bitmaps into bytes and turn EXIF orientation into a rotation
 * angle.
 */
package qa.isc.ISCDispatcher.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.models.ErrorModel;
import qa.isc.ISCDispatcher.models.PictureModel;
import qa.isc.ISCDispatcher.models.ResponseModel;

/**
 * Subclasses inherit the upload, notification and image-conversion helpers; the static lists are
 * shared by every instance.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Static, so every upload task notifies through the same manager; createNotifyManager assigns
     * it before uploadImage calls notify.
     */
    public static NotificationManager mNotifyManager;
    /**
     * Replaced on each createNotifyManager call, so a task finishing later updates whichever
     * builder was created last.
     */
    public NotificationCompat.Builder mBuilder;
    /**
     * 1-based image numbers whose upload failed or was skipped while offline; each is added only
     * if absent and removed on success.
     */
    public static ArrayList<Integer> uncompletedUploadArray;
    /**
     * Progress share of one image out of 100, set by uploadImage; e.g. 4 captures give 25, and 3
     * give 33 by integer division.
     */
    int percentage;
    /**
     * 1-based image numbers uploaded successfully; the whole list is broadcast after each success.
     */
    public static ArrayList<Integer> completedUploadArray;
    /**
     * Also used as the notification id, so all updates for one job replace a single notification.
     */
    public int jobID;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * it create a notification area as file uploading in the background
     *
     * @param capture - capture file number
     * @param count   - number to upload
     */
    public void createNotifyManager(final int capture, final int count) {

        // uploadImage passes Global.completedUploadCount itself, so the count stays as it was; the
        // progress below is that count times percentage, e.g. 2 done at 25 each shows 50 of 100.
        Global.completedUploadCount = count;
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        // The text adds 1 so a 0-based capture index reads as a 1-based image number; percentage
        // must already be set, which uploadImage does first.
        mBuilder.setContentTitle(getString(R.string.upload_title))
                .setContentText("Uploading of image" + (capture + 1) + " in progress..")
                .setSmallIcon(R.drawable.white_upload)
                .setProgress(100, count * percentage, false);
    }


    /**
     * it convert a file received to byte array to decode
     * @param file the file to be convert to bye array
     * @return byte array of the convertion
     * @throws IOException
     */
    public byte[] convertFileToByteArray(File file) throws IOException {

        // The array is sized from file.length(), so an empty file gives an empty array without
        // reading.
        InputStream inputStream = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // You cannot create an array using a long type.
        // It needs to be an int type.
        // Before converting to an int type, check
        // to ensure that file is not larger than Integer.MAX_VALUE.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("Could not completely read file "
                    + file.getName() + " as it is too long (" + length
                    + " bytes, max supported " + Integer.MAX_VALUE + ")");
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than requested, so the loop keeps filling from offset until
        // the array is full or read returns -1 at end of stream.
        while (offset < bytes.length
                && (numRead = inputStream.read(bytes, offset, bytes.length
                - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // Reached when the stream ended before file.length() bytes arrived, e.g. if the file
            // shrank while being read.
            throw new IOException("Could not completely read file "
                    + file.getName());
        }

        // Close the input stream and return bytes
        inputStream.close();
        return bytes;
    }


    /**
     * PNG is lossless, so the quality argument 100 does not change the output.
     */
    public byte[] convertBitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: ROTATE_90 gives 90, ROTATE_180 gives
     * 180, ROTATE_270 gives 270.
     */
    public int getCameraPhotoOrientation(String imagePath) {
        int rotate = 0;
        try {

            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Any other value, including NORMAL (the default when the tag is missing) and mirrored
            // orientations, leaves rotate at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            // A failure is logged and the method still returns 0, so callers get no rotation
            // instead of an exception.
            Helper.logExceptionToFile(e);
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * it rotate an bitmap to an orientation
     */
    public Bitmap rotateBitmap(Bitmap source, int angle) {
        // Rotation is about the origin; createBitmap sizes the result to the rotated bounds, so
        // width and height swap for 90 or 270.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * it upload image in the background (AsynCrask) to the server
     * @param bitmap - the image as bitmap to be uploaded
     * @param capturingNumber - the capturingNumber of upload
     * @param jobID the current job id
     * @param isGeneralJob - whether the image belongs to a general job
     */
    public void uploadImage(Bitmap bitmap, int capturingNumber, int jobID, boolean isGeneralJob) {

        // Order matters: percentage is computed before createNotifyManager, which reads it for the
        // initial progress.
        try {
            this.jobID = jobID;
            // Avoids dividing by zero when no capture count is recorded, treating the upload as a
            // single image worth the whole bar.
            if (Global.capturingCount > 0) {
                percentage = 100 / Global.capturingCount;
            } else {
                percentage = 100;
            }

            createNotifyManager(capturingNumber, Global.completedUploadCount);
            // Online: the task starts and the notification is shown at once; onPostExecute later
            // updates it under the same job id.
            if (Helper.isConnected(getApplicationContext())) {
                // Capture index 0 becomes image number 1, the form used by both upload lists.
                ImageUploader upload = new ImageUploader(capturingNumber + 1, isGeneralJob);
                upload.execute(bitmap);
                mNotifyManager.notify(jobID, mBuilder.build());
            } else {
                // Offline: the image number is recorded as pending once, and the adapter is told
                // to redraw with the new state.
                if (!uncompletedUploadArray.contains(capturingNumber + 1)) {
                    uncompletedUploadArray.add(capturingNumber + 1);
                }
                if (Global.imageAdapter != null) {
                    Global.imageAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            Helper.logExceptionToFile(ex);
            ex.printStackTrace();
        }

    }

    /**
     * Reads jobID and percentage from the enclosing activity when it runs, not when it is
     * created.
     */
    public class ImageUploader extends AsyncTask<Bitmap, Integer, ResponseModel> {

        /**
         * 1-based number of the image being sent; reset to 0 once the last image completes.
         */
        int imageNumber;
        boolean isGeneralJob;

        public ImageUploader(int imageNumber, boolean isGeneralJob) {
            this.imageNumber = imageNumber;
            this.isGeneralJob = isGeneralJob;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected ResponseModel doInBackground(Bitmap... bitImage) {
            String data = "";
            HttpParams httpParameters = new BasicHttpParams();
            // Both timeouts are 120000 ms, i.e. two minutes to connect and two minutes of socket
            // inactivity.
            int timeoutConnection = 120000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 120000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient client = new DefaultHttpClient(httpParameters);
            ResponseModel responseModel = new ResponseModel();
            // A local intent, as another upload's onPostExecute replaces the field meanwhile.
            Intent intent = new Intent();
            intent.setAction(".events.timeOutConnIntent");

            // With no bitmap the task returns an empty ResponseModel before touching progress or
            // the network.
            if (bitImage.length == 0 || bitImage[0] == null)
                return responseModel;

            // Completed count times percentage, e.g. 1 done at 25 each gives 25.
            setProgress(Global.completedUploadCount * percentage);
            Bitmap bitmap = bitImage[0];
            try {

                // NO_WRAP keeps the Base64 text on one line so it fits in a single JSON string
                // value.
                String encoded = Base64.encodeToString(convertBitmapToByteArray(bitmap), Base64.NO_WRAP);

                PictureModel picture = new PictureModel();
                picture.setData(encoded);
                picture.setJobId(jobID);
                data = picture.toJson();

                String baseAddress = Global.serverAddress;
                // Regular jobs post to Job/AddAttachment, general jobs to
                // GeneralJob/AddAttachment, both under Global.serverAddress.
                String imageUrl = baseAddress + "Job/AddAttachment";
                if (isGeneralJob)
                    imageUrl = baseAddress + "GeneralJob/AddAttachment";
                HttpPost post = new HttpPost(imageUrl);

                // The JSON body and its content type are attached only when serialisation produced
                // text.
                if (!data.isEmpty()) {
                    StringEntity entity = new StringEntity(data, "UTF8");
                    post.setEntity(entity);
                    post.setHeader("Content-type", "application/json");
                }

                // Auth headers are sent only when a cookie is stored; the token comes from
                // Global.deviceModel.
                if (Global.userCookieModel != null) {
                    post.addHeader("Authorization", "Basic " + Global.deviceModel.getToken());
                    post.addHeader("APICookie", Global.userCookieModel);
                }

                HttpResponse httpResponse = null;
                try {
                    // Each network catch below marks the image pending, broadcasts the pending
                    // list, logs, then alerts; httpResponse stays null, so the status handling is
                    // skipped and the model returns without setSuccess being called.
                    httpResponse = client.execute(post);
                } catch (ConnectTimeoutException connectTimeoutException) {
                    if (!uncompletedUploadArray.contains(imageNumber)) {
                        uncompletedUploadArray.add(imageNumber);
                    }
                    intent.putExtra("uncompletedUploadArray", uncompletedUploadArray);
                    sendBroadcast(intent);
                    Helper.logExceptionToFile(connectTimeoutException);
                    // Alerts and adapter updates go through runOnUiThread because doInBackground
                    // runs on a worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Global.imageAdapter != null) {
                                Global.imageAdapter.notifyDataSetChanged();
                            }
                            Helper.alert(getApplicationContext(), "Your connection timed out");
                        }
                    });
                } catch (SocketTimeoutException socketTimeoutException) {
                    if (!uncompletedUploadArray.contains(imageNumber)) {
                        uncompletedUploadArray.add(imageNumber);
                    }
                    intent.putExtra("uncompletedUploadArray", uncompletedUploadArray);
                    sendBroadcast(intent);
                    Helper.logExceptionToFile(socketTimeoutException);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Global.imageAdapter != null) {
                                Global.imageAdapter.notifyDataSetChanged();
                            }
                            Helper.alert(getApplicationContext(), "Your socket connection timed out");
                        }
                    });
                } catch (SocketException socketException) {
                    if (!uncompletedUploadArray.contains(imageNumber)) {
                        uncompletedUploadArray.add(imageNumber);
                    }
                    intent.putExtra("uncompletedUploadArray", uncompletedUploadArray);
                    sendBroadcast(intent);
                    Helper.logExceptionToFile(socketException);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Global.imageAdapter != null) {
                                Global.imageAdapter.notifyDataSetChanged();
                            }
                            Helper.alert(getApplicationContext(), "Your socket connection timed out");
                        }
                    });
                }

                // Get hold of the response entity (-> the data):

                if (httpResponse != null) {
                    StatusLine statusLine = httpResponse.getStatusLine();
                    int statusCode = statusLine.getStatusCode();
                    // Only 200 counts as success; its body becomes the response text.
                    if (statusCode == HttpStatus.SC_OK) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        httpResponse.getEntity().writeTo(out);
                        out.close();
                        responseModel.setResponse(out.toString());
                        responseModel.setSuccess(true);
                    } else {
                        // For these codes the body is kept so onPostExecute can read a server
                        // error message from it.
                        if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN
                                || statusCode == HttpStatus.SC_CONFLICT || statusCode == HttpStatus.SC_EXPECTATION_FAILED
                                || statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            httpResponse.getEntity().writeTo(out);
                            out.close();
                            responseModel.setResponse(out.toString());

                            responseModel.setSuccess(false);
                        } else {
                            // Any other status closes the content to release the connection, then
                            // throws so the outer catch replaces the response with the generic
                            // error JSON.
                            httpResponse.getEntity().getContent().close();
                            responseModel.setSuccess(false);
                            throw new IOException(statusLine.getReasonPhrase());
                        }
                    }
                }

            } catch (Exception ex) {
                // Catches encoding, serialisation and I/O failures as well as the thrown status
                // error; the response becomes ErrorModel JSON carrying server_error_message.
                ex.printStackTrace();
                Helper.logExceptionToFile(ex);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Global.imageAdapter != null) {
                            Global.imageAdapter.notifyDataSetChanged();
                        }
                    }
                });

                ErrorModel errorObject = new ErrorModel();
                errorObject.setMessage(getApplicationContext().getString(R.string.server_error_message));
                Gson gson = new Gson();
                String messageJson = gson.toJson(errorObject);
                responseModel.setResponse(messageJson);
            }

            return responseModel;
        }

        @Override
        protected void onPostExecute(ResponseModel result) {
            try {
                // Runs on the UI thread after doInBackground; success and failure move the image
                // number between the shared lists in opposite directions.
                if (result.isSuccess()) {
                    completedUploadArray.add(imageNumber);
                    Global.completedUploadCount++;
                    intent = new Intent();
                    // Receivers of this action get the full completed list, not only this image.
                    intent.setAction("qa.isc.dispatcher.action.finishUploading");
                    intent.putExtra("completedUploadArr", completedUploadArray);
                    sendBroadcast(intent);
                    // Boxing matters: remove(int) would delete by position, while remove(Integer)
                    // deletes the matching image number.
                    uncompletedUploadArray.remove(new Integer(imageNumber));
                    if (Global.imageAdapter != null) {
                        Global.imageAdapter.notifyDataSetChanged();
                    }
                    // When every captured image is done, the text says complete and setProgress(0,
                    // 0, false) removes the bar; otherwise it reads done/total, e.g. 2/4 with the
                    // bar at 50.
                    if (Global.completedUploadCount == Global.capturingCount) {
                        mBuilder.setContentText("Uploading complete");
                        mBuilder.setProgress(0, 0, false);
                        imageNumber = 0;
                    } else {
                        mBuilder.setContentText(Global.completedUploadCount + "/" + Global.capturingCount);
                        mBuilder.setProgress(100, Global.completedUploadCount * percentage, false);
                    }
                    mNotifyManager.notify(jobID, mBuilder.build());
                } else {
                    // On failure the progress bar keeps its last value and only the text changes.
                    mBuilder.setContentText("Fail to upload image" + imageNumber);
                    mNotifyManager.notify(jobID, mBuilder.build());
                    // Marked failed as the timeouts are, so its row offers a re-upload.
                    if (!uncompletedUploadArray.contains(imageNumber)) {
                        uncompletedUploadArray.add(imageNumber);
                    }
                    if (Global.imageAdapter != null) {
                        Global.imageAdapter.notifyDataSetChanged();
                    }
                    // The response is either the server's error body or the generic ErrorModel
                    // JSON from doInBackground; an alert appears only when it parses.
                    ErrorModel errorObject = ErrorModel.fromJson(result.getResponse());
                    if (errorObject != null) {
                        Helper.alert(getApplicationContext(), errorObject.getMessage());
                    }
                }
            } catch (Exception ex) {
                // Errors while updating lists or the notification are only logged.
                Helper.logExceptionToFile(ex);
            }
        }
    }
}
