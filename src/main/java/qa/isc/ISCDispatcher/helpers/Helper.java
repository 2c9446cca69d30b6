/*
 * Static utilities shared across the app for toasts, connectivity and GPS checks, exception
 * logging, service start and stop broadcasts, date text formatting and building the API cookie.
 * Most calls need a Context to reach system services. getToken reads Global.deviceModel and
 * Global.CurrentLanguage and writes Global.userCookieModel, which HttpAsyncTaskHelper then
 * attaches to its requests. The two exception loggers write the same report layout to external
 * storage; only one of them obeys Global.IsLoggingEnabled.
 */
package qa.isc.ISCDispatcher.helpers;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.models.UserCookieModel;

public class Helper {

    public static void alert(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false when no ConnectivityManager is available; otherwise returns true only if an
     * active network reports connected. When offline it also shows the warning_toast layout, so
     * call it on a thread with a Looper, normally the main thread.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.warning_toast,
                        null);

                Toast toast = new Toast(context);
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
            return isConnected;
        }
        return false;
    }

    /**
     * Checks only the GPS provider; network-based location being on does not count.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (enabled) {
            return true;
        }

        return false;
    }

    //region Exceptions Logging

    public static void logExceptionToFile(Throwable e) {
        // Crashlytics gets the message before the IsLoggingEnabled check, so it is recorded even
        // when file logging is off.
        Crashlytics.log(e.toString());
        if (!Global.IsLoggingEnabled) { return; }

        try {
            final String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids repeating the brand: manufacturer "Maker" with model "M1" gives "Maker M1",
            // while a model already reading "Maker M1" is kept as is.
            if (!model.startsWith(manufacturer)) {
                model = manufacturer + " " + model;
            }

            Date now = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String timestampFormatted = dateFormat.format(now);

            // Report layout: a header with SDK level, device and a minute-precision timestamp,
            // then the exception's toString, then one stack frame per line. Every line ends in
            // CRLF.
            StringBuilder report = new StringBuilder();
            report.append("Android version: ").append(Build.VERSION.SDK_INT).append("\r\n")
                    .append("Device: ").append(model).append("\r\n")
                    .append("Time: ").append(timestampFormatted).append("\r\n\r\n");

            report.append("Exception cause:").append("\r\n")
                    .append(e.toString())
                    .append(".").append("\r\n\r\n");

            report.append("Exception stack trace:").append("\r\n");
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                report.append(stackTraceElement.toString()).append("\r\n");
            }

            // One file per calendar month, since the name ends in the yyyy-MM stamp. All reports
            // from that month are appended to the same file under the Logs folder of external
            // storage.
            String monthTimestamp = new SimpleDateFormat("yyyy-MM").format(now);
            String fileDir = Environment.getExternalStorageDirectory() + "/ISC Dispatcher/Logs/";
            String filename = fileDir + "ISC Dispatcher Log" + " (" + monthTimestamp + ").txt";

            File dir = new File(fileDir);
            // The mkdirs result is ignored. If the folder is missing, the FileWriter below throws
            // and the report is only printed.
            dir.mkdirs();

            File outputFile = new File(filename);
            FileWriter fw = null;
            try {
                // Opened in append mode so earlier reports are kept; a dashed separator follows
                // each report.
                fw = new FileWriter(outputFile, true);
                fw.write(report.toString());
                fw.write("\r\n--------------------\r\n");
                fw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                    }
                }
            }

        } catch (Exception ex) {
            // Failures while building or writing the report are printed and not propagated to the
            // caller.
            ex.printStackTrace();
        }
    }

    /**
     * Builds the same report as logExceptionToFile but ignores IsLoggingEnabled. It writes to a
     * daily file (yyyy-MM-dd stamp) in an "Uncaught Exceptions" subfolder.
     */
    public static void logUncaughtExceptionToFile(Throwable e) {
        Crashlytics.log(e.toString());

        try {
            final String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (!model.startsWith(manufacturer)) {
                model = manufacturer + " " + model;
            }

            Date now = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String timestampFormatted = dateFormat.format(now);

            StringBuilder report = new StringBuilder();
            report.append("Android version: ").append(Build.VERSION.SDK_INT).append("\r\n")
                    .append("Device: ").append(model).append("\r\n")
                    .append("Time: ").append(timestampFormatted).append("\r\n\r\n");

            report.append("Exception cause:").append("\r\n")
                    .append(e.toString())
                    .append(".").append("\r\n\r\n");

            report.append("Exception stack trace:").append("\r\n");
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                report.append(stackTraceElement.toString()).append("\r\n");
            }

            String dayTimestamp = new SimpleDateFormat("yyyy-MM-dd").format(now);
            String fileDir = Environment.getExternalStorageDirectory() + "/ISC Dispatcher/Logs/Uncaught Exceptions/";
            String filename = fileDir + "ISC Dispatcher Log" + " (" + dayTimestamp + ").txt";

            File dir = new File(fileDir);
            dir.mkdirs();

            File outputFile = new File(filename);
            FileWriter fw = null;
            try {
                fw = new FileWriter(outputFile, true);
                fw.write(report.toString());
                fw.write("\r\n--------------------\r\n");
                fw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //endregion

    public static void runService(Context context) {
        // Starts nothing directly; it broadcasts a start action for whichever receiver handles it.
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach apps that are in the stopped
        // state.
        Intent intent = new Intent("service.intent.action.STARTSERVICE");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    public static void stopRunningService(Context context) {
        // Unlike the start broadcast, this one lacks FLAG_INCLUDE_STOPPED_PACKAGES, so it does not
        // reach apps in the stopped state.
        Intent intent = new Intent("service.intent.action.STOPSERVICE");
        context.sendBroadcast(intent);
    }

    public static String getIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();

        return Formatter.formatIpAddress(ip);
    }


    public static String getDeviceIMEI(Context mContext) {
        return null;
    }

    /**
     * Accepts two input shapes. ISO-like text containing a T is cut apart by hand, with no
     * time-zone conversion: "Y-M-DThh:mm:ss.fffZ" gives "D/M/Y  hh:mm:ss". Text without a T is
     * read as epoch milliseconds inside parentheses.
     */
    public static String formatDate(String jsonDate) {
        if (jsonDate.contains("T")) {
            String datePart = jsonDate.split("T")[0];
            String timePart = jsonDate.split("T")[1];
            timePart = timePart.split("Z")[0];
            // Reorders the year-month-day pieces into day/month/year.
            String date = datePart.split("-")[2] + "/" + datePart.split("-")[1] + "/" + datePart.split("-")[0];
            // Drops the fractional seconds after the dot, keeping hh:mm:ss.
            String time = timePart.split("\\.")[0];
            return date + "  " + time;
        } else {
            // Epoch milliseconds wrapped in parentheses
            jsonDate = jsonDate.split("\\(")[1];
            jsonDate = jsonDate.split("\\)")[0];
            Date date = null;
            // A non-numeric value makes Long.valueOf throw, and the extracted text is then
            // returned as is. Input lacking "(" fails earlier at the split index, outside this
            // try.
            try {
                date = new Date(Long.valueOf(jsonDate));
            } catch (Exception e) {
                e.printStackTrace();
                return jsonDate;
            }
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
            // Formats in the device's default time zone with a 12-hour clock and AM/PM marker; two
            // spaces separate date and time.
            return sdfDate.format(date) + "  " + sdfTime.format(date);
        }
    }

    /**
     * Uses the same parenthesis extraction as formatDate's epoch branch, e.g. "/Date(N)/" yields N
     * milliseconds. The output is month-first MM/dd/yyyy with three spaces before the time.
     */
    public static String formatEpochDate(String jsonDate) {
        jsonDate = jsonDate.split("\\(")[1];
        jsonDate = jsonDate.split("\\)")[0];
        Date date = null;
        try {
            date = new Date(Long.valueOf(jsonDate));
        } catch (Exception e) {
            e.printStackTrace();
            return jsonDate;
        }
        SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
        return sdfDate.format(date) + "   " + sdfTime.format(date);
    }

    /**
     * Requires Global.deviceModel to be set, or a NullPointerException is thrown. It copies the
     * user's identity fields, the current culture and the Wi-Fi IP into a UserCookieModel and
     * serializes it with Gson. The JSON is encoded as UTF-16LE, two bytes per character, and the
     * Base64 of the buffer's backing array is stored in Global.userCookieModel.
     */
    public static void getToken(Context context) {
        UserCookieModel userCookieModel = new UserCookieModel();
        userCookieModel.setUserId(Global.deviceModel.getUserId());
        userCookieModel.setUserKey(Global.deviceModel.getKey());
        userCookieModel.setEmail(Global.deviceModel.getEmail());
        userCookieModel.setFirstName(Global.deviceModel.getFirstName());
        userCookieModel.setLastName(Global.deviceModel.getLastName());
        userCookieModel.setRoleId(Global.deviceModel.getRoleId());
        userCookieModel.setRoleName(Global.deviceModel.getRoleName());
        userCookieModel.setCompanyId(Global.deviceModel.getCompanyId());
        userCookieModel.setCulture(Global.CurrentLanguage.getValue());
        userCookieModel.setTimeZoneInfoId(Global.deviceModel.getTimeZoneInfoId());
        userCookieModel.setIpAddress(getIPAddress(context));
        userCookieModel.setLicenseExpiredDate(Global.deviceModel.getLicenseExpiredDate());
        userCookieModel.setVersionType(Global.deviceModel.getVersionType());

        String json = new Gson().toJson(userCookieModel);
        Charset charset = Charset.forName("UTF-16LE");
        ByteBuffer buffer = charset.encode(json);
        // NO_WRAP keeps the Base64 text on a single line, as an HTTP header value requires.
        Global.userCookieModel = Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    //region Soft Keyboard

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // requireNonNull turns a missing InputMethodManager into an immediate
        // NullPointerException. Flags of 0 hide the keyboard without conditions.
        Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //endregion
}
