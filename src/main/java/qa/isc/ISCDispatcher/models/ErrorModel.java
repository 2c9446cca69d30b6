package qa.isc.ISCDispatcher.models;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Error body of a failed request: a plain JSON object with a "Message", not the usual envelope.
 */
public class ErrorModel {

    /**
     * Returns null, and never throws, when the text is null, is not a JSON object, or has no
     * "Message".
     */
    public static ErrorModel fromJson(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        try {
            JsonElement element = new JsonParser().parse(jsonString);
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject jsonObject = element.getAsJsonObject();
            if (jsonObject.get("Message") == null || jsonObject.get("Message").isJsonNull()) {
                return null;
            }
            return new Gson().fromJson(jsonObject, ErrorModel.class);
        } catch (Exception e) {
            return null;
        }
    }

    String Message;

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }
}
