/*
 * An ArrayList of Move objects that can carry one comment string and be searched as a tree through
 * each move's children. Lookups return null when nothing matches, and clear drops the comment
 * along with the moves.
 */
package brisaren.ru.chessboard;

import java.util.ArrayList;

public class MoveList extends ArrayList<Move> {

    private String comment = null;

    /**
     * Checks this list's own moves first, then searches each move's children depth-first in list
     * order; the first match wins, and null means the id is nowhere in the tree.
     */
    public Move findMoveInTree(int moveId) {
        Move result = findMoveById(moveId);
        for (int i = 0; i < size() && result==null; i++) {
            result = get(i).getChildren().findMoveInTree(moveId);
        }
        return result;
    }

    public Move findMoveById(int moveId) {
        for (int i = 0; i < size(); i++) {
            Move m = get(i);
            if (m.getSerial() == moveId) {
                return m;
            }
        }
        return null;
    }

    /**
     * Clears the removed move's variations before handing it back.
     */
    public Move removeMoveAt(int position) {
        Move m = remove(position);
        m.variations = null;
        return m;
    }

    @Override
    public void clear() {
        // Resetting the comment keeps a cleared list from carrying over the old annotation.
        super.clear();
        comment = null;
    }

    /**
     * Matches with equalsMove rather than equals, and returns -1 when no move matches.
     */
    public int indexOfMove(Move move) {
        for (int i = 0; i < size(); i++) {
            if (move.equalsMove(get(i))) {
                return i;
            }
        }
        return -1;
    }

    public void removeMove(Move move) {
        // indexOf compares with equals; a move not in the list yields -1, and remove(-1) then
        // throws IndexOutOfBoundsException.
        removeMoveAt(indexOf(move));
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }
}
