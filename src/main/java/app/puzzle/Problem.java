/*
 * Holds one puzzle attempt: its outcome (solved, given up, mistakes, answer, solution, time), the
 * user and problem ratings with their changes, and the rated nodes. finishCorrect, finishIncorrect
 * and giveUp record the outcome. Only finishCorrect also sets finished; otherwise markFinished has
 * to be called. Subclasses implement applyMove and getBoard.
 */
package app.puzzle;

import app.tools.Logger;
import brisaren.ru.chessboard.ChessBoard;
import brisaren.ru.chessboard.Move;
import brisaren.ru.chessboard.MoveList;
import brisaren.ru.chessboard.Piece;

public abstract class Problem {
    protected String solution;
    protected String name, answer;
    protected int problemId;
    protected double userRating, userRatingChange, problemRating, problemRatingChange;
    protected int mistakes, index, attempts;
    protected Double score;
    /**
     * Zero means no time was recorded, and isTimed tests exactly that.
     */
    protected long timeMillis;
    protected Piece.Color playerColor;
    protected NodeList nodes;
    protected String additionalProblemSetInfo;
    /**
     * Set by finishCorrect or markFinished; nothing in this class clears it.
     */
    private boolean finished;

    /**
     * correct is set only by finishCorrect, gaveUp only by giveUp, and active only through
     * setActive.
     */
    protected boolean active, correct, gaveUp;

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isCorrect() {
        return correct;
    }

    public boolean isActive() {
        return active;
    }

    public Piece.Color getPlayerColor() {
        return playerColor;
    }

    public int getProblemId() {
        return problemId;
    }

    public String getAnswer() {
        return answer;
    }

    public double getProblemRating() {
        return problemRating;
    }

    public double getUserRating() {
        return userRating;
    }

    public String getName() {
        return name;
    }

    public double getProblemRatingChange() {
        return problemRatingChange;
    }

    public int getIndex() {
        return index;
    }

    public Double getScore() {
        return score;
    }

    public NodeList getNodes() {
        return nodes;
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * Truncates toward zero, so 2999 ms gives 2 seconds.
     */
    public int getSeconds() {
        return (int)(timeMillis/1000);
    }

    public double getUserRatingChange() {
        return userRatingChange;
    }

    public String getSolution() {
        return solution;
    }

    public int getMistakes() {
        return mistakes;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Reads the same flag as isCorrect.
     */
    public boolean isSolved() {
        return correct;
    }

    public boolean isTimed() {
        return timeMillis != 0;
    }

    public boolean isGivenUp() {
        return gaveUp;
    }

    public void markFinished() {
        finished = true;
    }

    public String getAdditionalProblemSetInfo() {
        return additionalProblemSetInfo;
    }

    public Problem() {
        finished = false;
        timeMillis = 0;
        attempts = 0;
        answer = null;

        problemId = 0;
        // -1E06 marks a rating not yet calculated; setUserRating and updateRating replace it.
        userRating = userRatingChange = problemRating = problemRatingChange = -1E06;
        index = -1;
        board = null;
        correct = gaveUp = active = false;
        additionalProblemSetInfo = null;
        score = null;
    }

    /**
     * Records a wrong result but leaves finished unchanged, unlike finishCorrect.
     */
    public void finishIncorrect(int mistakes, String answer, String solution, long millis) {
        Logger.log("problemFinished", "incorrect");
        correct = false;
        this.mistakes = mistakes;
        this.answer = answer;
        this.solution = solution;
        this.timeMillis = millis;
    }

    public void finishCorrect(long millis) {
        Logger.log("problemFinished", "correct");
        correct = true;
        this.timeMillis = millis;
        this.finished = true;
    }

    /**
     * Clears correct and keeps the mistake count, but leaves finished to markFinished.
     */
    public void giveUp(int mistakes, long millis) {
        Logger.log("problemFinished", "giveup");
        correct = false;
        gaveUp = true;
        this.mistakes = mistakes;
        this.timeMillis = millis;
    }

    // calculated problem data
    public void setUserRating(double rating, double change) {
        // Stored as given, replacing the -1E06 placeholder set by the constructor.
        userRating = rating;
        userRatingChange = change;
    }

    /**
     * Also writes the rating into the node whose id is idCurrent. nodes must be set and hold that
     * id, because NodeList.get returns null on a miss.
     */
    public void updateRating(double rating, double delta, int idCurrent) {
        nodes.get(idCurrent).rating = rating;
        problemRating = rating;
        problemRatingChange = delta;
    }

    /**
     * Implemented by subclasses; board starts as null.
     */
    public abstract void applyMove(ChessBoard b);
    public abstract MoveList getBoard();
    protected Move board;


}
