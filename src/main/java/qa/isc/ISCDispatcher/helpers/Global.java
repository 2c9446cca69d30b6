/*
 * Process-wide mutable static state shared by screens and helpers: language, the logged-in device
 * model, the file-logging switch, the encoded API cookie and the photo counters.
 */
package qa.isc.ISCDispatcher.helpers;

import qa.isc.ISCDispatcher.camera.DisplayImagesActivity;
import qa.isc.ISCDispatcher.enums.Language;
import qa.isc.ISCDispatcher.models.DispatchingDeviceModel;

public class Global {

    public static String serverAddress = "http://dispatch.example:5454/";
    public static Language CurrentLanguage = Language.English;
    public static DispatchingDeviceModel deviceModel;
    public static boolean IsLoggingEnabled = true;
    /**
     * Set by Helper.getToken. HttpAsyncTaskHelper sends auth headers only while this is non-null.
     */
    public static String userCookieModel;
    public static int capturingCount, minPhotosCount, maxPhotosCount, completedUploadCount, totalRecords;
    public static DisplayImagesActivity.ImageAdapter imageAdapter;
}
