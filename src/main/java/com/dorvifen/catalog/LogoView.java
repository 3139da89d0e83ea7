/*
 * Image view built from layout attributes that uses a LinkBannerListener, created with its
 * context, as its click handler.
 */
package com.dorvifen.catalog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LogoView extends ImageView
{

    public LogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new LinkBannerListener(context));
    }
}
