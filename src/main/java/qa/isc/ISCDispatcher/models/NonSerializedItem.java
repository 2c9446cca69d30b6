/*
 * Describes a stock item with its quantity and the employee it belongs to, read from the "Object"
 * member of a JSON reply.
 */
package qa.isc.ISCDispatcher.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class NonSerializedItem {
    /**
     * Gson fills fields by exact name, so the item's name must arrive under lowercase "name",
     * while the other keys are capitalized, e.g. "Quantity". A top-level value that is not an
     * object throws, and a missing "Object" member yields null.
     */
    public static NonSerializedItem fromJson(String jsonString) {
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = jsonParser.parse(jsonString).getAsJsonObject();

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        return gson.fromJson(jsonObject.get("Object"), NonSerializedItem.class);
    }

    int NonSerializedItemId, Quantity, EmployeeId;

    public int getNonSerializedItemId() {
        return NonSerializedItemId;
    }

    public void setNonSerializedItemId(int nonSerializedItemId) {
        NonSerializedItemId = nonSerializedItemId;
    }

    public int getEmployeeId() {
        return EmployeeId;
    }

    public void setEmployeeId(int employeeId) {
        EmployeeId = employeeId;
    }

    public int getQuantity() {
        return Quantity;
    }

    public void setQuantity(int quantity) {
        Quantity = quantity;
    }

    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
