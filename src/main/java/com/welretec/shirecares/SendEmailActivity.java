/*
 * Collects an e-mail address, validates it and posts a JSON e-mail request to the server on a
 * background task; the field is prefilled from the user details held by the application object.
 * When started with a "URL" extra, the request carries that link and the body text names the
 * "PDF_TITLE" extra. sendEmail is called from the send button, the keyboard Done action and the
 * offline Retry button. SendEmailTask reports back through one of three dialogs, and only the
 * success dialog closes the activity.
 */
package com.welretec.shirecares;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welretec.shirecares.json.ScmaJsonGenerator;
import com.welretec.shirecares.type.User;
import com.welretec.shirecares.utils.HttpUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.http.HttpResponse;

public class SendEmailActivity extends Activity {
	EditText emailField;
	ShireCaresApp appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_activity);
		appContext=(ShireCaresApp)getApplicationContext();
		emailField = (EditText)findViewById(R.id.email_feild);
		User details=appContext.getuserDetails();
		emailField.setText(details.getEmail());
		TextView text=(TextView) findViewById(R.id.email_header);
		TextView bodyText=(TextView) findViewById(R.id.email_info);
		Log.d("Mail Activity", "T0 - " + getIntent().getStringExtra("PDF_TITLE"));
		// Without a "URL" extra the layout's default body text stays.
		if(getIntent().getStringExtra("URL")!=null){
			bodyText.setText("We will send the '" + getIntent().getStringExtra("PDF_TITLE") + " Prescribing Information' to this address.");

		}
		Button sendEmailButton = (Button)findViewById(R.id.sendEmailButton);
		appContext.setHeaderFont(text);
		appContext.setHeaderFont(sendEmailButton);
		appContext.setDefaultFont(bodyText);
		
		
		sendEmailButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sendEmail();				
			}
		});
		
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_DONE) {
					sendEmail();
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});
		
		ScrollView view = (ScrollView) findViewById(R.id.email_scroll);
	    view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Returning false leaves the touch unconsumed, so the scroll view still scrolls
				// after the keyboard is hidden.
				return false;
			}
		});

	}
	
	//Method to send emails based on user details on Button 'Send Email' Click
	public void sendEmail(){
		String recipientAddress = emailField.getText().toString();
		InternetAddress emailAddr;
		String serviceRequestJSON = null;
		try {
			// The regex check runs first and InternetAddress parsing is a second check; an
			// AddressException from it shows the same alert as a regex failure.
			if (isEmailValid(recipientAddress)){

				emailAddr = new InternetAddress(recipientAddress);
				emailAddr.getAddress();
				String preferedLanguageCode=UserManager.getInstance().getLanguage(appContext);
				if(preferedLanguageCode==null)
					preferedLanguageCode="en";
				// Any extras bundle, even one without "URL", takes this branch; getStringExtra
				// then yields null, the same value the else branch passes.
				if(getIntent().getExtras()!=null){
					serviceRequestJSON = ScmaJsonGenerator.getSendApplicationEmailJson(recipientAddress, getIntent().getStringExtra("URL"),"Patient",preferedLanguageCode);
				}else{
					serviceRequestJSON = ScmaJsonGenerator.getSendApplicationEmailJson(recipientAddress, null, "Patient", preferedLanguageCode);
				}
				// A new task is created for each send, since an AsyncTask instance can be executed
				// only once; params[0] is the endpoint URL and params[1] the JSON body.
				SendEmailTask sendEmailTask = new SendEmailTask();
				sendEmailTask.execute(Constants.SERVER_URL + Constants.sendEmailPath, serviceRequestJSON);				
			}else{
				validationAlert("Please enter a valid e-mail ID.");
			}
		} catch (AddressException e) {
			validationAlert("Please enter a valid e-mail ID.");
		}

	}
	
	// Checks whether the entered e-mail id is valid
	public static boolean isEmailValid(String email) {
		Pattern emailPattern = Pattern.compile(
				"^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", 
				Pattern.CASE_INSENSITIVE);
		Matcher emailMatcher = emailPattern.matcher(email);
		return emailMatcher.matches();
	}
	
	// Displays alert on Validation Error
	public void validationAlert(String message) {
		// The dialog is not cancelable, so only OK closes it; OK also asks for the soft keyboard
		// on the e-mail field so the address can be corrected.
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setCancelable(false);
		alert.setMessage(message);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
				alert.dismiss();
			}
		});
		alert.show();
	}
	
	//Method to display custom alert box on no Network
	public void showOfflineAlert (String title,String message){

		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setMessage(message);
		alert.setCancelable(false);
		alert.setTitle(title);
		// Retry calls sendEmail again, which rereads the field and starts a new task.
		alert.setButton("Retry", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
				sendEmail();
			}
		});
		alert.setButton2("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
			}
		});

		alert.show();

	}
	
	

	//Async Task class to perform network operation in background
	private class SendEmailTask extends AsyncTask<String, Boolean, Boolean>{
		/**
		 * Built when the task is constructed on the UI thread in sendEmail, before onPreExecute
		 * shows it.
		 */
		ProgressDialog progress = new ProgressDialog(SendEmailActivity.this);
		@Override
		protected void onPreExecute(){
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setCancelable(false);
			progress.setMessage("Please wait...");
			progress.show();
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try{
				// isOffline() also stores its result in the application's isOffline field, which
				// onPostExecute reads later to choose the alert.
				if(appContext.isOffline()){
					return false;
				}
				HttpResponse res = HttpUtil.executeHttpPost(params[0], params[1], "", "",SendEmailActivity.this);
				// A null response keeps status 0 and falls through to the logged wrong-status
				// path.
				int statusCode = 0;
				if(res != null)
					statusCode = res.getStatusLine().getStatusCode();
				if(statusCode == 200){
					return true;
				}else if(statusCode == 401){
					return false;
				}else{
					Log.d("Error", "Wrong Status Code " + statusCode);
				}
			}catch(IOException e){
				Log.d("Error", "Exception : " + e.toString());
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			if(result == true)
				showEmailTaskCompletedAlert("E-mail sent successfully.");
			else{
				// Reads the field set during doInBackground rather than checking the network
				// again; offline gets the dialog with Retry.
				if(appContext.isOffline)
					showOfflineAlert("Connectivity Error", "We are experiencing connectivity issues. please try again later.");
				else
					validationAlert("Could not send the e-mail. Please try again.");
			}
		}
	}

	//Method to display custom alert box when e-mail sent successfully alert
	private void showEmailTaskCompletedAlert(String message){
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.setMessage(message);
		// OK closes the dialog and finishes the activity, returning to the previous screen.
		dialog.setButton("OK", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
				finish();
			}
		});
		dialog.show();
	} 
}
