// Stand-in for the Sygic navigation app's remote API, not the real library: the navigation app
// is a host program that cannot be had here. Calls are logged (tag "SygicStandIn") and recorded
// in Api.CALLS.
package com.sygic.sdk.remoteapi;

import java.util.Locale;

import com.sygic.sdk.remoteapi.exception.InvalidLocationException;
import com.sygic.sdk.remoteapi.model.Position;

public class ApiLocation {

    /**
     * The stand-in cannot geocode, so the address is the position itself as "lat,lon" in
     * degrees (the ints are degrees times 100000).
     */
    public static String getLocationAddressInfo(Position position, int maxTime) throws InvalidLocationException {
        if (position == null) {
            throw new InvalidLocationException("position is null");
        }
        String address = String.format(Locale.US, "%.5f,%.5f",
                position.getY() / 100000.0, position.getX() / 100000.0);
        Api.record("address " + position.getX() + " " + position.getY());
        return address;
    }
}
