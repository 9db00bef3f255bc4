package com.valtavio.BibleNIVStudyFree;

import android.content.SharedPreferences;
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
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // This throws when this.a is null, so nothing below runs before super.onCreate.
        if (this.a == null) {
            throw new RuntimeException(
                "This should be called after super.onCreate.");
        } else {
            // Inflate the preferences and install them as the current screen
            PreferenceScreen prefScreen = this.a.a(
                d_3, b());
            PreferenceManager manager = this.a;
            boolean result = false;
            // The screen is swapped only when a different one was inflated. result records whether
            // that happened so the follow-up runs only then.
            if (prefScreen != manager.c_3) {
                if (manager.c_3 != null) {
                    manager.c_3.l();
                }

                manager.c_3 = prefScreen;
                result = true;
            }

            if (result && prefScreen != null) {
                b = true;
                // Message 1 is sent only if none is already queued, so repeated calls do not stack
                // messages.
                if (c && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }

            // Set up so that default values are shown in the UI
            playModePreference = (ListPreference) b().c(
                "DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // This pairs with the registration in onResume, so changes are handled only while the
            // fragment is resumed.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A key not shown on this screen gives a value that fails the instanceof test, so it is
        // ignored.
        Preference pref = a(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
