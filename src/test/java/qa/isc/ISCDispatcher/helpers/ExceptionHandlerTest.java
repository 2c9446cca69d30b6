/*
 * Checks the exception log files under external storage. One test lets a worker thread die after
 * BaseApplication is built, and expects the error written to the uncaught-exception log and also
 * handed to the handler that was the default before. The other test logs handled exceptions
 * through Helper and expects them appended to one log only while Global.IsLoggingEnabled is true.
 */
package qa.isc.ISCDispatcher.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import qa.isc.ISCDispatcher.BaseApplication;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

    private static String log(String folder, String datePattern) throws Exception {
        String date = new SimpleDateFormat(datePattern).format(new Date());
        File file = new File(Environment.getExternalStorageDirectory(), "ISC Dispatcher/Logs/" + folder + "ISC Dispatcher Log (" + date + ").txt");
        // A missing file reads as empty, so the contains checks fail instead of the read throwing.
        return file.exists() ? Files.readString(file.toPath()) : "";
    }

    @Test
    public void uncaughtExceptionOnAnyThreadIsLoggedAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
            // Building the application installs its own default handler, which still forwards to
            // the recorder set just above; that forwarding is why passedOn receives the error.
            new BaseApplication();
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("worker failed");
            });
            worker.start();
            worker.join();
        } finally {
            // Restores the earlier handler so later tests see the usual default.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertEquals("[java.lang.IllegalStateException: worker failed]", passedOn.toString());
        String log = log("Uncaught Exceptions/", "yyyy-MM-dd");
        // Each log line ends in \r\n and the message is followed by a period.
        assertTrue(log.contains("Exception cause:\r\njava.lang.IllegalStateException: worker failed."));
        assertTrue(log.contains("Exception stack trace:\r\n" + passedOn.get(0).getStackTrace()[0]));
    }

    @Test
    public void handledExceptionsAreAppendedWhileLoggingIsEnabled() throws Exception {
        Helper.logExceptionToFile(new IllegalArgumentException("first"));
        Helper.logExceptionToFile(new IllegalArgumentException("second"));
        Global.IsLoggingEnabled = false;
        try {
            Helper.logExceptionToFile(new IllegalArgumentException("third"));
        } finally {
            Global.IsLoggingEnabled = true;
        }
        // The empty folder and the month-only pattern name the file for handled exceptions, so
        // both calls must land in the same file.
        String log = log("", "yyyy-MM");
        assertTrue(log.contains("java.lang.IllegalArgumentException: first.") && log.contains("java.lang.IllegalArgumentException: second."));
        assertFalse(log.contains("third"));
    }
}
