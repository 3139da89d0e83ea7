/*
 * Hosts the options screens as four tabs of a TabHost, each tab running its own child activity
 * from an Intent. Tab selection is driven by a row of custom image buttons: each button's
 * OptionsTabListener records the tab in currentTab, swaps every button between its selected and
 * plain images, then switches the TabHost. currentTab is saved with the instance state and chosen
 * again on recreation; a fresh launch takes the tab from the intent extra TAB_TO_LOAD instead.
 */
package com.dorvifen.options;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.dorvifen.Device;
import com.dorvifen.R;
import com.dorvifen.dialogs.ProgressActivityDialog;
import com.dorvifen.options.registration.RegistrationActivity;

public class OptionsActivity extends TabActivity {
	
	public static final String TAB_TO_LOAD = "tab_to_load";

    /**
     * Tab indices must match the order of the addTab calls in initUI; OPTIONS_TAB selects the
     * Glide tab.
     */
    public static final int LOGIN_TAB = 0;
    public static final int STORAGE_TAB = 1;
    public static final int ABOUT_TAB = 2;
    public static final int OPTIONS_TAB = 3;
    
    private static final int DEFAULT_TAB = LOGIN_TAB;
	
	private TabHost tabHost;
	private TabHost.TabSpec loginTabSpec;
	private TabHost.TabSpec notificationsTabSpec;
	private TabHost.TabSpec aboutTabSpec;
    private TabHost.TabSpec glideTabSpec;
	
	private ImageButton optionsLoginButton;
	private ImageButton optionsStorageButton;

	private ImageButton optionsAboutButton;
    private ImageButton optionsGlideButton;

	
	private View.OnClickListener optionsLoginListener = new OptionsTabListener(LOGIN_TAB);
	private View.OnClickListener optionsStorageListener = new OptionsTabListener(STORAGE_TAB);
	private View.OnClickListener optionsAboutListener = new OptionsTabListener(ABOUT_TAB);
    private View.OnClickListener optionsGlideListener = new OptionsTabListener(OPTIONS_TAB);
	
	private int currentTab = DEFAULT_TAB;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is requested before super.onCreate, and again on each configuration change.
		Device.requestPortraitOrientationIfNeeded(this);
		super.onCreate(savedInstanceState);
		initUI(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The progress dialog is dismissed on resume, pause and stop, so none is left showing once
		// this screen comes back or goes away.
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Device.requestPortraitOrientationIfNeeded(this);
		super.onConfigurationChanged(newConfig);
	}

	public void initUI(Bundle savedState) {
		setContentView(R.layout.options);
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		// Tab tags are only labels for the TabHost; selection here is by index.
		loginTabSpec = tabHost.newTabSpec("tid1");
		notificationsTabSpec = tabHost.newTabSpec("tid2");
		aboutTabSpec = tabHost.newTabSpec("tid33");
        glideTabSpec = tabHost.newTabSpec("tid4");

		loginTabSpec.setIndicator("Vimanika Log In/Create Account").setContent(new Intent(this, RegistrationActivity.class));
		notificationsTabSpec.setIndicator("Comix Storage & Notifications").setContent(new Intent(this, NotificationsActivity.class));
		aboutTabSpec.setIndicator("About Vimanika Comics").setContent(new Intent(this, AboutActivity.class));
        glideTabSpec.setIndicator("Glide").setContent(new Intent(this, GlideActivity.class));

		tabHost.addTab(loginTabSpec);
		tabHost.addTab(notificationsTabSpec);
		tabHost.addTab(aboutTabSpec);
        tabHost.addTab(glideTabSpec);
		
		optionsLoginButton = (ImageButton) findViewById(R.id.optionsLoginButton);
		optionsLoginButton.setOnClickListener(optionsLoginListener);
		
		optionsStorageButton = (ImageButton) findViewById(R.id.optionsStorageButton);
		optionsStorageButton.setOnClickListener(optionsStorageListener);
		
		optionsAboutButton = (ImageButton) findViewById(R.id.optionsAboutButton);
		optionsAboutButton.setOnClickListener(optionsAboutListener);

        optionsGlideButton = (ImageButton) findViewById(R.id.optionsGlideButton);
		optionsGlideButton.setOnClickListener(optionsGlideListener);

		// Check tab to load from saved instance of activity or from the intent
		int tabToChoose;
		// A saved state takes priority over the intent; either source falls back to the login tab.
		if (savedState != null) {
			tabToChoose = savedState.getInt(TAB_TO_LOAD, DEFAULT_TAB);
		} else {		
			tabToChoose = getIntent().getIntExtra(TAB_TO_LOAD, DEFAULT_TAB);
		}		
		// Reuses the button listener to apply the chosen tab; the view argument is ignored, so
		// null is accepted.
		new OptionsTabListener(tabToChoose).onClick(null);

		View closeButton = findViewById(R.id.closeButton);
		closeButton.setOnClickListener(onCloseClicked);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the tab last chosen through OptionsTabListener so initUI can reopen it.
		outState.putInt(TAB_TO_LOAD, currentTab);
	}

	@Override
	public void onBackPressed() {
		// Back reports RESULT_OK to the caller; the close button only finishes, with no result set
		// here.
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}
	
	private final View.OnClickListener onCloseClicked = new View.OnClickListener() {

		public void onClick(View v) {
			OptionsActivity.this.finish();
		}
	};
	
	
	/**
	 * One is created per button plus one in initUI; its only state is the tab index it selects.
	 */
	private class OptionsTabListener implements View.OnClickListener {
				
		private int tab;
		
		public OptionsTabListener(int tab) {
			this.tab = tab;
		}
		
		@Override
		public void onClick(View v) {
			currentTab = tab;
			// Every button is restyled on each click, so only the button for the chosen tab shows
			// the selected images.
			optionsLoginButton.setBackgroundResource(tab == LOGIN_TAB ? R.drawable.options_button_selected
					: R.drawable.options_button);
			optionsLoginButton.setImageResource(tab == LOGIN_TAB ? R.drawable.options_text_login_selected
					: R.drawable.options_text_login);
			optionsStorageButton.setBackgroundResource(tab == STORAGE_TAB ? R.drawable.options_button_selected
					: R.drawable.options_button);
			optionsStorageButton.setImageResource(tab == STORAGE_TAB ? R.drawable.options_text_storage_selected
					: R.drawable.options_text_storage);
			optionsAboutButton.setBackgroundResource(tab == ABOUT_TAB ? R.drawable.options_button_selected
					: R.drawable.options_button);
			optionsAboutButton.setImageResource(tab == ABOUT_TAB ? R.drawable.options_text_about_selected
					: R.drawable.options_text_about);
            optionsGlideButton.setBackgroundResource(tab == OPTIONS_TAB ? R.drawable.options_button_selected
					: R.drawable.options_button);
            optionsGlideButton.setImageResource(tab == OPTIONS_TAB ? R.drawable.options_text_glide_selected
					: R.drawable.options_text_glide);
			
			// Switches the page to the tab's index, which starts that tab's child activity on its
			// first visit.
			tabHost.setCurrentTab(tab);
		}
	}
}
