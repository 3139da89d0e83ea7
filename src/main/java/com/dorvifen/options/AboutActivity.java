/*
 * Shows the about screen by setting its layout in onCreate; everything else is inherited from
 * FlurryActivity.
 */
package com.dorvifen.options;

import android.os.Bundle;

import com.dorvifen.FlurryActivity;
import com.dorvifen.R;

public class AboutActivity extends FlurryActivity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.about);

	}
}
