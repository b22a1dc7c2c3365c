/*
 * Holds one dp-to-pixel conversion that scales by the display density of the given context's
 * resources.
 */
package ru.sytator.mobile.sytator.utils;

import android.content.Context;

public class AndroidUtils {

    /**
     * Density-independent pixels to screen pixels, rounded: 25 dp is 25 px at mdpi, 75 px at xxhdpi.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
