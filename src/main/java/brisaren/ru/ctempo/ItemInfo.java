/*
 * Carries four text fields of an item (author, date, rating and text) between Android components
 * as a Parcelable, rebuilt by CREATOR through the Parcel constructor.
 */
package brisaren.ru.ctempo;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemInfo implements Parcelable {
    private String author;
    private String date;
    private String rating;
    private String text;

    ItemInfo( String author, String date, String rating, String text ) {
        super();
        this.author = author;
        this.date = date;
        this.rating = rating;
        this.text = text;
    }

    public String getAuthor() {
        return author;
    }

    public String getRating() {
        return rating;
    }

    public String getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes the four strings in a fixed order that the Parcel constructor reads back;
     * Parcel.writeString also accepts null strings.
     */
    @Override public void writeToParcel( Parcel out, int flags ) {
        out.writeString(author);
        out.writeString(date);
        out.writeString(rating);
        out.writeString(text);
    }

    public static final Parcelable.Creator<ItemInfo> CREATOR = new Parcelable.Creator<ItemInfo>() {
        @Override public ItemInfo createFromParcel( Parcel in ) {
            return new ItemInfo(in);
        }

        @Override public ItemInfo[] newArray( int size ) {
            return new ItemInfo[size];
        }
    };

    /**
     * Must read in the same order as writeToParcel (author, date, rating, text), or the fields end
     * up swapped.
     */
    public ItemInfo( Parcel in ) {
        author = in.readString();
        date = in.readString();
        rating = in.readString();
        text = in.readString();
    }
}
