/*
 * Click listener that keeps the activity and comic it was made with; each click starts
 * shareViaTwitter's task, which opens the tweet page, and does not keep the returned task.
 */
package com.dorvifen.comixdescription;

import android.app.Activity;
import android.view.View;

import com.dorvifen.data.Comics;
import com.dorvifen.dialogs.ComicsDialogController;

class ShareTwitterListener implements View.OnClickListener {

	private Activity activity;
	private Comics comixInfo;

	ShareTwitterListener(Activity _activity, Comics _comixInfo) {
		activity = _activity;
		comixInfo = _comixInfo;
	}

	@Override
	public void onClick(View v) {
		ComicsDialogController.shareViaTwitter(activity, comixInfo);
	}
}
