/*
 * Downloads a comic archive over HTTP on one background thread, re-encodes its pages into local
 * storage, fetches its panel data and marks the comic downloaded in storage. Queued ids and the
 * current download's id and progress are shared between callers and the worker thread.
 * getDownloadProgress reads that state, and setDownloadProgress pushes each change to the
 * registered listeners. Each attempt first sends a HEAD request to pick up a cookie, then reads
 * the same address with that cookie. A separate task fills in panel data for already downloaded
 * comics that lack it.
 */
package com.dorvifen.network;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorvifen.ComicsApplication;
import com.dorvifen.data.ComicsPanels;
import com.dorvifen.storage.ComicesTable;
import com.dorvifen.storage.ComicsStorage;
import com.dorvifen.storage.ComicsWriter;
import com.dorvifen.storage.XorComicsWriter;
import com.dorvifen.storage.Zip4JComicsReader;
import com.dorvifen.storage.Zip4JComicsWriter;
import com.dorvifen.storage.common.SelectionQuery;
import com.dorvifen.util.FileUtils;
import com.dorvifen.util.StreamUtils;
import com.dorvifen.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class ComicsLoader implements NetworkConsts {
	private static final String TAG = "ComicsLoader";
	/**
	 * 104857600 bytes is 100 × 1024 × 1024; load refuses to start reading when the SD card has
	 * less free space than this.
	 */
	private static final long MB100 = 104857600;
	/**
	 * downloadComics makes at most this many attempts, and only an IOException from an attempt
	 * leads to another one.
	 */
	private static final int NUM_RETRIES = 4;
	private static final int BUFFER_SIZE = 512 * 1024;
		
	/**
	 * Called on the thread that calls setDownloadProgress, which is the executor thread for
	 * downloads started by beginDownloadComics. It receives 0 to 99 while bytes arrive, 100 on
	 * success, or one of the negative codes below.
	 */
	public static interface ProgressListener {
		public void changed(long comicsId, int progress);
	}
	
	/**
	 * The negative codes share the channel with 0..100. ENQUEUED only comes from
	 * getDownloadProgress, UNKNOWN means there is no state for that id, and DOWNLOAD_ERROR is sent
	 * once after every retry fails.
	 */
	public static final int ENQUEUED = -1;
	public static final int UNKNOWN = -2;
	public static final int DOWNLOAD_ERROR = -3;
	
	private final ComicsApplication application;
	/**
	 * One worker runs download and panel tasks one at a time in submission order, so only one
	 * comic's progress needs tracking.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	
	/**
	 * Hold the id and progress of the latest setDownloadProgress call. They keep these values
	 * after a download ends, so a finished comic still reports 100 until another one starts.
	 */
	private final AtomicLong downloadingId = new AtomicLong();
	private final AtomicInteger downloadingProgress = new AtomicInteger();
	// The UI thread and the executor thread both use these two.
	private final Set<Long> pendingRequests = Collections.synchronizedSet(new HashSet<Long>());
	private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<ProgressListener>();
	
	public ComicsLoader(ComicsApplication application) {
		this.application = application;
	}
	
	/**
	 * The id is marked pending before queuing, so getDownloadProgress reports ENQUEUED at once.
	 * The task removes it just before working, after which the real progress shows.
	 */
	public void beginDownloadComics(final long comicsId) {
		pendingRequests.add(comicsId);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				pendingRequests.remove(comicsId);
				downloadComics(comicsId);
			}
		});		
	}
	
	/**
	 * Runs on the calling thread. Each attempt resets progress to 0, so a retry after reaching 37
	 * shows 0 again. On total failure listeners get DOWNLOAD_ERROR and then UNKNOWN, leaving
	 * UNKNOWN as the stored state.
	 */
	public boolean downloadComics(long comicsId) {
		boolean isSuccess = false;
		for (int i = 0; i < NUM_RETRIES; ++i) {
			try {
				Log.v(TAG, "download comics try " + (i + 1));
				setDownloadProgress(comicsId, 0);
				load(comicsId);
				setDownloadProgress(comicsId, 100);
				Log.v(TAG, "success");
				isSuccess = true;
				break;
			} catch (IOException e) {
				Log.v(TAG, "download error " + e.getMessage());
			}
		}
		if (!isSuccess) {
			Log.v(TAG, NUM_RETRIES + " failed tryes");
			setDownloadProgress(comicsId, DOWNLOAD_ERROR);
			setDownloadProgress(comicsId, UNKNOWN);
		}
		
		return isSuccess;
	}
		
	/**
	 * Returns true also when the comic has no panels file name. It returns false when the name
	 * lookup, the download or the parsing throws IOException, including when no row has this id.
	 */
	public boolean downloadAndSaveComicsPanels(long comicsId) {
		try {
			ComicsPanels panels = downloadComicsPanels(comicsId);
			if (panels != null)
				application.getComicsStorage().savePanels(comicsId, panels);
			return true;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return false;
		}		
	}
	
	/**
	 * Pending ids come first; otherwise only the id of the current or last download gets a value.
	 * For example, after id 7 finishes, 7 gives 100 and 8 gives UNKNOWN.
	 */
	public int getDownloadProgress(long comicsId) {
		return pendingRequests.contains(comicsId) ? 
				ENQUEUED : 
				downloadingId.get() != comicsId ? UNKNOWN :
				downloadingProgress.get();
	}
	
	/**
	 * Listeners sit in a copy-on-write list, so they may register or unregister while
	 * fireProgressChanged iterates on another thread.
	 */
	public void registerProgressListener(ProgressListener listener) {
		if (listener != null)
			progressListeners.add(listener);
	}
	
	public void unregisterProgressListener(ProgressListener listener) {
		progressListeners.remove(listener);
	}
	
	/**
	 * Queued on the same worker as downloads, so it never overlaps one. An IOException ends the
	 * whole pass and is only logged.
	 */
	public void beginDownloadMissingComicsPanels() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					downloadMissingComicsPanels();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		});
	}
	
	public void downloadMissingComicsPanels() throws IOException {
		Log.v(TAG, "downloadMissingComicsPanels");
		SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
		// Selects rows whose downloaded flag is non-zero, with the id in column 0 and the panels
		// file name in column 1.
		Cursor c = new SelectionQuery().
			select(ComicesTable.Columns._ID, ComicesTable.Columns.DEFAULT_AUTOZOOM_FILE).
			from("comices").
			where(ComicesTable.Columns.IS_DOWNLOADED + " != 0").
			execute(db);
		
		try {
			while (c.moveToNext()) {
				long comicsId = c.getLong(0);
				String panelsFileName = c.getString(1);
				if (StringUtils.isNullOrEmpty(panelsFileName)) {
					Log.v(TAG, comicsId + " has no panels to download");
					continue;
				}
				
				// Skipping stored panels makes the pass repeatable: a rerun only fetches what is
				// still missing.
				if (application.getComicsStorage().hasLoadedPanels(comicsId)) {
					Log.v(TAG, "panels for " + comicsId + " already downloaded");
					continue;
				}
								
				// An IOException here leaves the loop, closes the cursor and propagates, so comics
				// later in the cursor are not tried in this pass.
				ComicsPanels panels = downloadComicsPanels(panelsFileName);
				if (panels != null)
					application.getComicsStorage().savePanels(comicsId, panels);
			}
		} finally {
			c.close();
		}
		
		Log.v(TAG, "downloadMissingComicsPanels succeded");
	}
	
	private void setDownloadProgress(long comicsId, int progress) {
		// Listeners fire only when the id or the value changes, so equal percentages from
		// successive reads raise one event. For example, 99 × 300000/1048576 and 99 ×
		// 303000/1048576 both floor to 28.
		long prevComicsId = downloadingId.getAndSet(comicsId);
		int prevProgress = downloadingProgress.getAndSet(progress);
		if (comicsId != prevComicsId || progress != prevProgress)
			fireProgressChanged(comicsId, progress);
	}
		
	private void load(long comicsId) throws IOException {
		final String urlStr = "http://comics.example/store/downloadmanager/" + comicsId + "/cms/downloaddefaultfile.html";
		// The HEAD response is used only for its first Set-Cookie header. The client is shut down
		// in finally even if execute throws, and that IOException fails this attempt.
		HttpHead httpHead = new HttpHead(urlStr);
		HttpClient client = new DefaultHttpClient();		
		Header setCookieHeader;
		try {
			HttpResponse response = client.execute(httpHead);
			setCookieHeader = response.getFirstHeader("Set-Cookie");
		} finally {
			client.getConnectionManager().shutdown();
		}
		Log.v(TAG, "downloading comix from " + urlStr);
		URL url = new URL(urlStr);
		// The body is fetched with URLConnection rather than the HTTP client, and the whole
		// Set-Cookie value is sent back as the Cookie header.
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(NetworkUtils.TIMEOUT);
		connection.setReadTimeout(NetworkUtils.TIMEOUT);
		if (setCookieHeader != null)
			connection.setRequestProperty("Cookie", setCookieHeader.getValue());
		
		// getContentLength returns -1 when the length is unknown; that case still downloads, only
		// without percentages.
		int contentLength = connection.getContentLength();
		Log.v(TAG, "comics size = " + contentLength);

		// The free-space check runs after the connection is opened and throws IOException, so a
		// full card also uses up retries.
		if (FileUtils.getAvailableSdCardBytes() < MB100) {
			throw new IOException("Less than 100 MB available on SD card");
		}
								
        // An empty body returns normally, so downloadComics treats it as success and reports 100
        // without storing a file.
        if (contentLength == 0)
        	return;
        
        InputStream inputStream = connection.getInputStream();
        if (inputStream != null) {
        	try {
        		downloadAndCache(comicsId, inputStream, contentLength);
        	} finally {
        		inputStream.close();
        	}
        } else {
        	throw new IOException("Can't open input stream");
        }				        
	}

	/**
	 * Streams into a temp file, converts it to the comic's final file, fetches panels and only
	 * then sets the downloaded flag. A failure in writing or conversion therefore leaves the comic
	 * not downloaded.
	 */
	private File downloadAndCache(long comicsId, InputStream inputStream,
			int contentLength) throws IOException {
		Log.v(TAG, "downloading comics " + comicsId);
		File file = ComicsStorage.getTempFile(application);
		FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0;
            long totalLoaded = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                totalLoaded += bytesRead;
                fileOutputStream.write(buffer, 0, bytesRead);
                // Scaled to 99 so the bar stops short of 100 until conversion and panels are done.
                // For example, 256 KB of 1 MB gives floor(99 × 0.25) = 24.
                double ratio = (double) totalLoaded / contentLength;
                int progress = (int) Math.floor(99 * ratio);
                // Without a length (-1) there is no ratio: the progress stays at 0 until the end.
                if (contentLength > 0)
                	setDownloadProgress(comicsId, progress);
            }			                
        } finally {
        	fileOutputStream.close();
        }
        Log.v(TAG, "downloaded " + comicsId);
        
        File targetFile = ComicsStorage.getComicsFile(application, comicsId);
        convertArchive(file, targetFile);                        		        
        file = targetFile;
        
        // A panel failure returns false and is ignored here, so it does not fail the download;
        // downloadMissingComicsPanels can fetch the panels later.
        downloadAndSaveComicsPanels(comicsId);
        application.getComicsStorage().setDownloaded(comicsId, true);
        
		return file;
	}
	
	/**
	 * Copies every page, by index and name, from the downloaded zip into a new archive through an
	 * XorComicsWriter that wraps a Zip4JComicsWriter, passing it a string's hashCode and 1024.
	 * Each page stream is closed even on failure, and the writer is closed after the last page.
	 */
	private void convertArchive(File fromFile, File toFile) throws IOException {
		Log.v(TAG, "converting from " + fromFile + " to " + toFile);
		ComicsWriter writer = new Zip4JComicsWriter(toFile);
		ComicsWriter decodingWriter = new XorComicsWriter(writer, "UnbreakAble ;)".hashCode(), 1024);
		Zip4JComicsReader reader = new Zip4JComicsReader(fromFile);
		int numPages = reader.getPageCount();
		for (int i = 0; i < numPages; ++i) {
			long startTime = System.nanoTime();
			String pageName = reader.getFileName(i);
			Log.v(TAG, "  processing " + pageName);
			InputStream inputStream = reader.openPageStream(i);
			try {
				decodingWriter.writePage(pageName, inputStream);
			} finally {
				StreamUtils.closeSilent(inputStream);
			}
			Log.v(TAG, "  done in " + (System.nanoTime() - startTime) / 1e9 + " sec");
		}
		decodingWriter.close();
	}

	/**
	 * Looks up the panels file name for the id. It returns null when the name is empty and throws
	 * IOException when the row is missing.
	 */
	private ComicsPanels downloadComicsPanels(long comicsId) throws IOException {
		String panelsFileName = getAutozoomFile(comicsId);
		if (StringUtils.isNullOrEmpty(panelsFileName)) {
			Log.v(TAG, "panels file name is empty");
			return null;
		} else {
			return downloadComicsPanels(panelsFileName);
		}
	}
		
	/**
	 * The name goes into the URL path as given, with .txt appended. The stream is closed whether
	 * parsing succeeds or fails, and parse errors are logged and rethrown.
	 */
	private ComicsPanels downloadComicsPanels(String fileName) throws IOException {
		String url = "http://comics.example/store/media/book/txtfile/" + fileName + ".txt";
		Log.v(TAG, "downloading panels from " + url);
		InputStream input = NetworkUtils.openStreamForUrl(url);
		try { 
			ComicsPanels panels = ComicsPanels.fromStream(input);
			Log.v(TAG, "succeeded");
			return panels;
		} catch (IOException e)  {
			Log.w(TAG, e);
			throw e;
		} finally {
			input.close();
		}		
	}
	
	private String getAutozoomFile(long comicsId) throws IOException {
		SQLiteDatabase database = application.getDbHelper().getReadableDatabase();
		Cursor cursor = new SelectionQuery().
				select(ComicesTable.Columns.DEFAULT_AUTOZOOM_FILE).
				from("comices").
				where(ComicesTable.Columns._ID + "=?").
				withValues(comicsId).
				execute(database);

		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			} else {
				throw new IOException("Comics " + comicsId + " not found");
			}
		} finally {
			cursor.close();
		}		
	}
	
	/**
	 * Runs listeners on the caller's thread in registration order.
	 */
	private void fireProgressChanged(long comicsId, int progress) {
		for (ProgressListener listener : progressListeners)
			listener.changed(comicsId, progress);
	}
}
