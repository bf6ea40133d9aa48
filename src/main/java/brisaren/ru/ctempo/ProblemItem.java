/*
 * Turns one puzzle record in JSON into a playable problem. The constructor reads ids, tags,
 * ratings and the start position, then parses the solution text into a move tree. When a full line
 * is also given, it replays that line and compares it against the solution. All parsing methods
 * share one text field and one index into it, so each must leave the index just past what it
 * consumed, and the index is reset before a new text is scanned. After loading, the object listens
 * for property changes keyed by its problem id and swaps in new tags, quality, mistakes, history
 * or comments.
 */
package brisaren.ru.ctempo;

import android.graphics.Point;
import android.util.Log;

import brisaren.ru.chessboard.ChessBoard;
import brisaren.ru.chessboard.Move;
import brisaren.ru.chessboard.MoveList;
import brisaren.ru.chessboard.Piece;

import app.puzzle.Problem;
import app.puzzle.ProblemPresenter;
import app.puzzle.ProblemSetProgress;
import app.puzzle.PropertyListener;
import app.puzzle.PropertyListener.Property;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Problem built from one JSON record. Every reader below advances the shared cursor over
 * the text in moves while replaying the moves on replayBoard.
 */
public class ProblemItem extends Problem implements PropertyListener {

    private static final String TAG = "brisaren.ru.ctempo.e";

    /**
     * Working board every reader replays moves on; parseSolution leaves the solution tree in its
     * move list, and buildTree swaps that list out and back in.
     */
    ChessBoard replayBoard = new ChessBoard();
    /**
     * Starts as an empty list and stays so if parseSolution throws before its last line.
     */
    private MoveList tree = new MoveList();

    /**
     * FEN of the start position; applyMove replaces it with the board's own FEN after loading.
     */
    protected String position = null;
    private String startMove = null;
    private String moves = null;

    /**
     * Index into moves of the next unread character.
     */
    private int cursor = 0;
    /**
     * Set by buildTree to one plus the number of levels at which the full line matches the
     * solution line.
     */
    private int depth = 1;

    private ArrayList<Tag> tags = new ArrayList<>();
    private ArrayList<Mistake> mistakeList = null;
    private ArrayList<AnalysisResult> history = null;
    private ArrayList<ItemInfo> comments = null;
    private int clock = 0;

    private float difficulty = 0.0f;

    ProblemItem(String data) {

        try {
            JSONObject obj = new JSONObject(data);

            problemId = obj.getInt("problem_id");
            // Falls back from problemSet to problem_rating_type, then to -1 when neither key
            // exists.
            index = obj.optInt("problemSet", obj.optInt("problem_rating_type", -1));
            JSONArray arr = obj.getJSONArray(EngineHolder.engine.getTagsKey());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject tagObj = arr.getJSONObject(i);
                // A JSON null sugg_move becomes a Java null; any other missing key throws
                // JSONException and skips the rest of loading.
                tags.add(new Tag(tagObj.getString("tag_name"), tagObj.getInt("for_votes"), tagObj.getInt("against_votes"), tagObj.getInt("category_id"), tagObj.getInt("tag_user"), tagObj.isNull("sugg_move") ? null : tagObj.getString("sugg_move")));
            }

            JSONArray json_ratings = obj.getJSONArray("ratings");
            this.nodes = new RatingsList(json_ratings);

            position = obj.getString("position");
            startMove = obj.getString(EngineHolder.engine.getFirstMoveKey());
            moves = obj.getString("moves");

            attempts = obj.optInt("clock_init", 0);
            parseSolution();

            // Must follow parseSolution, because the side is taken from the first entry of the
            // tree it built.
            playerColor = tree.get(0).getSide();

            // moves now holds the full line, and parseSolution left cursor at the end of the old
            // text, so cursor is reset before scanning. A missing key or the value NA skips
            // buildTree.
            moves = obj.optString("fullmoves", null);
            if (moves != null && !moves.equals("NA")) {
                cursor = 0;
                buildTree();
            }

            // opt gives null for a missing key; when num_learning is present, num_scheduled and
            // num_problems must be too, or a JSONException ends loading.
            if (obj.opt("num_learning") != null) {
                additionalProblemSetInfo = String.format("(Learning:%d Scheduled:%d Set:%d )", obj.getInt("num_learning"), obj.getInt("num_scheduled"), obj.getInt("num_problems"));
            }

            this.score = obj.getDouble("quality");

            // Reached only when every step above succeeded, so a failed problem is never
            // registered; finalize removes the listener again.
            ProblemPresenter.addPropertyListener(problemId, this);
        } catch (JSONException e) {
            answer = String.format("Error parsing json in ProblemItem id = %d: %s", problemId, e.toString());
            Log.v(TAG, answer);
        } catch (MoveException e) {
            answer = String.format("Error parsing moves in ProblemItem id = %d at (%d): %s", problemId, cursor, e.toString());
            Log.v(TAG, answer);
        } catch (RuntimeException e) {
            answer = String.format("Error loading problem id = %d at (%d): %s", problemId, cursor, e.toString());
            Log.v(TAG, answer);
        }


    }

    /**
     * Replays the full line on a fresh move list with no variation syntax, keeps that line in
     * board, and puts the solution list back on replayBoard. The first token is read before
     * applyMove but played only after the start position and startMove.
     */
    private void buildTree() throws MoveException {

        // Saved so the solution tree survives; it is restored before the depth walk reads move 0
        // from it.
        MoveList savedTree = replayBoard.getMoveList();
        replayBoard.setMoveList(null);
        String move = readMove(false);
        applyMove(replayBoard);
        replayBoard.makeMove(startMove);
        replayBoard.makeMove(move);

        while (cursor < moves.length()) {
            skipSpaces();
            move = readMove(false);
            replayBoard.makeMove(move);
        }

        board = replayBoard.getMove(0);
        replayBoard.selectMove(board.getSerial());
        replayBoard.setMoveList(savedTree); // restore the saved move list

        // compute depth
        Move move1 = replayBoard.getMove(0).getFirstChild();
        Move move2 = board.getFirstChild();

        // Walks both lines by first children while each has a continuation and the moves match.
        // Example: lines that agree at their first two moves and differ at the third end with
        // depth 3, and move2 on the third move of the full line.
        depth = 1;
        while (move1.getFirstChild() != null && move2.getFirstChild() != null && move2.equalsMove(move1)) {
            move2 = move2.getFirstChild();
            move1 = move1.getFirstChild();
            depth++;
        }

        // Detaches the parent's first child, the branch the walk followed, and keeps it in board,
        // so board starts where the walk stopped.
        Move parent = move2.getParent();
        if (parent != null) {
            Move child = parent.getChildren().removeMoveAt(0);
            board = child;
        }
    }

    /**
     * Builds the solution tree: loads the position, plays startMove, then after each main-line
     * move reads any parenthesised groups that follow as variations. Only the first group after a
     * move gets first as true, which keeps it from being marked as an alternate.
     */
    private void parseSolution() throws MoveException {

        replayBoard.setMoveListener(new ChessBoard.MoveListener() {
            @Override
            public void onSquareTouched(Point point) {

            }
        });
        applyMove(replayBoard); // parse position !
        // An illegal startMove aborts loading with a MoveException.
        if (!replayBoard.makeMove(startMove)) {
            throw new MoveException(String.format("Impossible first move '%s' (problemId = %d)", startMove, problemId));
        }
        while (cursor < moves.length()) {

            String move = readMove(false);

            replayBoard.makeMove(move);
            skipSpaces();

            // Each main-line move gets its own begin/end pair, even when no group follows.
            replayBoard.beginVariations();

            boolean first = true;
            while (cursor < moves.length() && moves.charAt(cursor) == '(') {
                readVariation(first);
                skipSpaces();
                first = false;

            }
            replayBoard.endVariations();
        }

        tree = replayBoard.getMoveList();
    }

    /**
     * Character.isSpaceChar does not count tabs or newlines as spaces, so those are not skipped.
     */
    private void skipSpaces() {
        while (cursor < moves.length() && Character.isSpaceChar(moves.charAt(cursor))) {
            cursor++;
        }
    }

    /**
     * Reads one move token. The first character is consumed whatever it is, then any run of
     * accepted characters follows. Example: at "e7e8q d7d5" it returns "e7e8q" and leaves cursor
     * on the space; at ")" it consumes the paren and throws, since length 1 is neither 4 nor 5.
     * With omitMove true the token is skipped and null returned, as it also is when only spaces
     * remain.
     */
    private String readMove(boolean omitMove) throws MoveException {

        // startIndex is taken before skipping, so leading spaces would count toward the length
        // check; callers skip spaces first.
        int startIndex = cursor;
        skipSpaces();
        if (cursor < moves.length()) {
            char ch = moves.charAt(cursor); // consume one char, even it's wrong
            cursor++;
            while (cursor < moves.length() && "123456789abcdefghkqrn".indexOf(ch) >= 0) {
                ch = moves.charAt(cursor);
                if ("123456789abcdefghkqrn".indexOf(ch) >= 0) { // consume a char !
                    cursor++;
                }
            }
            String move = null;
            if (!omitMove) {
                move = moves.substring(startIndex, cursor);
                if (move.length() != 4 && move.length() != 5) {
                    throw new MoveException(String.format("Invalid solution string at %d: %s (ProblemId = %d", cursor, move, problemId));
                }
            }
            return move;
        }
        return null;
    }

    /**
     * Reads one parenthesised group from the current move and restores that move afterwards, then
     * steps one character past the closing paren. A group may open with a brace holding an
     * evaluation. Its first move is then played as a new variation tagged with that evaluation,
     * and the rest are played in order.
     */
    private void readVariation(boolean first) throws MoveException {

        int moves_length = moves.length();
        // Saved so the next group or main-line move continues from the same point.
        Move current = replayBoard.getCurrentMove();
        String comment = null;

        skipSpaces(); // allow leading spaces in variations !
        if (cursor < moves_length && moves.charAt(cursor) == '(') {
            cursor++;

            skipSpaces();

            // Read up to the closing paren; an open brace holds
            // an optional ALT keyword and evaluation
            while (cursor < moves_length && moves.charAt(cursor) != ')') {
                skipSpaces();

                if (cursor < moves_length && moves.charAt(cursor) == '{') {
                    cursor++; // consume brace !
                    String eval = null;
                    boolean ALT = false;

                    skipSpaces();

                    // skip an optional ALT keyword
                    if (cursor < moves_length - 4 && moves.substring(cursor, cursor + 3).toUpperCase().equals("ALT") && moves.charAt(cursor + 3) == ' ') {
                        cursor += "ALT ".length();
                    }

                    // eval comes first inside brace !
                    if (cursor < moves_length - 5 && moves.substring(cursor, cursor + 4).toUpperCase().equals("EVAL") && moves.charAt(cursor + 4) == ':') {
                        cursor += "EVAL:".length();

                        // read a signed integer in hundredths and insert the decimal point
                        String acceptedchars = "-0123456789";
                        // decimal runs to the end of the run of '-' and digits while cursor stays
                        // at its start.
                        int decimal = cursor;
                        while (cursor < moves_length && acceptedchars.indexOf(moves.charAt(decimal)) >= 0) {
                            decimal++;
                        }
                        if (decimal > cursor) {
                            boolean negative = false;
                            if (moves.charAt(cursor) == '-') {
                                cursor++;
                                negative = true;
                            }
                            // Examples: EVAL:5 gives 0.05; EVAL:35 gives .35, then 0.35; EVAL:-175
                            // drops the sign, builds 1.75 and ends as -1.75.
                            if (decimal == 1 + cursor) {
                                eval = "0.0" + moves.charAt(cursor); // single digit
                            } else {
                                eval = moves.substring(cursor, decimal - 2) + "." + moves.substring(decimal - 2, decimal);
                                if (cursor == decimal - 2) {
                                    eval = "0" + eval;
                                }
                            }
                            cursor = decimal; // forward to there
                            if (negative) {
                                eval = "-" + eval;
                            }
                            // an eval of 1.75 or more marks the variation as alternate
                            Double d = Double.valueOf(eval);
                            // A negative value never qualifies; EVAL:175 does and EVAL:174 does
                            // not.
                            ALT = (d >= 1.75);

                        } else if (decimal < moves_length - 6 && moves.substring(decimal, decimal + 5).equals("mate_")) {
                            cursor = decimal + 5; // consume that word
                            acceptedchars = "-0123456789";
                            decimal = cursor;
                            while (cursor < moves_length && acceptedchars.indexOf(moves.charAt(decimal)) >= 0) {
                                decimal++;
                            }
                            if (decimal > cursor) {
                                eval = "mate " + moves.substring(cursor, decimal);
                                cursor = decimal;
                            }
                            ALT = true; // a mate always marks the variation as alternate
                        } else {
                            eval = null;
                        }

                    }

                    // Skips anything else in the brace, then the closing brace itself.
                    while (cursor < moves_length && moves.charAt(cursor) != '}') {
                        cursor++;
                    }
                    cursor++;

                    skipSpaces();
                    String move = readMove(false);
                    skipSpaces();
                    if (!replayBoard.makeVariationMove(move, ChessBoard.NEW_VARIATION)) {
                        throw new MoveException(String.format("Impossible move '%s' at index %d (problemId = %d)", move, cursor, problemId));
                    }
                    Move variationMove = replayBoard.getCurrentMove();
                    // The first group after a main-line move keeps its bare eval even with a high
                    // value. Later groups get ALT as post-comment and "ALT " before the eval, so a
                    // later EVAL:mate_1 group carries "ALT mate 1", the one comment
                    // pruneAlternatives spares.
                    if (ALT && !first) {
                        // mark a variation other than the first as alternate
                        variationMove.setPostComment("ALT");
                        if (eval != null) {
                            comment = "ALT " + eval;
                        }
                    } else {
                        comment = eval;
                    }
                    // Stored on the variation move's children list, which is where
                    // pruneAlternatives reads it.
                    variationMove.getChildren().setComment(comment);
                }

                // The rest of the group is played with makeMove from the new position; an illegal
                // move aborts loading.
                while (cursor < moves_length && moves.charAt(cursor) != ')') {
                    String move = readMove(false);

                    if (replayBoard.makeMove(move)) {
                        skipSpaces();
                    } else {
                        throw new MoveException(String.format("Impossible move '%s' at index %d (problemId = %d)", move, cursor, problemId));
                    }
                }
            }
            replayBoard.setCurrentMove(current);
        }

        // Runs even when no group was read, so it always advances one character.
        cursor++;
    }

    public int getClock() { // in seconds
        return clock;
    }

    public ArrayList<ItemInfo> getComments() {
        return comments;
    }

    public float getDifficulty() {
        return difficulty;
    }

    public ArrayList<AnalysisResult> getHistory() {
        return history;
    }

    public ArrayList<Mistake> getMistakeList() {
        return mistakeList;
    }

    public int getTagCount() {
        return tags.size();
    }

    /**
     * Loads position onto the given board between beginUpdate and endUpdate, with finally making
     * sure endUpdate runs even when setFen throws. Orientation is 0 with Black to move and 1
     * otherwise.
     */
    @Override
    public void applyMove(ChessBoard chessBoard) {

        chessBoard.beginUpdate();
        try {
            chessBoard.setFen(position);
            if (chessBoard.getSideToMove() == Piece.Color.BLACK) {
                chessBoard.setOrientation(0);
            } else {
                chessBoard.setOrientation(1);
            }
            position = chessBoard.getFen();
        } finally {
            chessBoard.endUpdate();
        }
    }

    /**
     * Undoes the registration made at the end of the constructor.
     */
    @Override
    public void finalize() {
        ProblemPresenter.removePropertyListener(this);
    }

    /**
     * Returns the solution tree from parseSolution, not the full line that buildTree keeps in
     * board.
     */
    @Override
    public MoveList getBoard() {
        return tree;
    }

    /**
     * Walks down first children from the root. At each step it drops every child from index 1 on,
     * or from index 2 when child 0 ends but child 1 goes on, unless that child's list has the
     * comment "ALT mate 1". Removal runs from the end so pending indexes stay valid. Example:
     * children [a with no reply, b with a reply, c] keep a and b and lose c, then the walk moves
     * to a and ends.
     */
    public void pruneAlternatives() {

        Move move = tree.get(0); // game  starter
        while (move.getChildren().size() > 0) {
            int first = 1;
            if (move.getChild(0).getChildren().size() == 0 && move.getChildren().size() > 1 && move.getChild(1).getChildren().size() > 0) {
                first = 2; // keep the second too when only it continues
            }
            for (int i = move.getChildren().size() - 1; i >= first; i--) {
                if (!"ALT mate 1".equals(move.getChild(i).getChildren().getComment())) {
                    move.getChildren().remove(i);
                }
            }
            move = move.getChild(0);
        }
    }

    /**
     * Replaces the matching field with arg as given; arg must be of the cast type or a
     * ClassCastException is thrown, and other properties are ignored.
     */
    @Override
    public void onPropertyChanged(Property property, Object arg) {

        switch (property) {
            case pcTags:
                this.tags = (ArrayList<Tag>) arg;
                break;
            case pcQuality:
                this.score = (Double) arg;
                break;
            case pcMistakes:
                this.mistakeList = (ArrayList<Mistake>) arg;
                break;
            case pcHistory:
                this.history = (ArrayList<AnalysisResult>) arg;
                break;
            case pcComments:
                this.comments = (ArrayList<ItemInfo>) arg;
                break;
            default:
                break;
        }
    }

    public void setClock(int clock) {
        this.clock = clock;
    }

    public Tag getTag(int position) {
        return tags.get(position);
    }

    public void setDifficulty(float difficulty) {
        this.difficulty = difficulty;
    }

    public boolean isReady() {
        return true;
    }

    /**
     * Checked error for move text that cannot be read or played; the constructor catches it and
     * records its message in answer.
     */
    class MoveException extends Exception {

        public MoveException(String s) {
            super(s);
        }
    }

}
