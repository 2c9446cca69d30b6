package qa.isc.ISCDispatcher.models;

import com.google.gson.Gson;

/**
 * Body of the device logout request. The field name is the JSON key.
 */
public class DispatchingDeviceLoginModel {
    public String toJson() {
        return new Gson().toJson(this);
    }

    String IMEI;

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }
}
