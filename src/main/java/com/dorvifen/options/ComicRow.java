/*
 * A table row that shows one downloaded comic's title and file size with a delete button. Callers
 * set the comic and its file; pressing delete asks for confirmation, then marks the comic not
 * downloaded, deletes its file and removes the row from its parent table.
 */
package com.dorvifen.options;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.data.Comics;
import com.dorvifen.storage.ComicsStorage;

import java.io.File;

class ComicRow extends TableRow {
	private static final long BYTES_IN_MB = 1024l * 1024l;
	private Comics comixInfo;
	private File file;

	private Button deleteButton;
	private TextView sizeTextView;
	private TextView titleTextView;

	public ComicRow(Context context) {
		super(context);
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.comic_row, this);


		deleteButton = (Button) findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(deleteListener);

		sizeTextView = (TextView)findViewById(R.id.sizeTextView);
		titleTextView = (TextView)findViewById(R.id.titleTextView);
	}

	private void setSize(long filesize) {
		// Integer division truncates: 5,767,168 bytes (5.5 MB) shows as "5 Mb", and anything under
		// 1,048,576 bytes shows "0 Mb".
		int filesizeInMb = (int) (filesize / BYTES_IN_MB);
		sizeTextView.setText(filesizeInMb + " Mb");
	}

	private void setTitle(String title) {
		titleTextView.setText(title);
	}

	public void setFile(File file) {
		this.file = file;

		setSize(file.length());
	}

	private File getFile() {
		return file;
	}

	/**
	 * Both setComixInfo and setFile must be called before delete is pressed, because the dialog
	 * reads comixInfo and the log reads the file.
	 */
	public void setComixInfo(Comics _comixInfo) {
		comixInfo = _comixInfo;
		setTitle(comixInfo.title);
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor attaches it.
	 */
	private View.OnClickListener deleteListener = new View.OnClickListener() {
		private static final String TAG = "DeleteListener";

		@Override
		public void onClick(View view) {
			new AlertDialog.Builder(getContext())
					.setMessage(String.format(getContext().getString(R.string.are_you_sure), comixInfo.title))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ComicsApplication.getInstance()
											.getComicsStorage()
											.setDownloadedSilent(comixInfo.id,
													false);
									comixInfo.isDownloaded = false;

									// The file deleted is looked up by comic id rather than taken
									// from the file field, while the log prints the field's path.
									boolean deleted = ComicsStorage
											.getComicsFile(getContext(),
													comixInfo.id).delete();

									if (deleted) {
										Log.d(TAG, "File " + getFile().getAbsolutePath() + " was successfully deleted");
									} else {
										Log.e(TAG, "File " + getFile().getAbsolutePath() + " was not deleted!");
									}

									// Assumes the row's parent is a TableLayout.
									TableLayout tl = (TableLayout) getParent();
									tl.removeView(ComicRow.this);
								}
							}).setNegativeButton(android.R.string.no, null)
					.setCancelable(true).show();
		}
	};
}
