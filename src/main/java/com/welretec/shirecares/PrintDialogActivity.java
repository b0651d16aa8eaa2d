/*
 * Opens the print dialog page in a WebView made in code and serves the launching intent to it
 * through a JavaScript bridge. The page pulls the MIME type, the "title" extra and the content of
 * the intent's data URI, read whole and base64-encoded. The screen stays open until the page posts
 * its close message.
 */
package com.welretec.shirecares;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands a document to the cloud print dialog page. The page asks, through the JavaScript object
 * AndroidPrintDialog, for the document's type, title and content (base64), and posts a close
 * message when it is done, which ends this screen.
 */
public class PrintDialogActivity extends Activity {

	private static final String PRINT_DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";
	private static final String JS_INTERFACE = "AndroidPrintDialog";
	private static final String CLOSE_POST_MESSAGE_NAME = "cp-dialog-on-close";

	/**
	 * Kept from onCreate so the bridge methods, which the page calls later, read the same intent.
	 */
	private Intent cloudPrintIntent;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView dialogWebView = new WebView(this);
		setContentView(dialogWebView);
		cloudPrintIntent = getIntent();

		// Script and bridge are set up before loadUrl so that AndroidPrintDialog exists when the
		// page's scripts run.
		dialogWebView.getSettings().setJavaScriptEnabled(true);
		dialogWebView.setWebViewClient(new WebViewClient());
		dialogWebView.addJavascriptInterface(new PrintDialogJavaScriptInterface(), JS_INTERFACE);
		dialogWebView.loadUrl(PRINT_DIALOG_URL);
	}

	final class PrintDialogJavaScriptInterface {

		@JavascriptInterface
		public String getType() {
			return cloudPrintIntent.getType();
		}

		@JavascriptInterface
		public String getTitle() {
			return cloudPrintIntent.getStringExtra("title");
		}

		@JavascriptInterface
		public String getContent() {
			try {
				InputStream is = getContentResolver().openInputStream(cloudPrintIntent.getData());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = is.read(buffer)) >= 0)
					baos.write(buffer, 0, n);
				is.close();
				// Base64.DEFAULT breaks lines every 76 characters; getEncoding tells the page to
				// decode the text as base64.
				return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			} catch (IOException e) {
				Log.e("PrintDialog", "Document not read", e);
			}
			// A read failure is logged and the page gets empty content.
			return "";
		}

		@JavascriptInterface
		public String getEncoding() {
			return "base64";
		}

		@JavascriptInterface
		public void onPostMessage(String message) {
			// Only a message beginning with the close name ends the screen; the bridge ignores all
			// other messages.
			if (message.startsWith(CLOSE_POST_MESSAGE_NAME))
				finish();
		}
	}
}
