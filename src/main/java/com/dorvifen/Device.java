package com.dorvifen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.WindowManager;

public class Device {

	/**
	 * Large and extra large screens count as large.
	 */
	public static boolean isScreenLarge(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Only large screens may turn to landscape.
	 */
	public static void requestPortraitOrientationIfNeeded(Activity activity) {
		if (!isScreenLarge(activity)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Hides the status bar while the dialog shows. The dialogs ask for no title themselves.
	 */
	public static void setFullscreen(Dialog dialog) {
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
