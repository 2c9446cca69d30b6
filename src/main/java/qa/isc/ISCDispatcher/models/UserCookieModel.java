/*
 * Holds the signed-in user's session details: identity, role, company, culture and time-zone
 * settings, a license expiry text, an IP address and a token. Its accessors only read and write
 * fields, with no parsing or checks, so strings stay null and ints stay 0 until set.
 */
package qa.isc.ISCDispatcher.models;

public class UserCookieModel {
    /**
     * RoleId, CompanyId and VersionType are raw numbers with no mapping to names in this class.
     */
    int UserId,CompanyId,RoleId,VersionType;
    /**
     * LicenseExpiredDate is kept as text rather than a parsed date, so any expiry comparison needs
     * parsing by the caller. Token and UserKey are stored exactly as given.
     */
    String LastName,UserKey,LicenseExpiredDate,FirstName,RoleName,Email,Culture,TimeZoneInfoId,IpAddress,Token;

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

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

    public String getUserKey() {
        return UserKey;
    }

    public void setUserKey(String userKey) {
        UserKey = userKey;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public int getRoleId() {
        return RoleId;
    }

    public void setRoleId(int roleId) {
        RoleId = roleId;
    }

    public String getRoleName() {
        return RoleName;
    }

    public void setRoleName(String roleName) {
        RoleName = roleName;
    }

    public int getCompanyId() {
        return CompanyId;
    }

    public void setCompanyId(int companyId) {
        CompanyId = companyId;
    }

    public String getCulture() {
        return Culture;
    }

    public void setCulture(String culture) {
        Culture = culture;
    }

    public String getTimeZoneInfoId() {
        return TimeZoneInfoId;
    }

    public void setTimeZoneInfoId(String timeZoneInfoId) {
        TimeZoneInfoId = timeZoneInfoId;
    }

    public String getIpAddress() {
        return IpAddress;
    }

    public void setIpAddress(String ipAddress) {
        IpAddress = ipAddress;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getLicenseExpiredDate() {
        return LicenseExpiredDate;
    }

    public void setLicenseExpiredDate(String licenseExpiredDate) {
        LicenseExpiredDate = licenseExpiredDate;
    }

    public int getVersionType() {
        return VersionType;
    }

    public void setVersionType(int versionType) {
        VersionType = versionType;
    }
}
