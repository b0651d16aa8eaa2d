/*
 * Chooses between two screens based on whether UserManager reports saved credentials: a settings
 * list with profile, change passcode and unsubscribe rows, or a screen that sends the user on to
 * the tracker. The choice is made in onCreate and again in every onResume, so the layout follows
 * credential changes made while other activities were in front. The application's backPressed flag
 * is shared with onPause and the tracker button. When the stored user has no passcode, onResume
 * uses that flag to decide between opening Passcode and finishing. An Unsubscribe result of
 * RESULT_OK closes this screen too.
 */
package com.welretec.shirecares;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretec.shirecares.type.User;
import com.welretec.shirecares.utils.ConnectionDetector;

//Class for Settings
public class Settings extends Activity{
	/**
	 * Singleton queried for saved credentials on every create and resume.
	 */
	private final UserManager uCred=UserManager.getInstance();
	/**
	 * Records which layout is inflated; onResume touches the three row layouts only when it is
	 * true, because they exist only in the settings layout.
	 */
	private boolean settingsViewDisplayed;
	/**
	 * Assigned only in initSettingsView, so they stay null while the untracked view is shown.
	 */
	LinearLayout unsubscribe_layout, profile_layout, changePasscode_layout;

	TextView upperText;
	TextView info;
	TextView UTheader;
	ShireCaresApp 	appContext;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext=((ShireCaresApp)getApplicationContext());
		//Checks for user credentials and inflates corresponding layout
		if (uCred.isCredentialSaved(this)) {
			initSettingsView();
			settingsViewDisplayed = true;
		}
		else {
			initUntrackedView();
			settingsViewDisplayed = false;
		}
	}

	//Shows the view for users without saved credentials
	private void initUntrackedView() {
		setContentView(R.layout.activity_go_to_tracker);
		LinearLayout topNavigationBarLayout = (LinearLayout)findViewById(R.id.topNavigationBarLayout);
		topNavigationBarLayout.setVisibility(View.VISIBLE);
		 
		Button trackerButton=(Button)findViewById(R.id.trackerButton);
		upperText=(TextView)findViewById(R.id.upperTextView);
		info=(TextView)findViewById(R.id.lowerTextView);
		
		// set header title
		UTheader=(TextView)findViewById(R.id.textView1);
		UTheader.setText(R.string.menu_settings);

		appContext.setDefaultFont(upperText);
		appContext.setDefaultFont(info);
		appContext.setHeaderFont(trackerButton);
		appContext.setTitleBarFont(UTheader);
		
		ImageButton contactButton=(ImageButton)findViewById(R.id.contactButton);
		contactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(Settings.this,ContactUsActivity.class);
				startActivity(intent);
			}
		});

		ImageButton infoButton=(ImageButton)findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Settings.this,TermsAndConditions.class);
				intent.putExtra("TITLE", "Terms & Conditions");
				startActivity(intent);
			}
		});

		// Sets the shared backPressed flag, then returns RESULT_OK, which reaches the caller only
		// if it used startActivityForResult, and closes.
		trackerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				appContext.setBackPressed(true);
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}


	/**
	 * Each call replaces the content view, so every view lookup and listener is made afresh
	 * against the new layout.
	 */
	private void initSettingsView() {
		setContentView(R.layout.activity_setting_tab);
		TextView textView =(TextView)findViewById(R.id.textView1);
		textView.setText("Settings");
		appContext.setTitleBarFont(textView);

		ImageButton contactButton=(ImageButton)findViewById(R.id.contactButton);
		contactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent= new Intent(Settings.this,ContactUsActivity.class);
				startActivity(intent);
			}
		});

		ImageButton infoButton=(ImageButton)findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Settings.this,TermsAndConditions.class);
				intent.putExtra("TITLE", "Terms & Conditions");
				startActivity(intent);
			}
		});

		profile_layout=(LinearLayout)findViewById(R.id.settings_profile);
		changePasscode_layout=(LinearLayout)findViewById(R.id.settings_changePasscode);
		unsubscribe_layout=(LinearLayout)findViewById(R.id.settings_unsubscribe);
		
		TextView profileTitle=(TextView)findViewById(R.id.text_profile);
		TextView passcodeTitle=(TextView)findViewById(R.id.text_passcode);
		TextView unsubscribeTitle=(TextView)findViewById(R.id.text_unsubscribe); 

		appContext.setHeaderFont(profileTitle);
		appContext.setHeaderFont(passcodeTitle);
		appContext.setHeaderFont(unsubscribeTitle);
		
		//Click listener for Profile
		profile_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "#20535252" is an ARGB colour: gray at alpha 0x20 (32 of 255, about 12.5%). It
				// marks the tapped row until onResume resets it to transparent.
				profile_layout.setBackgroundColor(Color.parseColor("#20535252"));

				Intent intent = new Intent(Settings.this, Profile.class);
				startActivity(intent);
			}
		});

		//Click listener for Change Passcode
		changePasscode_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectionDetector netConnect = new ConnectionDetector(Settings.this);
				// Connectivity is checked before Passcode opens; when offline only the alert is
				// shown and the row is not highlighted.
				if(!netConnect.checkDeviceConnectivity()){

					showOfflineAlert("Connectivity Error","We are experiencing connectivity issues. please try again later.");

				}else{

					changePasscode_layout.setBackgroundColor(Color.parseColor("#20535252"));
					Intent passcodeRegistration = new Intent(Settings.this, Passcode.class);
					// CHANGE_OLD_PASSCODE here and GET_PASSCODE in onResume select different modes of Passcode.
					passcodeRegistration.putExtra("passcode_state", Constants.CHANGE_OLD_PASSCODE);
					startActivity(passcodeRegistration);
				}
			}
		});

		//Click listener for Unsubscribe
		unsubscribe_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unsubscribe_layout.setBackgroundColor(Color.parseColor("#20535252"));
				Intent intent = new Intent(Settings.this, Unsubscribe.class);
				// Request code 501 lets onActivityResult recognise the Unsubscribe result.
				startActivityForResult(intent, 501);
			}
		});

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Any other request code or result leaves this screen open.
		if(requestCode == 501 && resultCode == Activity.RESULT_OK) {
			finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		//Checks for user credentials and inflates corresponding views
		if (uCred.isCredentialSaved(this)) {
			// The layout is rebuilt on each resume, so the listeners and row fields always belong
			// to the current layout.
			initSettingsView();
			settingsViewDisplayed = true;
		}
		else {
			initUntrackedView();
			settingsViewDisplayed = false;
		}
		if(settingsViewDisplayed){
			User userDetails=appContext.getuserDetails();
			// With no passcode and the flag false, Passcode opens in GET_PASSCODE mode. Starting
			// it pauses this screen, and onPause sets the flag true. Returning here still without
			// a passcode then clears the flag and finishes instead of reopening Passcode.
			if(userDetails.getPasscode()==null){

				if(appContext.getBackpressed()){
					appContext.setBackPressed(false);
					finish();
					return;
				}else{
					Intent intent=new Intent(this, Passcode.class);
					intent.putExtra("passcode_state", Constants.GET_PASSCODE);
					startActivity(intent);
				}
			}
			// Clears the highlights set by the row click listeners.
			profile_layout.setBackgroundColor(Color.TRANSPARENT);
			changePasscode_layout.setBackgroundColor(Color.TRANSPARENT);
			unsubscribe_layout.setBackgroundColor(Color.TRANSPARENT);
		}

	}
	@Override
	public void onPause(){
		// Set on every pause, including when Passcode is started from onResume, which the passcode
		// check there relies on.
		appContext.setBackPressed(true);
		super.onPause();
	}
	
	//Method to show Offline Alert Box
	public void showOfflineAlert(String title,String message) {

		// The dialog is not cancelable, so only the OK button dismisses it; unlike the e-mail
		// screen's offline alert it offers no Retry.
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setCancelable(false);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				alert.dismiss();
			}
		});

		alert.show();
	}

}
