package com.valtavio.BibleNIVStudyFree;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (banner and interstitial ads), which is not part of this build: it
 * shows no ads. A screen's ad area stays empty and hidden, and a launch that would wait for an
 * interstitial ad starts at once.
 */
public class AdLoader {

    /** Would fill the screen's banner area; with no ad service the area is hidden. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdOptions.Placement.CONTENT, false);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdOptions.Placement placement,
                              boolean delayed) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Would show an interstitial ad first; starts the launcher's activity at once. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    /** Would reload ads when a screen comes back; no ads to reload. */
    public static void refresh() {
    }

    /** Would let the ad service release what it holds for a stopped screen; it holds nothing. */
    public static void onActivityStopped(Activity activity) {
    }
}
