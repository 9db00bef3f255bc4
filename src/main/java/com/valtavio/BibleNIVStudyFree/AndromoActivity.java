/*
 * Gives every screen the same start-up and Up handling. onCreate sets the layout, then either
 * hides the action bar or shows it with an Up arrow when isParentReachable holds. Pressing Up
 * finishes a detail screen, which returns to the list beneath it. On any other screen it starts
 * the parent found by ActivityNavigator.parentClass and then finishes. Subclasses answer the
 * abstract questions, and onPostCreate always reports that no toolbar swatch exists.
 */
package com.valtavio.BibleNIVStudyFree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content view, the titled action bar and the Up
 * button that returns to the parent screen named by getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** True for a screen opened from a list (an episode): Up goes back to that list. */
    protected abstract boolean isDetailActivity();

    /** Class names of the screens Up may go to, the first one found wins. */
    public abstract String[] getParentClassNamesArray();

    /** True when Up is offered (see ActivityNavigator). */
    protected abstract boolean isParentReachable();

    /** True when the screen colours its window itself instead of the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    /** False hides the action bar. */
    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in before the action bar is read. A theme without an action bar yields
        // null, and then neither the Up arrow nor hide is applied.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no header image to take a colour swatch from: -1 means "no swatch".
        onToolbarSwatchReady(-1, -1);
    }

    /** Gives the toolbar's swatch colour and its text colour, -1 when there is none. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called when an ad could only be loaded after the screen was created. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Ends a screen's onCreateOptionsMenu(Menu); show tells whether the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Returns show rather than the superclass's answer, so the screen alone decides whether
        // the menu appears.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here, and only while Up is offered; every other item goes
        // to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                Intent up = new Intent(this, ActivityNavigator.parentClass(this));
                // CLEAR_TOP with SINGLE_TOP brings an existing parent to the front and drops the
                // screens above it, instead of stacking a second copy.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            // Both paths finish this screen; for a detail screen, finishing alone reveals the list
            // it was opened from.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finds the screen that Up goes to. */
    public static class ActivityNavigator {

        /**
         * True when the activity names a parent screen of this app other than itself. The style
         * names the look of the Up arrow; the only one used is "material", the action bar's own.
         */
        public boolean canNavigateToParent(Activity activity, String style) {
            // The style argument plays no part in the result.
            return parentClass(activity) != null;
        }

        static Class<?> parentClass(Activity activity) {
            // Only AndromoActivity subclasses name parents; any other activity has none.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            // Names are tried in order; a null array, or one with no usable name, gives null.
            for (int i = 0; names != null && i < names.length; i++) {
                try {
                    Class<?> parent = Class.forName(names[i]);
                    // A class that is not an Activity, or is this activity's own class, is
                    // skipped, so Up never reopens the same screen.
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not a screen of this app; try the next name
                }
            }
            return null;
        }
    }
}
