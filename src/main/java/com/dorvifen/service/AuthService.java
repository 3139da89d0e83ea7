/*
 * Keeps the id of the logged-in user in default shared preferences under LAST_LOGIN and gets that
 * id by posting form-encoded credentials to a login service. getInstance lazily creates one shared
 * object, and its constructor reads the stored id. Both login and logout change the id through
 * setUserId, which also saves it, so the field and the preferences stay in step.
 */
package com.dorvifen.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorvifen.ComicsApplication;
import com.dorvifen.network.Network;
import com.dorvifen.options.OptionConsts;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AuthService {
	private static final String TAG = AuthService.class.getName();
	/**
	 * Stored and returned whenever no user is logged in.
	 */
	public static final int NO_USER = -1;

	private static AuthService sInstance = null;

	private int mUserId;

	public synchronized static AuthService getInstance() {
		if (sInstance == null) {
			sInstance = new AuthService();
		}
		return sInstance;
	}

	public AuthService() {
		loadUserId();
	}

	private void loadUserId() {
		Context c = ComicsApplication.getInstance().getApplicationContext();
		mUserId = PreferenceManager.getDefaultSharedPreferences(c).getInt(OptionConsts.LAST_LOGIN, NO_USER);
	}
	
	private void saveUserId() {
		Context context = ComicsApplication.getInstance().getApplicationContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// commit blocks until the preference file has been written.
		sp.edit().putInt(OptionConsts.LAST_LOGIN, mUserId).commit();
	}

	/**
	 * Perform network operation, don not call to UI thread.
	 */
	public int login(String username, String password) throws IOException, LoginFailedException {
		// Because the id is cleared first, a failed or interrupted login leaves the user logged
		// out.
		logout();
		// The credentials go in the body of a POST, not in the address.
		String form = String.format("user_name=%s&password=%s", encode(username), encode(password));
		Log.d(TAG, "Attempt to login with username " + username);
		String serverResponse = Network.post("http://service.example/app/login.html", form);
		Log.d(TAG, "Server answer: " + serverResponse);
		try {
			// The server's whole answer must be a plain decimal int; anything else, even with
			// surrounding whitespace, becomes a LoginFailedException. An answer of -1 is stored
			// and leaves isLoggedIn false.
			int id = Integer.parseInt(serverResponse);
			setUserId(id);
			return id;
		} catch (NumberFormatException e) {
			throw new LoginFailedException();
		}
	}

	// Escapes a form value; null is passed through unchanged.
	private static String encode(String value) throws UnsupportedEncodingException {
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Perform I/O, don not call into UI thraed.
	 */
	public void logout() {
		setUserId(NO_USER);
	}
	
	private void setUserId(int userId) {
		mUserId = userId;
		saveUserId();
	}

	public int getLoggedUserId() {
		return mUserId;
	}

	public boolean isLoggedIn() {
		return mUserId != NO_USER;
	}
}
