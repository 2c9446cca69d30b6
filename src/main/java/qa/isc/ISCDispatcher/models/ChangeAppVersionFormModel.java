/*
 * Holds the change form for one device. Gson fills the fields it finds in the response, and the
 * screen later sets the new version id and name from the spinner. The getters and setters check
 * nothing, so an unset int reads as 0 and an unset string or list reads as null.
 */
package qa.isc.ISCDispatcher.models;

import java.util.List;

/**
 * Change form for one item, read by Gson from a response's "Object". The new version fields are
 * filled locally from the spinner. Field names are the JSON keys.
 */
public class ChangeAppVersionFormModel {

    /**
     * Both ids read as 0 until set, because Gson leaves keys that are absent at the Java default.
     */
    int ItemId, NewApplicationVersionId;
    String ObjectNumber, OldApplicationVersionName, NewApplicationVersion;
    /**
     * These are the choices for the version spinner, or null when the response had no such key.
     */
    List<ApplicationVersionModel> ApplicationVersions;

    public int getItemId() {
        return ItemId;
    }

    public void setItemId(int itemId) {
        ItemId = itemId;
    }

    public String getObjectNumber() {
        return ObjectNumber;
    }

    public void setObjectNumber(String objectNumber) {
        ObjectNumber = objectNumber;
    }

    public String getOldApplicationVersionName() {
        return OldApplicationVersionName;
    }

    public void setOldApplicationVersionName(String oldApplicationVersionName) {
        OldApplicationVersionName = oldApplicationVersionName;
    }

    public int getNewApplicationVersionId() {
        return NewApplicationVersionId;
    }

    public void setNewApplicationVersionId(int newApplicationVersionId) {
        NewApplicationVersionId = newApplicationVersionId;
    }

    public String getNewApplicationVersion() {
        return NewApplicationVersion;
    }

    public void setNewApplicationVersion(String newApplicationVersion) {
        NewApplicationVersion = newApplicationVersion;
    }

    public List<ApplicationVersionModel> getApplicationVersions() {
        return ApplicationVersions;
    }

    public void setApplicationVersions(List<ApplicationVersionModel> applicationVersions) {
        ApplicationVersions = applicationVersions;
    }
}
