package com.dorvifen.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import com.dorvifen.IndeterminateProgressDialog;

/**
 * The managed progress dialog with id 11001, shown while the reader opens.
 */
public class ProgressActivityDialog {

	public static final int ID = 11001;

	public static ProgressDialog create(Activity activity) {
		return new IndeterminateProgressDialog(activity);
	}

	/**
	 * Does nothing when the activity has no such dialog.
	 */
	public static void dismiss(Activity activity) {
		activity.removeDialog(ID);
	}
}
