/*
 * Two-valued enum whose constants carry no fields or behaviour.
 */
package brisaren.ru.chessboard;

/**
 * Only two values, WHITE and BLACK.
 */
public enum ThemeColor {
  WHITE,
  BLACK;
}
