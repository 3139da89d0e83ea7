/*
 * Shows one comic, chosen by the long id extra of the launching intent, in an OpenGL surface view,
 * and keeps a page seek bar, page counters and a sliding toolbar in step with it. onCreate loads
 * the comic's metadata, locks the orientation if the comic asks for one, wires the buttons and
 * opens the page reader through initListOfFiles, which ends in postInitList jumping to the
 * remembered page. Reader and panel data live in a State object handed across configuration
 * changes, so the archive is only opened when no retained State already carries a reader. The
 * current page is written to shared preferences on each stop and read back when the same comic is
 * opened again. Delayed UI work runs on a single-thread scheduler that posts back to the UI
 * thread.
 */
package com.dorvifen.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import by.fenteto.multitouchopengl.MyGLSurfaceView;
import by.fenteto.multitouchopengl.MyGLSurfaceView.ViewMode;

import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdRequest.ErrorCode;
import com.inmobi.androidsdk.IMAdView;
import com.dorvifen.ComicsApplication;
import com.dorvifen.FlurryActivity;
import com.dorvifen.R;
import com.dorvifen.UIMethods;
import com.dorvifen.data.Comics;
import com.dorvifen.data.ComicsPanels;
import com.dorvifen.db.RatingOpenHelper;
import com.dorvifen.dialogs.ProgressActivityDialog;
import com.dorvifen.dialogs.RateComicsDialog;
import com.dorvifen.options.OptionConsts;
import com.dorvifen.options.OptionsActivity;
import com.dorvifen.service.AuthService;
import com.dorvifen.storage.ComicsReader;
import com.dorvifen.storage.ComicsStorage;
import com.dorvifen.storage.XorComicsReader;
import com.dorvifen.storage.Zip4JComicsReader;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ReaderActivity extends FlurryActivity {
    /**
     * Intent extra holding the comic id as a long; onCreate rejects 0, which is also what
     * getLongExtra returns when the extra is absent.
     */
    public static final String INTENT_EXTRA_ID = "id";
    private static final String TAG = "ReaderActivity";
    /**
     * Milliseconds the glide settings button stays visible after panel mode is turned on, before
     * hideSettingsTask hides it again.
     */
    private static final int HIDE_SETTINGS_DELAY = 3000;
    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_RATING = 0x2711;
    private static final int DIALOG_LOGIN = 0x2712;
    private ComicsApplication application = ComicsApplication.getInstance();
    private long comicsId;
    private ComicsStorage comicsStorage;
    private Comics comics;
    private MyGLSurfaceView glSurfaceView;
    private View closeButton;
    private TextView glideHintView;
    private ImageButton glideButton;
    private ImageButton watermarkButton;
    private ImageButton optionsButton;
    private ImageButton myComixButton;
    private ImageButton storeButton;
    private ImageButton glideSettingsImageButton;
    private SeekBar pageSeekBar;
    private TextView pageTextViewLeft;
    private TextView pageTextViewRight;
    /**
     * Shown in onCreate while the reader is set up and dismissed on the UI thread at the end of
     * initListOfFiles; cancelling it finishes the activity.
     */
    ProgressDialog unpackingProgressDialog;
    private LinearLayout barLinearLayout;
    /**
     * Holds the reader and panels; reused from getLastNonConfigurationInstance when the activity
     * is recreated, otherwise starts empty.
     */
    private State state;
    private RatingOpenHelper ratingOpenHelper = new RatingOpenHelper(application);
    /**
     * Created in onCreate, shut down in onDestroy, and used only by scheduleUiTask.
     */
    private ScheduledExecutorService taskScheduler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any early return below, so onDestroy always has a scheduler to shut down.
        taskScheduler = Executors.newSingleThreadScheduledExecutor();
        Object lastInstance = getLastNonConfigurationInstance();
        // A retained State still holds an open reader, so initListOfFiles skips createReader for
        // it.
        if (lastInstance instanceof State) {
            state = (State) lastInstance;
        } else {
            state = new State();
        }
        System.gc();
        comicsId = getIntent().getLongExtra(INTENT_EXTRA_ID, 0);
        if (comicsId == 0) {
            throw new IllegalArgumentException(
                    "Comix id must not be 0. Check intent you send to activity.");
        }
        Log.d(TAG, "ReaderActivity is created with comixId == " + comicsId);
        ComicsApplication app = (ComicsApplication) getApplication();
        comicsStorage = app.getComicsStorage();
        // On failure a final alert is shown and the rest of setup is skipped, leaving views,
        // reader and ad view unset; onConfigurationChanged, getPage and onRefreshAd each check for
        // that.
        try {
            comics = comicsStorage.get(comicsId);
        } catch (IOException e) {
            Log.e(TAG, "Can't load comics " + comicsId, e);
            UIMethods.showFinalAlert(this, R.string.comic_not_found);
            return;
        }

        //set orientation (we need this to lock reading in only one orientation)
        if (comics.supportedOrientation == Comics.SupportedOrientation.Landscape) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (comics.supportedOrientation == Comics.SupportedOrientation.Portrait) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.reader);
        //some UI
        barLinearLayout = (LinearLayout) findViewById(R.id.barLinearLayout);

        glideHintView = (TextView) findViewById(R.id.glide_hint);
        glideButton = (ImageButton) findViewById(R.id.glideImageButton);
        glideButton.setOnClickListener(glideListener);
        glideSettingsImageButton = (ImageButton) findViewById(R.id.glideSettingsImageButton);
        glideSettingsImageButton.setOnClickListener(glideSettingsListener);

        watermarkButton = (ImageButton) findViewById(R.id.watermarkImageButton);
        watermarkButton.setOnClickListener(watermarkListener);
        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(closeListener);

        optionsButton = (ImageButton) findViewById(R.id.optionsButton);
        optionsButton.setOnClickListener(optionsListener);

        myComixButton = (ImageButton) findViewById(R.id.myComixButton);
        myComixButton.setOnClickListener(myComixListener);

        storeButton = (ImageButton) findViewById(R.id.storeButton);
        storeButton.setOnClickListener(storeListener);

        // main OpenGl View
        glSurfaceView = (MyGLSurfaceView) findViewById(R.id.glSurfaceView);
        glSurfaceView.setReaderActivity(this);
        // page selection
        pageSeekBar = (SeekBar) findViewById(R.id.pageSeekBar);
        pageSeekBar.setOnSeekBarChangeListener(pageSeekBarListener);
        pageTextViewLeft = (TextView) findViewById(R.id.pageTextViewLeft);
        pageTextViewRight = (TextView) findViewById(R.id.pageTextViewRight);
        // Horizontal bar with a 0 to 100 range; it is shown before initListOfFiles runs, and that
        // method dismisses it once the reader is ready.
        unpackingProgressDialog = new ProgressDialog(this);
        unpackingProgressDialog.setMessage(getResources().getString(R.string.dialog_unpacking));
        unpackingProgressDialog.setIndeterminate(false);
        unpackingProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        unpackingProgressDialog.setMax(100);
        unpackingProgressDialog.show();
        unpackingProgressDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ReaderActivity.this.finish();
            }
        });

        // Must run after all views are found, because it touches the glide button, the surface
        // view and the seek bar.
        initListOfFiles();

        setUpInmobiAds();
    }

    /**
     * Builds each managed dialog once per id: the shared progress dialog, the rating dialog, or a
     * login prompt whose positive button opens OptionsActivity on its login tab.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        if (id == ProgressActivityDialog.ID) {
            result = ProgressActivityDialog.create(this);
        } else if (id == DIALOG_RATING) {
            final RateComicsDialog dialog = new RateComicsDialog(this);
            result = dialog;
            // The rating is passed only when the user changed it, as a long first and the comic id
            // second, matching the order RateComicsTask reads from its parameters.
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (dialog.isRatingChanged()) {
                        new RateComicsTask().doInBackground((long) dialog.getRating(), dialog.getComicsId());
                    }

                }
            });
        } else if (id == DIALOG_LOGIN) {
            result = new AlertDialog.Builder(this).setTitle("Please, login")
                .setMessage("To rate the comics you have to be logged in")
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ReaderActivity.this, OptionsActivity.class);
                        intent.putExtra(OptionsActivity.TAB_TO_LOAD, OptionsActivity.LOGIN_TAB);
                        startActivity(intent);
                    }
                }).setNegativeButton("Cancel", null)
                .create();
        } else {
            result = super.onCreateDialog(id);
        }
        return result;

    }

    /**
     * Runs before every showing, so the reused rating dialog always carries the current comic's
     * id.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_RATING) {
            ((RateComicsDialog) dialog).setComicsId(comics.id);
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Hides the toolbar and shows the watermark button, which reopens it; the slide-out animation
     * lasts one second.
     */
    private final OnClickListener closeListener = new OnClickListener() {
        private static final long ANIMATION_DURATION = 1000;

        public void onClick(View v) {
            watermarkButton.setVisibility(View.VISIBLE);
            barLinearLayout.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(ReaderActivity.this,
                    android.R.anim.slide_out_right);
            animation.setDuration(ANIMATION_DURATION);
            barLinearLayout.startAnimation(animation);
        }
    };

    /**
     * Each finishes the reader and then opens MainActivity on the given tab.
     */
    private final TabListener storeListener = new TabListener(MainActivity.CATALOG_TAB);
    private final TabListener myComixListener = new TabListener(MainActivity.LIBRARY_TAB);
    private final TabListener optionsListener = new TabListener(MainActivity.OPTIONS_TAB);

    private class TabListener implements OnClickListener {
        private int tab;

        @Override
        public void onClick(View v) {
            finish();
            MainActivity.showTab(ReaderActivity.this, tab);
        }

        public TabListener(int tab) {
            this.tab = tab;
        }
    }

    /**
     * Reverse of closeListener; opening the toolbar also offers the rating dialog when the local
     * rating table has no entry for the logged-in user and this comic.
     */
    private final OnClickListener watermarkListener = new OnClickListener() {
        private static final long ANIMATION_DURATION = 1000;

        @Override
        public void onClick(View v) {
            barLinearLayout.setVisibility(View.VISIBLE);
            watermarkButton.setVisibility(View.INVISIBLE);
            Animation animation = AnimationUtils.loadAnimation(ReaderActivity.this,
                    android.R.anim.slide_in_left);
            animation.setDuration(ANIMATION_DURATION);
            barLinearLayout.startAnimation(animation);

            if (!ratingOpenHelper.doesRatingExist(AuthService.getInstance().getLoggedUserId(),
                    comicsId)) {
                showDialog(DIALOG_RATING);
            }

        }
    };

    /**
     * Toggles the surface view between FULLSCREEN and PANEL modes, swapping the glide icon and
     * showing a matching hint that is hidden again two seconds later.
     */
    private final OnClickListener glideListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (glSurfaceView.getViewMode() == ViewMode.FULLSCREEN) {
                glideSettingsImageButton.setVisibility(View.VISIBLE);
                // Dropping a pending hide first restarts the HIDE_SETTINGS_DELAY timer, so
                // repeated taps keep the button visible for the full delay.
                glideSettingsImageButton.removeCallbacks(hideSettingsTask);
                glideSettingsImageButton.postDelayed(hideSettingsTask, HIDE_SETTINGS_DELAY);
                glSurfaceView.setViewMode(ViewMode.PANEL);
                glideButton.setBackgroundResource(R.drawable.cloud_glide_icon_selected);
                glideHintView.setText(R.string.glide_transitions_show_hint);
                glideHintView.setVisibility(View.VISIBLE);
                // The hide runs on the scheduler thread after two seconds and is then posted to
                // the UI thread by scheduleUiTask.
                scheduleUiTask(2, TimeUnit.SECONDS, new Runnable() {
                    @Override
                    public void run() {
                        glideHintView.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                glSurfaceView.setViewMode(ViewMode.FULLSCREEN);
                glideButton.setBackgroundResource(R.drawable.cloud_glide_icon);
                glideSettingsImageButton.setVisibility(View.GONE);
                // Cancels any pending hide, since the button is already gone once panel mode is
                // left.
                glideSettingsImageButton.removeCallbacks(hideSettingsTask);
                glideHintView.setText(R.string.glide_transitions_hide_hint);
                glideHintView.setVisibility(View.VISIBLE);
                scheduleUiTask(2, TimeUnit.SECONDS, new Runnable() {
                    @Override
                    public void run() {
                        glideHintView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    };

    // onResume start ads refresh
    @Override
    protected void onResume() {
        super.onResume();
        onRefreshAd(mIMAdView);
    }

    public static final int REQUEST_CODE = 1;
    /**
     * Request code for the settings screen; onActivityResult puts the view back into PANEL mode
     * when that screen returns.
     */
    private static final int SETTINGS_FROM_READER = 0;
    private final OnClickListener glideSettingsListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(ReaderActivity.this, OptionsActivity.class);
            i.putExtra(OptionsActivity.TAB_TO_LOAD, OptionsActivity.OPTIONS_TAB);
            startActivityForResult(i, SETTINGS_FROM_READER);
        }
    };
    public static final String INTENT_EXTRA_TAB_ID = "tab_id";
    public static final int INTENT_EXTRA_TAB_ID_CATALOG_ACTIVITY = 0;
    public static final int INTENT_EXTRA_TAB_ID_LIBRARY_ACTIVITY = 1;

    /**
     * Posted on the settings button itself, so removeCallbacks on the same view can cancel it.
     */
    private final Runnable hideSettingsTask = new Runnable() {
        @Override
        public void run() {
            glideSettingsImageButton.setVisibility(View.GONE);
        }
    };

    /**
     * While dragging, only the labels and bar move through changePage; the surface view is moved
     * once, on release, through setPage.
     */
    private final OnSeekBarChangeListener pageSeekBarListener = new OnSeekBarChangeListener() {
        private int progress;

        // changePage calls setProgress, which also reaches this callback with fromUser false;
        // ignoring those calls keeps it from looping back into changePage.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                this.progress = toPage(progress);
                changePage(this.progress);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            progress = toPage(seekBar.getProgress());
        }

        /** The bar counts real pages; two side by side start at an even one. */
        private int toPage(int progress) {
            // In landscape, bar value 7 becomes page 6 and 6 stays 6; in portrait the value passes
            // through unchanged.
            return UIMethods.isLandscapeMode(ReaderActivity.this) ? progress / 2 * 2 : progress;
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            setPage(progress);
        }
    };

    public long getComixId() {
        return comicsId;
    }

    /**
     * Opens the reader if needed, hands reader and panels to the surface view sized to the display
     * in pixels, then on the UI thread shows the watermark, dismisses the unpacking dialog and
     * calls postInitList.
     */
    public void initListOfFiles() {
        if (state.reader == null) {
            try {
                createReader();
            } catch (IOException e) {
                // An archive that cannot be opened is marked as not downloaded in storage before
                // the user is told and the activity finishes.
                comicsStorage.setDownloadedSilent(comicsId, false);
                Log.e(TAG, e.getMessage());
                Toast.makeText(this, "Unable to open comics", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        // Panel data may be absent, and glide mode is offered only when it exists.
        glideButton.setVisibility(state.panels == null ? View.GONE : View.VISIBLE);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        glSurfaceView.setReader(state.reader, state.panels);
        glSurfaceView.fitSpritesToScreen(dm.widthPixels, dm.heightPixels);
        Log.v(TAG, "Initializing list of files: " + state.reader.getPageCount() + " files");
        runOnUiThread(new Runnable() {
            public void run() {
                watermarkButton.setVisibility(View.VISIBLE);
                unpackingProgressDialog.dismiss();
                postInitList();
            }
        });
    }

    /**
     * Opens the comic's archive file and replaces it in state with an XorComicsReader wrapped
     * around it, so every later page read goes through the wrapper; panels may come back null.
     */
    private void createReader() throws IOException {
        state.reader = new Zip4JComicsReader(ComicsStorage.getComicsFile(this, comicsId));
        state.reader = new XorComicsReader(state.reader, "UnbreakAble ;)".hashCode(), 1024);
        state.panels = comicsStorage.loadPanels(comicsId);
    }

    /**
     * Only negative pages are clamped here; postInitList checks the upper bound before calling.
     */
    private void setPage(int page) {
        if (page < 0) {
            page = 0;
        }
        Log.d(TAG, "Set page to " + page);
        glSurfaceView.setPage(page);
        changePage(page);
    }

    /**
     * Turns the zero-based page into one-based labels: page 4 of 12 pages sets max 11, progress 4,
     * and shows 5 and 12. Posting to the UI thread lets callers off that thread use it.
     */
    public void changePage(final int page) {
        runOnUiThread(new Runnable() {
            public void run() {
                int targetPage = page + 1;
                int files = state.reader.getPageCount();
                pageSeekBar.setMax(files - 1);
                pageSeekBar.setProgress(targetPage - 1);
                pageTextViewLeft.setText("" + targetPage);
                pageTextViewRight.setText("" + files);
            }
        });
    }

    /**
     * After rotation the seek bar and labels are re-synced from the surface view's page; the
     * reader check covers an onCreate that stopped early.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        if (state.reader != null) {
            changePage(glSurfaceView.getPage());
        }
        super.onConfigurationChanged(conf);
    }

    /**
     * Example: a saved page 20 in a 15-page comic is out of range, so reading starts at page 0 and
     * that page is saved at once; an empty comic gets a final alert instead.
     */
    private void postInitList() {
        if (state.reader.getPageCount() > 0) {
            int lastOpenedPage = getLastOpenedPage();
            if (state.reader.getPageCount() > lastOpenedPage) {
                setPage(lastOpenedPage);
            } else {
                Log.d(TAG, "Saved last page " + lastOpenedPage + " is out of comix. Max = "
                        + (state.reader.getPageCount() - 1));
                setPage(0);
                setLastOpenedPage();
            }
        } else {
            Log.d(TAG, "Hmm, comic is empty!");
            UIMethods.showFinalAlert(this, R.string.comic_is_empty);
        }
    }

    /**
     * Hands the open reader and panels to the next instance after a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return state;
    }

    /**
     * Saves on every stop, so the position survives leaving the reader by any route.
     */
    @Override
    public void onStop() {
        setLastOpenedPage();
        super.onStop();
    }

    /**
     * Dismissing the unpacking dialog keeps it from staying attached to a destroyed window.
     */
    @Override
    public void onDestroy() {
        taskScheduler.shutdown();
        taskScheduler = null;
        if (unpackingProgressDialog != null)
            unpackingProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Falls back to 0 when onCreate stopped before the view was found.
     */
    private final int getPage() {
        return glSurfaceView != null ? glSurfaceView.getPage() : 0;
    }

    /**
     * Only one comic's position is stored; the saved page applies only when the saved comic id
     * matches this one, otherwise reading starts at 0.
     */
    private int getLastOpenedPage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        long lastComixId = sp.getLong(OptionConsts.LAST_OPENED_COMIC, OptionConsts.DEFAULT_LAST_OPENED_COMIC);
        return lastComixId == comicsId ? sp.getInt(OptionConsts.LAST_PAGE, OptionConsts.DEFAULT_LAST_PAGE) : 0;
    }

    /**
     * Overwrites the single stored id and page pair, so opening another comic forgets the previous
     * comic's page.
     */
    private void setLastOpenedPage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Editor prefEditor = sp.edit();
        prefEditor.putLong(OptionConsts.LAST_OPENED_COMIC, comicsId);
        prefEditor.putInt(OptionConsts.LAST_PAGE, getPage());
        prefEditor.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS_FROM_READER:
                glSurfaceView.setViewMode(ViewMode.PANEL);
                break;
        }
    }

    /**
     * The delay runs on the scheduler thread and the task itself is then posted to the UI thread,
     * since it touches views.
     */
    private void scheduleUiTask(long delay, TimeUnit timeUnit, final Runnable task) {
        taskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(task);
            }

        }, delay, timeUnit);
    }

    /**
     * Survives configuration changes through onRetainNonConfigurationInstance; both fields stay
     * null until createReader succeeds.
     */
    private static class State {
        public ComicsReader reader;
        public ComicsPanels panels;
    }

    // -------------Inmobi Adds---------------
    private IMAdView mIMAdView;
    private IMAdRequest mAdRequest;

    /**
     * Called last in onCreate, so the ad view is only set when the comic and its views loaded.
     */
    private void setUpInmobiAds()
    {
        // get the adview instance
        mIMAdView = (IMAdView) findViewById(R.id.imAdview);
        // create a new Ad request
        mAdRequest = new IMAdRequest();
        // test mode off
        mAdRequest.setTestMode(false);
        // set the ad request on adView
        mIMAdView.setIMAdRequest(mAdRequest);
        // set the ad listener
        mIMAdView.setIMAdListener(mIMAdListener);
    }

    /**
     * Each callback only logs the ad event; none changes the reader's state.
     */
    private IMAdListener mIMAdListener = new IMAdListener() {

        @Override
        public void onShowAdScreen(IMAdView adView) {
            Log.i("InMobiAndroidSDK_3.0.1", "InMobiAdActivity-> onShowAdScreen, adView: " + adView);
        }

        @Override
        public void onDismissAdScreen(IMAdView adView) {
            Log.i("InMobiAndroidSDK_3.0.1", "InMobiAdActivity-> onDismissAdScreen, adView: "
                    + adView);
        }

        @Override
        public void onAdRequestFailed(IMAdView adView, ErrorCode errorCode) {
            Log.i("InMobiAndroidSDK_3.0.1", "InMobiAdActivity-> onAdRequestFailed, adView: "
                    + adView + " ,errorCode: " + errorCode);
        }

        @Override
        public void onAdRequestCompleted(IMAdView adView) {
            Log.i("InMobiAndroidSDK_3.0.1", "InMobiAdActivity-> onAdRequestCompleted, adView: "
                    + adView);
        }
    };

    /**
     * The view argument is not read; onResume passes the ad view field itself.
     */
    public void onRefreshAd(View view) {
        // ads are not set up when the comic could not be loaded
        if (mIMAdView == null) {
            return;
        }
        // request a refresh for the displayed ad
        mIMAdView.loadNewAd();
    }

    /**
     * Sends the rating for the logged-in user, with params[0] as the rating and params[1] as the
     * comic id, and shows a toast for success, an earlier rating, or failure.
     */
    private class RateComicsTask extends AsyncTask<Long, Integer, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            try {
                AuthService authService = AuthService.getInstance();
                // The rating arrives as a Long only to fit the task's parameter type and is
                // narrowed back to int here.
                int rating = params[0].intValue();
                boolean wasSet = application.network().setRating(authService.getLoggedUserId(),
                        params[1], rating);
                if (!wasSet) {
                    Toast.makeText(ReaderActivity.this, "You have already rated this comic",
                            Toast.LENGTH_LONG).show();
                } else {
                    Log.v(TAG, "rating comics succeeded");
                    Toast.makeText(ReaderActivity.this, R.string.add_rating_successfull,
                            Toast.LENGTH_LONG).show();
                }

                // Stored locally whether or not the server accepted it, so the watermark button
                // stops offering the dialog; an IOException skips this, and the dialog is offered
                // again next time.
                ratingOpenHelper.addRating(authService.getLoggedUserId(), params[1], rating);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                Toast.makeText(ReaderActivity.this, R.string.add_rating_failed, Toast.LENGTH_LONG)
                        .show();
            }
            return null;
        }
    }

}
