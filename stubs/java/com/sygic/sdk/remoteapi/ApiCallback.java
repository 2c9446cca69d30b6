// Stand-in for the Sygic navigation app's remote API, not the real library: the navigation app
// is a host program that cannot be had here. Calls are logged (tag "SygicStandIn") and recorded
// in Api.CALLS.
package com.sygic.sdk.remoteapi;

public interface ApiCallback {
    void onServiceConnected();

    void onServiceDisconnected();

    void onEvent(int event, String data);
}
