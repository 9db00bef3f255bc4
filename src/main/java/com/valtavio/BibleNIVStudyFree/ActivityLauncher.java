/*
 * Wraps one startActivity call in a Runnable, so code that accepts a Runnable can open a screen
 * later; the activity and intent are fixed when it is built.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity when run; handed to AdLoader so the screen opens once the ad is done.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher (Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run () {
        activity.startActivity (intent);
    }
}
