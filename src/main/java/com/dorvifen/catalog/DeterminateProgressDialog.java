/*
 * Progress dialog preset to a horizontal bar that the user can cancel, for example with the back
 * key.
 */
package com.dorvifen.catalog;

import android.app.ProgressDialog;
import android.content.Context;

class DeterminateProgressDialog extends ProgressDialog {

	public DeterminateProgressDialog(Context context) {
		super(context);
		setProgressStyle(STYLE_HORIZONTAL);
		setCancelable(true);
	}
}
