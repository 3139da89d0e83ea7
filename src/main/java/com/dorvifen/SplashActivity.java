/*
 * Shows a splash image for a fixed delay, then, when the inherited sdCardStatus flag is set,
 * creates a set of folders under the app's external files directory and opens MainActivity. A
 * Timer scheduled in onCreate drives the normal path, a touch skips the wait, and back or destroy
 * cancel the timer so no late transition fires.
 */
package com.dorvifen;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dorvifen.activities.MainActivity;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends FlurryActivity {

    /**
     * Delay in milliseconds, so the splash stays for 3 seconds unless it is touched first.
     */
    private static final int SPLASH_TIME = 3000;
    private static final String TAG = "SplashActivity";
    private ImageView image;
    private Timer timer;

    /**
     * Each entry is resolved against the external files directory in createFolders and made with
     * any missing parents, so the thumb and enlarge entries also create their additional1 to
     * additional4 parent folders.
     */
    private static final String DIRS_TO_CREATE[] = {
            "/media/book/additional1/thumb/",
            "/media/book/additional2/thumb/",
            "/media/book/additional3/thumb/",
            "/media/book/additional4/thumb/",
            "/media/book/additional1/enlarge/",
            "/media/book/additional2/enlarge/",
            "/media/book/additional3/enlarge/",
            "/media/book/additional4/enlarge/",
            "/media/book/thumb/",
            "/media/book/enlarge/",
            "media/feature/featured/",
            "/downloadmanager/",
            "/temp/",
            "/dorvifen/"
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        this.image = (ImageView) findViewById(R.id.image);

        // timer that ends the splash screen after SPLASH_TIME
        timer = new Timer();
        // The task fires once after SPLASH_TIME on the Timer's own background thread, not on the
        // UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                afterSplash();
            }
        }, SPLASH_TIME);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int orientation = getResources().getConfiguration().orientation;
        // Only ORIENTATION_PORTRAIT selects the portrait drawable; any other value, including
        // undefined, falls back to the landscape image.
        final int splashId = orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.splash : R.drawable.splash_land;
        image.setImageResource(splashId);
    }

    private void createFolders() {
        final File root = getExternalFilesDir(null);
        for (final String dirToCreate : DIRS_TO_CREATE) {
            File destinationDir = new File(root, dirToCreate);
            if (!destinationDir.exists()) {
                // mkdirs also creates missing parent folders; a failure is only logged and the
                // loop goes on, so later folders are still attempted.
                boolean result = destinationDir.mkdirs();
                if (result) {
                    Log.d(TAG, "Dir " + destinationDir.getAbsolutePath() + " was successfully created");
                } else {
                    Log.e(TAG, "Dir " + destinationDir.getAbsolutePath() + " was not created!");
                }
            } else {
                Log.d(TAG, "Dir " + destinationDir.getAbsolutePath() + " exists");
            }

        }
    }

    private void afterSplash() {
        // When sdCardStatus is false nothing happens and the splash stays open; only a later touch
        // calls this again.
        if (sdCardStatus) {
            createFolders();
            final Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing removes the splash from the back stack, so back from MainActivity does not
            // return here.
            finish();
        }

    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean result = false;
        final int action = event.getAction();
        // Only ACTION_DOWN is handled and consumed; moves, lifts and other actions return false.
        if (action == android.view.MotionEvent.ACTION_DOWN) {
            result = true;
            if (timer != null) {
                // Cancelling first stops the scheduled task from calling afterSplash a second
                // time.
                timer.cancel();
            }
            afterSplash();
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // A splash destroyed before the delay ends opens nothing later.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Stops the pending transition so leaving with back does not open MainActivity afterwards.
        if (timer != null) {
            timer.cancel();
        }
        super.onBackPressed();
    }

}
