package com.solvodor.zrt.util;

import android.content.Context;

/**
 * Converts dp to pixels by the display density, adding 0.5 before the cast truncates, so 3 dp at
 * density 1.5 gives 4.5 + 0.5 = 5 px.
 */
public class DensityUtils {
	/**
	 * Rounds to the nearest pixel.
	 */
	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
