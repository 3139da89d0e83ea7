/*
 * Click handler that opens the reader screen for one comic, passing its id in the intent, then
 * dismisses the given dialog.
 */
package com.dorvifen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dorvifen.activities.ReaderActivity;
import com.dorvifen.data.Comics;
import com.dorvifen.dialogs.ProgressActivityDialog;

public class ReadComixListener implements View.OnClickListener {
	private Context context;
	private Comics comixInfo;
	private Dialog dialog;
	/**
	 * Values are stored as given; comixInfo must be non-null because onClick reads its id.
	 */
	public ReadComixListener(Context _context, Dialog _dialog, Comics _comixInfo){
		context = _context;
		comixInfo = _comixInfo;
		dialog = _dialog;
	}
	
	public void onClick(View view) {
		// showDialog exists only on Activity, so other contexts start the reader without showing
		// the progress dialog.
		if(context instanceof Activity){
			((Activity) context).showDialog(ProgressActivityDialog.ID);
		}
		Intent i = new Intent(context, ReaderActivity.class);
		// Only the comic's id goes into the intent, not the Comics object.
		i.putExtra(ReaderActivity.INTENT_EXTRA_ID, comixInfo.id);
		context.startActivity(i);
		// The dialog is optional; null skips dismissal.
		if(dialog != null) dialog.dismiss();
	}
}
