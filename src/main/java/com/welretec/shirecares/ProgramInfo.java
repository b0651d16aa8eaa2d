package com.welretec.shirecares;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welretec.shirecares.utils.ConnectionDetector;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProgramInfo extends Fragment {

	WebView webview;
	String url, telURL;
	final Handler myHandler = new Handler();
	TextView header;
	ShireCaresApp appContext;

	
	public ProgramInfo() {
		// Empty constructor required for fragment subclasses
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" }) 
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Because this replaces the host activity's content view, the views below are looked up
		// through getActivity() rather than a fragment view.
		getActivity().setContentView(R.layout.web_view);
		appContext	= (ShireCaresApp)getActivity().getApplicationContext();
		appContext.setPreviousTab(0);
		LinearLayout topBar	= (LinearLayout)getActivity().findViewById(R.id.top_bar);
		topBar.setVisibility(View.GONE);
		webview 		= (WebView)getActivity().findViewById(R.id.webview);
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setLightTouchEnabled(true);
		webview.setFocusableInTouchMode(true);
		/*
		 * set the layer type 
		 */
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB)
		{
			// setLayerType exists only from API 11, hence the version guard; on those versions the
			// WebView is drawn in software.
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		/*
		 * set the webview clickable and longClickable
		 */
		webview.setClickable(true);
		webview.setLongClickable(true);      
		webview.getSettings().setAppCacheEnabled(false);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setBuiltInZoomControls(true);

		JavaScriptInterface jsi=new JavaScriptInterface(appContext);
		// Page script reaches jsi as window.android; only returnResult is annotated, so on API 17
		// and later it is the one method script can call.
		webview.addJavascriptInterface(jsi, "android");

		url = "file://"+appContext.getLocalFilePath()+"program_info/index.html";
		File file = new File(appContext.getLocalFilePath(), "program_info/index.html");

		// If there is no downloaded copy, the page is loaded from the asset bundled in the APK.
		if(!file.exists())
			url = "file:///android_asset/program_info/index.html";

		Log.d("PROGRAM_INFO", url+" EXISTS - "+file.exists());
		webview.clearView();
		webview.loadUrl(url);

		webview.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Log.i("Clicked link URL", url);
				if (url.startsWith("tel://")) {

					Intent callIntent	= new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse(url));
					PackageManager packageManager = getActivity().getPackageManager();
					List<android.content.pm.ResolveInfo> list = 
							packageManager.queryIntentActivities(callIntent,
									PackageManager.MATCH_DEFAULT_ONLY);			    
					// An empty list means no activity can handle ACTION_CALL, so the contact
					// screen is shown instead of dialing.
					if (list.size() > 0) {
			    	   if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
			    			   == PackageManager.PERMISSION_GRANTED){
			    		    makePhoneCall(url);
			    	   }
			    	   else{
			    		   // The URL is kept because the permission answer arrives later in
			    		   // onRequestPermissionsResult, which dials it if the permission is
			    		   // granted.
			    		   telURL	= url;
			    		   requestPhoneCallPermission();
			    	   }
					}else{
						Intent iCall = new Intent(getActivity(), ContactUsActivity.class);
						startActivity(iCall);
					}

					return true;
				}
				else if(url.equals("scma://Application.pdf")){
					Intent applicationIntent	= new Intent(getActivity(), GetApplicationActivity.class);
					startActivity(applicationIntent);
					return true;
				}
				/**
				 * Check whether the url clicked is an PDF file or not.
				 */
				else if(url.contains(".pdf")){
					Log.d("PDF LINK", url);
					// Without connectivity, the dialog is shown and returning true still stops the
					// WebView from loading the link.
					if(!new ConnectionDetector(appContext).checkDeviceConnectivity()){
						showOfflineAlert("Connectivity Error", 
								"We are experiencing connectivity issues. please try again later.");
						return true;
					}else{
						Intent documentsIntent	= new Intent(getActivity(), GetApplicationActivity.class);
						documentsIntent.putExtra("PDF_URL", url);
						documentsIntent.putExtra("PDF_TITLE", getPdfTitle(url));
						startActivity(documentsIntent);
					}
					return true;
				}
				else if(url.startsWith("http://") || url.startsWith("https://")) {
					Intent browserIntent	= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
					return true;
				}
				// Returning false lets the WebView load any other URL itself.
				return false;
			}
		});

	}
	
	@SuppressLint("MissingPermission") private void makePhoneCall(String telURL){
		Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(telURL));
	    startActivity(i);
	}
	
	@TargetApi(Build.VERSION_CODES.M) private void requestPhoneCallPermission(){
		 // The request code must match the check in onRequestPermissionsResult.
		 requestPermissions(
				 new String[]{Manifest.permission.CALL_PHONE}, Constants.CALL_PERMISSIONS);
	}

	public String getPdfTitle(String url){
		String title	= "";
		if(url != null){
			// The title starts one character past the end of the "scma-title" marker, skipping its
			// separator. For "...?scma-title=Form%20A" this yields "Form A"; %20 is the only
			// escape undone.
			int titleInit		= url.indexOf("scma-title")
					+ "scma-title".length()+1;
			title	= url.substring(titleInit);
			title	= title.replace("%20", " ");
		}
		Log.d("Title", title);
		return title;	
	}

	public void showOfflineAlert(String title, String msg){
		final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setCancelable(false);
		alert.setButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
			}
		});
		alert.show();
	}
	public class JavaScriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/** Pass a message from the web page to handleResponse on the UI thread */
		@JavascriptInterface
		public void returnResult(final String jsMessage) {
			// Bridge methods run on a WebView background thread, so the message is posted to
			// myHandler, created with the fragment, to run handleResponse on the thread that
			// constructed the fragment.
			myHandler.post(new Runnable() {
				public void run() {
					handleResponse(jsMessage);
				}
			});
		}

	}

	public void handleResponse(String response){
		ObjectMapper mapper	= new ObjectMapper();
		Log.d("JS_RECEIVED", response);
		try {
			JsonNode jsonNode	= mapper.readValue(response, JsonNode.class);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			// A JSON object holding an EXIT_APP key, whatever its value, closes the host activity.
			// Other messages are only logged, and unparseable text only prints a stack trace.
			if(jsonNode.get("EXIT_APP") != null){
				Log.d("JS_RECEIVED", response);
				getActivity().finish();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults){
		if (requestCode == Constants.CALL_PERMISSIONS) {
			// Only the first grant result is checked because just one permission is requested.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				if (telURL != null)
					makePhoneCall(telURL);
				else return;
			}
			else {
				Toast.makeText(appContext, "Please allow call permissions to make phone call.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
