package com.dorvifen;

import android.app.Application;

import com.dorvifen.network.ComicsLoader;
import com.dorvifen.network.NetworkService;
import com.dorvifen.network.banner.BannersStorage;
import com.dorvifen.storage.ComicsStorage;
import com.dorvifen.storage.Database;
import com.dorvifen.storage.ImageCache;
import com.dorvifen.util.PhotoLoader;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds one of each shared object of the app. They are made in onCreate in dependency order:
 * ComicsStorage and NetworkService call back into this application, and PhotoLoader binds its
 * handler to the looper of the main thread that runs onCreate.
 */
public class ComicsApplication extends Application {

	private static ComicsApplication instance;

	/**
	 * One thread, so the banners download that the comices download starts runs after it.
	 */
	private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
	private Database dbHelper;
	private ImageCache imageCache;
	private ComicsStorage comicsStorage;
	private ComicsLoader comicsLoader;
	private BannersStorage bannersStorage;
	private NetworkService networkService;
	private PhotoLoader photoLoader;

	public static ComicsApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		dbHelper = new Database(this);
		imageCache = new ImageCache(dbHelper);
		comicsStorage = new ComicsStorage(this);
		comicsLoader = new ComicsLoader(this);
		bannersStorage = new BannersStorage();
		networkService = new NetworkService(this);
		photoLoader = new PhotoLoader(this);
	}

	public Database getDbHelper() {
		return dbHelper;
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	public ComicsStorage getComicsStorage() {
		return comicsStorage;
	}

	public ComicsLoader getComicsLoader() {
		return comicsLoader;
	}

	public BannersStorage getBannerStorage() {
		return bannersStorage;
	}

	public NetworkService network() {
		return networkService;
	}

	public Executor getBackgroundExecutor() {
		return backgroundExecutor;
	}

	public PhotoLoader getPhotoLoader() {
		return photoLoader;
	}
}
