package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK client (com.facebook.android.Facebook). It signs nobody in: the
 * sign-in and every dialog end as if the user closed them, so the listener hears onCancel.
 */
public class Facebook {
    private static final String TAG = Facebook.class.getSimpleName();

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        Log.v(TAG, "No sign-in for app " + appId);
        listener.onCancel();
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Log.v(TAG, "No " + action + " dialog for app " + appId + ": " + parameters);
        listener.onCancel();
    }
}
