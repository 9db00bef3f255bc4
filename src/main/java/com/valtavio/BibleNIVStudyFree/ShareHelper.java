/*
 * Maps a screen to and from a number for share texts. The number is the activity's position in the
 * array the package manager returns for the app's own activities, and the name is that activity's
 * label. Both lookups read the activity list afresh on each call. An unknown class gives -1, and
 * an out-of-range number gives the application label.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Names a screen in share texts: its index among the app's manifest activities, and the label
 * the manifest gives it (the app's label when the index is unknown).
 */
public final class ShareHelper {
    private ShareHelper () {
    }

    /**
     * An unresolvable package or an app with no activities gives an empty array. Lookups then
     * return -1, and names fall back to the app label.
     */
    private static ActivityInfo[] activities (Context context) {
        try {
            ActivityInfo[] result = context.getPackageManager ().getPackageInfo (context.getPackageName (), PackageManager.GET_ACTIVITIES).activities;

            return result != null ? result : new ActivityInfo[0];
        }
        catch (PackageManager.NameNotFoundException e) {
            return new ActivityInfo[0];
        }
    }

    /** Index of the activity class among the manifest's activities, -1 when it is not there. */
    public static int getActivityIndex (Context context, String className) {
        ActivityInfo[] infos = activities (context);

        for (int i = 0; i < infos.length; i++) {
            // ActivityInfo.name is the fully qualified class name, so className must be one too.
            if (infos[i].name.equals (className)) {
                return i;
            }
        }

        return -1;
    }

    public static int getActivityIndex (Activity activity) {
        // Uses the runtime class, so a subclass that is not declared in the manifest gets -1.
        return getActivityIndex (activity, activity.getClass ().getName ());
    }

    public static String getActivityName (Context context, int index) {
        ActivityInfo[] infos = activities (context);
        PackageManager pm = context.getPackageManager ();

        // -1 and any number outside the array fall through to the application label.
        if (index >= 0 && index < infos.length) {
            return infos[index].loadLabel (pm).toString ();
        }

        return context.getApplicationInfo ().loadLabel (pm).toString ();
    }
}
