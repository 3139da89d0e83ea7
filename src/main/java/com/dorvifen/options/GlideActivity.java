/*
 * Settings screen that loads glide options from the default shared preferences into a seek bar and
 * three checkboxes, and writes each change back at once. Transition speed is stored inverted
 * relative to the seek bar, so moving the bar right lowers the stored value. Each control gets its
 * saved value before its listener is attached, so setting up the screen writes nothing back.
 */
package com.dorvifen.options;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.dorvifen.R;
import com.dorvifen.dialogs.ProgressActivityDialog;

public class GlideActivity extends Activity {
	private SeekBar seekBar;
	private CheckBox displayBeforeCheckBox;
	private CheckBox displayAfterCheckBox;
	private CheckBox automaticTransitionCheckBox;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.glide);

		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// One editor is shared by all the listeners, and each change is committed immediately.
		final SharedPreferences.Editor editor = sp.edit();

		seekBar = (SeekBar) findViewById(R.id.seekBar);
		int transitionSpeed = sp.getInt(OptionConsts.TRANSITION_SPEED, OptionConsts.DEFAULT_TRANSITION_SPEED);
		// Inverse of the save formula: with max 10, a stored speed of 3 gives progress 8, and
		// saving progress 8 gives 10 - 8 + 1 = 3; progress 0 saves 11.
		seekBar.setProgress(seekBar.getMax() - transitionSpeed + 1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Fires on every change, including each step of a drag, so each step commits.
				editor.putInt(OptionConsts.TRANSITION_SPEED, seekBar.getMax()
						- progress + 1);
				editor.commit();
			}
		});

		automaticTransitionCheckBox = (CheckBox) findViewById(R.id.automaticTransitionCheckBox);
		automaticTransitionCheckBox.setChecked(sp.getBoolean(
				OptionConsts.AUTOMATIC_TRANSITION, OptionConsts.DEFAULT_AUTOMATIC_TRANSITION));
		automaticTransitionCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean value) {
						editor.putBoolean(OptionConsts.AUTOMATIC_TRANSITION,
								value);
						editor.commit();
					}
				});

		displayBeforeCheckBox = (CheckBox) findViewById(R.id.displayBeforeCheckBox);
		displayBeforeCheckBox.setChecked(sp.getBoolean(
				OptionConsts.SHOW_BEFORE_TRANSITION, OptionConsts.DEFAULT_SHOW_BEFORE_TRANSITION));
		displayBeforeCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean value) {
						editor.putBoolean(OptionConsts.SHOW_BEFORE_TRANSITION,
								value);
						editor.commit();
					}
				});

		displayAfterCheckBox = (CheckBox) findViewById(R.id.displayAfterCheckBox);
		displayAfterCheckBox.setChecked(sp.getBoolean(
				OptionConsts.SHOW_AFTER_TRANSITION, OptionConsts.DEFAULT_SHOW_AFTER_TRANSITION));
		displayAfterCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean value) {
						editor.putBoolean(OptionConsts.SHOW_AFTER_TRANSITION,
								value);
						editor.commit();
					}
				});
	}

	/**
	 * Resume, pause and stop each call ProgressActivityDialog.dismiss for this activity; pause and
	 * stop do so before the superclass call.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ProgressActivityDialog.dismiss(this);
	}

	@Override
	protected void onPause() {
		ProgressActivityDialog.dismiss(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		ProgressActivityDialog.dismiss(this);
		super.onStop();
	}

	/**
	 * Back is handed to the parent activity, so this screen must run embedded in one; getParent()
	 * returns null otherwise.
	 */
	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
}
