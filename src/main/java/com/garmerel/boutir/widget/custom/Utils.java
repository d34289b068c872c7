/*
 * Converts dp to whole pixels using the screen density, rounding to the nearest pixel.
 */
package com.garmerel.boutir.widget.custom;

import android.content.Context;

class Utils {
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
