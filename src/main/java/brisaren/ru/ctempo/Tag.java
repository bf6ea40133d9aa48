/*
 * Extends problem-set progress with a tag's category, owning user, suggested move, serial and the
 * user's vote status, and writes and reads these through a Parcel.
 */
package brisaren.ru.ctempo;

import android.os.Parcel;
import android.os.Parcelable;

import app.puzzle.ProblemSetProgress;

public class Tag extends ProblemSetProgress {

    private int categoryId;

    private int tagUser;

    private String suggMove;

    /**
     * Counter shared by all Tags built from data, each taking the next value; Tags read from a
     * Parcel keep their stored serial instead.
     */
    private static int nextSerial = 1;
    private int serial;

    /**
     * The user's vote on this tag as the server tells it: 0 none, 1 voted while the tag is open,
     * 4 decided (no more votes).
     */
    private int voteStatus;

    public Tag(String name, int forVotes, int againstVotes, int categoryId, int tagUser, String suggMove) {
        super(name, forVotes, againstVotes);
        this.categoryId = categoryId;
        this.tagUser = tagUser;
        this.suggMove = suggMove;
        serial = nextSerial++;
    }

    public void setSuggMove(String suggMove) {
        this.suggMove = suggMove;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getSerial() {
        return serial;
    }

    public String getSuggMove() {
        return suggMove;
    }

    public int getVoteStatus() {
        return voteStatus;
    }

    void setVoteStatus(int voteStatus) {
        this.voteStatus = voteStatus;
    }

    public int getTagUser() {
        return tagUser;
    }

    /**
     * && binds tighter than ||, so this is true when remaining is above 0, or when total is at
     * least 2, remaining is at least -3 and tagUser is -1. Example: remaining 0, total 3 and
     * tagUser -1 give true.
     */
    public boolean isMastered() {
	return getRemaining() > 0 || getTotal() >= 2 && getRemaining() >= -3 && getTagUser() == -1;
    }

    public boolean isLearnable() {
	return getRemaining() > 0 || getTotal() >= 2 && getRemaining() >= -3 && getTagUser() == -1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written after the parent's in a fixed order, and the Parcel constructor reads
        // them back in that same order.
        super.writeToParcel(dest, flags);
        dest.writeInt(categoryId);
        dest.writeInt(tagUser);
        dest.writeString(suggMove);
        dest.writeInt(serial);
        dest.writeInt(voteStatus);
    }

    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        public Tag createFromParcel(Parcel source) {
            return new Tag(source);
        }

        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    public Tag(Parcel source) {
        super(source);
        categoryId = source.readInt();
        tagUser = source.readInt();
        suggMove = source.readString();
        serial = source.readInt();
        voteStatus = source.readInt();
    }

}
