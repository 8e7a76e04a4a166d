/*
 * Converts sizes using the screen density factor from the context's display metrics.
 */
package kr.co.syviro.mobi.sospecial.util;

import android.content.Context;

public class ResolutionUtils {
	
	public static int convertDipToPx(Context context, float dip){
		// At density 1.5, 10.3 dip gives round(15.45), which is 15 pixels.
		return Math.round(ResolutionUtils.getDpi(context)*dip);
	}
	
	public static int convertPxToDip(Context context, int px){
		return (int) ((px/1.5) * ResolutionUtils.getDpi(context));
	}
	
	public static float getDpi(Context context){
		return context.getResources().getDisplayMetrics().density;
	}
	
	public static boolean isXHdpi( Context context ){
		return 2.0f <= ResolutionUtils.getDpi(context);
	}
}
