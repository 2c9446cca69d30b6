package qa.isc.ISCDispatcher.models;

/**
 * One application version offered in the change form. Field names are the JSON keys.
 */
public class ApplicationVersionModel {

    int Id;
    String Name;

    /**
     * Gson calls this no-arg constructor when deserialising.
     */
    public ApplicationVersionModel() {
    }

    public ApplicationVersionModel(int id, String name) {
        Id = id;
        Name = name;
    }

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

    /**
     * The spinner's ArrayAdapter shows toString(), so this is the name.
     */
    @Override
    public String toString() {
        return Name;
    }
}
