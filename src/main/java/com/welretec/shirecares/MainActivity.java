/*
 * Splash screen that checks this app version with the server and then opens the next screen. On
 * creation it registers a notification channel and builds a validation JSON body; on first run it
 * also unpacks bundled content and sends a fixed initial date instead of the last sync date.
 * validateTask posts that body in the background. On a 200 reply it reads a compatibility code,
 * resets terms agreement when new terms are announced, and starts DownloadFileAsync to fetch and
 * unzip content archives. Its result then shows an upgrade or connectivity dialog, or calls
 * switchToHome, which opens the terms screen or the home tabs after a short delay.
 */
package com.welretec.shirecares;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import com.welretec.shirecares.json.ScmaJsonGenerator;
import com.welretec.shirecares.json.ScmaJsonParser;
import com.welretec.shirecares.type.filePaths;
import com.welretec.shirecares.utils.DecompressFile;
import com.welretec.shirecares.utils.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;

public class MainActivity extends Activity {
	
	private ShireCaresApp appContext;
	/**
	 * Delay in milliseconds between choosing the next screen and launching it, so the splash
	 * layout stays visible at least that long.
	 */
	public static final int FADE_DISPLAY_TIME = 1000;
	public AsyncTask<Object, Void, Boolean> validateTask;
	private String LOG_TAG = "MAIN_ACTIVITY";
	
	@SuppressLint("NewApi")
   @Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast needs the application object to be a ShireCaresApp; the later steps read their
		// settings and paths through this reference.
		appContext = (ShireCaresApp)getApplicationContext();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);
      
      // This WebView method exists only from API 19 (KITKAT), so older devices skip the call;
      // page content is open to inspection only in a debuggable build.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
         WebView.setWebContentsDebuggingEnabled(true);
      }
		
		// Registered before the request starts, so the channel exists on API 26+ whatever path the
		// activity then takes.
		createNotificationChannel(appContext);
		
		sendValidateReq();
	}
	
	@Override
	public void onResume () {
		ShireCaresApp appContext = (ShireCaresApp)getApplicationContext();
		// Any passcode held in the user details is cleared each time this screen comes to the
		// foreground.
		appContext.getuserDetails().setPasscode(null);
		super.onResume();
	}
	
	@Override
	public void onPause () {
		super.onPause();
		cancelPendingTask();
	}
	
	/**
	 * Cancel any pending asynchronous validation request.
	 */
	private void cancelPendingTask() {
		if(validateTask != null) {
			validateTask.cancel(true);
		}
	}
	
	/**
	 * A stored agreement of false routes to TermsAndConditions. validateTask resets that flag when
	 * the server announces new terms, which sends the user through the terms screen again.
	 */
	private void switchToHome () {
		UserManager userMgr = UserManager.getInstance();
		boolean isTermsAndConditionsAgreed = userMgr.getTermsAgreed(appContext);
		Log.d(LOG_TAG, ""+isTermsAndConditionsAgreed);
		if (!isTermsAndConditionsAgreed) {
			fadeAnimate(TermsAndConditions.class);
		} else {
			fadeAnimate(TabHome.class);
		}
	}
	
	/**
	 * The Handler is created on the UI thread, so run() executes there after FADE_DISPLAY_TIME.
	 * CLEAR_TASK with NEW_TASK empties the back stack, and finish() removes the splash, so Back
	 * cannot return to it.
	 */
	private void fadeAnimate (final Class<?> klass) {
		new Handler().postDelayed(new Runnable() {
			@Override
				public void run () {

				Intent mainIntent = new Intent(MainActivity.this, klass);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainIntent);
				overridePendingTransition(R.animator.activityfadein, R.animator.activityfadeout);
				MainActivity.this.finish(); 
			}
		}, FADE_DISPLAY_TIME);
	}
	
	/**
	 * A null or empty synced date marks a first run: the bundled archives are unpacked and
	 * Constants.INITIAL_BUNDLED_DATE is sent, so the server compares against the bundled content
	 * rather than a previous sync.
	 */
	private void sendValidateReq () {
		String validateJson = null;
		UserManager userMgr = UserManager.getInstance();
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String lastSyncedDate = userMgr.getSyncedDate(appContext);
		if (lastSyncedDate == null || lastSyncedDate.length() == 0) {
			Log.d(LOG_TAG, "Device token : " + appContext.getDeviceToken());
			copyTermsAndConditionFromAssests();
			validateJson = ScmaJsonGenerator.createValidateJson(pinfo.versionName,"Android OS",Build.MODEL,Build.VERSION.SDK,Constants.INITIAL_BUNDLED_DATE,appContext.getDeviceToken());
		} else {
			validateJson = ScmaJsonGenerator.createValidateJson(pinfo.versionName,"Android OS",Build.MODEL,Build.VERSION.SDK,userMgr.getSyncedDate(appContext),appContext.getDeviceToken());
		}
		// The URL and JSON body reach doInBackground as args[0] and args[1].
		new validateTask().execute(new String[] {Constants.SERVER_URL + Constants.WS_PATH_VALIDATE, validateJson});
	}
	
	/**
	 * Unpacks four archives from the assets into the local file path in a fixed order. An
	 * IOException on one skips the archives after it.
	 */
	public 	void copyTermsAndConditionFromAssests(){
	    DecompressFile dfile = new DecompressFile();
				try {
					// unzip the bundled content files from the asset folder
					dfile.unzip(new ZipInputStream(getAssets().open("terms_and_condition.zip")),appContext.getLocalFilePath());
					dfile.unzip(new ZipInputStream(getAssets().open("program_info.zip")),appContext.getLocalFilePath());
					dfile.unzip(new ZipInputStream(getAssets().open("contact_us.zip")),appContext.getLocalFilePath());
					dfile.unzip(new ZipInputStream(getAssets().open("faq_patient.zip")),appContext.getLocalFilePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	
	/**
	 * Builds a dialog that cannot be cancelled by Back or an outside tap; a null title or button
	 * name leaves that part out. With compatible 0 the first button is null, so only Upgrade is
	 * offered and the user cannot continue to home. Button names pick the action: Later and
	 * Continue go home, Upgrade opens the store listing and finishes, Retry sends the validation
	 * request again.
	 */
	private void showAlert (String title, String message, final String buttonname1, final String buttonname2) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		if (title != null) {
			alertDialog.setTitle(title);
		}
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		if (buttonname1 != null) {
			alertDialog.setButton(buttonname1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (buttonname1.equals("Later")) {
						switchToHome();
					} else if (buttonname1.equals("Continue")) {
						switchToHome();
					}
				}
			});
		}
		if (buttonname2 != null) {
			alertDialog.setButton2(buttonname2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					if (buttonname2.equals("Upgrade")) {
						Uri uri = Uri.parse("market://details?id=com.welretec.shirecares");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						MainActivity.this.finish();
					}
					if (buttonname2.equals("Retry")) {
						sendValidateReq();
					}
				}
			});
		}
		alertDialog.dismiss();
		alertDialog.show();
	}
	/**
	 * Treats each argument as the URL of a zip archive and unpacks it into the local file path.
	 * The first exception stops the remaining URLs and returns false.
	 */
	public class DownloadFileAsync extends AsyncTask<String, Boolean, Boolean> {

		@Override
			protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
			protected Boolean doInBackground(String... aurl) {
			
				try {
					for (int i = 0; i < aurl.length; i++) {
						String filePath = aurl[i];
						// A path the server left empty yields exactly Constants.SERVER_URL, so it
						// is skipped; for example, an empty contact-us path only drops that
						// archive.
						if (!aurl[i].equals(Constants.SERVER_URL)) {
							URL url = new URL(filePath);
							URLConnection connection = url.openConnection();
							connection.connect();
							ZipInputStream inputStream = new ZipInputStream(connection.getInputStream());
							DecompressFile dfile = new DecompressFile();
							// unzip the downloaded file into local storage
							dfile.unzip(inputStream, appContext.getLocalFilePath());
						}
					}
					return true;
				} catch (Exception e) {
					Log.e(LOG_TAG, "zip", e);
					return false;
				}
			}
		
		@Override
			protected void onPostExecute(Boolean result) {
		}

	}
	
	/**
	 * Thread to contact the web server to validate the mobile app version with supported version.
	 *
	 */
	private class validateTask extends AsyncTask<String, Boolean, Boolean> {
		private int code = 0;
		/**
		 * Keeps its default of 2 unless a 200 reply is parsed, so onPostExecute treats the version
		 * as compatible by default.
		 */
		int compatible = 2; //(0-upgrade required, 1-upgrade available, otherwise compatible)
		
		@Override
			protected void onPreExecute() {
		}
		
		@Override
			protected Boolean doInBackground(String... args) {
			// Offline returns false without contacting the server, which leads to the connectivity
			// dialog.
			boolean isOffline = appContext.isOffline();
			try {
				
				if (isOffline) return  false;
				
				HttpResponse response = HttpUtil.executeHttpPost(args[0], args[1], "", "", appContext);
				
				if (response != null) {
					code = response.getStatusLine().getStatusCode();
					InputStream is = HttpUtil.getResponseStream(response);
					// Any other status code falls through to the final return false.
					if(code == 200) {
						compatible = ScmaJsonParser.parseValidateMessage(is, appContext);
						filePaths filepaths = appContext.getFilePaths();
						
						String termsConditions = filepaths.getTermsAndConditons();
						// A non-empty terms path means the server has new terms, so agreement is
						// cleared and saved before switchToHome reads it.
						if ( !termsConditions.equals("") ) {
							UserManager userMgr = UserManager.getInstance();
							userMgr.setTermsAgreed(false);
							userMgr.saveOtherCredentials(appContext);
						}
						Log.d(LOG_TAG, Constants.SERVER_URL + filepaths.getProgramInfo() + "\n" + 
						Constants.SERVER_URL + filepaths.getTermsAndConditons() + "\n" + 
						Constants.SERVER_URL + filepaths.getContactUs() + "\n" + 
						Constants.SERVER_URL + filepaths.getFaqPatient());
						
						// Downloads run in their own task, so the validation result and the
						// navigation do not wait for them or depend on whether they succeed.
						new DownloadFileAsync().execute(new String[] {Constants.SERVER_URL + filepaths.getTermsAndConditons() , Constants.SERVER_URL + filepaths.getProgramInfo() ,
							Constants.SERVER_URL + filepaths.getContactUs() , Constants.SERVER_URL + filepaths.getFaqPatient()});
						return true;
					} 
				} else {
					Log.i("validate status code", "" + code);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
			protected void onPostExecute (final Boolean success) {
			try {
				// False covers offline, a null response, a non-200 status and caught I/O or parse
				// errors, so each case gives the user Continue or Retry.
				if (success) {
					if (compatible == 1) {
						showAlert(null, "Newer version of the Shire Cares Mobile Application is available. Do you want to upgrade now?", "Later", "Upgrade");
					} else if (compatible == 0) {
						showAlert(null, "Newer version of the Shire Cares Mobile Application is available. Please upgrade to continue.", null, "Upgrade");
					} else {
						switchToHome();
					}
				} else {
					showAlert("Connectivity Error", "We are experiencing connectivity issues. please try again later.", "Continue", "Retry");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
			public void onCancelled(Boolean result) {
			publishProgress(true);
		}
	}

	/**
	 * Static because it only needs a Context; it is called with the application context.
	 */
	private static void createNotificationChannel(Context context) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			String channelId = "Shire-Updates";
			NotificationChannel channel = new NotificationChannel(channelId, "General", importance);
			channel.setDescription("General notifications channel");
			channel.setShowBadge(false);
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
}
