/*
 * Holds one delivered row. Nothing here links SerialNumber or Quantity to IsSerialized, so the
 * code that fills the row decides which of the two counts.
 */
package qa.isc.ISCDispatcher.models;

/**
 * A row of DeliverActivity's delivered list: a serial number for serialized items, a quantity
 * otherwise.
 */
public class DeliveredItem {

    String Name, SerialNumber;
    int Quantity;
    /**
     * This defaults to false, so a row that is never marked reads as a quantity row.
     */
    boolean IsSerialized;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getSerialNumber() {
        return SerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        SerialNumber = serialNumber;
    }

    public int getQuantity() {
        return Quantity;
    }

    public void setQuantity(int quantity) {
        Quantity = quantity;
    }

    public boolean isSerialized() {
        return IsSerialized;
    }

    public void setIsSerialized(boolean isSerialized) {
        IsSerialized = isSerialized;
    }
}
