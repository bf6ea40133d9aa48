/*
 * Checks PrefsHelper's registry, which maps integer ids to a preference key resource and an
 * optional default resource. A registered value reads its resource default until something is
 * stored, and registering an id again with the same key is accepted while another key throws.
 * Reading an id that was never registered also throws.
 */
package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brisaren.ru.ctempoapp.R;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void registeredPreferenceReadsItsDefaultUntilStored() {
        PrefsHelper.register(105, R.string.pref_key_show_answer_on_error, R.bool.pref_default_show_answer_on_error);
        PrefsHelper.register(116, R.string.pref_key_analysis_arrow_count, R.integer.pref_default_analysis_arrow_count);
        // The values expected here are the resource defaults: true and 3.
        assertTrue(PrefsHelper.getBoolean(context, 105));
        assertEquals(3, PrefsHelper.getInt(context, 116));

        PrefsHelper.putBoolean(context, 105, false);
        PrefsHelper.putInt(context, 116, 2);
        assertFalse(PrefsHelper.getBoolean(context, 105));
        assertEquals(2, PrefsHelper.getInt(context, 116));
        // The int is kept in the default SharedPreferences as a string under its key, so it reads
        // back through getString as "2".
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_analysis_arrow_count), null));
    }

    @Test
    public void registrationConflictsAndUnknownIdsThrow() {
        PrefsHelper.registerWithoutDefault(101, R.string.pref_key_login);
        // Registering the same id again with the same key is accepted without complaint.
        PrefsHelper.registerWithoutDefault(101, R.string.pref_key_login);
        try {
            PrefsHelper.registerWithoutDefault(101, R.string.pref_key_password);
            fail("registered twice with other keys");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("already registered"));
        }
        // A key registered without a default reads as the empty string.
        assertEquals("", PrefsHelper.getString(context, 101));
        try {
            PrefsHelper.getString(context, 999);
            fail("unregistered id read");
        } catch (RuntimeException e) {
            // The exception message starts with the unknown id in brackets.
            assertTrue(e.getMessage().startsWith("Preference not found [999"));
        }
    }
}
