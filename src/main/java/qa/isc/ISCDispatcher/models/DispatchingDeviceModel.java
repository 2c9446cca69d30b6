package qa.isc.ISCDispatcher.models;

/**
 * The logged-in device and its user. The user fields come from UserModel; Gson also fills the
 * superclass fields, so the JSON keys of both classes apply.
 */
public class DispatchingDeviceModel extends UserModel {

    int UserId, EmployeeId, VersionType;
    String IMEI, LicenseExpiredDate;

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public int getEmployeeId() {
        return EmployeeId;
    }

    public void setEmployeeId(int employeeId) {
        EmployeeId = employeeId;
    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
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
