/*
 * Holds one engine analysis entry (a move, an enabled flag, an optional score, a label, a depth
 * and an info text) so Android can pass it between components as a Parcelable. writeToParcel and
 * the Parcel constructor, which CREATOR calls, must handle the fields in the same order.
 */
package brisaren.ru.ctempo;

import android.os.Parcel;
import android.os.Parcelable;

public class AnalysisResult implements Parcelable {
    private String move;
    private boolean enabled;
    /**
     * May be null; the parcel records whether it is present with a flag byte.
     */
    private Double score;
    private String label;
    private int depth;
    private String info;

    AnalysisResult( String move, boolean enabled, Double score, String label, int depth, String info ) {
        super();
        this.move = move;
        this.enabled = enabled;
        this.score = score;
        this.label = label;
        this.depth = depth;
        this.info = info;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Double getScore() {
        return score;
    }

    public String getMove() {
        return move;
    }

    public String getLabel() {
        return label;
    }

    public String getInfo() {
        return info;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel( Parcel out, int i ) {
        out.writeString(move);
        out.writeByte((byte)(enabled? 1 : 0));
        // A null score writes only the flag byte 0 and no double, so a reader that sees 0 must not
        // read a double.
        if ( score == null ) {
            out.writeByte((byte)(0));
        }
        else {
            out.writeByte((byte)(1));
            out.writeDouble(score);
        }
        out.writeString(label);
        out.writeInt(depth);
        out.writeString(info);
    }

    public static final Parcelable.Creator<AnalysisResult> CREATOR = new Parcelable.Creator<AnalysisResult>() {
        @Override public AnalysisResult createFromParcel( Parcel in ) {
            return new AnalysisResult(in);
        }

        @Override public AnalysisResult[] newArray( int size ) {
            return new AnalysisResult[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, so adding or reordering a
     * field means changing both methods together.
     */
    protected AnalysisResult( Parcel in ) {
        move = in.readString();
        enabled = in.readByte() != 0;
        if ( in.readByte() == 0 ) {
            score = null;
        }
        else {
            score = in.readDouble();
        }
        label = in.readString();
        depth = in.readInt();
        info = in.readString();
    }
}
