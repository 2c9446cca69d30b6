package qa.isc.ISCDispatcher.models;

import com.google.gson.Gson;

/**
 * Body of an attachment upload. Data is the Base64 image. Field names are the JSON keys.
 */
public class PictureModel {
    public String toJson() {
        return new Gson().toJson(this);
    }

    String Data;
    int JobId;

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }

    public int getJobId() {
        return JobId;
    }

    public void setJobId(int jobId) {
        JobId = jobId;
    }
}
