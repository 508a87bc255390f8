package com.obvotra.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.obvotra.R;
import com.obvotra.helpers.LanguageHelpers;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Settings screen. OCR language choices come from the list saved under "OcrLanguages" in "Init",
 * or from the bundled array when no dictionary is built.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_settings);

        final SharedPreferences settings = this.getActivity().getSharedPreferences("Init", Context.MODE_PRIVATE);
        String jsonLang = settings.getString("OcrLanguages", "");

        Map<String, String> dict = LanguageHelpers.getNamesDictionary(new Gson().fromJson(jsonLang, String[].class));

        if (dict != null) {
            ListPreference languagePref = (ListPreference) findPreference("language_chooser");
            // Entries and entry values are both the display names, so the stored preference value
            // is the name itself.
            languagePref.setEntries(dict.values().toArray(new String[0]));
            languagePref.setEntryValues(dict.values().toArray(new String[0]));
        } else {
            String[] languageArray = this.getActivity().getResources().getStringArray(R.array.lang_array);
            ListPreference languagePref = (ListPreference) findPreference("language_chooser");
            // Same rule on the fallback: each language name is both label and stored value.
            languagePref.setEntries(languageArray);
            languagePref.setEntryValues(languageArray);
        }

        // These keys must exist in pref_settings. A missing key gives a null preference, and
        // binding it would throw.
        bindPreferenceSummaryToValue(findPreference("pref_user_type"));
        bindPreferenceSummaryToValue(findPreference("language_chooser"));
        bindPreferenceSummaryToValue(findPreference("min_num_of_percents"));
        bindPreferenceSummaryToValue(findPreference("min_num_of_words"));
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Never null on the initial call, because the binder passes "" when nothing is stored.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                // A value not among the entries, such as "" on first run, gives index -1 and
                // clears the summary instead of indexing out of range.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else {
                preference.setSummary(stringValue);
            }

            // Returning true lets the new value be saved; false would reject the change.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {

        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Reads the value with getString, so these preferences must be stored as strings. Another
        // stored type would make getString throw ClassCastException.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }
}
