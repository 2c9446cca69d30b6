/*
 * Holds one dispatched job and moves it between forms: fromJson pulls the job out of the "Object"
 * member of a JSON envelope, the Parcel constructor and writeToParcel carry it between Android
 * components, and copyModel copies most of its values into another instance. Many string getters
 * turn null into "", so a job written to a Parcel comes back with "" wherever those fields were
 * null. ContactInformation is composed by its setter from ContactName and the two phone numbers,
 * so those three must be set first, and getTitle composes its text from other fields.
 */
package qa.isc.ISCDispatcher.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JobModel implements Parcelable {


    /**
     * Gson fills fields by exact name, so JSON keys must match these capitalized names, e.g.
     * "CustomerId"; a missing key leaves an int at 0.
     */
    int Id, CustomerId, EmployeeId, UserId, Zone, Street, Building;
    /**
     * Title is read from a Parcel and stored, but getTitle builds its text from other fields and
     * never reads it. A ContactInformation value from JSON is kept exactly as sent, because Gson
     * sets fields without calling setters.
     */
    String Title, Notes, Address, CustomerName, ContactInformation, OwnerName;
    /**
     * The getters for MatterUniqueNumber, ItemModels and TicketNotes return null when unset,
     * unlike DispatchedDate's getter, which returns "".
     */
    String MatterUniqueNumber, ItemModels, TicketNotes, DispatchedDate;




    /**
     * Expects an envelope whose "Object" member holds the job, e.g. {"Object":{"Id":5}} gives a
     * model with Id 5. Gson writes fields directly without the Parcel constructor or the setters,
     * so ContactInformation is not recomputed here. A top-level value that is not an object makes
     * getAsJsonObject throw, and a missing "Object" member yields null.
     */
    public static JobModel fromJson(String jsonString) {
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = jsonParser.parse(jsonString).getAsJsonObject();

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        return gson.fromJson(jsonObject.get("Object"), JobModel.class);
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. A Parcel keeps no names, so
     * moving, adding or removing a read on only one side shifts every later value into the wrong
     * field.
     */
    public JobModel(Parcel in) {
        this.setId(in.readInt());
        this.setUniqueNumber(in.readString());
        this.setTitle(in.readString());
        this.setJobActionId(in.readInt());
        this.setJobActionName(in.readString());
        this.setJobStatusId(in.readInt());
        this.setJobStatusName(in.readString());
        this.setJobTypeName(in.readString());
        this.setCustomerId(in.readInt());
        this.setEmployeeId(in.readInt());
        this.setEmployeeName(in.readString());
        this.setCustomerName(in.readString());
        this.setContactName(in.readString());
        this.setContactMobileNumber(in.readString());
        this.setContactOfficeNumber(in.readString());
        this.setZone(in.readInt());
        this.setStreet(in.readInt());
        this.setBuilding(in.readInt());
        this.setUserId(in.readInt());
        this.setUserName(in.readString());
        this.setStartLatitude(in.readFloat());
        this.setStartLongitude(in.readFloat());
        this.setEndLatitude(in.readFloat());
        this.setEndLongitude(in.readFloat());
        this.setAddress(in.readString());
        this.setDispatchedDate(in.readString());
        this.setNotes(in.readString());
        // Comes after the contact name and both numbers are set, because the setter ignores its
        // argument and composes the text from those three fields. The string read here only keeps
        // the Parcel position aligned.
        this.setContactInformation(in.readString());
        this.setJobStatusColor(in.readString());
        //1 >> true | 0 >> false
        this.setJobStatusIsOptional(in.readByte() != 0);
        this.setNoteRequired(in.readByte() != 0);
        this.setGeneralJob(in.readByte() != 0);
        this.setMatterUniqueNumber(in.readString());
        this.setItemModels(in.readString());
        this.setTicketNotes(in.readString());
        this.setOwnerName(in.readString());

    }


    /**
     * Android finds this static field by name to rebuild JobModel objects from a Parcel. It is
     * declared with the raw Creator type, hence the suppression.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {

                @Override
                public JobModel createFromParcel(Parcel source) {
                    return new JobModel(source);
                }

                @Override
                public Object[] newArray(int size) {
                    return new JobModel[size];
                }
            };

    /**
     * Many of the getters used here turn null into "", so those fields arrive as "" after a round
     * trip. Getters such as getCustomerName, getJobTypeName and getContactName pass null through
     * unchanged. flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getId());
        dest.writeString(this.getUniqueNumber());
        // Writes the composed text from getTitle, not the stored Title field, and the constructor
        // then stores that composed text in Title.
        dest.writeString(this.getTitle());
        dest.writeInt(this.getJobActionId());
        dest.writeString(this.getJobActionName());
        dest.writeInt(this.getJobStatusId());
        dest.writeString(this.getJobStatusName());
        dest.writeString(this.getJobTypeName());
        dest.writeInt(this.getCustomerId());
        dest.writeInt(this.getEmployeeId());
        dest.writeString(this.getEmployeeName());
        dest.writeString(this.getCustomerName());
        dest.writeString(this.getContactName());
        dest.writeString(this.getContactMobileNumber());
        dest.writeString(this.getContactOfficeNumber());
        dest.writeInt(this.getZone());
        dest.writeInt(this.getStreet());
        dest.writeInt(this.getBuilding());
        dest.writeInt(this.getUserId());
        dest.writeString(this.getUserName());
        dest.writeFloat(this.getStartLatitude());
        dest.writeFloat(this.getStartLongitude());
        dest.writeFloat(this.getEndLatitude());
        dest.writeFloat(this.getEndLongitude());
        dest.writeString(this.getAddress());
        dest.writeString(this.getDispatchedDate());
        dest.writeString(this.getNotes());
        dest.writeString(this.getContactInformation());
        dest.writeString(this.getJobStatusColor());
        //1 >> true | 0 >> false
        dest.writeByte((byte) (isJobStatusIsOptional() ? 1 : 0));
        dest.writeByte((byte) (isNoteRequired() ? 1 : 0));
        dest.writeByte((byte) (isGeneralJob() ? 1 : 0));
        dest.writeString(this.getMatterUniqueNumber());
        dest.writeString(this.getItemModels());
        dest.writeString(this.getTicketNotes());
        dest.writeString(this.getOwnerName());
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getCustomerId() {
        return CustomerId;
    }

    public void setCustomerId(int customerId) {
        CustomerId = customerId;
    }

    public int getEmployeeId() {
        return EmployeeId;
    }

    public void setEmployeeId(int employeeId) {
        EmployeeId = employeeId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getNotes() {
        // Returns "" instead of null so callers can display or concatenate it without a check.
        // Several other string getters below follow the same pattern.
        return (Notes != null) ? Notes : "";
    }

    public String getOwnerName() {
        return (OwnerName != null) ? OwnerName : "";
    }

    public void setOwnerName(String ownerName) {
        OwnerName = ownerName;
    }

    public String getEmployeeName() {
        return (EmployeeName != null) ? EmployeeName : "";

    }

    public void setEmployeeName(String employeeName) {
        EmployeeName = employeeName;
    }

    public String getUserName() {
        return (UserName != null) ? UserName : "";
    }

    public void setUserName(String userName) {
        UserName = userName;
    }


    public void setNotes(String notes) {
        Notes = notes;
    }

    /**
     * Returns whatever setContactInformation last built or Gson set from JSON, and null if neither
     * has happened.
     */
    public String getContactInformation() {
        return ContactInformation;
    }

    // Built from the contact name and phone numbers; the argument is not used.
    public void setContactInformation(String contactInformation) {
        // Starting from "" means the result is "" rather than null when all three inputs are
        // empty. Example: ContactName "Front desk", mobile "555" and no office number give "Front
        // desk\nPhone1: 555". With an empty name, the result begins with the line break.
        ContactInformation = "";
        if (!TextUtils.isEmpty(this.ContactName))
            this.ContactInformation += this.ContactName;
        if (!TextUtils.isEmpty(this.ContactMobileNumber))
            this.ContactInformation += "\nPhone1: " + this.ContactMobileNumber;
        // A space comes before this line break, so with both numbers "555" and "777" the tail
        // reads "\nPhone1: 555 \nPhone2: 777".
        if (!TextUtils.isEmpty(this.ContactOfficeNumber))
            this.ContactInformation += " \nPhone2: " + this.ContactOfficeNumber;
    }

    /**
     * Coordinates are kept as float. The Parcel carries them in the order start latitude, start
     * longitude, end latitude, end longitude.
     */
    float StartLongitude, StartLatitude, EndLongitude, EndLatitude;

    String EmployeeName;


    public float getStartLongitude() {
        return StartLongitude;
    }

    public void setStartLongitude(float startLongitude) {
        StartLongitude = startLongitude;
    }

    public float getStartLatitude() {
        return StartLatitude;
    }

    public void setStartLatitude(float startLatitude) {
        StartLatitude = startLatitude;
    }

    public float getEndLongitude() {
        return EndLongitude;
    }

    public void setEndLongitude(float endLongitude) {
        EndLongitude = endLongitude;
    }

    public float getEndLatitude() {
        return EndLatitude;
    }

    public void setEndLatitude(float endLatitude) {
        EndLatitude = endLatitude;
    }

    public String getTitle() {
        // Example: UniqueNumber "J7", JobTypeName "Repair" and CustomerName "Main St Shop" give
        // "J7 - Repair - Main St Shop". A null UniqueNumber shows as "" through its getter, but a
        // null job type or customer name appears as the text "null".
        return this.getUniqueNumber() + " - " + this.getJobTypeName() + " - " + this.getCustomerName();
    }

    public void setTitle(String title) {
        Title = title;
    }

    String UniqueNumber;

    public String getUniqueNumber() {
        return (UniqueNumber != null) ? UniqueNumber : "";
    }

    public void setUniqueNumber(String uniqueNumber) {
        UniqueNumber = uniqueNumber;
    }

    int JobStatusId;

    public int getJobStatusId() {
        return JobStatusId;
    }

    public void setJobStatusId(int jobStatusId) {
        JobStatusId = jobStatusId;
    }

    String JobStatusName;

    public String getJobStatusName() {
        return (JobStatusName != null) ? JobStatusName : "";
    }

    public void setJobStatusName(String jobStatusName) {
        JobStatusName = jobStatusName;
    }

    String JobTypeName;

    public String getJobTypeName() {
        // Unlike getJobStatusName, this returns null when unset.
        return JobTypeName;
    }

    public void setJobTypeName(String jobTypeName) {
        JobTypeName = jobTypeName;
    }

    int JobActionId;

    public int getJobActionId() {
        return JobActionId;
    }

    public void setJobActionId(int jobActionId) {
        JobActionId = jobActionId;
    }

    String JobActionName;

    public String getJobActionName() {
        return (JobActionName != null) ? JobActionName : "";
    }

    public void setJobActionName(String jobActionName) {
        JobActionName = jobActionName;
    }

    String UserName;

    public String getAddress() {
        return (Address != null) ? Address : "";
    }

    public void setAddress(String address) {
        Address = address;
    }



    public String getDispatchedDate() {
        return (DispatchedDate != null) ? DispatchedDate : "";
    }

    public void setDispatchedDate(String dispatchedDate) {
        DispatchedDate = dispatchedDate;
    }

    public String getCustomerName() {
        return CustomerName;
    }

    public void setCustomerName(String customerName) {
        CustomerName = customerName;
    }

    String JobStatusColor;

    public String getJobStatusColor() {
        return (JobStatusColor != null) ? JobStatusColor : "";
    }

    public void setJobStatusColor(String jobStatusColor) {
        JobStatusColor = jobStatusColor;
    }

    /**
     * Read from the JSON key "JobStatusIsOptional" and carried in a Parcel as a single byte.
     */
    boolean JobStatusIsOptional;

    public boolean isJobStatusIsOptional() {
        return JobStatusIsOptional;
    }

    public void setJobStatusIsOptional(boolean jobStatusIsOptional) {
        JobStatusIsOptional = jobStatusIsOptional;
    }

    /**
     * The field names start with "Is", so the JSON keys are "IsNoteRequired" and "IsGeneralJob",
     * while the accessors drop that prefix.
     */
    boolean IsNoteRequired, IsGeneralJob;

    public boolean isNoteRequired() {
        return IsNoteRequired;
    }

    public void setNoteRequired(boolean noteRequired) {
        IsNoteRequired = noteRequired;
    }

    public boolean isGeneralJob() {
        return IsGeneralJob;
    }

    public void setGeneralJob(boolean generalJob) {
        IsGeneralJob = generalJob;
    }

    public String getMatterUniqueNumber() {
        return MatterUniqueNumber;
    }

    public void setMatterUniqueNumber(String matterUniqueNumber) {
        MatterUniqueNumber = matterUniqueNumber;
    }

    public String getItemModels() {
        return ItemModels;
    }

    public void setItemModels(String itemModels) {
        ItemModels = itemModels;
    }

    public String getTicketNotes() {
        return TicketNotes;
    }

    public void setTicketNotes(String ticketNotes) {
        TicketNotes = ticketNotes;
    }

    /**
     * Copies values from model into new_model through the getters, so null strings behind
     * defaulting getters arrive as "". UniqueNumber, Title, JobTypeName, CustomerId, CustomerName,
     * Zone, Street, Building and ContactInformation keep new_model's own values.
     * ContactInformation is not rebuilt from the newly copied contact name and numbers until
     * setContactInformation is called.
     */
    public static void copyModel(JobModel model, JobModel new_model) {
        new_model.setId(model.getId());
        new_model.setJobActionId(model.getJobActionId());
        new_model.setJobActionName(model.getJobActionName());
        new_model.setJobStatusId(model.getJobStatusId());
        new_model.setJobStatusName(model.getJobStatusName());
        new_model.setEmployeeId(model.getEmployeeId());
        new_model.setEmployeeName(model.getEmployeeName());
        new_model.setStartLatitude(model.getStartLatitude());
        new_model.setStartLongitude(model.getStartLongitude());
        new_model.setEndLatitude(model.getEndLatitude());
        new_model.setEndLongitude(model.getEndLongitude());
        new_model.setNotes(model.getNotes());
        new_model.setContactName(model.getContactName());
        new_model.setContactMobileNumber(model.getContactMobileNumber());
        new_model.setContactOfficeNumber(model.getContactOfficeNumber());
        new_model.setUserId(model.getUserId());
        new_model.setUserName(model.getUserName());
        new_model.setAddress(model.getAddress());
        new_model.setDispatchedDate(model.getDispatchedDate());
        new_model.setJobStatusColor(model.getJobStatusColor());
        new_model.setJobStatusIsOptional(model.isJobStatusIsOptional());
        new_model.setNoteRequired(model.isNoteRequired());
        new_model.setGeneralJob(model.isGeneralJob());
        new_model.setMatterUniqueNumber(model.getMatterUniqueNumber());
        new_model.setItemModels(model.getItemModels());
        new_model.setTicketNotes(model.getTicketNotes());
        new_model.setOwnerName(model.getOwnerName());


    }

    /**
     * These are the inputs to setContactInformation. Changing them later does not update
     * ContactInformation by itself.
     */
    String ContactName,ContactMobileNumber,ContactOfficeNumber;

    public String getContactName() {
        return ContactName;
    }

    public void setContactName(String contactName) {
        ContactName = contactName;
    }

    public String getContactMobileNumber() {
        return ContactMobileNumber;
    }

    public void setContactMobileNumber(String contactMobileNumber) {
        ContactMobileNumber = contactMobileNumber;
    }

    public String getContactOfficeNumber() {
        return ContactOfficeNumber;
    }

    public void setContactOfficeNumber(String contactOfficeNumber) {
        ContactOfficeNumber = contactOfficeNumber;
    }

    public int getZone() {
        return Zone;
    }

    public void setZone(int zone) {
        Zone = zone;
    }

    public int getStreet() {
        return Street;
    }

    public void setStreet(int street) {
        Street = street;
    }

    public int getBuilding() {
        return Building;
    }

    public void setBuilding(int building) {
        Building = building;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
