/*
 * Holds login credentials and a permission id and turns them into a JSON request body.
 */
package qa.isc.ISCDispatcher.models;

import com.google.gson.Gson;

public class LoginModel {
    /**
     * Gson uses the field names as keys, e.g. {"Email":"x","Password":"p","PermissionId":2}. Null
     * strings are left out by default.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
    String Email,Password;
    int PermissionId;

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public int getPermissionId() {
        return PermissionId;
    }

    public void setPermissionId(int permissionId) {
        PermissionId = permissionId;
    }
}
