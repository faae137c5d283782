/*
 * Gives the application's label: getNameResId reads the label's string resource id from the
 * application info, and getName turns any string resource id into its text.
 */
package com.mivorio.dev442089.app485343;

import android.content.Context;

/**
 * Looks up the app's name for the share text.
 */
public class AppNames {

	/**
	 * The string resource of the application's label.
	 */
	public static int getNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int nameResId) {
		return context.getString(nameResId);
	}
}
