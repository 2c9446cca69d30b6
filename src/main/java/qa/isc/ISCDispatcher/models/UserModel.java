/*
 * Holds a user's profile, role, company, time zone and token, built by fromJson from the "Object"
 * member of a JSON reply or filled through setters.
 */
package qa.isc.ISCDispatcher.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class UserModel {
    /**
     * Gson fills fields by exact name, so keys such as "FirstName" and "Token" must match, and
     * absent keys leave strings null and ints 0. A top-level value that is not an object throws
     * from getAsJsonObject, and a missing "Object" member gives null.
     */
    public static UserModel fromJson(String jsonString) {
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = jsonParser.parse(jsonString).getAsJsonObject();

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        return gson.fromJson(jsonObject.get("Object"), UserModel.class);
    }

    /**
     * Lets code create an empty model and fill it through setters. Gson also uses this constructor
     * when it builds the object.
     */
    public UserModel() {
    }


    int Id;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    /**
     * Key is kept separately from Id, and both are set straight from JSON by fromJson.
     */
    String Key;

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    String FirstName, LastName, PhoneNumber, Email;

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    int RoleId, CompanyId;


    public int getRoleId() {
        return RoleId;
    }

    public void setRoleId(int roleId) {
        RoleId = roleId;
    }

    public int getCompanyId() {
        return CompanyId;
    }

    public void setCompanyId(int companyId) {
        CompanyId = companyId;
    }

    String RoleName;
    String TimeZoneInfoId, Token;

    public String getRoleName() {
        return RoleName;
    }

    public void setRoleName(String roleName) {
        RoleName = roleName;
    }

    public String getTimeZoneInfoId() {
        return TimeZoneInfoId;
    }

    public void setTimeZoneInfoId(String timeZoneInfoId) {
        TimeZoneInfoId = timeZoneInfoId;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

}
