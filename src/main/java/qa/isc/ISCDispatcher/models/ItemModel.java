package qa.isc.ISCDispatcher.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stock item read by Gson from a response's "List" and passed to DeliverActivity as a Parcelable
 * list. Field names are the JSON keys.
 */
public class ItemModel implements Parcelable {

    int Id;
    String Name;
    boolean IsSerialized;

    /**
     * Gson calls this no-arg constructor when deserialising.
     */
    public ItemModel() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ItemModel(Parcel in) {
        Id = in.readInt();
        Name = in.readString();
        //1 >> true | 0 >> false
        IsSerialized = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ItemModel> CREATOR = new Parcelable.Creator<ItemModel>() {
        @Override
        public ItemModel createFromParcel(Parcel source) {
            return new ItemModel(source);
        }

        @Override
        public ItemModel[] newArray(int size) {
            return new ItemModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Name);
        dest.writeByte((byte) (IsSerialized ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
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

    public boolean isSerialized() {
        return IsSerialized;
    }

    public void setIsSerialized(boolean isSerialized) {
        IsSerialized = isSerialized;
    }

    /**
     * The item adapter in DeliverActivity shows toString(), and a picked suggestion fills the
     * text box with it, so this is the name.
     */
    @Override
    public String toString() {
        return Name;
    }
}
