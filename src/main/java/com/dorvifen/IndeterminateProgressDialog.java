package com.dorvifen;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner without a progress value. The back key can cancel it.
 */
public class IndeterminateProgressDialog extends ProgressDialog {

	public IndeterminateProgressDialog(Context context) {
		super(context);
		setProgressStyle(STYLE_SPINNER);
		setIndeterminate(true);
		setCancelable(true);
	}
}
