package com.inmobi.androidsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the InMobi ad view (com.inmobi.androidsdk.IMAdView). It serves no ads: every
 * request reports NO_FILL to the listener and the view stays empty.
 */
public class IMAdView extends View {
    private static final String TAG = IMAdView.class.getSimpleName();

    private IMAdRequest request;
    private IMAdListener listener;

    public IMAdView(Context context) {
        super(context);
    }

    public IMAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIMAdRequest(IMAdRequest request) {
        this.request = request;
    }

    public void setIMAdListener(IMAdListener listener) {
        this.listener = listener;
    }

    public void loadNewAd() {
        Log.v(TAG, "No ad to show");
        if (listener != null) {
            listener.onAdRequestFailed(this, IMAdRequest.ErrorCode.NO_FILL);
        }
    }
}
