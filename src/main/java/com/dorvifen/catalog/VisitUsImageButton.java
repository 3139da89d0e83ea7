/*
 * Image button that, once inflated, sends all its clicks to a LinkBannerListener built from its
 * own context.
 */
package com.dorvifen.catalog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class VisitUsImageButton extends ImageButton {

	public VisitUsImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new LinkBannerListener(context));
	}

}
