/*
 * Hosts the podcast preference screen in an activity whose toolbar Up button closes it, and offers
 * a static getter that reads the chosen play mode from the default shared preferences. The
 * settings are shown and edited by PodcastPreferencesFragment, which holds the DEFAULT_PLAY_MODE
 * preference that getPlayMode reads.
 */
package com.valtavio.BibleNIVStudyFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * PodcastPreferences - AppCompat Activity that wraps the PodcastPreferencesFragment holding the
 * user preferences for Podcast options
 */
public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns the desired play mode from the default shared preferences
     * @param context
     * @return
     */
    public static PlayMode getPlayMode(Context context) {
        // STREAM is used when nothing is stored; a stored string that matches no PlayMode constant
        // makes valueOf throw IllegalArgumentException.
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain podcast_pref_content, where the fragment is placed, and may
        // contain a toolbar.
        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

        // When the layout has a toolbar, it becomes the action bar; otherwise whatever action bar
        // the window provides is configured.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the activity, and the item is still passed to the superclass afterwards.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
		}

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Tells AdLoader each time this activity stops.
        AdLoader.onActivityStopped(this);
    }
}
