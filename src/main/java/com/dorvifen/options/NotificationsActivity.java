/*
 * Lets the user pick how much external storage downloaded comics may use and toggle three
 * notification flags, saving each choice to the default SharedPreferences as soon as it changes.
 * The storage limit is a seek bar in 512 MB steps whose maximum comes from the total size of the
 * external storage, and each move is checked against the bytes already in the download folder. A
 * collapsible panel lists downloaded comics and is rebuilt from ComicsStorage on resume and each
 * time it opens. getAvailableStorageBytes lets other code ask how many bytes remain under the
 * saved limit.
 */
package com.dorvifen.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorvifen.ComicsApplication;
import com.dorvifen.FlurryActivity;
import com.dorvifen.R;
import com.dorvifen.data.Comics;
import com.dorvifen.storage.ComicsStorage;

import java.io.File;
import java.io.IOException;

public class NotificationsActivity extends FlurryActivity {

    private static final String TAG = "NotificationActivity";
    /**
     * One seek bar step; progress n stands for a limit of n * 512 MB.
     */
    private static final long STEP_IN_MB =  512;
    private static final long BYTES_PER_MEGABYTE =  1024 * 1024;
    private static final long DEFAULT_SIZE_IN_MB = 2048;
    protected static final long BYTES_PER_GB = 1024 * 1024 * 1024;

    private View manageComicsView;

	private TableLayout comicsTableLayout;
	
	private SeekBar storageSeekBar;
	private TextView storageTextView;
	
	/**
	 * Shared by the manage button and the panel's close button, so either one flips the panel
	 * between visible and gone.
	 */
	private View.OnClickListener manageComicsListener = new View.OnClickListener() {

        public void onClick(View view) {
            if (manageComicsView.getVisibility() == View.GONE || manageComicsView.getVisibility() == View.INVISIBLE) {
                // The table is rebuilt before showing so it lists downloads made since the last
                // refresh.
                updateComicsTableLayout();
                manageComicsView.setVisibility(View.VISIBLE);
            } else {
                manageComicsView.setVisibility(View.GONE);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The operands are long, so there is no int overflow: progress 3 gives 3 * 512 *
            // 1048576 = 1610612736 bytes.
            long storageInBytes = progress * STEP_IN_MB * BYTES_PER_MEGABYTE;

            //adjust if sdcard size smaller than 512 Mb and progress equal to maximum (one step)
            long sdCardSizeInMb = getSdCardSizeInMb();
            // A card under 512 MB gets a maximum of one step (see initSeekBar); that step would
            // exceed the card, so the limit becomes the card size itself, e.g. a 300 MB card gives
            // 300 * 1048576 bytes.
            if (sdCardSizeInMb < STEP_IN_MB && progress == 1) {
                storageInBytes = sdCardSizeInMb * BYTES_PER_MEGABYTE;
            }

            // A limit below what is already downloaded is refused: the bar moves up one step,
            // which calls this listener again with the larger value and repeats the check there.
            if (computeSizeOfComixInBytes(NotificationsActivity.this)  > storageInBytes) {
                Log.d(TAG, "Attempt to set storage size less than current comix size");
                seekBar.setProgress(seekBar.getProgress() + 1);
            } else {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NotificationsActivity.this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong(OptionConsts.STORAGE_SIZE, storageInBytes);
                editor.commit();

                // 1610612736 bytes shows as 1.5 Gb; the double is printed unrounded.
                double storageInGb = (double) storageInBytes / (double) BYTES_PER_GB;
                Log.d(TAG, "Storage is set to " + storageInGb + " Gb");
                storageTextView.setText(storageInGb + " Gb");
            }
        }
    };

    /**
     * Each checkbox listener stores its box's new state under its own key; onCreate reads the same
     * keys with a default of true.
     */
    private CompoundButton.OnCheckedChangeListener newComixListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean value) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NotificationsActivity.this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(OptionConsts.NEW_COMIX, value);
            editor.commit();
        }
    };

    private CompoundButton.OnCheckedChangeListener newIssuesListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean value) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NotificationsActivity.this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(OptionConsts.NEW_ISSUES, value);
            editor.commit();
        }
    };

    private CompoundButton.OnCheckedChangeListener updateListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean value) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NotificationsActivity.this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(OptionConsts.UPDATE, value);
            editor.commit();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);


        CheckBox updateCheckBox = (CheckBox) findViewById(R.id.updateCheckBox);
        // The saved state is applied before the listener is attached, so restoring it does not
        // write the preference back.
        boolean updateCheckBoxState = sp.getBoolean(OptionConsts.UPDATE, true);
        updateCheckBox.setChecked(updateCheckBoxState);
        updateCheckBox.setOnCheckedChangeListener(updateListener);

        CompoundButton newIssuesCheckBox = (CheckBox) findViewById(R.id.newIssuesCheckBox);
        boolean newIssuesCheckBoxState = sp.getBoolean(OptionConsts.NEW_ISSUES, true);
        newIssuesCheckBox.setChecked(newIssuesCheckBoxState);
        newIssuesCheckBox.setOnCheckedChangeListener(newIssuesListener);


        CheckBox newComixCheckBox = (CheckBox) findViewById(R.id.newComixCheckBox);
        boolean newComixCheckBoxState = sp.getBoolean(OptionConsts.NEW_COMIX, true);
        newComixCheckBox.setChecked(newComixCheckBoxState);
        newComixCheckBox.setOnCheckedChangeListener(newComixListener);




        findViewById(R.id.manageComicsButton).setOnClickListener(manageComicsListener);
        findViewById(R.id.closeButton).setOnClickListener(manageComicsListener);

        manageComicsView = findViewById(R.id.manageComicsView);
        comicsTableLayout = (TableLayout) findViewById(R.id.comicsTableLayout);
        storageTextView = (TextView) findViewById(R.id.storageTextView);

        storageSeekBar = (SeekBar) findViewById(R.id.storageSeekBar);
        // Runs after storageTextView is found, because setting the bar's progress can fire
        // seekBarChangeListener, which writes to that text view.
        initSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the list so it reflects downloads changed while this screen was in the
        // background.
        updateComicsTableLayout();
    }

    private void updateComicsTableLayout() {
        comicsTableLayout.removeAllViews();
        ComicsStorage storage = ComicsApplication.getInstance().getComicsStorage();
        try {
            for (Comics comic : storage.selectDonloaded()) {
                addRow(comic);
            }
        } catch (IOException e) {
            // On a read failure the error is only logged, and the table keeps whatever rows were
            // added before it.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Sums the file lengths of the direct entries of the downloadmanager folder in the app's
     * external files directory; subfolders are not walked into, and a missing folder (listFiles
     * returns null) counts as 0 bytes.
     */
    private static long computeSizeOfComixInBytes(Context context) {

        Log.d(TAG, "Computing size of comix");
        long sumBytes = 0;

        final File folder = new File(context.getExternalFilesDir(null), "/downloadmanager/");
        if (folder.listFiles() != null) {
            for (File file : folder.listFiles()) {
                long filesize = file.length();
                Log.i(TAG, "Filesize of file " + file.getName() + " is " + filesize + " bytes");
                sumBytes += filesize;
            }
            Log.i(TAG, "Size of comix is " + sumBytes + " mb");
        } else {
            sumBytes = 0;
        }
        return sumBytes;
    }

    /**
     * Saved limit minus the bytes already downloaded; the result is negative when downloads exceed
     * the limit.
     */
    public static long getAvailableStorageBytes(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing saved, the limit is the smaller of 2048 MB and the card size, e.g. a 1000
        // MB card gives 1000 * 1048576 bytes.
        Long storageInBytes = sp.getLong(OptionConsts.STORAGE_SIZE, (DEFAULT_SIZE_IN_MB > getSdCardSizeInMb() ? getSdCardSizeInMb() : DEFAULT_SIZE_IN_MB ) * BYTES_PER_MEGABYTE);
        return storageInBytes - computeSizeOfComixInBytes(context);
    }

    private static long getSdCardSizeInMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Total capacity of the external storage, not free space; both factors are cast to long
        // before multiplying so large cards do not overflow int.
        return ((long) stat.getBlockSize() * (long) stat.getBlockCount()) / BYTES_PER_MEGABYTE;
    }

    private void initSeekBar() {

        long sdCardSizeInMb = getSdCardSizeInMb();

        Log.i(TAG, "Available " + sdCardSizeInMb + " megabytes on sdcard");

        // Whole steps that fit on the card, e.g. 16000 MB / 512 = 31; a card under 512 MB still
        // gets one step.
        int storageMax = (int) (sdCardSizeInMb / STEP_IN_MB);
        if (storageMax == 0) {
            storageMax = 1;
        }
        storageSeekBar.setMax(storageMax);
        // set the previously selected storage size
        int storageSeekBarProgress = (int) (PreferenceManager.getDefaultSharedPreferences(this).getLong(OptionConsts.STORAGE_SIZE, DEFAULT_SIZE_IN_MB * BYTES_PER_MEGABYTE) / BYTES_PER_MEGABYTE / STEP_IN_MB);
        if (storageSeekBarProgress > storageMax) {
            storageSeekBarProgress = storageMax;
        }
        // The listener is attached before setProgress so the initial position also fills
        // storageTextView and stores the value, whenever it differs from the bar's current
        // progress.
        storageSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        storageSeekBar.setProgress(storageSeekBarProgress);
    }

    private void addRow(Comics comixInfo) {
        // Rows are built with the enclosing activity as context, which is set when this screen
        // runs inside a tab host.
        ComicRow row = new ComicRow(getParent());
        row.setComixInfo(comixInfo);
        File file = ComicsStorage.getComicsFile(this, comixInfo.id);
        row.setFile(file);
        comicsTableLayout.addView(row);
    }
}
