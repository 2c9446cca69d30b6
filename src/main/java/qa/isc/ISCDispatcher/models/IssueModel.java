package qa.isc.ISCDispatcher.models;

import com.google.gson.Gson;

/**
 * Body of the report issue request. Field names are the JSON keys.
 */
public class IssueModel {
    public String toJson() {
        return new Gson().toJson(this);
    }

    String IMEI, Message;

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }
}
