/*
 * Builds the settings screen from the preferences XML and fills the provider multi-select with the
 * name of every SubtitlesProvider. While the screen is resumed, it reacts to preference changes. A
 * new static refresh time clears the older refresh-time key and restarts the periodic retrieval. A
 * new provider choice starts a release fetch.
 */
package com.pritalix.itasubsnotifier.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.pritalix.itasubsnotifier.ItasubsnotifierApplication;
import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

/**
 * I settings grafici della applicazione
 *
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String PREFERENCE_LAST_EXPORT_KEY = "LAST_EXPORT";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        // With readAgain true, the XML defaults are applied on every creation, but values the user
        // already set are not overwritten.
        PreferenceManager.setDefaultValues(getActivity(),R.xml.preferences,true);

        MultiSelectListPreference selectProvidersPreference = (MultiSelectListPreference) findPreference(getString(R.string.setting_select_providers_key));

        SubtitlesProvider[] provValues = SubtitlesProvider.values();
        String[] providerEntries = new String[provValues.length];
        String[] providerEntryValues = new String[provValues.length];
        for (int i = 0; i < provValues.length; i++) {
            providerEntries[i] = provValues[i].getName();
            // Entry values equal the shown names, so the stored set holds provider names, not ids.
            providerEntryValues[i] = providerEntries[i];
        }
        selectProvidersPreference.setEntries(providerEntries);
        selectProvidersPreference.setEntryValues(providerEntryValues);
        selectProvidersPreference.setDialogTitle(R.string.setting_select_providers_title);
    }

    @Override
    public void onResume() {

        super.onResume();
        // The listener is registered only between onResume and onPause, so changes reach it only
        // while this screen is in the foreground and getActivity is set.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {

        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#
     * onSharedPreferenceChanged(android.content.SharedPreferences,
     * java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        ItasubsnotifierApplication context = (ItasubsnotifierApplication) getActivity().getApplication();
        if (key.equals(getString(R.string.setting_preference_static_refresh_time_key))) {
            // Elimina la vecchia preference del tempo di refresh, se esistente, che altrimenti
            // prevarrebbe sul nuovo tempo
            if (sharedPreferences.contains(getString(R.string.setting_preference_refresh_time_key))) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(getString(R.string.setting_preference_refresh_time_key));
                // commit writes synchronously, so the old key is already gone when the retrieval
                // is restarted below.
                editor.commit();
            }
            // Riavvia il recupero periodico con il nuovo tempo
            context.restartPeriodicRetrievalService();
        }

        else if (key.equals(getString(R.string.setting_select_providers_key))) {
            // Fa partire l'aggiornamento delle release
            context.startFetchReleaseService();
        }
    }
}
