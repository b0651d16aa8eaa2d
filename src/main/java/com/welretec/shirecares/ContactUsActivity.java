/*
 * Shows the Contact Us page in a WebView and hands its links to other apps: http links go to a
 * browser, mailto links to a mail composer and tel links to a direct call. The page comes from the
 * downloaded copy under the app's local file path when that file exists, and from the bundled
 * assets otherwise. A tel link tapped without CALL_PHONE permission is remembered in telURL while
 * the runtime permission is requested, and onRequestPermissionsResult dials it once the grant
 * arrives.
 */
package com.welretec.shirecares;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ContactUsActivity extends Activity {

    ShireCaresApp appContext;
    /**
     * Holds the last tel link waiting for permission; it stays null until one is tapped without
     * the permission.
     */
    String telURL;
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view);
        appContext = (ShireCaresApp) getApplicationContext();

        // The layout has two top bars; the one without an icon is the one shown here.
        LinearLayout topLayout = (LinearLayout)findViewById(R.id.top_bar);
        topLayout.setVisibility(View.GONE);
        topLayout = (LinearLayout)findViewById(R.id.top_bar_without_icon);
        topLayout.setVisibility(View.VISIBLE);

        TextView headerText = (TextView) findViewById(R.id.top_header);
        headerText.setText("Contact Us");
        appContext.setTitleBarFont(headerText);

        WebView webview = (WebView) findViewById(R.id.webview);
        webview.setBackgroundColor(Color.TRANSPARENT);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAppCacheEnabled(false);
        webview.getSettings().setLightTouchEnabled(true);
        // setLayerType exists only from Honeycomb, hence the version check before software
        // rendering is chosen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webview.setFocusableInTouchMode(true);
        webview.setClickable(true);
        webview.setLongClickable(true);


        String url = "file://" + appContext.getLocalFilePath() + Constants.CONTACT_US_PATH;
        File file = new File(appContext.getLocalFilePath(), Constants.CONTACT_US_PATH);
        Log.d("MY FILE", "EXISTS - " + file.exists());

        if (!file.exists())
        {
            url = Constants.ASSETS_DIRECTORY_PATH + Constants.CONTACT_US_PATH;
        }

        webview.loadUrl(url);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("http://")) {
                    // open web links as usual
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);

                    return true;
                }
                else if (url.startsWith("tel:")){
                    if (ContextCompat.checkSelfPermission(ContactUsActivity.this,
                            Manifest.permission.CALL_PHONE)== PackageManager.PERMISSION_GRANTED)
                    {
                        makePhoneCall(url);
                    }
                    else
                    {
                        telURL = url;
                        requestPhoneCallPermission();
                    }

                    return true;
                }
                else if (url.startsWith("mailto:")){
                    // open mail app on device
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, mt.getTo().split(","));
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    if (mt.getCc() != null)
                    {
                        i.putExtra(Intent.EXTRA_CC, mt.getCc().split(","));
                    }
                    startActivity(i);
                    return true;
                }
                return false;
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void makePhoneCall(String url){
        // ACTION_CALL dials without asking the user, so this is reached only after the permission
        // check passes or a grant arrives.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void requestPhoneCallPermission(){
        // runtime permission requests only exist from API 23 (Marshmallow)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            // Below Marshmallow nothing is requested, so onRequestPermissionsResult is not called
            // for the remembered telURL.
            return;
        }
        requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                Constants.CALL_PERMISSIONS);
    }

    @Override
    public void onPause(){
        // Set on every pause, including when a browser, mail app or dialler started from this page
        // comes to the front.
        appContext.setBackPressed(true);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode){
            case Constants.CALL_PERMISSIONS:
                // result received is an array of granted permissions.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    // Guards against a result that arrives with no remembered tel link.
                    if (telURL == null){
                        return;
                    }
                    makePhoneCall(telURL);
                }
                else{
                    Toast.makeText(appContext,
                            "Please allow call permissions to make phone call.",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
