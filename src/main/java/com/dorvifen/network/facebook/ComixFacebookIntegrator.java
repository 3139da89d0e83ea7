/*
 * Wraps the Facebook Android SDK for one activity: the constructor creates the client with the app
 * id, login requests the read_stream and offline_access permissions, and publishStream opens a
 * stream.publish dialog that shares a comic.
 */
package com.dorvifen.network.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dorvifen.data.Comics;

public class ComixFacebookIntegrator {
	private static final String TAG = ComixFacebookIntegrator.class.getSimpleName();
	
	/**
	 * Used both to create the client and as the api_key dialog parameter.
	 */
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	Facebook facebook;
	
	private Activity activity;
	
    String[] permissions = { "read_stream", "offline_access" };
    
    boolean m_posting;
    Comics m_infoToPost;
    
	
	public ComixFacebookIntegrator(Activity _activity)
	{
		activity = _activity;
		facebook = new Facebook(APP_ID);
	}
	
	/**
	 * Each callback only logs, except onError, which shows the dialog error message as a long
	 * toast; no session state is kept here.
	 */
	public void loginToFacebook()
	{
        facebook.authorize(activity,permissions, new Facebook.DialogListener() {
            public void onComplete(Bundle values) {
            	Log.d(TAG, "onComplete()");   
            }
            
            public void onFacebookError(FacebookError e) {
            	Log.d(TAG, "onFacebookError()");
            }
            
            public void onError(DialogError e) {
            	Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();           	
            }

			@Override
			public void onCancel() {
				Log.d(TAG, "onCancel()");				
			}
        });
	}

    public void publishStream(Comics comixInfo) {
   	
    	// Builds the attachment JSON by concatenation: a one-item media array whose image src is
    	// the server thumbnail path plus thumbImage and whose href is the comic url.
    	String attachmentStr = "{\"media\": [{ \"type\": \"image\", \"src\": \"http://comics-server.example/app/media/book/thumb/" + comixInfo.thumbImage + "\",  \"href\": \"" + comixInfo.url + "\"}]}";
    	    
        Bundle parameters = new Bundle();
        parameters.putString("api_key", APP_ID);
        parameters.putString("attachment", attachmentStr);
        // Every dialog callback is empty, so the outcome of publishing is not reported.
        facebook.dialog(activity, "stream.publish", parameters, new Facebook.DialogListener() {
            @Override
            public void onFacebookError(FacebookError e) {
            }
            
            @Override
            public void onError(DialogError e) {
            }
                        
            @Override
            public void onComplete(Bundle values) {
            }
            @Override
            public void onCancel() {
            }
        });
    	
    	
    	
    }
 	    
}
