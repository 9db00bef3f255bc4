/*
 * Shows the podcast options from the podcast_preferences XML and keeps each list option's summary
 * equal to its selected entry. It listens for preference changes only between onResume and
 * onPause, so summaries update while the screen is visible.
 */
package com.valtavio.BibleNIVStudyFree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Podcast application options
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreatePreferences and first used in onResume, which the fragment lifecycle calls
     * later.
     */
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflate the preferences and install them as the current screen
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Set up so that default values are shown in the UI
        playModePreference = (ListPreference) getPreferenceScreen().findPreference(
            "DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Paired with the registration in onResume, so the listener is not left attached once
            // the screen is paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The summary is refreshed on every resume because changes made while paused were not
        // heard.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Called for any key in the default preferences; findPreference gives null for keys not on
        // this screen, which fails the instanceof check, so only list preferences shown here get a
        // new summary.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
