/*
 * Stand-in for the ad service (banner ads), an outside service that is not built here. It
 * loads nothing and leaves the ad area empty.
 */
package com.mivorio.dev442089.app485343;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

	public static void loadBanner(Activity activity, LinearLayout container) {
	}

	public static void onActivityRestarted() {
	}
}
