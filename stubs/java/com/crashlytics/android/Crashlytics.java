// Stand-in for the Crashlytics crash-report service, not the real library: the service (and its
// account and SDK) cannot be had here, so crash logs only go to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        Log.d("Crashlytics", String.valueOf(msg));
    }
}
