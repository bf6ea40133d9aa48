/*
 * Keeps a static registry that maps integer preference ids to a key string resource and an
 * optional default-value resource. Reads and writes then go through the default SharedPreferences
 * under that key. An id must be registered with register or registerWithoutDefault before its
 * getters or setters are used, or they throw. Ints are stored as strings, so putInt and getInt
 * work as a pair, and a default for an int entry must be a string resource holding a number.
 */
package app.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class PrefsHelper {
    /**
     * With no default resource (-1), a missing key reads as false; otherwise the boolean resource
     * supplies the default.
     */
    public static boolean getBoolean(Context context,int prefId) {
        PreferenceEntry entry = findEntry(prefId);
        requireEntry(prefId, entry);

        if(entry.defaultResId==-1){
            return PreferenceManager.getDefaultSharedPreferences(context).
                    getBoolean(context.getString(entry.keyResId), false);
        } else {
            return PreferenceManager.getDefaultSharedPreferences(context).
                    getBoolean(context.getString(entry.keyResId),
                            context.getResources().getBoolean(entry.defaultResId));
        }
    }

    /**
     * A missing key falls back to "0" or to the string resource.
     */
    public static int getInt(Context context, int prefId) {
        PreferenceEntry entry = findEntry(prefId);
        requireEntry(prefId, entry);

        String valueStr;
        if (entry.defaultResId == -1) {
            valueStr = PreferenceManager.getDefaultSharedPreferences(context).
                    getString(context.getString(entry.keyResId), "0");
        } else {
            valueStr = PreferenceManager.getDefaultSharedPreferences(context).
                    getString(context.getString(entry.keyResId),
                            context.getResources().getString(entry.defaultResId));
        }

        // A stored or default value that is not a whole number throws NumberFormatException.
        return Integer.parseInt(valueStr);
    }

    public static String getString(Context context, int prefId) {
        PreferenceEntry entry = findEntry(prefId);
        requireEntry(prefId, entry);

        // Without a default resource, a missing key reads as "".
        if (entry.defaultResId == -1) {
            return PreferenceManager.getDefaultSharedPreferences(context).
                    getString(context.getString(entry.keyResId), "");
        } else {
            return PreferenceManager.getDefaultSharedPreferences(context).
                    getString(context.getString(entry.keyResId),
                            context.getResources().getString(entry.defaultResId));
        }
    }

    /**
     * prefId must already be registered, because entry.keyResId is read directly.
     */
    public static boolean contains(Context context, int prefId) {
        PreferenceEntry entry = findEntry(prefId);
        return PreferenceManager.getDefaultSharedPreferences(context)
                .contains(context.getString(entry.keyResId));
    }

    public static void remove(Context context, int prefId) {
        PreferenceEntry entry = findEntry(prefId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(context.getString(entry.keyResId));
        // commit() writes synchronously, whereas the put methods use the asynchronous apply().
        editor.commit();
    }

    public static void putBoolean(Context context, int prefId, boolean value) {
        PreferenceEntry entry = findEntry(prefId);
        requireEntry(prefId, entry);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(entry.keyResId), value);
        editor.apply();
    }

    public static void putString(Context context, int prefId, String value) {
        PreferenceEntry entry = findEntry(prefId);
        requireEntry(prefId, entry);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(entry.keyResId), value);
        editor.apply();
    }

    public static void putInt(Context context, int prefId, int value) {
        PreferenceEntry entry = findEntry(prefId);
        requireEntry(prefId, entry);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as a string so that getInt's parse and string default resources share one format.
        editor.putString(context.getString(entry.keyResId), Integer.toString(value));
        editor.apply();
    }

    /**
     * Lookups scan this list in order; entries are only ever added.
     */
    private static ArrayList<PreferenceEntry> entries = new ArrayList<PreferenceEntry>();

    /**
     * The message includes the registry size to show whether registration has happened at all.
     */
    private static void requireEntry(int prefId, PreferenceEntry  entry) {
        if (entry == null)
            throw new RuntimeException(String.format(
                    "Preference not found [%d, total preference count: %d]",
                    prefId, entries.size()));
    }

    private static PreferenceEntry findEntry(int prefId) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).prefId == prefId)
                return entries.get(i);
        }
        return null;
    }

    /**
     * Registering the same id again with identical resources does nothing; different resources
     * throw. For example, register(1, a, b) followed by register(1, a, c) fails.
     */
    public static void register(int prefId, int keyResId, int defaultResId) {
        PreferenceEntry entry = findEntry(prefId);
        if (entry != null) {
            if (entry.keyResId != keyResId || entry.defaultResId != defaultResId) {
                throw new RuntimeException(String.format("Preference %d already registered with another keyId or defaultValueId", prefId));
            }
        } else {
            entries.add(new PreferenceEntry(prefId, keyResId, defaultResId));
        }
    }

    /**
     * -1 marks the absence of a default; the getters check for it to pick a built-in fallback.
     */
    public static void registerWithoutDefault(int prefId, int keyResId) {
        PreferenceEntry entry = findEntry(prefId);
        if (entry != null) {
            if (entry.keyResId != keyResId || entry.defaultResId != -1) {
                throw new RuntimeException(String.format("Preference %d already registered with another keyId or defaultValueId", prefId));
            }
        } else {
            entries.add(new PreferenceEntry(prefId, keyResId, -1));
        }
    }

    /**
     * One registry record linking an id to its key resource and its default resource, or -1.
     */
    private static class PreferenceEntry {
        int prefId;
        int keyResId;
        int defaultResId;

        PreferenceEntry(int id, int keyId, int defaultValueId) {
            this.prefId = id;
            this.keyResId = keyId;
            this.defaultResId = defaultValueId;
        }
    }
}
