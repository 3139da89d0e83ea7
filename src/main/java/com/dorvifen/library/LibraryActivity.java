/*
 * Builds a bookshelf grid of downloaded comics, with one cover per series and empty cells as
 * padding. initUI resets the layout, reads the screen shape to choose the columns per row and the
 * default row count, fills the table from storage and sets up the banner ad. It runs on create, on
 * every resume and on each configuration change. Series are ordered by title, and each cell shows
 * the series member with the smallest modification date. A successful reader result can switch the
 * tab of the hosting MainActivity.
 */
package com.dorvifen.library;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.dorvifen.ComicsApplication;
import com.dorvifen.FlurryActivity;
import com.dorvifen.R;
import com.dorvifen.activities.MainActivity;
import com.dorvifen.activities.ReaderActivity;
import com.dorvifen.data.Comics;
import com.dorvifen.dialogs.ProgressActivityDialog;
import com.dorvifen.storage.ComicsStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

public class LibraryActivity extends FlurryActivity {

    public static LibraryActivity singleton = null;
    
    private static final int MAX_NUMBER_OF_COMIX_IN_ROW_PORTRAIT = 3;
    private static final int MAX_NUMBER_OF_COMIX_IN_ROW_LANDSCAPE = 4;

    private static final int DEFAULT_NUMBER_OF_ROWS_PORTRAIT = 4;
    private static final int DEFAULT_NUMBER_OF_ROWS_LANDSCAPE = 2;

    private static final String TAG = LibraryActivity.class.getSimpleName();
    
    private int defaultNumberOfRows;
    
    /**
     * Cells placed in the current row; addComic opens a new row when this reaches
     * maxNumberOfComicsInRow.
     */
    private int numberOfComixInRow = 0;

    /**
     * Forces addComic to open a new row on its next call; initUI sets it back to true on each
     * rebuild.
     */
    private boolean firstView = true;

    private TableLayout libraryTableLayout;
    
    /**
     * The row currently receiving cells; it is set only once addComic has opened a row.
     */
    private TableRow row;
    
    private ComicsStorage comicsStorage;
    
    /**
     * Static, so the value chosen by the latest initUI is shared by all instances; it must be set
     * before addComics, since it drives row breaks and padding.
     */
    private static int maxNumberOfComicsInRow = MAX_NUMBER_OF_COMIX_IN_ROW_PORTRAIT;
    
    /**
     * Ascending by modification time; Long.signum maps the difference to -1, 0 or 1.
     */
    private final Comparator<Comics> byDate = new Comparator<Comics>() {

        public int compare(Comics c1, Comics c2) {
            return Long.signum(c1.dateModified - c2.dateModified);
        }
        
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initUI();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // ProgressActivityDialog.ID gives the progress dialog; all other ids go to the default.
        return id == ProgressActivityDialog.ID ?
                ProgressActivityDialog.create(this) : super.onCreateDialog(id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so comics downloaded while the activity was away appear.
        initUI();
        // start/restart ad refresh cycle
        onRefreshAd(mIMAdView);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds with column and row counts for the new orientation.
        initUI();
    }

    /**
     * Initial setup for the view, once it
     * is launched;
     * 
     * Including adding necessary listeners
     */
    public void initUI() {

        // Reset because setContentView below supplies an empty table, so the first addComic must
        // open a row instead of reusing one from the old layout.
        firstView = true;
        setContentView(R.layout.library);
        
        // table with cells in which LibraryCellViews are displayed
        libraryTableLayout = (TableLayout) findViewById(R.id.libraryTableLayout);
        // Both counts must be set before addComics, which uses them for row breaks and padding.
        initMaxNumberOfComixInRow();
        initDefaultNumberOfRows();
        
        ComicsApplication app = (ComicsApplication) getApplication();
        comicsStorage = app.getComicsStorage();
        
        addComics();

        setUpInmobiAds();
    }

    private void addComics() {
        // Clears old cells; a storage failure below is only logged, and the grid is then built
        // from whatever was read, plus empty padding.
        libraryTableLayout.removeAllViews();
        
        // Groups comics by series id; the Series list gets one entry per id, added the first time
        // that id appears.
        HashMap<Integer, LinkedList<Comics>> comicesBySeries = new HashMap<Integer, LinkedList<Comics>>();
        
        ArrayList<Series> series = new ArrayList<Series>();
        
        try {
            for (Comics comics : comicsStorage.selectDonloaded()) {
                Log.v(TAG, "downloaded comics id=" + comics.id + " title=" + comics.title);
                LinkedList<Comics> comices = comicesBySeries.get(comics.series);
                if (comices == null) {
                    comices = new LinkedList<Comics>();
                    comicesBySeries.put(comics.series, comices);
                    series.add(new Series(comics.series, comics.seriesTitle));
                }
                comices.add(comics);
            }
        } catch (IOException e) {
            Log.e(TAG, "can't list the downloaded comics", e);
        }
        
        // Orders shelves by series title with String.compareTo, so the ordering is case-sensitive.
        Collections.sort(series, new Comparator<Series>() {

            public int compare(Series object1, Series object2) {
                return object1.getTitle().compareTo(object2.getTitle());
            }
            
        });
        
        int added = 0;
        for (Series currentSeries : series) {
            final LinkedList<Comics> comices = comicesBySeries.get(currentSeries.getId());
            // Sorting by date puts the earliest-modified comic first, and only that comic gets a
            // cell.
            Collections.sort(comices, byDate);
            addComic(comices.get(0));
            added++;
        }
        
        // fill the default number of rows with empty bookshelfs
        if (added < defaultNumberOfRows * maxNumberOfComicsInRow) {
            int numberToAdd = defaultNumberOfRows * maxNumberOfComicsInRow - added;
            
            Log.d(TAG, "We need to add " + numberToAdd + " empty bookshelfs");
            
            for (int i = added; i < defaultNumberOfRows * maxNumberOfComicsInRow; i++) {
                addComic(null);
            }
            
        // we need to add some empty bookshelf to the last row
        } else {
            // Pads the last row: in landscape with 10 series, 10 % 4 = 2, so 2 empty cells
            // complete the third row; when added is an exact multiple, such as 12, a whole row of
            // 4 empty cells is added.
            int restToFullRow = maxNumberOfComicsInRow - added % maxNumberOfComicsInRow;
            
            Log.d(TAG, "We need to add " + restToFullRow + " empty bookshelfs" +
                " to complete the last row");
            
            for (int i = 0; i < restToFullRow; i++) {
                addComic(null);
            }
        }
    }

    private void initDefaultNumberOfRows() {
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        // A width at least equal to the height counts as landscape, so a square display gets the
        // landscape row count.
        final boolean isLandscapeMode = display.getWidth() >= display.getHeight();
        
        if (isLandscapeMode) {
            defaultNumberOfRows = DEFAULT_NUMBER_OF_ROWS_LANDSCAPE;
        } else {
            defaultNumberOfRows = DEFAULT_NUMBER_OF_ROWS_PORTRAIT;
        }
        
        Log.d(TAG, "Number of rows is " + defaultNumberOfRows );
    }

    private void initMaxNumberOfComixInRow() {
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        // Uses the same width test as initDefaultNumberOfRows, so the column and row counts always
        // agree on orientation.
        final boolean isLandscapeMode = display.getWidth() >= display.getHeight();
        
        if (isLandscapeMode) {
            maxNumberOfComicsInRow = MAX_NUMBER_OF_COMIX_IN_ROW_LANDSCAPE;
        } else {
            maxNumberOfComicsInRow = MAX_NUMBER_OF_COMIX_IN_ROW_PORTRAIT;
        }
        
        Log.d(TAG, "Number of bookshelfs in row is " + maxNumberOfComicsInRow);
    }

    /**
     * A null comic gives an empty shelf cell; each cell is wrapped in a vertical LinearLayout that
     * takes the TableRow weight.
     */
    private void addComic(Comics comixInfo) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        LibraryCellView libraryCellView = new LibraryCellView(this, comixInfo);
        
        // A new row opens when the current one is full, or for the first cell after initUI.
        if (numberOfComixInRow == maxNumberOfComicsInRow || firstView) {
            row = new TableRow(this);
            libraryTableLayout.addView(row);
            TableLayout.LayoutParams params = (TableLayout.LayoutParams) row.getLayoutParams();
            params.width = ViewGroup.LayoutParams.FILL_PARENT;
            numberOfComixInRow = 0;
            firstView = false;
        }
        layout.addView(libraryCellView);
        row.addView(layout);
        // set alignment to center
        TableRow.LayoutParams params = (TableRow.LayoutParams) layout.getLayoutParams();
        // A weight of 1 on every wrapper splits the row width equally; the 50-pixel top margin is
        // set again for each cell but applies to the row, and the cell view is centred in its
        // wrapper.
        params.weight = 1.0f;
        TableLayout.LayoutParams rowParams = (TableLayout.LayoutParams) row.getLayoutParams();
        rowParams.topMargin = 50;
        LinearLayout.LayoutParams libraryCellViewParams = (LinearLayout.LayoutParams) libraryCellView.getLayoutParams();
        libraryCellViewParams.gravity = Gravity.CENTER;
        numberOfComixInRow++;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the reader's request code with RESULT_OK is handled. OK is passed to the parent, and
        // the tab in the hosting MainActivity is switched. A tab_id of -1 means no tab was given.
        if (requestCode == ReaderActivity.REQUEST_CODE && resultCode == android.app.Activity.RESULT_OK) {
            setResult(android.app.Activity.RESULT_OK);
            final int tabIndex = data.getIntExtra(ReaderActivity.INTENT_EXTRA_TAB_ID, -1);
            System.out.println("tabIndex == " + tabIndex);
            if (tabIndex != -1) {
                System.out.println("tabHost.setCurrentTab(" + tabIndex + ");");
                ((MainActivity)getParent()).setTab(tabIndex);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // Cleared before super, so the static field no longer points at a destroyed activity.
        singleton = null;
        super.onDestroy();
    }

    /**
     * Pairs a series id with its title, so series can be sorted by title while their comics are
     * looked up by id in the map.
     */
    private final class Series {
        
        private Integer id;
        private String name;
        
        Series(Integer _id, String _name) {
            id = _id;
            name = _name;
        }
        
        Integer getId() {
            return id;
        }
        
        String getTitle() {
            return name;
        }
        
    }
    
    // Inmobi Ad
    
    private IMAdView mIMAdView;
    private IMAdRequest mAdRequest;
    
    /**
     * Runs from initUI after setContentView, so each rebuild binds the ad view of the new layout
     * and attaches the logging listener.
     */
    private void setUpInmobiAds() {
        mIMAdView = (IMAdView) findViewById(R.id.imAdview);
        mAdRequest = new IMAdRequest();
        mAdRequest.setTestMode(false);
        
        // set the ad request.
        mIMAdView.setIMAdRequest(mAdRequest);
        
        // add the listener to get the events from the ad
        mIMAdView.setIMAdListener(mIMAdListener);
    }
    
    /**
     * Called from onResume after initUI has bound mIMAdView.
     */
    public void onRefreshAd(View view) {
        mIMAdView.loadNewAd();
    }
    
    // Implementation to receive callbacks from the SDK
    private IMAdListener mIMAdListener = new IMAdListener() {
        // Each callback only writes a log line under a fixed tag; none changes the layout.
        @Override
        public void onShowAdScreen(IMAdView adView) {
            Log.i("InMobiAndroidSDK_3.0.1", "InMobiAdActivity-> onShowAdScreen, adView: " + adView);
        }
        
        @Override
        public void onDismissAdScreen(IMAdView adView) {
            Log.i("InMobiAndroidSDK_3.0.1", "InMobiAdActivity-> onDismissAdScreen, adView: " + adView);
        }
        
        @Override
        public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
            Log.i("InMobiAndroidSDK_3.0.1", "InMobiAdActivity-> onAdRequestFailed, adView: " + adView + " ,errorCode: "+
                    errorCode);
        }
        
        @Override
        public void onAdRequestCompleted(IMAdView adView) {
            Log.i("InMobiAndroidSDK_3.0.1", "InMobiAdActivity-> onAdRequestCompleted, adView: " + adView);
        }
    };    
    
}
