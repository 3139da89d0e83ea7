package com.dorvifen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that survives the platform fault where onDetachedFromWindow unregisters a receiver
 * that is no longer registered and throws IllegalArgumentException.
 */
public class SafeViewFlipper extends ViewFlipper {

    private static final String TAG = SafeViewFlipper.class.getSimpleName();

    public SafeViewFlipper(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, ex.getMessage());
            stopFlipping();
        }
    }
}
