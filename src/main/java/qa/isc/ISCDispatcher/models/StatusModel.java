package qa.isc.ISCDispatcher.models;

/**
 * Job status. MainActivity only keeps a list of these.
 */
public class StatusModel {

    int Id;
    String Name;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}
