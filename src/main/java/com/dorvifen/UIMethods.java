/*
 * Static helpers for a screen orientation check and for alert dialogs. Each dialog helper posts
 * its builder through runOnUiThread, so callers may be on a background thread. The final alert
 * cannot be cancelled and finishes the activity when OK is tapped, while the other dialogs are
 * cancelable and only close.
 */
package com.dorvifen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class UIMethods {

    public static boolean isLandscapeMode(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final int width = display.getWidth();
        final int height = display.getHeight();
        // Compares the default display's width and height rather than reading the configuration; a
        // square display counts as landscape, e.g. 1080 by 1080 returns true and 1080 by 1920
        // returns false.
        return width >= height;
    }

    public static void showFinalAlert(final Activity inActivity, final int stringId) {
        // Resolves the string resource and delegates to the String overload, so both entry points
        // log and show the same dialog.
        showFinalAlert(inActivity, inActivity.getResources().getString(stringId));
    }

    public static void showFinalAlert(final Activity inActivity, final String message) {

        // The message is logged at error level before the dialog is posted, with the class's
        // toString as tag.
        Log.e(UIMethods.class.toString(), message);
        inActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(inActivity).setTitle(inActivity.getResources().getText(R.string.alert_title_failure))
                        .setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                        // Dismissing and then finishing the activity makes this alert terminal;
                        // setCancelable(false) below keeps back from closing it without finishing.
                        inActivity.finish();
                    }
                }).setCancelable(false).show();
            }
        });

    }

    public static void showIOExceptionAlert(final Activity parent) {
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(parent).setTitle(R.string.alert_title_failure).setCancelable(true)
                        .setPositiveButton(android.R.string.ok, null).setMessage(R.string.io_exception).show();
            }
        });
    }

    public static void showMessage(final Activity parent, final int resourceId) {
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the other helpers, this dialog has no title.
                new AlertDialog.Builder(parent).setMessage(resourceId).setCancelable(true)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public static void showSuccessMessage(final Activity parent, final int resourceId) {
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(parent).setTitle(R.string.alert_title_success).setCancelable(true)
                        .setPositiveButton(android.R.string.ok, null).setMessage(resourceId).show();
            }
        });
    }

    public static void showErrorMessage(final Activity parent, final int resourceId) {
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same as showSuccessMessage except for the failure title.
                new AlertDialog.Builder(parent).setTitle(R.string.alert_title_failure).setCancelable(true)
                        .setPositiveButton(android.R.string.ok, null).setMessage(resourceId).show();
            }
        });
    }

}
