/*
 * Shows the FAQ page in a WebView, from the downloaded copy under the app's local file path when
 * present and from the bundled assets otherwise. It routes the page's links: scma links and PDF
 * links open GetApplicationActivity, and http links open a browser. The page and the activity talk
 * both ways: the back key is forwarded into the page through messageToJavascript, and the page
 * answers through the android bridge's returnResult, which is posted to the main thread and
 * handled by handleResponse. Only an answer containing EXIT_APP closes the activity, so leaving
 * this screen with back depends on the page replying.
 */
package com.welretec.shirecares;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welretec.shirecares.utils.ConnectionDetector;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation") 
public class Faq extends Activity
{
	ShireCaresApp appContext;
	WebView webview;
	String url;
	/**
	 * Created together with the activity on the main thread, so work posted to it runs there
	 * rather than on the WebView's bridge thread.
	 */
	final Handler myHandler = new Handler();

	@SuppressLint("SetJavaScriptEnabled") @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);																										
	    
	    appContext = (ShireCaresApp) getApplicationContext();
	    
        TextView headerText = (TextView) findViewById(R.id.textView1);
        headerText.setText("FAQ");
		appContext.setTitleBarFont(headerText);
	    
	    ImageButton button = (ImageButton)findViewById(R.id.contactButton);
	    button.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View view) 
			{
				Intent contactUsIntent = new Intent(Faq.this, ContactUsActivity.class);
            	startActivity(contactUsIntent);
			}
		});
	     
	    button = (ImageButton)findViewById(R.id.infoButton);
	    button.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View view) 
			{
				Intent contactUsIntent = new Intent(Faq.this, TermsAndConditions.class);
				contactUsIntent.putExtra("TITLE", "Terms & Conditions");
            	startActivity(contactUsIntent);
			}
		});
	    
		webview = (WebView) findViewById(R.id.webview);
		webview.setBackgroundColor(Color.TRANSPARENT);
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAppCacheEnabled(false);
		webview.getSettings().setLightTouchEnabled(true);
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }
		webview.setFocusableInTouchMode(true);
		webview.setClickable(true);
		webview.setLongClickable(true);

		final JavaScriptInterface jsInterface = new JavaScriptInterface(appContext);
		// Pages reach jsInterface as window.android; returnResult is its only method exposed to
		// them.
		webview.addJavascriptInterface(jsInterface, "android");
		
		url = "file://" + appContext.getLocalFilePath() + Constants.FAQ_PATH;
		File file = new File(appContext.getLocalFilePath(), Constants.FAQ_PATH);
		if (!file.exists())
		{
			url = Constants.ASSETS_DIRECTORY_PATH + Constants.FAQ_PATH;
		}
		
		Log.d("FAQ", url + " EXISTS - " + file.exists());
		
		webview.clearView();
		webview.loadUrl(url);

		webview.setWebViewClient(new WebViewClient() 
		{

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				if (url.startsWith("scma"))
				{					
					Intent getApplicationIntent = new Intent(Faq.this, GetApplicationActivity.class);
	            	getApplicationIntent.setAction("android.intent.action.ACTION_MODE_VIEW_PDF");
	            	startActivity(getApplicationIntent);
					return true;
				}
				else if (url.contains(".pdf"))
				{		
					Log.d("PDF LINK", url);
					ConnectionDetector connectionDetector = new ConnectionDetector(appContext);
					// PDF links need a network connection; when offline, an alert is shown and the
					// link is consumed without navigating.
					if (!connectionDetector.checkDeviceConnectivity())
					{
						showOfflineAlert(Constants.CONNECTIVITY_ERROR_TITLE, Constants.CONNECTIVITY_ERROR_MESSAGE);
						return true;
					}
					Intent getApplicationIntent = new Intent(Faq.this, GetApplicationActivity.class);
					getApplicationIntent.putExtra("PDF_URL", url);
					// The title is cut from the link after its scma-title marker; see getPdfTitle.
					getApplicationIntent.putExtra("PDF_TITLE", getPdfTitle(url));
					startActivity(getApplicationIntent);
					
					return true;
				}
				else if (url.startsWith("http://")) 
        	    {
        	        // open web links as usual
        	        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	        startActivity(browserIntent);
        	        return true;
        	    }
				return false;
			}
		});
		
		webview.setOnKeyListener( new View.OnKeyListener()
        { 
            @SuppressWarnings("deprecation")
			@Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) 
            {
            	 Log.d("Back", "Back Pressed Faq");
            	 // Only the key-down of the back key is consumed; the matching key-up returns
            	 // false. Because true is returned, the activity's own back handling does not run.
            	 if( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) )
            	 {
            		 // let the page handle the back key
            		 String json = "{\"BACK_PRESSED\": \"YES\"}";
     				 Log.d("JS_DATA", "ToJsData:" + json);
     				 webview.loadUrl("javascript:messageToJavascript(" + json + ");");
         			
                     return true;
            	 }
                 return false;
            }
        });     
	}
    
    /**
     * Example: for a link ending in doc.pdf?scma-title=My%20Form, pos points at the marker.
     * Skipping its 10 characters plus the following separator leaves My%20Form, and the %20
     * replacement gives My Form. Other escapes stay encoded, and a null url gives an empty title.
     */
    public String getPdfTitle(String url)
    {
    	String title = "";
    	if (url != null)
    	{
    		String tempStr = "scma-title";
    		int pos= url.indexOf(tempStr);
    		title=url.substring(pos + tempStr.length() + 1);
    		
    		title = title.replace("%20", " ");
    	}
    	Log.d("Title", title);
    	return title;
    }

	public void showOfflineAlert(String offlineTitle, String offlineMessage)
	{
	    final AlertDialog alert = new AlertDialog.Builder(this).create();
		
	    alert.setTitle(offlineTitle);
        alert.setMessage(offlineMessage);
	    // The alert is not cancelable, so only the OK button closes it.
	    alert.setCancelable(false);
        alert.setButton(Constants.OK, new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int id) 
	        {
	        	alert.dismiss();
	        }
	    });
	    alert.show();
	}
	
	public void handleResponse(String json)
    {
		ObjectMapper mapper = new ObjectMapper();
		Log.d("JS_RECEIVED", json);

	    try {
	    	JsonNode jsonNode;
	    	jsonNode = mapper.readValue(json, JsonNode.class);
	    	mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	    	// Only the presence of EXIT_APP is checked and its value is ignored; any other message
	    	// leaves the activity open.
	    	JsonNode statusNode = jsonNode.get("EXIT_APP");

	    	if (statusNode != null)
			{
				Log.d("JS_RECEIVED", json);
				appContext.setBackPressed(true);

				finish();
				return;
			}
	    } 
	    catch (IOException e) 
	    {
	        e.printStackTrace();
	    }   	
	    
	    
        return;
    }
	
	public class JavaScriptInterface
	{
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    JavaScriptInterface(Context c) {
	        mContext = c;
	    }

	    @JavascriptInterface
	    public void returnResult(final String command)
	    {
	    	// JavascriptInterface methods are called on a WebView thread rather than the main
	    	// thread, so the call is posted to myHandler before it touches the activity.
	    	myHandler.post(new Runnable() {
                   public void run() {
                	   handleResponse(command);
                   }
               });
	    }
	}
}
