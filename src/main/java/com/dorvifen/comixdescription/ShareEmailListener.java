/*
 * Click listener that keeps the activity and comic it was made with and passes both to
 * shareViaEmail, which offers the title and url through an e-mail chooser.
 */
package com.dorvifen.comixdescription;

import android.app.Activity;
import android.view.View;

import com.dorvifen.data.Comics;
import com.dorvifen.dialogs.ComicsDialogController;

class ShareEmailListener implements View.OnClickListener {

	private Activity activity;
	private Comics comixInfo;

	ShareEmailListener(Activity _activity, Comics _comixInfo) {
		activity = _activity;
		comixInfo = _comixInfo;
	}

	@Override
	public void onClick(View v) {
		ComicsDialogController.shareViaEmail(activity, comixInfo);
	}
}
