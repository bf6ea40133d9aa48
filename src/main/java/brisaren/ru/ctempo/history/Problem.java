/*
 * Immutable value object for one history row. Values the server sends as text, such as ratings,
 * times and seconds, stay strings for display; only index, id and correct are typed.
 */
package brisaren.ru.ctempo.history;

import java.io.Serializable;

/**
 * One row of the server's recent-problems list, as HistoryActivity parses it. Serializable so
 * that it travels in intents and fragment arguments to the detail screen.
 */
public class Problem implements Serializable {
    /**
     * Position in the history list when the problem was added.
     */
    public final int index;
    /**
     * The server's problem id, unlike index, which is only the list position.
     */
    public final int id;
    public final String time;
    public final String problemRating;
    public final String userRating;
    public final String seconds;
    public final String secondsAfterFirst;
    public final String problemType;
    /**
     * True when the problem was solved; the other fields describe that attempt.
     */
    public final boolean correct;
    public final String avSeconds;
    public final String ratingChange;
    /**
     * The problem's position as FEN text.
     */
    public final String fen;
    public final String wrongMove;

    public Problem(int index, int id, String time, String problemRating, String userRating, String seconds,
                   String secondsAfterFirst, String problemType, boolean correct, String avSeconds,
                   String ratingChange, String fen, String wrongMove) {
        this.index = index;
        this.id = id;
        this.time = time;
        this.problemRating = problemRating;
        this.userRating = userRating;
        this.seconds = seconds;
        this.secondsAfterFirst = secondsAfterFirst;
        this.problemType = problemType;
        this.correct = correct;
        this.avSeconds = avSeconds;
        this.ratingChange = ratingChange;
        this.fen = fen;
        this.wrongMove = wrongMove;
    }
}
