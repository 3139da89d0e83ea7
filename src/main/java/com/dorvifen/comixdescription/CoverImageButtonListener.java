/*
 * Adapts the thumbnail listener to extra images. The constructor only turns the number and name
 * into the address Images.getLargeThumbUrl builds, which ThumbClickListener loads on click.
 */
package com.dorvifen.comixdescription;

import android.app.Activity;

import com.dorvifen.dialogs.ComicsDialogController;
import com.dorvifen.network.Images;

/**
 * Shows the large version of extra image numberOfImage (1..4).
 */
class CoverImageButtonListener extends ComicsDialogController.ThumbClickListener {

	CoverImageButtonListener(Activity activity, int numberOfImage, String imageName) {
		super(activity, Images.getLargeThumbUrl(numberOfImage, imageName));
	}
}
