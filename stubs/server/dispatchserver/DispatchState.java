// Part of the stand-in replacement for the dispatch server (see DispatchServer): the state it holds.
package dispatchserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the stand-in dispatch server knows. Field names are capitalised like the app's JSON
 * keys. A test builds it in Java or reads it with fromJson; the server changes it in place and
 * keeps every change (and everything it receives) here. Lock on the instance to read it while the
 * server runs.
 */
public class DispatchState {
    public List<Employee> Employees = new ArrayList<>();
    public List<Status> Statuses = new ArrayList<>();
    /** JobModel keys; the status-derived keys are computed when a job is answered. */
    public List<JsonObject> Jobs = new ArrayList<>();
    public List<Item> Items = new ArrayList<>();
    public List<Serial> Serials = new ArrayList<>();
    public List<Stock> Stock = new ArrayList<>();
    public List<ApplicationVersion> ApplicationVersions = new ArrayList<>();
    public List<Device> Devices = new ArrayList<>();
    // Received
    public List<Attachment> Attachments = new ArrayList<>();
    public List<Feedback> Feedback = new ArrayList<>();
    public List<Delivery> Deliveries = new ArrayList<>();
    /** Status steps per job, keyed by historyKey(jobId, isGeneralJob), e.g. "Job/3", "GeneralJob/7". */
    public Map<String, List<Step>> History = new LinkedHashMap<>();
    public List<Request> Requests = new ArrayList<>();

    public static class Employee {
        public int Id, UserId, CompanyId;
        public String Email, Password, Token, FirebaseToken;

        public Employee() { }

        public Employee(int id, int userId, int companyId, String email, String password, String token) {
            Id = id;
            UserId = userId;
            CompanyId = companyId;
            Email = email;
            Password = password;
            Token = token;
        }
    }

    public static class Status {
        public int Id, ActionId;
        public String Name, Color, ActionName = "";
        public boolean IsOptional, IsNoteRequired;
        /** Following status ids, 0 = none. */
        public int Next, Skip, Accept, Decline;

        public Status() { }

        public Status(int id, String name, String color, int actionId, String actionName, int next) {
            Id = id;
            Name = name;
            Color = color;
            ActionId = actionId;
            ActionName = actionName;
            Next = next;
        }
    }

    public static class Item {
        public int Id;
        public String Name;
        public boolean IsSerialized;

        public Item() { }

        public Item(int id, String name, boolean isSerialized) {
            Id = id;
            Name = name;
            IsSerialized = isSerialized;
        }
    }

    public static class Serial {
        public int Id, ItemId, EmployeeId, CustomerId;
        public String SerialNumber;

        public Serial() { }

        public Serial(int id, int itemId, String serialNumber, int employeeId) {
            Id = id;
            ItemId = itemId;
            SerialNumber = serialNumber;
            EmployeeId = employeeId;
        }
    }

    public static class Stock {
        public int EmployeeId, ItemId, Quantity;

        public Stock() { }

        public Stock(int employeeId, int itemId, int quantity) {
            EmployeeId = employeeId;
            ItemId = itemId;
            Quantity = quantity;
        }
    }

    public static class ApplicationVersion {
        public int Id;
        public String Name;

        public ApplicationVersion() { }

        public ApplicationVersion(int id, String name) {
            Id = id;
            Name = name;
        }
    }

    public static class Device {
        public int ItemId, ApplicationVersionId;
        public String SerialNumber, ObjectNumber = "";
        public List<Integer> AllowedVersionIds = new ArrayList<>();
    }

    public static class Attachment {
        public int JobId, Bytes;
        public boolean IsGeneralJob;
        public String Data;
    }

    public static class Feedback {
        public String Title, Description, SenderType;
        public int SenderId;
    }

    /** One delivered item: a serial (SerialId set) or a quantity of a non-serialized item. */
    public static class Delivery {
        public int EmployeeId, CustomerId, ItemId, SerialId, Quantity;
    }

    public static class Step {
        public int FromStatusId, ToStatusId, EmployeeId;
        public String Kind, Notes, Date;
        public boolean IsSkipped;
        /** null unless the step answered a request. */
        public Boolean IsAccepted;
    }

    public static class Request {
        public String Method, Path, Query, Authorization, APICookie, Body;
        public int Status;
    }

    public static DispatchState fromJson(String json) {
        return new Gson().fromJson(json, DispatchState.class);
    }

    public String toJson() {
        return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(this);
    }

    public static String historyKey(int jobId, boolean isGeneralJob) {
        return (isGeneralJob ? "GeneralJob/" : "Job/") + jobId;
    }

    public List<Step> history(int jobId, boolean isGeneralJob) {
        return History.computeIfAbsent(historyKey(jobId, isGeneralJob), k -> new ArrayList<>());
    }

    /** Adds a job with the keys the app needs and returns it so more keys can be set. */
    public JsonObject addJob(int id, String uniqueNumber, int employeeId, int jobStatusId, boolean isGeneralJob) {
        JsonObject job = new JsonObject();
        job.addProperty("Id", id);
        job.addProperty("UniqueNumber", uniqueNumber);
        job.addProperty("EmployeeId", employeeId);
        job.addProperty("JobStatusId", jobStatusId);
        job.addProperty("IsGeneralJob", isGeneralJob);
        Jobs.add(job);
        return job;
    }

    public Employee employee(int id) {
        return Employees.stream().filter(e -> e.Id == id).findFirst().orElse(null);
    }

    public Status status(int id) {
        return Statuses.stream().filter(s -> s.Id == id).findFirst().orElse(null);
    }

    public Item item(int id) {
        return Items.stream().filter(i -> i.Id == id).findFirst().orElse(null);
    }

    public JsonObject job(int id, boolean isGeneralJob) {
        return Jobs.stream().filter(j -> num(j, "Id") == id && flag(j, "IsGeneralJob") == isGeneralJob)
                .findFirst().orElse(null);
    }

    /** The stock row of a non-serialized item, or null. */
    public Stock stock(int employeeId, int itemId) {
        return Stock.stream().filter(s -> s.EmployeeId == employeeId && s.ItemId == itemId).findFirst().orElse(null);
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }
}
