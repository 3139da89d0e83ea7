/*
 * Base for parsers that read an input stream into a Storage, with progress shown in an optional
 * dialog through an Activity. Subclasses supply getInputStream, parse and getStorageOrThrow;
 * setMessage and setTitle may be called from any thread.
 */
package com.dorvifen.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

public abstract class Parser {
	
	
	/**
	 * Needs a non-null activity to look up the connectivity service; returns false when no active
	 * network exists.
	 */
	protected boolean checkInternetConnection(){
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
	}

    protected ProgressDialog dialog;
    protected Activity activity;

    abstract protected InputStream getInputStream() throws IOException;

    abstract public Storage getStorageOrThrow() throws IOException, SAXException;

    abstract protected void parse() throws IOException, SAXException;


    /**
     * With no dialog, setMessage and setTitle do nothing.
     */
    public Parser(Activity _activity)
    {
        this(_activity, null);
    }


    public Parser(Activity _activity, ProgressDialog _dialog)
    {
        setActivity(_activity);
        setDialog(_dialog);
    }

    public void setDialog(ProgressDialog _dialog)
    {
        dialog = _dialog;
    }

    public void setActivity(Activity _activity)
    {
        activity = _activity;
    }

    /**
     * Posts the update to the UI thread so a background parse can report progress; once dialog is
     * set, activity must be set too.
     */
    protected void setMessage(final String message)
    {
        if (dialog != null)
        {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.i(Parser.class.toString(), message);
                    dialog.setMessage(message);
                }
            });
        }
    }

    protected void setTitle(final String title)
    {
        if (dialog != null)
        {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(Parser.class.toString(), title);
                    dialog.setTitle(title);
                }
            });
        }
    }
}
