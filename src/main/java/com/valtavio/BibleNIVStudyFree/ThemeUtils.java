/*
 * Resolves colours from themes in three steps: find the style a theme attribute points to, wrap a
 * context in that style, then read the primary text colour from the wrapped context.
 */
package com.valtavio.BibleNIVStudyFree;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours out of a theme that a theme attribute (such as R.attr.toolbar_theme) names.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the attribute holds in the context's theme, or 0 when the theme does
     * not set it.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final value, so resourceId
        // is the id of the referenced style. An attribute the theme does not set gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The context seen through the given theme (or theme overlay).
     */
    static Context getThemePalette(Context context, int themeResId) {
        // Creates a new wrapper on each call, with themeResId applied on top of the base context's
        // theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of primary text in the themed context, that is the colour content takes on a
     * background of that theme.
     */
    static int getContentColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // A theme without textColorPrimary yields 0, a fully transparent colour. Recycling in
            // finally returns the TypedArray even if reading it throws.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
