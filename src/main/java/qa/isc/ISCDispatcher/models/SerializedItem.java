package qa.isc.ISCDispatcher.models;

/**
 * One serial number of a stock item, read by Gson from a response's "List". Name and Position are
 * set locally: Name is copied from the chosen item, Position is the index in DeliverActivity's
 * serial list.
 */
public class SerializedItem {

    int Id;
    String SerialNumber, Name;
    /**
     * Local only; transient, so Gson neither reads nor writes it.
     */
    transient int Position;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getSerialNumber() {
        return SerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        SerialNumber = serialNumber;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getPosition() {
        return Position;
    }

    public void setPosition(int position) {
        Position = position;
    }

    /**
     * The serial adapter in DeliverActivity shows toString(), and a picked suggestion fills the
     * text box that is then matched against serial numbers, so this is the serial number.
     */
    @Override
    public String toString() {
        return SerialNumber;
    }
}
