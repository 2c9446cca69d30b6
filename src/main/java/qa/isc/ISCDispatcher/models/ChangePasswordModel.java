/*
 * Collects the fields of a password change and serialises them with Gson, writing each field under
 * its Java name.
 */
package qa.isc.ISCDispatcher.models;

import com.google.gson.Gson;

/**
 * Body of the change password request. Id is the employee id. Field names are the JSON keys.
 */
public class ChangePasswordModel {
    /**
     * Gson leaves out null fields by default, so a password that was never set is missing from the
     * body rather than sent as null.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    int Id;
    String OldPassword, NewPassword, ConfirmPassword;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getOldPassword() {
        return OldPassword;
    }

    public void setOldPassword(String oldPassword) {
        OldPassword = oldPassword;
    }

    public String getNewPassword() {
        return NewPassword;
    }

    public void setNewPassword(String newPassword) {
        NewPassword = newPassword;
    }

    public String getConfirmPassword() {
        return ConfirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        ConfirmPassword = confirmPassword;
    }
}
