/*
 * Static helpers that resolve a theme attribute to a resource id, wrap a context in that theme and
 * read colours from it. readColor looks one attribute up in the context's theme and falls back to
 * a given colour.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours from the app's theme and from the theme its toolbar_theme attribute names. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute refers to (such as the style toolbar_theme names), or 0 when the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; resourceId is that value's
        // resource, such as a style's id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context seen through a theme (such as the toolbar's), to read that theme's colours. */
    public static Context getThemedContext(Context context, int themeResId) {
        // Colours read through the returned context come from themeResId layered over the
        // context's own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of a theme attribute, 0 when the theme has none. */
    public static int getAttrColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        return readColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of the context's theme, or the given colour when the theme has none. */
    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        return readColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int readColor(Context context, int attr, int fallbackColor) {
        // A one-element attribute array puts the colour at index 0; recycle in finally returns the
        // TypedArray even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }
}
