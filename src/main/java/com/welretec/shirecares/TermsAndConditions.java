package com.welretec.shirecares;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class TermsAndConditions extends Activity {
ShireCaresApp appContext;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    setContentView(R.layout.web_view);
    appContext = (ShireCaresApp)this.getApplicationContext();
    setupViews();
}

@Override
public void onPause() {
    // Sets the application's back-pressed flag on every pause; TabHome clears it when it resumes.
    appContext.setBackPressed(true);
    super.onPause();
}
 @SuppressLint("SetJavaScriptEnabled")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
private void setupViews() {
    LinearLayout toplayout = (LinearLayout)findViewById(R.id.top_bar);
    toplayout.setVisibility(View.GONE);
    toplayout = (LinearLayout)findViewById(R.id.top_bar_without_icon);
    toplayout.setVisibility(View.VISIBLE);
	TextView tv = (TextView) findViewById(R.id.top_header);
	tv.setText("Terms & Conditions");
    appContext.setTitleBarFont(tv);
	WebView browser = (WebView) findViewById(R.id.webview);
	browser.setBackgroundColor(Color.TRANSPARENT);
	browser.getSettings().setJavaScriptEnabled(true);
	browser.getSettings().setLightTouchEnabled(true);
	browser.setClickable(true);
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    // render the web view in software
        browser.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	browser.setLongClickable(true);
	browser.setFocusableInTouchMode(true);
    // This starting value is always replaced by the existence check below.
    String htmlUrl = "file://"+appContext.getLocalFilePath()+"terms_and_condition/index.html";
    
    File f = new File(appContext.getLocalFilePath(),"terms_and_condition/index.html");
    Log.d("TERMS_AND_CONDITIONS","EXISTS - "+f.exists());
    if(f.exists())
    	htmlUrl = "file://"+appContext.getLocalFilePath()+"terms_and_condition/index.html";
    else
    	htmlUrl = "file:///android_asset/"+"terms_and_condition/index.html";
    
	// TabHome's menu sends the TITLE extra, so only that path gets ?internal appended to the page
	// URL.
	if(getIntent().getStringExtra("TITLE") != null)
		htmlUrl += "?internal";
	Log.d("Terms URL", "Terms URL = "+htmlUrl);
	browser.loadUrl(htmlUrl);
	// The client is set after loadUrl, and the page's later link navigations go through it.
	browser.setWebViewClient(new WebViewClient(){
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url){
			if(url.startsWith("http://") || url.startsWith("https://")){
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				TermsAndConditions.this.startActivity(intent);
				return true;
			}else{
				if(url.equals("scma://agreed")){
					UserManager uCred = UserManager.getInstance();
					uCred.setTermsAgreed(true);
					uCred.saveOtherCredentials(TermsAndConditions.this);
					Intent intent = new Intent(TermsAndConditions.this,TabHome.class);
					startActivity(intent);
                    // Finishing here keeps Back in TabHome from returning to the terms screen.
                    finish();
					return true;
				}

				AlertDialog myInvalidPromptDialog = new AlertDialog.Builder(TermsAndConditions.this).create();
				myInvalidPromptDialog.setTitle("");
				myInvalidPromptDialog.setMessage("You cannot use this Mobile Application if you do not agree to the Terms & Conditions.");
				myInvalidPromptDialog.setCancelable(false);
				myInvalidPromptDialog.setButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface orgDialog, int arg1) {
						orgDialog.dismiss();
					}
				});
				myInvalidPromptDialog.show();
				return true;
			}
	    }
		

	});

}

}
