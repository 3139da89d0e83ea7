/*
 * Wraps a PhotoLoader.Callback and shows a cancelable spinner dialog from construction until the
 * photo loads or fails. Queued notices pass straight through. On a load or an error the dialog is
 * dismissed, and the wrapped callback is told only while no dismissal has set the cancel flag.
 */
package com.dorvifen.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Window;

import java.util.concurrent.atomic.AtomicBoolean;

public class WaitDialogPhotoCallback implements PhotoLoader.Callback {

    private final PhotoLoader.Callback callback;
    private final ProgressDialog waitDialog;
    /**
     * Written by the dismiss listener and read in onLoaded and onError.
     */
    private final AtomicBoolean isCanceled = new AtomicBoolean();

    public WaitDialogPhotoCallback(Context context, PhotoLoader.Callback callback) {
        this.callback = callback;

        waitDialog = new ProgressDialog(context);
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setMessage("Loading...");
        waitDialog.setIndeterminate(true);
        waitDialog.setCancelable(true);
        waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isCanceled.set(true);
            }
        });
        // The dialog is shown in the constructor, so it is already up when this callback is handed
        // to the loader.
        waitDialog.show();
    }

    @Override
    public void onQueued() {
        callback.onQueued();
    }

    @Override
    public void onLoaded(Bitmap bmp) {
        // Once the user dismisses the dialog, the flag is set, so a later result is dropped.
        waitDialog.dismiss();
        if (!isCanceled.get()) {
            callback.onLoaded(bmp);
        }
    }

    @Override
    public void onError(Exception error) {
        waitDialog.dismiss();
        if (!isCanceled.get()) {
            callback.onError(error);
        }
    }
}
