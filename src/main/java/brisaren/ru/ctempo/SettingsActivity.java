/*
 * Shows the app's settings either as one combined page or as header tabs backed by the two nested
 * fragments, chosen by Android version and screen size. For one page, onPostCreate loads the
 * general and appearance resources itself; otherwise onBuildHeaders loads the headers and records
 * their fragment classes for isValidFragment. bindSummary attaches summaryUpdater so a
 * preference's summary follows its value, and the board color and piece set lists take their
 * choices from string arrays in the launching intent.
 */
package brisaren.ru.ctempo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import brisaren.ru.ctempoapp.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Общий для всех вкладок обработчик, который обновляет
     * описание настройки.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue must not be null; bindSummary passes an empty string when nothing is
            // stored.
            String value = newValue.toString();

            if ( preference instanceof ListPreference ) {
                ListPreference list = (ListPreference) preference;
                // For a list, the summary shows the readable entry for the stored value;
                // findIndexOfValue gives -1 when the value is not one of the entry values, and the
                // summary is then cleared.
                int index = list.findIndexOfValue(value);

                preference.setSummary(index >= 0? list.getEntries()[index].toString() : null);
            }
            else {
                // Задаем значение в качестве отображаемого текста.
                preference.setSummary(value);
            }

            // Returning true lets the preference keep the new value, since this listener only
            // updates the summary.
            return true;
        }
    };

    /**
     * Fills a list from a string array that the launching intent carries under a_tag; the array
     * must be non-empty. Entries and entry values are the same array, so for {"A","B"} with
     * nothing stored the value becomes "A" and the summary shows "A".
     */
    private void setupListPreference( int id, String a_tag ) {
        ListPreference preference = (ListPreference) findPreference(getResources().getString(id));
        String[] values = getIntent().getStringArrayExtra(a_tag);
        preference.setEntries(values);
        preference.setEntryValues(values);
        preference.setDefaultValue(values[0]);
        // The first element is used only when nothing is stored yet, so a choice the user already
        // made is kept.
        if ( preference.getValue() == null ) {
            preference.setValue(values[0]);
        }

        // Установим значение текущего выбора в качестве отображаемого текста.
        bindSummary(findPreference(getString(id)));
    }

    /**
     * Each key string also serves as the intent extra name, so the caller must put the arrays
     * under the same keys.
     */
    public void setupListPreferences() {
        // установка начальных значений списковых настроек
        setupListPreference(R.string.pref_key_board_color, getResources().getString(R.string.pref_key_board_color));
        setupListPreference(R.string.pref_key_piece_set, getResources().getString(R.string.pref_key_piece_set));
    }

    /**
     * Определяет, должно ли использоваться одно (legacy) или множественное окно.
     */
    private static boolean useSinglePane( Context context ) {
        // One page before API 11, where preference fragments and headers are not available, and on
        // any screen smaller than xlarge.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
            !isLargeScreen(context);
    }

    private void setupPreferences() {
        if ( !useSinglePane(this) ) {
            // Если настройки предоставлены как возможно разные экранные вкладки,
            // они управляются с помощью onBuildHeaders
            return;
        }

        // В противном случае, настройки приложения предоставляются как одна страница -
        // программно загружаем ее.
        addPreferencesFromResource(R.xml.preferences_general);

        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_appearance);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.preferences_appearance);

        setupListPreferences();

        // These are bound after setupListPreferences, so the lists already hold their entries when
        // the summary looks up the stored value.
        bindSummary(findPreference(getString(R.string.pref_key_login)));
        bindSummary(findPreference(getString(R.string.pref_key_piece_set)));
        bindSummary(findPreference(getString(R.string.pref_key_notation_font_size)));
        bindSummary(findPreference(getString(R.string.pref_key_point_of_view)));
        bindSummary(findPreference(getString(R.string.pref_key_screen_background)));
        bindSummary(findPreference(getString(R.string.pref_key_analysis_arrow_count)));
    }

    /**
     * Static, so it is shared by all instances; onBuildHeaders refills it and isValidFragment
     * reads it.
     */
    private static List<String> validFragments = new ArrayList<String>();

    /**
     * Разрешает только фрагменты, перечисленные в заголовках настроек
     * (см. onBuildHeaders).
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return validFragments.contains(fragmentName);
    }

    /**
     * Запускается только на HoneYcomb и позднее.
     */
    @TargetApi( Build.VERSION_CODES.HONEYCOMB )
    @Override
    public void onBuildHeaders( List<Header> target ) {
        // Headers are loaded only in multi-pane mode; otherwise target is left empty.
        if ( !useSinglePane(this) ) {
            loadHeadersFromResource(R.xml.preferences_headers, target);
            // Запоминаем классы фрагментов из заголовков как допустимые.
            validFragments.clear();
            // Records each header's fragment class name, so isValidFragment accepts the fragments
            // these headers name.
            for ( Header header : target ) {
                validFragments.add(header.fragment);
            }
        }
    }

    @Override
    public boolean onIsMultiPane() {
        // Multi-pane only on an xlarge screen running API 11 or later, the same case in which
        // onBuildHeaders loads headers.
        return isLargeScreen(this) && !useSinglePane(this);
    }

    private static boolean isLargeScreen( Context context ) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Показывает обобщение значений полей указанных настроек.
     * @see #summaryUpdater
     */
    private static void bindSummary( Preference preference ) {
        // Устанавливаем обработчик, обновляющий описание настройки.

        preference.setOnPreferenceChangeListener(summaryUpdater);

        // Calls the listener once right away with the stored string, or an empty one if none is
        // stored, so the summary is right before any change.
        summaryUpdater.onPreferenceChange(preference,
            PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate(savedInstanceState);
        setupPreferences();
    }

    /**
     * Вкладка для отображения и изменения параметров внешнего вида игровой доски.
     */
    @TargetApi( Build.VERSION_CODES.HONEYCOMB )
    public static class AppearancePreferenceFragment extends PreferenceFragment {
        private void setupListPreference( int a_id, String a_tag ) {
            ListPreference preference = (ListPreference) findPreference(getResources().getString(a_id));
            // intent is assigned in onCreateView just before this runs and is null until then, so
            // this must not be called from onCreate.
            String[] values = intent.getStringArrayExtra(a_tag);
            preference.setEntries(values);
            preference.setEntryValues(values);
            preference.setDefaultValue(values[0]);
            if ( preference.getValue() == null ) {
                preference.setValue(values[0]);
            }
            // Установим значение текущего выбора в качестве отображаемого текста.
            bindSummary(findPreference(getString(a_id)));
        }

        private Intent intent;

        @Override
        public void onCreate( Bundle savedInstanceState ) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_appearance);

            bindSummary(findPreference(getString(R.string.pref_key_piece_set)));
            bindSummary(findPreference(getString(R.string.pref_key_notation_font_size)));
            bindSummary(findPreference(getString(R.string.pref_key_screen_background)));
            bindSummary(findPreference(getString(R.string.pref_key_analysis_arrow_count)));
        }

        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
            // Read from the hosting activity, so the list arrays come from the same intent that
            // started SettingsActivity.
            intent = getActivity().getIntent();
            // установка начальных значений списковых настроек
            setupListPreference(R.string.pref_key_board_color, getResources().getString(R.string.pref_key_board_color));
            setupListPreference(R.string.pref_key_piece_set, getResources().getString(R.string.pref_key_piece_set));

            View view = super.onCreateView(inflater, container, savedInstanceState);
            return view;
        }
    }

    /**
     * Вкладка для управления общими параметрами программы.
     */
    @TargetApi( Build.VERSION_CODES.HONEYCOMB )
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate( Bundle savedInstanceState ) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_general);

            // Значения полей для этих полей отображаются в описании настройки.
            bindSummary(findPreference(getString(R.string.pref_key_login)));
            bindSummary(findPreference(getString(R.string.pref_key_point_of_view)));
        }
    }
}
