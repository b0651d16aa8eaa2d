package com.welretec.shirecares;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide holder for the user's details, cached in memory and persisted in the "userInfo"
 * preferences file. The String getters read from the file only while their field is null.
 */
public class UserManager {

	public static final String PREFS_NAME = "userInfo";

	/**
	 * Holder idiom: the instance is built on the first getInstance() call, and class
	 * initialization makes that happen once, even across threads.
	 */
	private static class UserCredentialsHolder {
		public static final UserManager instance = new UserManager();
	}
	
	public static UserManager getInstance() {
		return UserCredentialsHolder.instance;
	}
	
		
	private String userId = null;
	private String passcode = null;
	private String emailId = null;
	private String language = null;
	private String syncDate = null;
	private boolean termsAgreed = false;
	private boolean calAccessGranted=false;
	
	private SharedPreferences settings;
	
	/**
	 * To set the current user id
	 * @param userId	- Specified userId
	 */
	public void setUserId(final String userId) {
		this.userId = userId;
	}
	
	
	/**
	 * To get the user id
	 * @param context
	 * @return	- userId 
	 */
	public String getUserId(Context context) {
		if(userId == null)
			retreiveCredentials(context);
		return userId;
	}
	
	/**
	 * To set the user passcode
	 * @param passcode
	 */
	public void setPasscode(final String passcode) {
		this.passcode = passcode;
	}
	
	
	/**
	 * To get the user passcode
	 * @param context
	 * @return	- passcode
	 */
	public String getPasscode(Context context) {
		if(passcode == null)
			retreiveCredentials(context);
		return passcode;
	}
	
	/**
	 * To set the app language
	 * @param language
	 */
	public void setLanguage(final String language) {
		this.language = language;
	}
	
	/**
	 * To get the app language
	 * @param context
	 * @return language - Application language
	 */
	public String getLanguage(Context context) {
		if(language == null)
			retreiveCredentials(context);
		return this.language;
	}
	
	
	public String getEmailId(Context context) {
		if(emailId == null)
			retreiveCredentials(context);
		return emailId;
	}
	
	public void setEmailId(final String emailId) {
		this.emailId = emailId;
	}
	
	public String getSyncedDate(Context context) {
		if(syncDate == null)
			retreiveCredentials(context);
		return this.syncDate;
	}
	
	public void setsyncedDate(final String syncDate) {
		this.syncDate = syncDate;
	}
	
	/**
	 * Reloads on every call, so a value set with setTermsAgreed but not yet saved is replaced by
	 * the stored one, which is false if never stored.
	 */
	public boolean getTermsAgreed(Context context) {
		retreiveCredentials(context);
		return this.termsAgreed;
	}
	
	/**
	 * Sets the flag denoting whether the terms are agreed or not
	 * @param termsAgreed : boolean denoting whether terms are agreed or not
	 */
	public void setTermsAgreed(final boolean termsAgreed) {
		this.termsAgreed = termsAgreed;
	}
	
	/**
	 * Gets the calendar permission granted state
	 * @param context : Context
	 * @return true or false denoting whether calendar permission is granted or not
	 */
	public boolean isCalAccessGranted(Context context) {
		retreiveCredentials(context);
		return this.calAccessGranted;
	}
	
	/**
	 * To set the calendar permission
	 * @param calendarAccessGranted : boolean denoting calendar permission value
	 */
	public void setCalAccessGranted(final boolean calendarAccessGranted) {
		this.calAccessGranted = calendarAccessGranted;
	}
	
	/**
	 * Method to save user credentials
	 * @param context
	 * @return
	 */
	public boolean saveCredentials(final Context context) {
		try {
			final String userIdTmp = userId;
			final String emailIdTmp = emailId;
			final String passcodeTmp = passcode;
			// Nothing is written when all three are null. Otherwise all three keys are written,
			// and a null value removes its key.
			if(userIdTmp == null && emailIdTmp == null && passcodeTmp == null)
				return false;
			
			if(settings == null)
				settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			editor.putString("userID", userIdTmp);
			editor.putString("passcode", passcodeTmp);
			editor.putString("emailID", emailIdTmp);
			editor.commit();		
			// This reload also replaces syncDate, language and both flags with their stored
			// values, so any unsaved changes to them are lost.
			setCredentialSaved(true,context);
			retreiveCredentials(context);
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean saveOtherCredentials(final Context context) {
		try {
			final String syncDateTmp = syncDate;
			final String languageTmp = language; 
			final boolean termsAgreedTmp = termsAgreed;
			// calAccessGranted does not count in this check. It is written only together with a
			// sync date, a language or agreed terms.
			if(syncDateTmp == null && !termsAgreedTmp && languageTmp == null)
				return false;

			if(settings == null)
				settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			editor.putString("syncDate", syncDateTmp);
			editor.putBoolean("termsAgreed",termsAgreedTmp);
			editor.putString("language", languageTmp);
			editor.putBoolean("calAccessGranted",calAccessGranted);
			editor.commit();
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Method to store the current sync date
	 * @param context
	 */
	public void resetSyncDate(final Context context) {
		try {
			if(settings == null)
				settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			editor.putString("syncDate", syncDate);
			editor.commit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * userId, emailId and passcode keep their in-memory values when the stored value is absent.
	 * The other four fields are always overwritten, even with null or false.
	 */
	private void retreiveCredentials(final Context context) {
		
		if(settings == null) {
			settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		final String userIdTemp = settings.getString("userID", null);
		final String emailIdTemp = settings.getString("emailID", null);
		final String passcodeTemp = settings.getString("passcode", null);
		final String syncDateTemp = settings.getString("syncDate", null);
		final String languageTemp = settings.getString("language", null);
		final boolean termsAgreedTmp = settings.getBoolean("termsAgreed", false);
		final boolean calAccessGrantedTmp = settings.getBoolean("calAccessGranted", false);
		try {
			if(userIdTemp != null)
				userId = userIdTemp;
			if(emailIdTemp != null)
				emailId = emailIdTemp;
			if(passcodeTemp != null)
				passcode = passcodeTemp;
			syncDate = syncDateTemp;
			language = languageTemp;
			termsAgreed = termsAgreedTmp;
			calAccessGranted = calAccessGrantedTmp;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public boolean isCredentialSaved(final Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("remember_credentials", false);
	}
	
	public boolean setCredentialSaved(final boolean value,final Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("remember_credentials", value).commit();
	}
	
	/**
	 * Clears every key, including remember_credentials, but resets only userId in memory. The
	 * other fields keep their current values.
	 */
	public boolean resetCredentials(final Context context) {
		if(settings==null)
			settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		this.setUserId(null);
		return settings.edit().clear().commit();
	}
	
	
}
