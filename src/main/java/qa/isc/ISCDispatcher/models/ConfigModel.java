package qa.isc.ISCDispatcher.models;

import com.google.gson.Gson;

/**
 * The tracking service's config file. The whole file is this one JSON object, with no envelope.
 */
public class ConfigModel {
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Parses the plain object. Gson returns null for empty text and throws on malformed JSON.
     */
    public static ConfigModel fromJson(String jsonString) {
        return new Gson().fromJson(jsonString, ConfigModel.class);
    }

    String IPAddress, Port;

    public String getIPAddress() {
        return IPAddress;
    }

    public void setIPAddress(String IPAddress) {
        this.IPAddress = IPAddress;
    }

    public String getPort() {
        return Port;
    }

    public void setPort(String port) {
        Port = port;
    }
}
