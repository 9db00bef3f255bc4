/*
 * Drives the app's screens under Robolectric: the launcher list, the play mode preference, and the
 * Home and Up actions. Each test builds an activity with setupActivity and acts through views,
 * menu shadows or dialogs. It then checks the started intent, the stored preference or whether the
 * activity is finishing.
 */
package com.valtavio.BibleNIVStudyFree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherListsTheFourScreensAndOpensTheOneTapped() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The launcher's list is taken as the first child of the content view, so wrapping it in
        // another layout would break this lookup.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = {
            main.getString(R.string.Podcast37946_activity_title),
            main.getString(R.string.Podcast_1578523329_210517989f_activity_title),
            main.getString(R.string.Podcast_1592420934_3537b5e553_activity_title),
            main.getString(R.string.Facebook68964_activity_title),
        };
        // The adapter must hold exactly these four titles, in this order.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
        // Position 3 is the fourth title, so the started activity must be Facebook68964.
        list.performItemClick(null, 3, 3);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Facebook68964.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void playModeChosenOnThePreferencesScreenIsThePlayMode() {
        PodcastPreferences prefs = Robolectric.setupActivity(PodcastPreferences.class);
        // With nothing stored, the play mode reads as STREAM and the summary shows the stream
        // label.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(prefs));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
            prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(prefs.getString(R.string.play_mode_stream), playMode.getSummary());

        playMode.performClick();
        // Idling the main looper lets the preference dialog show before the latest dialog is
        // fetched, and later lets the chosen value be stored.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the dialog list is the download entry; choosing it must change both the stored
        // mode and the summary.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();

        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(prefs));
        assertEquals(prefs.getString(R.string.play_mode_download), playMode.getSummary());
    }

    @Test
    public void homeOnThePreferencesScreenFinishesIt() {
        PodcastPreferences prefs = Robolectric.setupActivity(PodcastPreferences.class);
        // On the preferences screen, Home only has to finish the activity.
        shadowOf(prefs).clickMenuItem(android.R.id.home);
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void upFromAScreenGoesBackToTheLauncher() {
        Activity screen = Robolectric.setupActivity(Facebook68964.class);
        // Up on a content screen must start the launcher with FLAG_ACTIVITY_CLEAR_TOP and finish
        // the screen, so an existing launcher comes back to the top.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
