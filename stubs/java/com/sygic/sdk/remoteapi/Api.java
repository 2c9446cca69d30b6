// Stand-in for the Sygic navigation app's remote API, not the real library: the navigation app
// is a host program that cannot be had here. Calls are logged (tag "SygicStandIn") and recorded
// in Api.CALLS.
package com.sygic.sdk.remoteapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Api {
    static final String TAG = "SygicStandIn";

    /**
     * What the stand-in was asked, in order, e.g. "connect", "show false",
     * "navigate <name> <x> <y>". Tests read it.
     */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private final ApiCallback callback;

    private Api(ApiCallback callback) {
        this.callback = callback;
    }

    static void record(String call) {
        Log.d(TAG, call);
        CALLS.add(call);
    }

    public static Api init(Context context, String packageName, String serviceName, ApiCallback callback) {
        record("init " + packageName + " " + serviceName);
        return new Api(callback);
    }

    /**
     * Reports the connection on the main thread after the current message, as a real service
     * connection would, so the caller has finished onCreate first.
     */
    public void connect() {
        record("connect");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onServiceConnected();
                }
            }
        });
    }

    public void disconnect() {
        record("disconnect");
    }

    public void show(boolean bringToFront) throws RemoteException {
        record("show " + bringToFront);
    }

    public void registerCallback() throws RemoteException {
        record("registerCallback");
    }

    public void unregisterCallback() throws RemoteException {
        record("unregisterCallback");
    }
}
