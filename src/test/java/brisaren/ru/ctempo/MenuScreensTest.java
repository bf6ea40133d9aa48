/*
 * Opens the screens behind MainActivity's menu and checks them. The settings screen lists the
 * board's colour schemes without changing the board's colours, an extra-large screen shows
 * settings as headers, and the about screen shows the version and closes on a tap. setUp marks the
 * first-start warning as shown and builds MainActivity. open selects a menu item and returns the
 * intent MainActivity started, from which each test builds the next screen.
 */
package brisaren.ru.ctempo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import brisaren.ru.chessboard.ChessBoardView;
import brisaren.ru.ctempoapp.R;

/** The screens of MainActivity's menu: settings (one page, or headers on an extra-large screen) and about. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // Without this flag MainActivity would open its warning screen, and that intent would be
        // the one open returns.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_unofficial_warning), true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent open(int item) {
        main.onOptionsItemSelected(new RoboMenuItem(item));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void settingsListTheBoardsColourSchemesAndKeepItsColours() {
        // The board's colour is read before settings opens and compared afterwards, so building
        // the settings screen must leave the scheme unchanged.
        int border = ((ChessBoardView) main.findViewById(R.id.ChessBoard)).getColorScheme().getPrimaryColor();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open(R.id.action_settings)).setup().get();
        ListPreference colours = (ListPreference) settings.findPreference(main.getString(R.string.pref_key_board_color));
        String[] schemes = ((ChessBoardView) main.findViewById(R.id.ChessBoard)).getColorSchemeNames();
        // The preference's entries are exactly the view's scheme names, in the same order.
        assertArrayEquals(schemes, colours.getEntries());
        // With nothing stored, the selected value is the first scheme.
        assertEquals(schemes[0], colours.getValue());
        assertEquals(border, ((ChessBoardView) main.findViewById(R.id.ChessBoard)).getColorScheme().getPrimaryColor());
        // The notation font size preference defaults to "1".
        assertEquals("1", ((ListPreference) settings.findPreference(main.getString(R.string.pref_key_notation_font_size))).getValue());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void settingsOnAnExtraLargeScreenShowHeaders() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open(R.id.action_settings)).setup().get();
        // The xlarge qualifier makes the screen multi-pane, and the appearance fragment is the
        // second header.
        assertTrue(settings.onIsMultiPane());
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        settings.onBuildHeaders(headers);
        assertEquals(SettingsActivity.AppearancePreferenceFragment.class.getName(), headers.get(1).fragment);
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open(R.id.action_about)).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        // A tap on the sounds text finishes the about screen.
        about.findViewById(R.id.tvSounds).performClick();
        assertTrue(about.isFinishing());
    }
}
