// Stand-in for the Sygic navigation app's remote API, not the real library: the navigation app
// is a host program that cannot be had here. Calls are logged (tag "SygicStandIn") and recorded
// in Api.CALLS.
package com.sygic.sdk.remoteapi.model;

/**
 * x is the longitude and y the latitude, both in degrees times 100000.
 */
public class Position {
    private final int x;
    private final int y;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
