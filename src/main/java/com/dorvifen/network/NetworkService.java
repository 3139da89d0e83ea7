package com.dorvifen.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorvifen.ComicsApplication;
import com.dorvifen.data.Comics;
import com.dorvifen.network.banner.BannerParser;
import com.dorvifen.options.OptionConsts;
import com.dorvifen.storage.ComicesBatchPut;
import com.dorvifen.util.BackgroundTask;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.xml.sax.SAXException;

/**
 * Provides access to network.
 */
public class NetworkService {
    /**
     * Base url.
     */
    public static final String BASE_URL = "http://comics-publisher.example/Vimanika/";
    /**
     * Part of url which used to get comices.
     */
    public static final String COMICES_GENERATOR_URL = "plistgenerator_1_5.html";
    private static final String TAG = NetworkService.class.getSimpleName();
    private static final String CORRECT_ANSWER_ADD_RATING = "Rating Updated";
    /**
     * Execute inserts to database occur in batch of specified size.
     */
    private static final int BATCH_SIZE = 20;

    /**
     * Task to download comices.
     */
    private class DownloadComicesTask extends BackgroundTask<List<Long>> {
        public DownloadComicesTask(Executor executor) {
            super(executor);
        }

        @Override
        public void start() {
            boolean start = true;
            if (getState() == State.DONE) {
                try {
                    get();
                    start = false;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException e) {
                }
            }
            if (start) {
                super.start();
            }
        }

        @Override
        protected List<Long> execute() {
            Log.v(TAG, "download comices");
            Date lastUpdateDate = getLastComicsDownloadDate();
            final String dateString = getLastComicsDownloadDateString(lastUpdateDate);
            Uri uri = Uri.parse(BASE_URL + COMICES_GENERATOR_URL);
            if (dateString != null) {
                uri = uri.buildUpon().appendQueryParameter("date", dateString).build();
            }
            Log.v(TAG, "connecting to "+uri);

            try {
                InputStream in = NetworkUtils.openStreamForUrl(uri.toString());
                try {
                    Log.v(TAG, "download and parse");
                    // download comices
                    ComicsPListParser parser = new ComicsPListParser();
                    List<Comics> comicses = parser.parse(in);
                    // add comices to database
                    List<Long> ids = new ArrayList<Long>();
                    ComicesBatchPut batch = new ComicesBatchPut(
                            application.getComicsStorage(), BATCH_SIZE);
                    for (Comics comics : comicses) {
                        batch.put(comics);
                        Log.v(TAG, "add comics id=" + comics.id + " groups " + Arrays.deepToString(comics.groups));
                        if (lastUpdateDate != null && lastUpdateDate.getTime() < comics.dateCreated) {
                            Log.v(TAG, "add to notifications id=" + comics.id);
                            ids.add(comics.id);
                        }
                    }
                    batch.flush();
                    Log.v(TAG, "download comices got " + comicses.size() + " and " + ids.size() + " notifications");
                    // all ok
                    // save last update date
                    saveLastDownloadDate(parser.getUpdateTime());
                    Log.v(TAG, "download comices succeeded");
                    // begin download missing images
                    ComicsLoader comicsLoader = application.getComicsLoader();
                    comicsLoader.beginDownloadMissingComicsPanels();
                    // begin download banners
                    downloadBanners().start();
                    return ids;
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Task to download banners.
     */
    private class DownloadBannersTask extends BackgroundTask<Void> {
        public DownloadBannersTask(Executor executor) {
            super(executor);
        }

        @Override
        public void start() {
            boolean start = true;
            if (getState() == State.DONE) {
                try {
                    get();
                    start = false;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException e) {
                }
            }
            if (start) {
                super.start();
            }
        }

        @Override
        protected Void execute() {
            BannerParser parser = new BannerParser(application.getBannerStorage());
            try {
                Log.v(TAG, "begin download banners");
                parser.parse();
                Log.v(TAG, "end download banners");
                // remove unused banners
                application.getBannerStorage().removeBannersWithoutComicesDownloaded();
                return null;
            } catch (SAXException e) {
                throw new RuntimeException(e.getMessage());
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Reference to application.
     */
    private final ComicsApplication application;
    /**
     * Background executor.
     */
    private final Executor background;
    /**
     * Default preferences.
     */
    private final SharedPreferences preferences;
    /**
     * Task to download comices from network.
     */
    private final DownloadComicesTask comicesTask;
    /**
     * Task to download banners from network.
     */
    private final DownloadBannersTask bannersTask;

    /**
     * Create network service and intialize fields.
     *
     * @param application reference to the application.
     */
    public NetworkService(ComicsApplication application) {
        this.application = application;
        this.background = application.getBackgroundExecutor();
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        comicesTask = new DownloadComicesTask(background);
        bannersTask = new DownloadBannersTask(background);
    }

    /**
     * Check if internet connection is presented.
     */
    public boolean hasInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Returns the background task that downloads comices.
     */
    public BackgroundTask<List<Long>> downloadComices() {
        return comicesTask;
    }

    /**
     * Returns the background task that downloads banners.
     */
    public BackgroundTask<Void> downloadBanners() {
        return bannersTask;
    }

    /**
     * Set rating to a specified comics. Note: method should run in background thread.
     *
     * @param userId id of the user who rates.
     * @param comicsId comics id to change rating.
     * @param rating new rating for a comics.
     * @return true if changed the rating successfully.
     */
    public boolean setRating(int userId, long comicsId, int rating) throws IOException {
        Log.v(TAG, "set rating "+rating+" to comics "+comicsId+" user id="+userId);
        String urlStr = String.format(NetworkConsts.ADD_RATING_MASK, userId, comicsId, rating);
        Log.v(TAG, "request " + urlStr);
        InputStream is = NetworkUtils.openStreamForUrl(urlStr);
        try {
            String answer = Network.convertStreamToString(is);
            if (!answer.isEmpty()) answer = answer.substring(0, answer.length()-1); // skip '\n'; an empty answer stays empty
            Log.v(TAG, "answer: "+answer);
            if (answer.equalsIgnoreCase(CORRECT_ANSWER_ADD_RATING)) return true;
            return false;
        } finally {
            is.close();
        }
    }

    /**
     * Convert date to string.
     */
    private String getLastComicsDownloadDateString(Date lastDownloadDate) {
        // Set date
        SimpleDateFormat dateFormat = new SimpleDateFormat(NetworkConsts.VERSION_DATE_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String setToThisDate = null;
        if (lastDownloadDate != null) {
            setToThisDate = dateFormat.format(lastDownloadDate);
        }
        return setToThisDate;
    }

    /**
     * Returns last update time.
     * @return last update time or null if there were no updates at all.
     */
    private Date getLastComicsDownloadDate() {
        Long lastDownload = preferences.getLong(OptionConsts.COMICS_UPDATE_DATE, 0);
        Log.v(TAG, "lastDownload "+lastDownload.toString());
        return lastDownload > 0 ? new Date(lastDownload) : null;
    }

    /**
     * Save last download date to settings.
     * @param timeReference last download date.
     */
    private void saveLastDownloadDate(Long timeReference) {
        Log.v(TAG, "saveLastDownloadDate "+timeReference.toString());
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putLong(OptionConsts.COMICS_UPDATE_DATE, timeReference);
        prefEditor.commit();
    }
}
