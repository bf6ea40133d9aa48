package brisaren.ru.ctempo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable record of four strings. Any field may be null, and writeString/readString carry
 * nulls through.
 */
public class ItemInfo implements Parcelable {
    private String id;
    private String name;
    private String url;
    private String description;

    ItemInfo( String id, String name, String a_url, String a_description ) {
        super();
        this.id = id;
        this.name = name;
        this.url = a_url;
        this.description = a_description;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in ItemInfo(Parcel). Reordering either side would
     * mix up the fields.
     */
    @Override public void writeToParcel( Parcel out, int flags ) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(url);
        out.writeString(description);
    }

    public static final Parcelable.Creator<ItemInfo> CREATOR = new Parcelable.Creator<ItemInfo>() {
        @Override public ItemInfo createFromParcel( Parcel in ) {
            return new ItemInfo(in);
        }

        @Override public ItemInfo[] newArray( int size ) {
            return new ItemInfo[size];
        }
    };

    public ItemInfo( Parcel in ) {
        id = in.readString();
        name = in.readString();
        url = in.readString();
        description = in.readString();
    }
}
