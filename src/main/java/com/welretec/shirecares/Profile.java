/*
 * Shows the signed-in user's name, case ID and date of birth as read-only text, and lets the user
 * edit the contact number and e-mail, then sends the edit to the server and stores it on the
 * device. The Update button and the keyboard Done action on the e-mail field both run validation
 * and, if it passes, start an EditProfileTask. The task gets the edit-user URL, a JSON body of the
 * two fields, the user ID and the passcode. On a 200 status with a positive parsed status, it
 * copies the fields into the shared User, saves the credentials and the database row, and shows a
 * success alert that closes the screen. On failure while offline, it offers a Retry dialog that
 * starts a fresh task.
 */
package com.welretec.shirecares;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welretec.shirecares.db.ShireCaresDbManager;
import com.welretec.shirecares.json.ScmaJsonGenerator;
import com.welretec.shirecares.json.ScmaJsonParser;
import com.welretec.shirecares.type.User;
import com.welretec.shirecares.utils.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;

@SuppressLint("NewApi") 
public class Profile extends Activity {

	TextView profile_name, profile_id, profile_dob;
	EditText profile_contact, profile_email;
	ShireCaresApp appContext;
	Button updateBtn;
	@SuppressLint("DefaultLocale") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		profile_name	= (TextView)findViewById(R.id.profile_name);
		profile_id 		= (TextView)findViewById(R.id.profile_caseID);
		profile_dob		= (TextView)findViewById(R.id.profile_dob);
		profile_contact	= (EditText)findViewById(R.id.profile_contact);
		profile_email	= (EditText)findViewById(R.id.profile_email);
		updateBtn		= (Button)findViewById(R.id.update_btn);
		
		appContext		= (ShireCaresApp)getApplicationContext();
		
		// getuserDetails may return null; then the text fields keep their layout values, but the
		// fonts and listeners below are still applied.
		User user	= appContext.getuserDetails();
		if(user != null){
			// Upper-cases only the first letter and keeps the rest as it is, so "alice smith"
			// shows as "Alice smith".
			profile_name.setText(
					user.getName().substring(0,1).toUpperCase()+user.getName().substring(1));
			// Html.fromHtml treats raw newlines as plain whitespace, so line breaks in the case ID
			// become <br/> to survive inside the bold-labelled text.
			profile_id.setText(Html.fromHtml("<b>Shire Cares Case ID : </b>"+
					user.getCaseID().replace("\n", "<br/>")));
			profile_dob.setText(Html.fromHtml("<b>Date of Birth : </b>"+user.getDob()));
			if(user.getPhoneNo()!= null)
				profile_contact.setText(user.getPhoneNo());
			profile_email.setText(user.getEmail());
		}
		appContext.setHeaderFont(profile_name);
		appContext.setHeaderFont(updateBtn);
		appContext.setDefaultFont(profile_dob);
		appContext.setDefaultFont(profile_id);
		
		updateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ShireCaresApp appContext	= (ShireCaresApp)getApplicationContext();
				// Only a non-empty, well-formed e-mail lets the request start; validation shows
				// its own alert when it fails.
				if(validation()){
					String profileDataJson	= ScmaJsonGenerator.getEditUserJson(
							profile_contact.getText().toString(), profile_email.getText().toString());
					UserManager userManager	= UserManager.getInstance();
					// The four strings are positional: URL, JSON body, user ID and passcode, which
					// doInBackground reads as params[0] to params[3]. A new task is built each
					// time because an AsyncTask instance can execute only once.
					new EditProfileTask().execute(Constants.SERVER_URL + Constants.EditUserPath,
							profileDataJson,userManager.getUserId(appContext),
							appContext.getuserDetails().getPasscode());	
				}
			}
		});
		profile_email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Only the Done action submits, and only after validation passes; returning false
	            // for any other action lets the editor handle it as usual.
	            if (actionId == EditorInfo.IME_ACTION_DONE && validation()) {
	            	
					String profileDataJson	= ScmaJsonGenerator.getEditUserJson(
							profile_contact.getText().toString(), profile_email.getText().toString());
					UserManager userManager	= UserManager.getInstance();
					new EditProfileTask().execute(Constants.SERVER_URL + Constants.EditUserPath,
							profileDataJson,userManager.getUserId(appContext),
							appContext.getuserDetails().getPasscode());
	                return true;
	            }
	            return false;
	        }
	    });
		
		ScrollView layout = (ScrollView)findViewById(R.id.profile_layout);
		// Any touch on the scroll area hides the soft keyboard; returning false leaves the event
		// unconsumed, so scrolling still works.
		layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm	= (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return false;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@SuppressLint("NewApi") public Boolean validation(){
		// The empty check runs first so a blank field gets its own titled message instead of the
		// untitled invalid-format one.
		if(profile_email.getText().toString().equals("")){
			profileValidationdAlert("Enter e-mail", "E-mail cannot be empty.");
			return false;
		}
		// Patterns.EMAIL_ADDRESS must match the whole text, so a missing domain or stray
		// characters fail here and focus moves back to the e-mail field.
		if(!Patterns.EMAIL_ADDRESS.matcher(profile_email.getText().toString()).matches()){
			profile_email.requestFocus();
			profileValidationdAlert(null, "Please enter a valid e-mail ID.");
			return false;
		}
		return true;
	}
	
	public void profileValidationdAlert(String title, String msg){
		final AlertDialog alert	= new AlertDialog.Builder(this).create();
		alert.setCancelable(false);
		if(title!=null)
			alert.setTitle(title);
		alert.setMessage(msg);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing the alert reopens the keyboard on the e-mail field so the entry can be
				// corrected at once.
				InputMethodManager imm = (InputMethodManager) 
						getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(profile_email, InputMethodManager.SHOW_IMPLICIT);
				alert.dismiss();
			}
		});
		alert.show();
	}
	
	public void profileUpdatedAlert(){
		final AlertDialog alert			= new AlertDialog.Builder(this).create();
		alert.setMessage("Profile updated successfully.");
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The edited values are already kept; acknowledging closes the screen.
				alert.dismiss();
				finish();
			}
		});
		alert.show();
	}
	
	private class EditProfileTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * The dialog is bound to the activity when the task object is constructed, so a task has
		 * to be created while the screen exists; each caller here creates it on the UI thread.
		 */
		ProgressDialog progress			= new ProgressDialog(Profile.this);
		Boolean profileResponse;
		ShireCaresApp appContext		= (ShireCaresApp)getApplicationContext();
		@Override
		protected void onPreExecute() {
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setCancelable(false);
			progress.setMessage("Updating Profile...");
			Log.d("Error", "onPreExecute");
			progress.show(); 
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// When the app reports offline, no request is sent and false is returned, which
				// onPostExecute handles as a failure.
				if(appContext.isOffline())
					return false;
				// The server's status body is parsed into profileResponse before the HTTP status
				// is checked, so onPostExecute can read it once the call returns.
				HttpResponse response = HttpUtil.executeHttpPost(params[0], 
						params[1], params[2], params[3],Profile.this);

				/**
				 * Get resposne stream from the HttpResponse object.
				 */
				profileResponse		=	ScmaJsonParser.parseStatusResponse(
						HttpUtil.getResponseStream(response));

				/**
				 * Get HTTP response status code.
				 */
				int statusCode = 0;
				if (response != null) {
					statusCode = response.getStatusLine().getStatusCode();
				}

				/**
				 * Check for success response.
				 */
				if (statusCode == 200) {
					return true;
				}else{
					Log.d("Error", "Wrong Status Code "+statusCode);
					Log.d("success", ""+statusCode);
				}


			} catch (IOException e) {
				// Writing exception to log
				Log.d("Error", "Exception : "+e.toString());
			} 
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();

			// Both checks must pass: result is true only for HTTP 200, and profileResponse is the
			// parsed status flag. A 200 with a negative flag changes nothing and shows nothing.
			if(result){
				Log.d("Success", "Almost there buddy");
				if(profileResponse){
					
					User user	= appContext.getuserDetails();
					// The portal took the edited values, so they are kept before they are saved.
					user.setEmail(profile_email.getText().toString());
					user.setPhoneNo(profile_contact.getText().toString());
					UserManager userManager	= UserManager.getInstance();
					// Credentials are rebuilt from the updated User, so the stored e-mail is the
					// newly entered one while the user ID and passcode stay as before.
					userManager.setUserId(user.getUserId());
					userManager.setPasscode(user.getPasscode());
					userManager.setEmailId(user.getEmail());
					userManager.saveCredentials(appContext);
					
					ShireCaresDbManager dbManager	= 
							new ShireCaresDbManager(appContext);
					dbManager.updateUser(user);
					profileUpdatedAlert();
				}
			}else{
				if(appContext.isOffline)
				showOfflineAlert("Connectivity Error", 
						"We are experiencing connectivity issues. please try again later.");
				Log.d("Error", "False Reuslt");
			}
		}
	}
	
	public void showOfflineAlert(String title, String msg){
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setCancelable(false);
		// Retry reads the fields again and starts a fresh task, so any edits made since the
		// failure are what get sent.
		alert.setButton("Retry", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
				final ShireCaresApp appContext	= (ShireCaresApp)getApplicationContext();
				String profileDataJson	= ScmaJsonGenerator.getEditUserJson(
						profile_contact.getText().toString(), profile_email.getText().toString());
				UserManager userManager	= UserManager.getInstance();
				new EditProfileTask().execute(Constants.SERVER_URL + Constants.EditUserPath,
						profileDataJson,userManager.getUserId(appContext),
						appContext.getuserDetails().getPasscode());
			}
		});
		alert.setButton2("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
			}
		});
		alert.show();
	}
}
