package com.fennorex.christophermartin.music;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display facts for layouts.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    // the smallest width of the screen is 600dp or more
    public static boolean isTablet(final Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // the display's width in pixels as held in portrait: the shorter side
    public static int getDisplayWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
