/*
 * Holds the app's shared literal values: storage keys, service paths joined after SERVER_URL,
 * local page paths, request and status codes, font paths and the English text shown in dialogs and
 * toasts. The class is final and every member is static final, so all values are fixed when the
 * class loads. The external storage paths and the default time zone are read from the device once,
 * at that moment, and are not refreshed afterwards.
 */
package com.welretec.shirecares;

import android.os.Environment;

import java.util.TimeZone;

/**
 * App-wide constants.
 */
public final class Constants {

    /********************** Name Related Constants  ***************************/

    public static final String LANGUAGE_KEY="language";
    /**
     * Lookup keys: code that writes a value and code that reads it back must use the same
     * constant, so changing a string separates old entries from new ones.
     */
    public static final String CREDENTIALS_REMEMBERED_KEY="remember_credentials";
    public static final String EMAIL_ID_KEY = "emailID";
    public static final String PASSCODE_KEY = "passcode";
    public static final String CAL_ACCESS_GRANTED_KEY = "calAccessGranted";
    public static final String TERMS_AGREED_KEY = "termsAgreed";
    public static final String APP_INFO = "appInfo";

    /********************** URL Related Constants  ***************************/

    /**
     * The system property shirecares.server.url, when set, points the app at another portal.
     */
    public static final String SERVER_URL = System.getProperty("shirecares.server.url", "https://www.portal.example/");
    /**
     * ContactUsActivity and Faq fall back to this prefix plus CONTACT_US_PATH or FAQ_PATH when no
     * downloaded copy exists under the app's local file path.
     */
    public static final String ASSETS_DIRECTORY_PATH = "file:///android_asset/";
    public static final String EXTERNAL_DIRECTORY_PATH = Environment.getExternalStorageDirectory() + "/";
    public static final String EXTERNAL_DIRECTORY_FILE_PATH = "file://" + Environment.getExternalStorageDirectory() + "/";
    public static final String PROGRAM_INFO_DIRECTORY_PATH = "program_info/";

    /**
     * Service paths are relative and are appended straight after SERVER_URL, as
     * FcmInstanceIdListener does with WS_PATH_VALIDATE. The default server URL ends in a slash, so
     * no separator is added here.
     */
    public static final String WS_PATH_VALIDATE = "clients/checkClientVersion.json";
    public static final String WS_UNSUBSCRIBE = "clients/unsubscribe.json";

    public static final String HTML_FILE_NAME = "index.html";
    /**
     * Each zip name matches the folder at the start of its paired *_PATH, and each of those paths
     * ends in index.html, the same name as HTML_FILE_NAME.
     */
    public static final String PROGRAM_INFO_ZIP = "program_info.zip";
    public static final String PROGRAM_INFO_PATH = "program_info/index.html";
    public static final String TERMS_AND_CONDITIONS_ZIP = "terms_and_condition.zip";
    public static final String	TERMS_AND_CONDITIONS_PATH = "terms_and_condition/index.html";

    public static final String FAQ_PATIENT_ZIP = "faq_patient.zip";
    public static final String	FAQ_PATH = "faq_patient/index.html";

    public static final String CONTACT_US_ZIP = "contact_us.zip";
    public static final String	CONTACT_US_PATH = "contact_us/index.html";

    /**
     * A document address is appended after the trailing url= parameter, so that address has to be
     * URL-encoded to stay one query value.
     */
    public static final String GoogleViewerLink = "https://docs.google.com/gview?embedded=true&url=";

    public static final String GET_APPLICATION_FILE_NAME = "Application";
    public static final String GET_APPLICATION_FILE_TYPE = ".pdf";
    public static final String linkGetApplication = "scma://"+GET_APPLICATION_FILE_NAME+GET_APPLICATION_FILE_TYPE;
    /**
     * Alias of PROGRAM_INFO_DIRECTORY_PATH, so PDF downloads and program info share one relative
     * folder.
     */
    public static final String MEDICINES_PDF_DOWNLOAD_PATH = PROGRAM_INFO_DIRECTORY_PATH;

    public static final String loginPath = "users/login.json";
    /**
     * ContactUsActivity intercepts links by the shorter tel: prefix, which this value also
     * matches.
     */
    public static final String	linkContactUs = "tel://";

    public static final String	linkAgree = "scma://agreed";
    /********************** Date Related Constants  ******************************/

    public static final String	SYNC_DATE_KEY = "syncDate";

    /**
     * DEFAULT_TIME_ZONE is captured at class load, so a later change of the device's zone is not
     * seen while the process keeps running.
     */
    public static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
    public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();
    /**
     * The quoted space is a literal that separates the date part from the time part; the pattern
     * letters are filled in around it.
     */
    public static final String	DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ss";

    /********************** File Related Constants  ******************************/
    public static final int BUFFER_SIZE = 8192;
    public static final String WS_PATH_SUFFIX = ".json";
    public static final String INITIAL_BUNDLED_DATE = "20190411000000";

    /********************** Change Passcode Related Constants  ******************************/

    public static final String	CreatePasscodePath = "users/createUserPasscode.json";
    public static final String	SearchUserPath = "users/searchUser.json";
    public static final String	EditUserPath = "users/editUser.json";
    public static final String	ChangePasscodePath = "users/changePasscode.json";
    public static final String	ForgotPasscodePath = "users/forgotPasscode.json";
    public static final String	sendEmailPath = "users/sendEmail.json";

    /********************** Miscellaneous Related Constants  ******************************/
    public static final String	USER_ID_KEY = "userID";
    public static final String DOCTOR_PREFIX = "Dr. ";
    public static final String GOOGLE_CLOUD_PRINT_HELP_URL = "http://support.google.com/cloudprint/";
    /**
     * com.google is the Android account type for Google accounts, and com.android.calendar is the
     * authority of the system calendar content provider.
     */
    public static final String GOOGLE_ACCOUNT_STR = "com.google";
    public static final String CALENDAR_AUTHORITY = "com.android.calendar";

    /********************** Constants  ******************************/

    public static final int CALL_PERMISSIONS = 0;
    public static final int READ_CALENDAR_PERMISSIONS = 1;
    public static final int WRITE_CALENDAR_PERMISSIONS = 2;

    public static final int INITIAL_NEW_PASSCODE = 0;
    public static final int INITIAL_CONFIRM_PASSCODE = 1;
    public static final int GET_PASSCODE = 2;
    public static final int CHANGE_OLD_PASSCODE = 3;
    public static final int NEW_CHANGED_PASSCODE = 4;
    public static final int CONFIRM_CHANGED_PASSCODE = 5;

    public static final int STATUS_DENIED = 0;
    public static final int STATUS_CLOSED = 1;
    public static final int STATUS_INCOMPLETE = 2;
    public static final int STATUS_INPROCESS = 3;
    public static final int STATUS_APPROVED = 4;

    public static final int HTTP_REQUEST_TIMEOUT = 20 * 1000; // 20 SECONDS
    public static final int HTTP_SOCKET_TIMEOUT = 20 * 1000; // 20 SECONDS

	public static final int TOAST_TIMOUT = 3000;

	/********************** Constants  ******************************/
	public final static  String FONT_ARIAL = "fonts/arial.ttf";
	public final static String FONT_MUSEO_SLAB = "fonts/museo_slab.ttf";
	public final static  String FONT_HELVETICA = "fonts/HelveticaNeueBold.ttf";
	public final static String FONT_HELVETICA_LIGHT = "fonts/HelveticaNeueLight.ttf";

	/**
	 * User-facing text is kept as Java literals, so it is not translated through Android string
	 * resources.
	 */
	public static final String ACCOUNT_NOT_SYNCED = "Please sync your device with google account to add CarePath events to the calender.";

	public static final String CALENDAR_INFO = "calendarInfo";

	public static final String CANCEL = "Cancel";
	public static final String CASE_ID_HEADER = "CarePath Case ID: ";
	public static final String CONTINUE = "Continue";
	public static final String CONNECTIVITY_ERROR_TITLE = "Connectivity Error";
	public static final String CONNECTIVITY_ERROR_MESSAGE = "We are experiencing connectivity issues. please try again later.";
	public static final String DOB_MESSAGE = "Please enter your date of birth.";
	public static final String DOB_TITLE = "Date of birth Field Empty";

	public static final String FIRST_NAME_MESSAGE = "Please enter your first name.";
	public static final String FIRST_NAME_TITLE = "First name Field Empty";
	public static final String FORCE_UPGRADE = "Newer version of the CarePath Mobile Application is available. Please upgrade to continue.";
	public static final String FORGOT_PASSCODE_TITLE = "Forgot Passcode";
	/**
	 * Ends with a space so an e-mail address can be appended directly; CASE_ID_HEADER and
	 * DOCTOR_PREFIX also end with a trailing space.
	 */
	public static final String FORGOT_PASSCODE_MESSAGE = "Your passcode will be sent to ";

	public static final String INVALID_CASE_ID = "You don't have a valid CarePath Case ID. Please contact CarePath.";
	public static final String INVALID_PASSCODE = "Passcode incorrect. Please try again.";

	public static final String LAST_NAME_MESSAGE = "Please enter your last name.";
	public static final String LAST_NAME_TITLE = "Last name Field Empty";
	public static final String OK = "OK";
	public static final String OPTIONAL_UPGRADE = "Newer version of the CarePath Mobile Application is available. Do you want to upgrade now?";

	public static final String RETRY = "Retry";
	public static final String calendarAccessRequestMsg = "\"CarePath\" would like to access your calendar.";

	public static final String EMPTY_EMAIL_TITLE = "Enter e-mail";
	public static final String EMPTY_EMAIL = "E-mail cannot be empty.";
	public static final String INVALID_EMAIL = "Please enter a valid e-mail ID.";
	public static final String EMAIL_SENT = "E-mail sent successfully.";
	public static final String PASSCODE_SENT = "Passcode sent successfully.";
	public static final String PASSCODE_CHANGED = "Passcode changed successfully.";
	public static final String PROFILE_UPDATED = "Profile updated successfully.";
	public static final String PASSCODE_MISMATCH = "Passcode did not match. Try again.";
	public final static String googleCloudPrintDescription = "You can print this document on a printer that is registered to Google Cloud.";
	public final static String unagreedTermsMessage = "You cannot use this Mobile Application if you do not agree to the Terms & Conditions.";
}
