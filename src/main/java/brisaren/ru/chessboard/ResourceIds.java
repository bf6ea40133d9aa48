/*
 * Constant integer resource identifiers under fixed names.
 */
package brisaren.ru.chessboard;

public final class ResourceIds {
    public static final int arrow_colors = 2130903040;
    public static final int color_schemes = 2130903041;
    public static final int piecesets = 2130903042;
}
