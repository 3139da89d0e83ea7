package com.inmobi.androidsdk;

/**
 * Stand-in for the InMobi ad listener (com.inmobi.androidsdk.IMAdListener): the events of an ad view.
 */
public interface IMAdListener {
    void onShowAdScreen(IMAdView adView);

    void onDismissAdScreen(IMAdView adView);

    void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode);

    void onAdRequestCompleted(IMAdView adView);
}
