/*
 * Installs a process-wide handler for uncaught exceptions as soon as this multidex application
 * object is constructed.
 */
package qa.isc.ISCDispatcher;

import androidx.multidex.MultiDexApplication;

import qa.isc.ISCDispatcher.helpers.ExceptionHandler;

public class BaseApplication extends MultiDexApplication {

    public BaseApplication() {
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    }
}
