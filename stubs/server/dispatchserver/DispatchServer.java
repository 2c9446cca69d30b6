/*
 * Stand-in replacement for the dispatch server the app talks to at Global.serverAddress. The real
 * server can't be had, so this small working copy is used for tests and local tries. It is built
 * only from how the app calls the server: the same paths, JSON bodies, headers and response
 * envelope. Every answer is computed from a DispatchState and every change is kept in it.
 *
 * Run: java -cp <gson.jar>:<classes> dispatchserver.DispatchServer state.json [port]
 */
package dispatchserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dispatchserver.DispatchState.*;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class DispatchServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final DispatchState state;
    private final Map<String, Function<Call, JsonObject>> routes = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** One authenticated request: the calling employee, the JSON body and the query parameters. */
    private static class Call {
        Employee caller;
        JsonObject body = new JsonObject();
        Map<String, String> query = new HashMap<>();
    }

    /** A refusal: answered with this HTTP status and {"Success": false, "Message": ...}. */
    private static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public DispatchServer(DispatchState state) {
        this.state = state;
        route("POST", "Job/GetByEmployee", this::jobsByEmployee);
        route("GET", "Account/RegisterDispatcherFirebaseDeviceToken", this::registerFirebaseToken);
        route("POST", "Job/GetNextStatus", c -> nextStatus(c, false));
        route("POST", "GeneralJob/GetNextStatus", c -> nextStatus(c, true));
        route("POST", "Job/AddAttachment", c -> addAttachment(c, false));
        route("POST", "GeneralJob/AddAttachment", c -> addAttachment(c, true));
        route("POST", "Item/GetItemsByEmployee", this::itemsByEmployee);
        route("POST", "Item/GetSerialNumbersByItemAndEmployee", this::serialNumbers);
        route("POST", "Item/GetCurrentStockQuantity", this::currentStock);
        route("POST", "Item/DismissSerializedItemStock", this::dismissSerial);
        route("POST", "Item/DismissNonSerializedItemStock", this::dismissNonSerialized);
        route("POST", "Account/ChangePassword", this::changePassword);
        route("POST", "Feedback/Create", this::createFeedback);
        route("POST", "ApplicationVersion/GetChangeForm", this::changeForm);
        route("POST", "ApplicationVersion/ChangeApplicationVersion", this::changeVersion);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: dispatchserver.DispatchServer <state.json> [port]");
            System.exit(2);
        }
        DispatchState state = DispatchState.fromJson(Files.readString(Path.of(args[0])));
        DispatchServer server = new DispatchServer(state).start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println(server.getBaseUrl());
    }

    /** Binds 127.0.0.1 on a free port. */
    public DispatchServer start() throws IOException {
        return start(0);
    }

    public DispatchServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
        return this;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public DispatchState getState() {
        return state;
    }

    private void route(String method, String path, Function<Call, JsonObject> endpoint) {
        routes.put(method + " /" + path.toLowerCase(Locale.ROOT), endpoint);
    }

    // ---- HTTP plumbing ----

    private void exchange(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        URI uri = ex.getRequestURI();
        // A path starting with "//" (base URL + "/Account/...") is parsed as an authority: put it back.
        String authority = uri.getScheme() == null && uri.getAuthority() != null ? "/" + uri.getAuthority() : "";
        String path = ("/" + authority + Objects.toString(uri.getPath(), "")).replaceAll("/+", "/");
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        int status = 200;
        JsonObject answer;
        synchronized (state) {
            DispatchState.Request logged = new DispatchState.Request();
            logged.Method = method;
            logged.Path = path;
            logged.Query = uri.getRawQuery();
            logged.Authorization = ex.getRequestHeaders().getFirst("Authorization");
            logged.APICookie = ex.getRequestHeaders().getFirst("APICookie");
            logged.Body = body;
            state.Requests.add(logged);
            try {
                Function<Call, JsonObject> endpoint = routes.get(method + " " + path.toLowerCase(Locale.ROOT));
                if (endpoint == null) throw new Refusal(404, "No such endpoint: " + method + " " + path);
                Call call = new Call();
                call.caller = authenticate(logged.APICookie, logged.Authorization);
                call.query = query(logged.Query);
                if (method.equals("POST")) call.body = parseBody(body);
                answer = endpoint.apply(call);
            } catch (Refusal r) {
                status = r.status;
                answer = envelope(false, r.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                answer = envelope(false, "Server error: " + e);
            }
            logged.Status = status;
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject parseBody(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // refused below
        }
        throw new Refusal(400, "The request body must be a JSON object");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Reads the APICookie (Base64 of a UTF-16LE UserCookieModel JSON) and checks the Basic token. */
    private Employee authenticate(String cookie, String authorization) {
        if (cookie == null || cookie.isBlank()) throw new Refusal(401, "Not authorized: the APICookie header is missing");
        JsonObject user;
        try {
            byte[] raw = Base64.getDecoder().decode(cookie.replaceAll("\\s", ""));
            // The app encodes with ByteBuffer.array(), which may carry trailing zero bytes.
            String json = new String(raw, StandardCharsets.UTF_16LE).replaceAll("\u0000+$", "").trim();
            user = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(401, "Not authorized: the APICookie header can't be read");
        }
        Integer userId;
        try {
            userId = optInt(user, "UserId");
        } catch (Refusal r) {
            userId = null;
        }
        int id = userId == null ? 0 : userId;
        Employee employee = state.Employees.stream().filter(e -> e.UserId == id).findFirst().orElse(null);
        if (employee == null) throw new Refusal(401, "Not authorized: unknown user " + id);
        if (employee.Token == null || !("Basic " + employee.Token).equals(authorization)) {
            throw new Refusal(401, "Not authorized: wrong or missing token");
        }
        JsonElement license = user.get("LicenseExpiredDate");
        if (license != null && license.isJsonPrimitive() && expired(license.getAsString().trim())) {
            throw new Refusal(402, "License expired");
        }
        return employee;
    }

    /** A date alone expires at the end of that day; a date and time at that moment. Unreadable: not expired. */
    static boolean expired(String date) {
        if (date.isEmpty()) return false;
        List<Function<String, LocalDateTime>> parsers = List.of(d -> LocalDate.parse(d).plusDays(1).atStartOfDay(),
                LocalDateTime::parse, d -> OffsetDateTime.parse(d).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
        for (Function<String, LocalDateTime> parser : parsers) {
            try {
                return LocalDateTime.now().isAfter(parser.apply(date));
            } catch (DateTimeParseException ignored) {
                // try the next form
            }
        }
        return false;
    }

    // ---- envelope and body values ----

    private static JsonObject envelope(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Success", success);
        o.addProperty("Message", message);
        return o;
    }

    private static JsonObject withObject(String message, JsonElement object) {
        JsonObject o = envelope(true, message);
        o.add("Object", object);
        return o;
    }

    private static JsonObject withList(String message, JsonArray list) {
        JsonObject o = envelope(true, message);
        o.add("List", list);
        return o;
    }

    /** A JSON object from key, value pairs (values: Number, Boolean, String or JsonElement). */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    /** A whole number sent as a number or a string; null when absent, null or blank. */
    private static Integer optInt(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive() && !e.getAsJsonPrimitive().isBoolean()) {
            String s = e.getAsString().trim();
            if (s.isEmpty()) return null;
            try {
                return new BigDecimal(s).intValueExact();
            } catch (NumberFormatException | ArithmeticException ignored) {
                // refused below
            }
        }
        throw new Refusal(400, key + " must be a whole number");
    }

    private static int reqInt(JsonObject o, String key) {
        Integer v = optInt(o, key);
        if (v == null) throw new Refusal(400, key + " is required");
        return v;
    }

    private static Double optNum(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull() || (e.isJsonPrimitive() && e.getAsString().isBlank())) return null;
        try {
            return e.getAsDouble();
        } catch (RuntimeException ex) {
            throw new Refusal(400, key + " must be a number");
        }
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return false;
        String s = e.isJsonPrimitive() ? e.getAsString().trim().toLowerCase(Locale.ROOT) : "";
        if (s.equals("true") || s.equals("1")) return true;
        if (s.equals("false") || s.equals("0")) return false;
        throw new Refusal(400, key + " must be true or false");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) throw new Refusal(400, key + " must be text");
        return e.getAsString();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static int employeeIdOf(Call c) {
        Integer id = optInt(c.body, "EmployeeId");
        return id == null ? c.caller.Id : id;
    }

    // ---- jobs ----

    private static String uniqueNumber(JsonObject job) {
        JsonElement u = job.get("UniqueNumber");
        return u == null || u.isJsonNull() ? String.valueOf(DispatchState.num(job, "Id")) : u.getAsString();
    }

    /** A copy of the job with the keys derived from its JobStatusId. */
    private JsonObject answerJob(JsonObject job) {
        JsonObject copy = job.deepCopy();
        Status s = state.status(DispatchState.num(job, "JobStatusId"));
        copy.addProperty("JobStatusName", s == null || s.Name == null ? "" : s.Name);
        copy.remove("JobStatusColor");
        if (s != null && s.Color != null) copy.addProperty("JobStatusColor", s.Color);
        copy.addProperty("JobActionId", s == null ? 0 : s.ActionId);
        copy.addProperty("JobActionName", s == null || s.ActionName == null ? "" : s.ActionName);
        copy.addProperty("JobStatusIsOptional", s != null && s.IsOptional);
        copy.addProperty("IsNoteRequired", s != null && s.IsNoteRequired);
        return copy;
    }

    private JsonObject jobsByEmployee(Call c) {
        int employeeId = employeeIdOf(c);
        Integer page = optInt(c.body, "CurrentPage");
        Integer size = optInt(c.body, "PageSize");
        if (page == null) page = 1;
        if (size == null) size = 10;
        if (page < 1 || size < 1) throw new Refusal(400, "CurrentPage and PageSize must be 1 or more");
        if (state.employee(employeeId) == null) throw new Refusal(404, "Employee " + employeeId + " not found");
        List<JsonObject> jobs = state.Jobs.stream()
                .filter(j -> DispatchState.num(j, "EmployeeId") == employeeId)
                .sorted(Comparator.comparingInt((JsonObject j) -> DispatchState.num(j, "Id"))
                        .thenComparing(j -> DispatchState.flag(j, "IsGeneralJob")))
                .toList();
        long from = (long) (page - 1) * size;
        JsonArray list = new JsonArray();
        for (long i = from; i < Math.min(jobs.size(), from + size); i++) list.add(answerJob(jobs.get((int) i)));
        int pages = (jobs.size() + size - 1) / size;
        JsonObject answer = withList("Page " + page + " of " + pages + ": " + list.size() + " of " + jobs.size() + " jobs", list);
        answer.addProperty("TotalRecords", jobs.size());
        answer.addProperty("TotalPages", pages);
        return answer;
    }

    private JsonObject nextStatus(Call c, boolean general) {
        JsonObject b = c.body;
        int id = reqInt(b, "Id");
        JsonObject job = state.job(id, general);
        if (job == null) throw new Refusal(404, (general ? "General job " : "Job ") + id + " not found");
        String number = uniqueNumber(job);
        Status from = state.status(DispatchState.num(job, "JobStatusId"));
        if (from == null) throw new Refusal(400, "Job " + number + " has a status that is not in the workflow");
        String notes = str(b, "Notes");
        String kind;
        int to;
        Boolean accepted = null;
        if (b.has("IsAccepted")) {
            if (!"Request".equals(from.ActionName)) throw new Refusal(400, "Status " + from.Name + " is not a request");
            accepted = bool(b, "IsAccepted");
            kind = accepted ? "Accept" : "Decline";
            to = accepted ? from.Accept : from.Decline;
            if (!accepted && blank(notes)) throw new Refusal(400, "A reason is required to decline");
        } else if (bool(b, "IsSkipped")) {
            if (!from.IsOptional) throw new Refusal(400, "Status " + from.Name + " can't be skipped");
            kind = "Skip";
            to = from.Skip;
        } else {
            kind = "Next";
            to = from.Next;
        }
        if (from.IsNoteRequired && blank(notes)) throw new Refusal(400, "Notes are required for status " + from.Name);
        if (to == 0) throw new Refusal(400, "Job " + number + " has no " + kind + " step from status " + from.Name);
        Status target = state.status(to);
        if (target == null) throw new Refusal(400, "Status " + to + " is not in the workflow");

        for (String key : accepted != null ? List.of("StartLatitude", "StartLongitude") : List.of("EndLatitude", "EndLongitude")) {
            Double v = optNum(b, key);
            if (v != null) job.addProperty(key, v);
        }
        job.addProperty("JobStatusId", to);
        Step step = new Step();
        step.FromStatusId = from.Id;
        step.ToStatusId = to;
        step.EmployeeId = c.caller.Id;
        step.Kind = kind;
        step.Notes = notes;
        step.Date = LocalDateTime.now().withNano(0).toString();
        step.IsSkipped = kind.equals("Skip");
        step.IsAccepted = accepted;
        state.history(id, general).add(step);
        return withObject("Job " + number + " moved to " + target.Name, answerJob(job));
    }

    private JsonObject addAttachment(Call c, boolean general) {
        int jobId = reqInt(c.body, "JobId");
        JsonObject job = state.job(jobId, general);
        if (job == null) throw new Refusal(404, (general ? "General job " : "Job ") + jobId + " not found");
        String data = str(c.body, "Data");
        if (blank(data)) throw new Refusal(400, "No image data");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(data.trim());
        } catch (IllegalArgumentException e) {
            throw new Refusal(400, "The image data is not Base64");
        }
        Attachment a = new Attachment();
        a.JobId = jobId;
        a.IsGeneralJob = general;
        a.Data = data;
        a.Bytes = bytes.length;
        state.Attachments.add(a);
        long count = state.Attachments.stream().filter(x -> x.JobId == jobId && x.IsGeneralJob == general).count();
        return envelope(true, "Image " + count + " attached to job " + uniqueNumber(job) + " (" + bytes.length + " bytes)");
    }

    // ---- account and feedback ----

    private JsonObject registerFirebaseToken(Call c) {
        String token = c.query.get("token");
        if (blank(token)) throw new Refusal(400, "token is required");
        c.caller.FirebaseToken = token;
        return envelope(true, "Device token registered for employee " + c.caller.Id);
    }

    private JsonObject changePassword(Call c) {
        int id = reqInt(c.body, "Id");
        Employee employee = state.employee(id);
        if (employee == null) throw new Refusal(404, "Employee " + id + " not found");
        if (employee != c.caller) throw new Refusal(400, "You can only change your own password");
        String newPassword = str(c.body, "NewPassword");
        if (!Objects.equals(employee.Password, str(c.body, "OldPassword"))) {
            throw new Refusal(400, "The current password is incorrect");
        }
        if (blank(newPassword)) throw new Refusal(400, "The new password is required");
        if (!newPassword.equals(str(c.body, "ConfirmPassword"))) {
            throw new Refusal(400, "The new password and confirmation password do not match");
        }
        employee.Password = newPassword;
        return envelope(true, "Password changed for " + employee.Email);
    }

    private JsonObject createFeedback(Call c) {
        DispatchState.Feedback f = new DispatchState.Feedback();
        f.Description = str(c.body, "Description");
        if (blank(f.Description)) throw new Refusal(400, "Description is required");
        f.Title = str(c.body, "Title");
        Integer sender = optInt(c.body, "SenderId");
        f.SenderId = sender == null ? c.caller.Id : sender;
        f.SenderType = str(c.body, "SenderType");
        state.Feedback.add(f);
        return envelope(true, "Feedback #" + state.Feedback.size() + " received");
    }

    // ---- items ----

    private boolean holds(int employeeId, Item item) {
        if (item.IsSerialized) {
            return state.Serials.stream()
                    .anyMatch(s -> s.ItemId == item.Id && s.EmployeeId == employeeId && s.CustomerId == 0);
        }
        Stock s = state.stock(employeeId, item.Id);
        return s != null && s.Quantity > 0;
    }

    private Item knownItem(int id) {
        Item item = state.item(id);
        if (item == null) throw new Refusal(404, "Item " + id + " not found");
        return item;
    }

    private String customerName(int customerId) {
        return state.Jobs.stream()
                .filter(j -> DispatchState.num(j, "CustomerId") == customerId && j.has("CustomerName"))
                .filter(j -> !j.get("CustomerName").isJsonNull())
                .map(j -> j.get("CustomerName").getAsString()).findFirst().orElse("customer " + customerId);
    }

    private void deliver(int employeeId, int customerId, int itemId, int serialId, int quantity) {
        Delivery d = new Delivery();
        d.EmployeeId = employeeId;
        d.CustomerId = customerId;
        d.ItemId = itemId;
        d.SerialId = serialId;
        d.Quantity = quantity;
        state.Deliveries.add(d);
    }

    private JsonObject itemsByEmployee(Call c) {
        int employeeId = employeeIdOf(c);
        JsonArray list = new JsonArray();
        for (Item item : state.Items) {
            if (!holds(employeeId, item)) continue;
            list.add(obj("Id", item.Id, "Name", item.Name, "IsSerialized", item.IsSerialized));
        }
        return withList(list.size() + " items held by employee " + employeeId, list);
    }

    private JsonObject serialNumbers(Call c) {
        Item item = knownItem(reqInt(c.body, "SerializedItemId"));
        int employeeId = employeeIdOf(c);
        JsonArray list = new JsonArray();
        for (Serial s : state.Serials) {
            if (s.ItemId != item.Id || s.EmployeeId != employeeId || s.CustomerId != 0) continue;
            list.add(obj("Id", s.Id, "SerialNumber", s.SerialNumber, "ItemId", s.ItemId));
        }
        return withList(list.size() + " serial numbers of " + item.Name, list);
    }

    private JsonObject currentStock(Call c) {
        Item item = knownItem(reqInt(c.body, "NonSerializedItemId"));
        int employeeId = employeeIdOf(c);
        Stock s = state.stock(employeeId, item.Id);
        int quantity = s == null ? 0 : s.Quantity;
        return withObject(quantity + " " + item.Name + " in stock",
                obj("NonSerializedItemId", item.Id, "EmployeeId", employeeId, "Quantity", quantity));
    }

    private int customerIdOf(Call c) {
        int customerId = reqInt(c.body, "CustomerId");
        if (customerId < 1) throw new Refusal(400, "CustomerId is required");
        return customerId;
    }

    private JsonObject dismissSerial(Call c) {
        int id = reqInt(c.body, "Id");
        int customerId = customerIdOf(c);
        Serial s = state.Serials.stream().filter(x -> x.Id == id).findFirst().orElse(null);
        if (s == null) throw new Refusal(404, "Serial " + id + " not found");
        if (s.CustomerId != 0) throw new Refusal(400, "Serial " + s.SerialNumber + " was already delivered");
        if (s.EmployeeId != c.caller.Id) throw new Refusal(400, "Serial " + s.SerialNumber + " is not held by you");
        s.CustomerId = customerId;
        deliver(c.caller.Id, customerId, s.ItemId, s.Id, 1);
        Item item = state.item(s.ItemId);
        String name = item == null ? "Item" : item.Name;
        return envelope(true, name + " " + s.SerialNumber + " delivered to " + customerName(customerId));
    }

    private JsonObject dismissNonSerialized(Call c) {
        Item item = knownItem(reqInt(c.body, "NonSerializedItemId"));
        int employeeId = employeeIdOf(c);
        int customerId = customerIdOf(c);
        int quantity = reqInt(c.body, "Quantity");
        if (item.IsSerialized) throw new Refusal(400, item.Name + " is a serialized item");
        if (quantity < 1) throw new Refusal(400, "Quantity must be at least 1");
        Stock s = state.stock(employeeId, item.Id);
        int held = s == null ? 0 : s.Quantity;
        if (quantity > held) throw new Refusal(400, "Only " + held + " " + item.Name + " in stock");
        s.Quantity -= quantity;
        deliver(employeeId, customerId, item.Id, 0, quantity);
        String to = customerName(customerId);
        return envelope(true, quantity + " " + item.Name + " delivered to " + to + ", " + s.Quantity + " left");
    }

    // ---- application versions ----

    private String versionName(int id) {
        return state.ApplicationVersions.stream().filter(v -> v.Id == id).map(v -> v.Name).findFirst().orElse("");
    }

    private JsonObject changeForm(Call c) {
        String serial = str(c.body, "ItemSerialNumber");
        if (blank(serial)) throw new Refusal(400, "ItemSerialNumber is required");
        Device d = state.Devices.stream()
                .filter(x -> x.SerialNumber != null && x.SerialNumber.equalsIgnoreCase(serial.trim()))
                .findFirst().orElse(null);
        if (d == null) throw new Refusal(404, "No device with serial number " + serial.trim());
        JsonArray versions = new JsonArray();
        for (DispatchState.ApplicationVersion v : state.ApplicationVersions) {
            if (!d.AllowedVersionIds.contains(v.Id)) continue;
            versions.add(obj("Id", v.Id, "Name", v.Name));
        }
        JsonObject form = obj("ItemId", d.ItemId, "ObjectNumber", d.ObjectNumber == null ? "" : d.ObjectNumber,
                "OldApplicationVersionName", versionName(d.ApplicationVersionId), "ApplicationVersions", versions);
        return withObject("Device " + d.SerialNumber + " has " + versions.size() + " versions to change to", form);
    }

    private JsonObject changeVersion(Call c) {
        int itemId = reqInt(c.body, "ItemId");
        int versionId = reqInt(c.body, "NewApplicationVersionId");
        Device d = state.Devices.stream().filter(x -> x.ItemId == itemId).findFirst().orElse(null);
        if (d == null) throw new Refusal(404, "No device for item " + itemId);
        if (!d.AllowedVersionIds.contains(versionId) || versionName(versionId).isEmpty()) {
            throw new Refusal(400, "Version " + versionId + " is not allowed for device " + d.SerialNumber);
        }
        d.ApplicationVersionId = versionId;
        return envelope(true, "Application version changed to " + versionName(versionId));
    }
}
