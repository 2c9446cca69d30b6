package qa.isc.ISCDispatcher.helpers;

import android.content.Context;

/**
 * Logs uncaught exceptions to file, then passes them on to the handler that was the default
 * before this one, which ends the process as usual. This class never ends the process itself.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler(Context context) {
        this.context = context;
        // Read here, before the caller installs this handler, so it is the one before it.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Helper.logUncaughtExceptionToFile(throwable);
        } catch (Throwable ignored) {
            // Logging must not stop the exception from reaching the previous handler.
        }
        if (previousHandler != null && previousHandler != this) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
