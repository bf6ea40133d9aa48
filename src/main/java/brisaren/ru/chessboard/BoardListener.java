/*
 * Callbacks that vet a proposed move and report board resets and move-list changes.
 */
package brisaren.ru.chessboard;

public interface BoardListener {
  boolean allowMove(Move m);
  void onReset();

 
  void onMoveAdded(Move m);
  void onMoveRemoved(Move m);
  void onMoveChanged(Move m);
  void onMoveSelected(Move m);

};
// interface BoardListener
