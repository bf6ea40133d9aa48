/*
 * Holds one wrong move of a problem with its play counts as display strings. As a Parcelable,
 * Android can pass it between components: writeToParcel writes it out and CREATOR rebuilds it.
 */
package brisaren.ru.ctempo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A wrong move played in a problem and how often it was played, in all, in blitz and in standard
 * problem sets; each as the text that is shown.
 */
public class Mistake implements Parcelable {
    private String move;
    private String total;
    private String blitz;
    private String standard;

    /**
     * Package-private; TacticPresenter's parseMistakes builds it from the server's JSON.
     */
    Mistake( String move, String total, String blitz, String standard ) {
        this.move = move;
        this.total = total;
        this.blitz = blitz;
        this.standard = standard;
    }

    public String getMove() {
        return move;
    }

    public String getTotal() {
        return total;
    }

    public String getBlitz() {
        return blitz;
    }

    public String getStandard() {
        return standard;
    }

    /**
     * No file descriptors are written, so no content flags are needed.
     */
    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes the four strings in a fixed order that the Parcel constructor reads back in the same
     * order; both must change together.
     */
    @Override public void writeToParcel( Parcel out, int flags ) {
        out.writeString(move);
        out.writeString(total);
        out.writeString(blitz);
        out.writeString(standard);
    }

    /**
     * Android finds this static CREATOR field by name to rebuild Mistake objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Mistake> CREATOR = new Parcelable.Creator<Mistake>() {
        @Override public Mistake createFromParcel( Parcel in ) {
            return new Mistake(in);
        }

        @Override public Mistake[] newArray( int size ) {
            return new Mistake[size];
        }
    };

    protected Mistake( Parcel in ) {
        move = in.readString();
        total = in.readString();
        blitz = in.readString();
        standard = in.readString();
    }
}
