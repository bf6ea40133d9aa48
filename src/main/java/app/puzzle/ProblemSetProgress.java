/*
 * Total and completed problem counts for a named set, passable between Android components as a
 * Parcelable.
 */
package app.puzzle;

import android.os.Parcel;
import android.os.Parcelable;

// progress on particular problem set
public class ProblemSetProgress implements Parcelable {
    private String name=null;
    private int total, completed;

    public String getName() {
        return name;
    }


    /**
     * Not clamped: total 20 and completed 7 give 13, and completed above total gives a negative
     * value.
     */
    public int getRemaining() {
        return total - completed;
    }

    public int getCompleted() {
        return completed;
    }

    public int getTotal() {
        return total;
    }

    public ProblemSetProgress(String name, int total, int completed) {
        this.name = name;
        this.total = total;
        this.completed = completed;
    }

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor, which reads name, total and completed in
     * that same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(total);
        dest.writeInt(completed);
    }

    public ProblemSetProgress(Parcel in) {
        name = in.readString();
        total = in.readInt();
        completed = in.readInt();
    }
    /**
     * Android uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator<ProblemSetProgress> CREATOR = new Parcelable.Creator<ProblemSetProgress>() {
        // распаковываем объект из Parcel
        public ProblemSetProgress createFromParcel(Parcel in) {
            return new ProblemSetProgress(in);
        }

        public ProblemSetProgress[] newArray(int size) {
            return new ProblemSetProgress[size];
        }
    };
    //endregion
}
