/*
 * Starts MainActivity under Robolectric and, if a warning activity was started, dismisses it. It
 * can also store credentials and request a problem, pumping the main looper until the wait
 * indicator hides. It then reports the toolbar menu, the visible texts, the board-control buttons
 * and the board as FEN and as an 8x8 letter grid, and saves a PNG of the whole window. The helpers
 * texts and buttons walk the view tree depth first, dropping any hidden subtree.
 */
package brisaren.ru.ctempo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import brisaren.ru.chessboard.ChessBoard;
import brisaren.ru.chessboard.ChessBoardView;
import brisaren.ru.chessboard.Piece;
import brisaren.ru.ctempoapp.R;

/**
 * The host's part, run by ./start (not a test): starts the app as the launcher does, prints what
 * the screen shows and writes it to target/screen.png. With -Dstart.login and -Dstart.password it
 * first types them into the settings, as a user does, and taps the next-problem button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and the decor view has the nonzero size the bitmap below needs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();
        // getNextStartedActivity returns the intent MainActivity started during setup and removes
        // it from the queue; null means nothing was started, so the warning step is skipped.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            // The first start's warning shows over the main screen until the user taps it.
            UnofficialWarningActivity warning = Robolectric.buildActivity(UnofficialWarningActivity.class, next).setup().get();
            System.out.println("Shown first: " + texts(warning.getWindow().getDecorView()));
            ((ViewGroup) warning.findViewById(android.R.id.content)).getChildAt(0).performClick();
        }
        String login = System.getProperty("start.login");
        if (login != null) {
            // commit() writes before returning, unlike apply(), so both values are stored before
            // the next-problem handler runs; a missing start.password is stored as an empty
            // string.
            PreferenceManager.getDefaultSharedPreferences(main).edit()
                    .putString(main.getString(R.string.pref_key_login), login)
                    .putString(main.getString(R.string.pref_key_password), System.getProperty("start.password", "")).commit();
            // Called as the button would call it, but with null for the clicked view.
            main.OnNextProblemClick(null);
            // At most 500 rounds of idling the main looper and sleeping 10 ms, so at least 5
            // seconds, while pbWait is visible; the sleep gives background work time to post its
            // results. If the indicator never hides, the loop just ends and printing goes on.
            for (int i = 0; i < 500 && main.findViewById(R.id.pbWait).getVisibility() == View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // idleFor advances the looper clock by 5 seconds, running anything posted with a delay
            // up to that long.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }

        View screen = main.getWindow().getDecorView();
        System.out.println("Toolbar menu: " + menu(main));
        System.out.println("Texts: " + texts(screen));
        System.out.println("Buttons: " + buttons(main.findViewById(R.id.frgBoardControl)));
        ChessBoard board = ((ChessBoardView) main.findViewById(R.id.ChessBoard)).getChessBoard();
        System.out.println("Board: " + board.getFen());
        // Row index 7 prints first, so higher row indices appear higher on screen; columns run
        // left to right from 0.
        for (int row = 7; row >= 0; row--) {
            StringBuilder line = new StringBuilder("  ");
            for (int col = 0; col < 8; col++) {
                Piece piece = board.getPiece(col, row);
                // Empty squares print '.', white pieces upper case and black lower case, so a
                // white knight prints 'N' and a black one 'n'.
                line.append(piece == null ? '.' : piece.getColor() == Piece.Color.WHITE
                        ? Character.toUpperCase(symbol(piece)) : symbol(piece)).append(' ');
            }
            System.out.println(line);
        }

        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws on a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        main.finish();
        // The controller still drives pause, stop and destroy after finish(), so the activity ends
        // its lifecycle before the run exits.
        controller.pause().stop().destroy();
    }

    private static char symbol(Piece piece) {
        // Uses the lower-cased first letter of the enum name, e.g. QUEEN gives 'q'. KNIGHT is
        // special-cased because its first letter would collide with KING's.
        return piece.getType() == Piece.PieceType.KNIGHT ? 'n' : Character.toLowerCase(piece.getType().name().charAt(0));
    }

    private static String menu(MainActivity main) {
        // The cast assumes the support-library Toolbar; a different Toolbar class in the layout
        // would throw ClassCastException.
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            // A ", " separator goes before every item but the first, e.g. "Settings, About".
            items.append(i == 0 ? "" : ", ").append(toolbar.getMenu().getItem(i).getTitle());
        }
        return items.toString();
    }

    /** The texts of the shown TextViews below view, in layout order. */
    private static String texts(View view) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a whole hidden
        // subtree contributes nothing.
        if (!view.isShown()) {
            return "";
        }
        // TextView is tested before ViewGroup, and subclasses such as Button print their label
        // here. An empty text prints nothing; others print as "[text] ".
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : "[" + text + "] ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The shown buttons below view, each named by its image and marked when disabled. */
    private static String buttons(View view) {
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof ImageButton) {
            // The Robolectric shadow reports the resource id the drawable was loaded from; a value
            // of 0 or less means no resource, and the button prints "?". The name is the entry
            // name only, without package or type.
            int image = shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId();
            String name = image > 0 ? view.getResources().getResourceEntryName(image) : "?";
            // Entries end in two spaces, e.g. "ic_next  ic_back (disabled)  ".
            return name + (view.isEnabled() ? "" : " (disabled)") + "  ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(buttons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
