/*
 * Two static helpers that read the context's current configuration and display metrics, so both
 * answer for the state at the time of the call.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtils {
    /**
     * @return true on a large or extra-large screen.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small to
        // extra-large, so >= LARGE accepts both large and extra-large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return The screen's width held upright, the smaller side of the display, in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The minimum gives the same answer in portrait and landscape, e.g. 1080 for a 1080×1920
        // display either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
