// Stand-in for the Sygic navigation app's remote API, not the real library: the navigation app
// is a host program that cannot be had here. Calls are logged (tag "SygicStandIn") and recorded
// in Api.CALLS.
package com.sygic.sdk.remoteapi;

import com.sygic.sdk.remoteapi.exception.NavigationException;
import com.sygic.sdk.remoteapi.model.WayPoint;

public class ApiNavigation {

    public static void startNavigation(WayPoint wayPoint, int flags, boolean searchAddress, int maxTime) throws NavigationException {
        if (wayPoint == null) {
            throw new NavigationException("way point is null");
        }
        Api.record("navigate " + wayPoint.getName() + " " + wayPoint.getX() + " " + wayPoint.getY());
    }
}
