/*
 * Click listener that keeps the activity and comic it was made with and, on each click, has
 * shareViaFacebook publish the comic through a new ComixFacebookIntegrator.
 */
package com.dorvifen.comixdescription;

import android.app.Activity;
import android.view.View;

import com.dorvifen.data.Comics;
import com.dorvifen.dialogs.ComicsDialogController;

class ShareFacebookListener implements View.OnClickListener {

	private Activity activity;
	private Comics comixInfo;

	ShareFacebookListener(Activity _activity, Comics _comixInfo) {
		activity = _activity;
		comixInfo = _comixInfo;
	}

	@Override
	public void onClick(View v) {
		ComicsDialogController.shareViaFacebook(activity, comixInfo);
	}
}
