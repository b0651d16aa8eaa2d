package com.welretec.shirecares;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welretec.shirecares.calendar.CalendarEventManager;
import com.welretec.shirecares.calendar.SimpleCalendarViewActivity;
import com.welretec.shirecares.type.DrugDetails;
import com.welretec.shirecares.type.TrackerDetails;
import com.welretec.shirecares.type.User;
import com.welretec.shirecares.type.filePaths;
import com.welretec.shirecares.utils.ConnectionDetector;

import java.io.File;
import java.util.ArrayList;

/**
 * Process-wide object holding state shared between activities. Only the stored app version is
 * persisted here; every other field lasts only as long as the process.
 */
public class ShireCaresApp extends Application 
{
	//Holds data that is shared between different activities and classes

	public float API_LEVEL = Build.VERSION.SDK_INT;
	
	//Flags for activity change and back button press
	public boolean changeActivity,backPressed;
	private int previousTab;
	
	//Set when the calendar needs a refresh
	public boolean calendarRefreshRequired = false;
	
	//Boolean to determine if device has internet connection
	public boolean isOffline = false;

	public boolean isAccountFound = true;
	
	public boolean isShowCaseProfileName = false;

	//String value to store the path to the calendar directory
	public String calendarBaseUri = null;
	
	//Calendar activity object for updating calendar data
	private SimpleCalendarViewActivity calendarActivity = null;


	public CalendarEventManager calendarManager = null;

	//Stores user details
	private User user = new User();

	//Stores paths for various files
	private filePaths fp = new filePaths();

	//Stores treatment details
	private ArrayList<TrackerDetails> trackerDetails = new ArrayList<TrackerDetails>();
	
	//Stores drug details
	private DrugDetails drugDetails = new DrugDetails();
	
	private String firstName,lastName,dob,caseId;
	
	private boolean toggled;
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Initialised first so that getDeviceToken can use FirebaseInstanceId.
		FirebaseApp.initializeApp(this);
		checkAndResolveDataCompatibility();
	}

	//Clears cached content files when the stored app version differs from the installed one
	private void checkAndResolveDataCompatibility(){
		String version = null;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SharedPreferences spf = getSharedPreferences("appInfo", Context.MODE_PRIVATE);
		String version_from_prefs = spf.getString("version", null);
		// A missing stored version counts as a mismatch, so the first launch also clears caches.
		// If the package lookup fails, version stays null, never matches, and the cleanup repeats
		// on each start.
		if(version_from_prefs!=null && version_from_prefs.equals(version)){
			Log.d("ShireCaresApp", "version compatible");
		}else{
			Log.d("ShireCaresApp", "version not compatible");
			File existingFile = new File(getLocalFilePath()+"contact_us");
			if(existingFile.exists())
				deleteDirectory(existingFile);

			File existingFaqFile = new File(getLocalFilePath()+"faq_patient");
			if(existingFaqFile.exists())
				deleteDirectory(existingFaqFile);

			File existingProgramFile = new File(getLocalFilePath()+"program_info");
			if(existingProgramFile.exists())
				deleteDirectory(existingProgramFile);

			File existingTermsFile = new File(getLocalFilePath()+"terms_and_condition");
			if(existingTermsFile.exists())
				deleteDirectory(existingTermsFile);

			UserManager.getInstance().resetSyncDate(this);

			// The version is written last, so if cleanup is interrupted the old value remains and
			// the cleanup runs again on the next start.
			spf.edit().putString("version", version).commit();
		}
	}

	/**
	 * deletes a directory
	 * @param path
	 * @return true if directory successfully deleted else false
	 */
	public static boolean deleteDirectory(File path) {
		// Depth-first: children are removed before their directory. Failures on children are
		// ignored; the result reflects only the final delete of path, which is false for a missing
		// path.
		if( path.exists() ) {
			File[] files = path.listFiles();
			if(files != null) {
				for(int i=0; i<files.length; i++) {
					if(files[i].isDirectory()) {
						deleteDirectory(files[i]);
					}
					else {
						files[i].delete();
					}
				}
			}
		}
		return( path.delete() );
	}

	private String deviceToken;
	
	public String getDeviceToken(){
		// Cached after the first non-null fetch. Until Firebase has a token this returns "", never
		// null.
		if(deviceToken!=null)
			return deviceToken;
		else if(FirebaseInstanceId.getInstance()!=null && FirebaseInstanceId.getInstance().getToken()!=null){
			deviceToken = FirebaseInstanceId.getInstance().getToken();
			Log.i("FCM", "device token retrieved");
			return deviceToken;
		}
		return "";

	}

	public void setDeviceToken(String token){
		deviceToken = token;
	}

	//Returns the boolean value to inform whether the BACK button or Tab button is pressed
	public boolean getBackpressed(){
		return backPressed;
	}

	//Sets the previous tab
	public void setPreviousTab(int tab){
		this.previousTab=tab;
	}
	//Returns the previous tab
	public int getPreviousTab(){
		return previousTab;
	}
	
	public void setBackPressed(boolean val){
		backPressed = val;
	}
	
	//Method used to notify the Application about the calendar activity for data refresh
	public void setCalendarActivity(SimpleCalendarViewActivity activity, String calendarUri){
		calendarActivity = activity;
		// Each registration replaces the calendar manager with one built from the given activity
		// and URI.
		calendarManager = new CalendarEventManager(calendarActivity.getActivity(), calendarUri);
	}
	
	//Method to get the basepath to the local file 
	public String getLocalFilePath(){
		// The path ends with "/", so callers append a name, e.g. getLocalFilePath()+"faq_patient".
		return "/data/data/" + getPackageName() + "/";
	}
	
	//Method used to refresh the calendar activity if it is visible
	public void reloadCalendarActivity(){
		// setCalendarActivity must have been called first. The refresh is posted to the UI thread
		// so callers may run on any thread.
		if(calendarActivity.isVisible()){
			calendarActivity.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					calendarActivity.refreshCalendar();
				}
			});
		}
	}
	
	//Sets drug details to be communicated in different activities
	public void setDrugDetails(DrugDetails details){
		this.drugDetails = details;
	}
	//Returns drug details 
	public  DrugDetails getDrugDetails(){
		return drugDetails;
	}
	
	//Sets user details to be communicated in different activities
	public void setUserDetails(User userDetails){
		this.user = userDetails;
	}

	//Returns user details to be used in different activities
	public  User getuserDetails(){
		return user;
	}

	//Sets details of various paths to be communicated in different activities
	public void setFilePaths(filePaths paths){
		fp = paths;
	}

	//Returns details of paths to be used in different activities
	public  filePaths getFilePaths(){
		return fp;
	}

	//Sets treatment/dose details to be communicated in different activities
	public void setTrackerDetails(ArrayList<TrackerDetails> trackerDetails){
		this.trackerDetails = trackerDetails;
	}

	//Returns treatment/dose details to be used in different activities
	public  ArrayList<TrackerDetails> getTrackerDetails(){
		return trackerDetails;
	}

	//Returns the change activity flag
	public boolean getChangeActivity(){
		return changeActivity;
	}

	//Sets the change activity flag
	public void setChangeActivity(boolean change){
		changeActivity=change;
	}

	public void setHeaderFont(TextView textView) {
		String fontPath = "fonts/museo_slab.ttf";
		// The typeface is loaded from assets again on each call.
		Typeface tf =Typeface.createFromAsset(getAssets(), fontPath);
		textView.setTypeface(tf);
	}
	
	public void setTitleBarFont(TextView textView) {
		String fontPath = "fonts/HelveticaNeueBold.ttf";

		Typeface tf =Typeface.createFromAsset(getAssets(), fontPath);
		textView.setTypeface(tf);
	}
	
	public void setHelveticaFont(TextView textView) {
		String fontPath = "fonts/HelveticaNeueBold.ttf";

		Typeface tf =Typeface.createFromAsset(getAssets(), fontPath);
		textView.setTypeface(tf);
	}
	
	public void setDefaultFont(TextView textView) {
		String fontPath = "fonts/arial.ttf";

		Typeface tf =Typeface.createFromAsset(getAssets(), fontPath);
		textView.setTypeface(tf);
	}
	/**
	 * Detects if device is connected to internet
	 * @return true is device not connected to internet else false
	 */
	public Boolean isOffline(){
		ConnectionDetector offlineCheck  = new ConnectionDetector(this);
		// Also updates the public isOffline field, which other code reads without a new check.
		isOffline = !offlineCheck.isConnectingToInternet();
		return isOffline;
	}
	
	public void setFirstName(String firstName){
		this.firstName=firstName;
	}
	
	public String getFirstName(){
		return this.firstName;
	}
	
	public void setLastName(String lastName){
		this.lastName=lastName;
	}
	
	public String getLAstName(){
		return this.lastName;
	}
	
	public void setDOB(String dob){
		this.dob=dob;
	}
	
	public String getDOB(){
		return this.dob;
	}
	
	public void setCaseId(String caseId){
		this.caseId=caseId;
	}
	
	public String getCaseId(){
		return this.caseId;
	}
	
	public void setToggled(boolean toggled){
		this.toggled=toggled;
	}
	
	public boolean getToggled(){
		return this.toggled;
	}
	
	/**
	 * Fields are cleared to empty strings, not null, so the getters return "" after a reset.
	 */
	public void resetRestoreFeilds(){
		firstName="";
		lastName="";
		dob="";
		toggled=false;
		caseId="";
	}
}
