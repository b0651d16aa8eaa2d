/*
 * Shows an unsubscribe page and, on confirmation, posts the device token to the unsubscribe
 * endpoint on a background task. Success needs both an HTTP 200 reply and a true status in the
 * body. After that, the local user and tracker records are deleted, credentials are reset, and a
 * confirmation alert closes the activity with RESULT_OK. Any failure, including being offline,
 * shows an alert whose Retry button sends the request again, rebuilt from the current application
 * state.
 */
package com.welretec.shirecares;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.welretec.shirecares.db.ShireCaresDbManager;
import com.welretec.shirecares.json.ScmaJsonGenerator;
import com.welretec.shirecares.json.ScmaJsonParser;
import com.welretec.shirecares.type.User;
import com.welretec.shirecares.utils.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;

public class Unsubscribe extends Activity {

	ShireCaresApp appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_unsubscribe);
		appContext = (ShireCaresApp) this.getApplicationContext();
		
		TextView header = (TextView) findViewById(R.id.unsubscribe_header);
		appContext.setTitleBarFont(header);
		
		initWebView();
		
		setButtonListeners();
	}
	
	@SuppressLint("NewApi")
	private void initWebView() {
		// The page body is an HTML string resource loaded directly, with JavaScript enabled.
		WebView webView= (WebView) findViewById(R.id.unsubscribe_content);
		webView.loadData(getString(R.string.unsubscribe_content), "text/html","utf-8");
		// Transparent background, rendered in software
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.setFocusableInTouchMode(true);
		// setLayerType exists only from Honeycomb on, hence the version check; on older devices
		// the view keeps its default rendering.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null); 
		}
		webView.setClickable(true);
		webView.setLongClickable(true);
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	}
	
	private void setButtonListeners() {
		Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Unsubscribe.this.finish();
			}
		});
		
		Button unsubscribeBtn = (Button) findViewById(R.id.unsubscribe_btn);
		// The task gets four parameters in this order: endpoint URL, JSON holding the device
		// token, the user id, and the stored passcode. doInBackground passes all four on to the
		// POST.
		unsubscribeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserManager manager = UserManager.getInstance();
				Log.d("UNSUBSCRIBE_ACTIVITY", "Device token : "+appContext.getDeviceToken());
				String requestData = ScmaJsonGenerator.createUnsubscribeJson(appContext.getDeviceToken());
    			
				new unsubscribeTask().execute(Constants.SERVER_URL + Constants.WS_UNSUBSCRIBE,
						requestData, manager.getUserId(appContext), appContext.getuserDetails().getPasscode());
			}
		});
		
	}
	
	/**
	 * Called only after a confirmed unsubscribe. Removes the user and tracker data from the local
	 * database, resets stored credentials, marks the user unsubscribed, then shows the success
	 * alert.
	 */
	public void unsubscribeUser() {
		Log.d("DEBUG", "unsubscribing User");
		User user = appContext.getuserDetails();
		Log.d("Unsubscribe", user.getUserId());
		ShireCaresDbManager manager = new ShireCaresDbManager(appContext);
		manager.deleteUser(user);
		manager.deleteTracker();
		UserManager.getInstance().resetCredentials(appContext);
		
		user.subscribe(false); 
		this.unsubscriptionSuccessfullAlert();
	}
	
	public void showOfflineAlert(String title, String message) {

		// Create instance of alert dialog and set its properties(message,title)
		final AlertDialog alert = new AlertDialog.Builder(this)
				.create();
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setCancelable(false);
		// Retry rebuilds every request parameter instead of reusing the old ones, so the current
		// token and passcode are sent.
		alert.setButton("Retry",
				new DialogInterface.OnClickListener() {

					// Clicking on retry sends the unsubscribe request again
					public void onClick(DialogInterface dialog, int which) {
						// Dismiss the dialog
						alert.dismiss();
						ShireCaresApp appContext = (ShireCaresApp) (getApplicationContext());
						UserManager manager = UserManager.getInstance();
						new unsubscribeTask().execute(Constants.SERVER_URL + Constants.WS_UNSUBSCRIBE,
								ScmaJsonGenerator.createUnsubscribeJson(appContext.getDeviceToken()), manager.getUserId(appContext), appContext.getuserDetails().getPasscode());
					}

				});
		alert.setButton2("OK",
				new DialogInterface.OnClickListener() {

					// Clicking on ok executes onclick event
					public void onClick(DialogInterface dialog, int which) {
						// Dismiss the dialog
						alert.dismiss();

					}

				});
		alert.show();
	}

	public void unsubscriptionSuccessfullAlert() {
		// Create instance of alert dialog and set its properties(message,title)
		final AlertDialog alert = new AlertDialog.Builder(this)
				.create();
		alert.setMessage("You have successfully unsubscribed this device from Shire Cares status updates.");
		alert.setButton("OK",
				new DialogInterface.OnClickListener() {

					// Clicking on ok executes onclick event
					public void onClick(DialogInterface dialog, int which) {
						// Dismiss the dialog
						alert.dismiss();
						// RESULT_OK tells the caller that the unsubscribe went through.
						Unsubscribe.this.setResult(RESULT_OK);
						Unsubscribe.this.finish();

					}

				});
		alert.show();
	}
	
	private class unsubscribeTask extends AsyncTask<String, Void, Boolean>{
		ShireCaresApp appContext;
		ProgressDialog progress;
		/**
		 * Boxed so it can stay null. onPostExecute reads it only when result is true, and true is
		 * only returned after this field is assigned.
		 */
		Boolean unsubscribeResponse;
		
		unsubscribeTask(){
			progress = new ProgressDialog(Unsubscribe.this);
			appContext = (ShireCaresApp) Unsubscribe.this
					.getApplicationContext();
		}
		
		@Override
		protected void onPreExecute() {
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the user waits for the reply before the alert or the success
			// flow.
			progress.setCancelable(false);
			progress.setMessage("Please wait...");
			progress.show();
		}

		@Override
		protected Boolean doInBackground(String... url) {
			HttpResponse postResponse;
			try {
				// Offline means no request is sent and the task reports failure.
				if (appContext.isOffline()) {
					return false;
				}

				postResponse = HttpUtil.executeHttpPost(url[0], url[1], url[2],
						url[3],Unsubscribe.this);
				InputStream content = HttpUtil.getResponseStream(postResponse);
				// Parsed before the status check; the HTTP status alone decides the returned
				// value.
				unsubscribeResponse = ScmaJsonParser.parseStatusResponse(content);
				int statusCode = (postResponse != null ? postResponse.getStatusLine()
						.getStatusCode() : 0);
				Log.d("Debug", "Status Code " + statusCode);
				if (statusCode == HttpURLConnection.HTTP_OK) {
					return true;
				}
			} catch (IOException e) {
				Log.d("Error", "Exception : " + e.toString());
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			// The && short-circuits, so unsubscribeResponse is unboxed only when result is true.
			// Being offline, a non-200 reply, an IO error or a false body status all end in the
			// retry alert.
			if (result && unsubscribeResponse) {
				Unsubscribe.this.unsubscribeUser();
			} else {
				Unsubscribe.this.showOfflineAlert("Connectivity Error",
						"We are experiencing connectivity issues. please try again later.");
			}
		}
	}
}
