/*
 * Drives a four-field passcode screen that creates, checks, changes or recovers a user's passcode,
 * depending on the state passed in the starting intent. Text watchers move focus from field to
 * field, and a filled fourth field hands the joined characters to passcodeAction. passcodeAction
 * then does one of three things: it moves to the next step and redraws the prompt through
 * setupPasscodeView, it opens the email step, or it starts one of three background tasks. The
 * tasks post to the server and then, on the UI thread, update the shared application object, the
 * user manager's saved credentials and the local database, or show an alert. The state field and
 * choosedPasscode carry the first entry of a pair, or the submitted passcode, across these steps,
 * and the alert buttons set the step back for another try.
 */
package com.welretec.shirecares;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welretec.shirecares.db.ShireCaresDbManager;
import com.welretec.shirecares.json.ScmaJsonGenerator;
import com.welretec.shirecares.json.ScmaJsonParser;
import com.welretec.shirecares.type.User;
import com.welretec.shirecares.utils.HttpUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class Passcode extends Activity {
	TextView passcodeTitle;
	TextView forgotPasscode;
	EditText textfield1;
	EditText textfield2;
	EditText textfield3;
	EditText textfield4;
	private int state; // 0->passwordCreate, 1->ConfirmPassword, 2->login
						// Verification
						// 3->Update Passcode 4->Update Passcode
						// 5->Update Passcode
	private String choosedPasscode;
	/**
	 * Boxed flags shared by the key listeners and the fourth field's watcher. keyActions sets both
	 * to false before it attaches any listener, so they are not null when a listener unboxes them.
	 * choosedPasscode above holds the first entry of a new pair, the passcode sent for login, or
	 * the new passcode to send on a change.
	 */
	private Boolean deletePressed, entered;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passcode);
		ShireCaresApp appContext = ((ShireCaresApp) getApplicationContext());
		passcodeTitle = (TextView) findViewById(R.id.Passcode_title_text);
		forgotPasscode = (TextView) findViewById(R.id.forgot_passcode);
		textfield1 = (EditText) findViewById(R.id.textfield1);
		textfield2 = (EditText) findViewById(R.id.textfield2);
		textfield3 = (EditText) findViewById(R.id.textfield3);
		textfield4 = (EditText) findViewById(R.id.textfield4);
		Intent gatewayIntent = getIntent();
		// The extra picks the starting step; without it the screen opens as the login prompt,
		// GET_PASSCODE.
		state = gatewayIntent.getIntExtra("passcode_state", Constants.GET_PASSCODE);
		Typeface type = Typeface.createFromAsset(passcodeTitle.getContext()
				.getAssets(), "fonts/museo_slab.ttf");
		passcodeTitle.setTypeface(type);

		// Underline text
		SpannableString content = new SpannableString(
				getText(R.string.forgot_passcode));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		forgotPasscode.setText(content);

		// Change font
		appContext.setDefaultFont(forgotPasscode);

		forgotPasscode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The dialog text shows the saved email address before anything is sent; the
				// request starts only from the dialog's Continue button.
				UserManager userManager = UserManager.getInstance();
				String emailAlert = "Your passcode will be sent to "
						+ userManager.getEmailId(Passcode.this) + ".";
				forgotPasscodeAlert(emailAlert);

			}
		});

		// setupPasscodeView runs before keyActions attaches the watchers, so clearing the fields
		// here neither moves focus nor triggers a passcode check.
		setupPasscodeView(state);
		keyActions();
	}

	@Override
	public void onBackPressed() {
		finish();
		// Only the login prompt records the back press on the shared application object; the other
		// steps just close.
		if (state == Constants.GET_PASSCODE) {
			((ShireCaresApp) getApplicationContext()).setBackPressed(true);
		}
		super.onBackPressed();
	}

	/**
	 * Switches to the given step: stores it as the current state, sets the prompt and the forgot
	 * link's visibility, then empties all four fields and focuses the first. Once the watchers are
	 * attached, each clear fires one. Clearing the fourth field runs its double pass with all
	 * fields already empty, length 0, so no check runs. The final requestFocus undoes the focus
	 * moves the watchers made.
	 */
	public void setupPasscodeView(int state) {

		this.state = state;

		if (state == Constants.INITIAL_NEW_PASSCODE)
			passcodeTitle.setText("Enter a passcode");
		else if (state == Constants.INITIAL_CONFIRM_PASSCODE)
			passcodeTitle.setText("Confirm your passcode");
		else if (state == Constants.GET_PASSCODE) {
			passcodeTitle.setText("Enter Passcode");
			forgotPasscode.setVisibility(View.VISIBLE);
		}

		else if (state == Constants.CHANGE_OLD_PASSCODE) {
			passcodeTitle.setText("Enter your current passcode");
			forgotPasscode.setVisibility(View.VISIBLE);
		}

		else if (state == Constants.NEW_CHANGED_PASSCODE) {
			passcodeTitle.setText("Enter your new passcode");
			forgotPasscode.setVisibility(View.INVISIBLE);
		}

		else if (state == Constants.CONFIRM_CHANGED_PASSCODE) {
			passcodeTitle.setText("Confirm your new passcode");
			forgotPasscode.setVisibility(View.INVISIBLE);
		}

		textfield1.setText("");
		textfield2.setText("");
		textfield3.setText("");
		textfield4.setText("");

		textfield1.requestFocus();

	}

	/**
	 * Wires the four fields. Each of the first three moves focus forward after any change, the
	 * fourth triggers the passcode check, and backspace in fields two to four empties the previous
	 * field and moves back to it. Every call adds another watcher to each field.
	 */
	public void keyActions() {

		deletePressed = false;
		entered = false;
		textfield1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any change, clearing included, moves focus on; the new text is not inspected.
				textfield1.clearFocus();
				textfield2.requestFocus();
			}
		});

		// Change Focus to 3rd text Filed when a text is entered
		textfield2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				textfield2.clearFocus();
				textfield3.requestFocus();
			}
		});

		// Change Focus to 4th text Filed when a text is entered
		textfield3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				textfield3.clearFocus();
				textfield4.requestFocus();
			}
		});

		// When user type final text field text will be updated only when
		// afterTextChanged
		// method gets called twice (in this case).Otherwise once
		textfield4.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.d("Test", "OnTextChanged");

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d("Test", "AfterTextChanged");
				// Setting the text below fires this method again before that call returns, so each
				// change runs it twice. The first pass sets entered and re-sets the same text; the
				// second resets entered and reads all four fields. Example: fields holding 1, 2, 3
				// and 4 give "1234", length 4, and passcodeAction receives it.
				if (entered == true) {
					entered = false;

					// Do action of what entered passcode
					String enteredText = textfield1.getText().toString()
							+ textfield2.getText().toString()
							+ textfield3.getText().toString()
							+ textfield4.getText().toString();
					// A total under four characters, as when the fields were just emptied, ends
					// the pass without any action.
					Log.d("Entered Text", "length " + enteredText.length());
					// Action when pass code is fully entered!
					if (enteredText.length() > 3)
						passcodeAction(enteredText);

				} else {
					Log.d("Entered", String.valueOf(entered));
					entered = true;
					// Re-setting the unchanged text is what causes the second pass; entered is set
					// first so that pass takes the other branch.
					textfield4.setText(textfield4.getText().toString());

				}

			}

		});

		// If Backspace is pressed when cursor is at textfield-2, set focus to
		// first textfield

		textfield2.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// A key press reaches onKey as separate down and up events. The flag lets only the
				// first DEL act, and the next event to reach this listener clears the flag and
				// passes through. The single & evaluates both operands, which gives the same
				// result as && for booleans.
				if ((KeyEvent.KEYCODE_DEL == keyCode) & !deletePressed) {
					// Backspace is pressed
					textfield2.clearFocus();
					// Clearing textfield1 fires its watcher, which moves focus to textfield2; the
					// requestFocus that follows puts it back. Returning true consumes the key, so
					// this field's own text is left as it is.
					textfield1.setText("");
					textfield1.requestFocus();

					deletePressed = true;

					return true;
				}

				deletePressed = false;
				return false;
			}

		});

		// If Backspace is pressed when cursor is at textfield-3, set focus to
		// second textfield
		textfield3.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (KeyEvent.KEYCODE_DEL == keyCode && !deletePressed) {

					textfield3.clearFocus();
					// As with the second field, clearing textfield2 moves focus to textfield3
					// through its watcher before requestFocus brings it back.
					textfield2.setText("");
					textfield2.requestFocus();
					deletePressed = true;
					return true;
				}

				deletePressed = false;
				return false;
			}

		});

		// If Backspace is pressed when cursor is at textfield-4, set focus to
		// third textfield
		textfield4.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Unlike the listeners on fields two and three, this one ignores deletePressed and
				// acts on every DEL event, but it still sets the flag that those listeners read.
				if (KeyEvent.KEYCODE_DEL == keyCode) {

					textfield4.clearFocus();
					textfield3.setText("");
					textfield3.requestFocus();
					deletePressed = true;
					return true;

				}
				return false;
			}

		});

	}

	@SuppressLint("NewApi")
	public void passcodeAction(String inputPasscode) {

		ShireCaresApp appContext = (ShireCaresApp) getApplicationContext();
		User user = appContext.getuserDetails();
		UserManager userManager = UserManager.getInstance();
		PackageInfo pInfo = null;
		try {
			// pInfo stays null if the lookup fails; its version name is read only in the login
			// branch.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (state == Constants.INITIAL_NEW_PASSCODE) {
			choosedPasscode = inputPasscode;
			setupPasscodeView(Constants.INITIAL_CONFIRM_PASSCODE);
		} else if (state == Constants.INITIAL_CONFIRM_PASSCODE) {
			if (!inputPasscode.equals(choosedPasscode))
				passcodeMismatchAlert("Passcode did not match. Try again.");
			else {

				// Passcode choose is done, get user details

				finish();
				// The activity finishes before the email step starts; the chosen passcode is
				// handed over in the PASSCODE extra.
				Intent userDetailsIntent = new Intent(Passcode.this,
						GetEmail.class);

				userDetailsIntent.putExtra("PASSCODE", choosedPasscode);
				startActivity(userDetailsIntent);

			}

		} else if (state == Constants.GET_PASSCODE) {
			// Login ( HTTP call to check userId$passcode)

			choosedPasscode = inputPasscode;
			// choosedPasscode now holds the attempt, so loginPasscodeTask can compare it with the
			// saved passcode when offline or store it after a login. The JSON carries the app
			// version, an OS label, the device model, the SDK level and the device token.
			String loginJson = ScmaJsonGenerator.loginJson(pInfo.versionName,
					"Android OS", Build.MODEL, Build.VERSION.SDK, appContext
							.getDeviceToken());
			// The user object holds the attempt while the request runs; the task sets it back to
			// null on failure.
			user.setPasscode(inputPasscode);
			// URL, JSON body, user id and passcode arrive in loginPasscodeTask as params[0] to
			// params[3].
			new loginPasscodeTask().execute(
					Constants.SERVER_URL + Constants.loginPath, loginJson,
					userManager.getUserId(appContext), inputPasscode);

		} else if (state == Constants.CHANGE_OLD_PASSCODE) {
			// Check the current passcode locally
			if (!inputPasscode.equals(user.getPasscode())) {
				// This alert's OK redisplays the current-passcode step with cleared fields.
				passcodeMismatchAlert("Passcode incorrect. Please try again.");

			} else {
				// Passcode is matching so go to change passcode page.
				setupPasscodeView(Constants.NEW_CHANGED_PASSCODE);
			}

		} else if (state == Constants.NEW_CHANGED_PASSCODE) {
			choosedPasscode = inputPasscode;
			setupPasscodeView(Constants.CONFIRM_CHANGED_PASSCODE);
		} else if (state == Constants.CONFIRM_CHANGED_PASSCODE) {
			if (!inputPasscode.equals(choosedPasscode))
				passcodeMismatchAlert("Passcode did not match. Try again.");

			else {
				// Send change passcode HTTP request

				String changePasscodeJson = ScmaJsonGenerator
						.getchangePasscodeJson(choosedPasscode);
				// The fourth task parameter is the passcode the user object holds before the
				// change; the new one travels in the JSON body.
				String userId = user.getPasscode();
				// A Retry after a connectivity failure calls passcodeAction again with
				// choosedPasscode while still in this state, so the comparison above passes and
				// the same request is sent again.
				new ChangePasscodeTask().execute(
						Constants.SERVER_URL + Constants.ChangePasscodePath,
						changePasscodeJson, userManager.getUserId(appContext),
						userId);

			}

		}

	}

	/**
	 * Asks for confirmation first; Cancel only closes. Continue builds the JSON from the saved
	 * user id and starts ForgotPasscodeTask with the URL and body.
	 */
	public void forgotPasscodeAlert(String alertText) {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("Forgot Passcode");
		dialog.setMessage(alertText);
		dialog.setCancelable(false);
		dialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.setButton("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				UserManager userManager = UserManager.getInstance();
				String forgotPasscodeJson = ScmaJsonGenerator
						.getforgotPasscodeJson(userManager
								.getUserId(Passcode.this));
				new ForgotPasscodeTask().execute(
						Constants.SERVER_URL + Constants.ForgotPasscodePath,
						forgotPasscodeJson);

			}
		});
		dialog.show();
	}

	/**
	 * OK returns to a step chosen by the current state. A failed confirmation goes back to
	 * choosing the new passcode, so both entries are typed again; a wrong current or login
	 * passcode redisplays the same step with cleared fields.
	 */
	public void passcodeMismatchAlert(String alertText) {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(alertText);
		dialog.setCancelable(false);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Go to appropriate page based on State
				dialog.dismiss();
				if (state == Constants.INITIAL_CONFIRM_PASSCODE)
					setupPasscodeView(Constants.INITIAL_NEW_PASSCODE);
				else if (state == Constants.CONFIRM_CHANGED_PASSCODE)
					setupPasscodeView(Constants.NEW_CHANGED_PASSCODE);
				else if (state == Constants.CHANGE_OLD_PASSCODE)
					setupPasscodeView(Constants.CHANGE_OLD_PASSCODE);
				else if (state == Constants.GET_PASSCODE)
					setupPasscodeView(Constants.GET_PASSCODE);
			}
		});
		dialog.show();
	}

	/**
	 * OK closes the whole activity, ending the change flow after the credentials were saved.
	 */
	public void passcodeUpdatedAlert(String alertText) {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(alertText);
		dialog.setCancelable(false);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				finish();

			}
		});
		dialog.show();
	}

	/**
	 * OK only closes the dialog; the screen stays on its current step.
	 */
	public void passcodeSentAlert(String alertText) {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(alertText);
		dialog.setCancelable(false);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}
		});
		dialog.show();
	}

	/**
	 * action selects what Retry repeats. "CHANGE" re-runs passcodeAction with the stored new
	 * passcode, and "FORGOT" reopens the confirmation dialog instead of sending directly. For any
	 * other value Retry only closes the dialog; OK always just closes it.
	 */
	public void showOfflineAlert(String title, String alertText,
			final String action) {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(alertText);
		dialog.setCancelable(false);
		dialog.setTitle(title);
		dialog.setButton("Retry", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				if (action.equals("CHANGE"))
					passcodeAction(choosedPasscode);
				else if (action.equals("FORGOT")) {
					UserManager userManager = UserManager.getInstance();
					String emailAlert = "Your passcode will be sent to "
							+ userManager.getEmailId(Passcode.this) + ".";
					forgotPasscodeAlert(emailAlert);
				}

			}
		});
		dialog.setButton2("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Sends the forgot-passcode request without credentials. The result is true only for HTTP 200
	 * with a true parsed status, and false when offline, on other codes or on an IOException.
	 */
	private class ForgotPasscodeTask extends AsyncTask<String, Void, Boolean> {

		Boolean passcodeResponse;
		/**
		 * The progress dialog and the application reference are built with the task object, on the
		 * UI thread, before execute runs.
		 */
		ProgressDialog progress = new ProgressDialog(Passcode.this);
		ShireCaresApp appContext = ((ShireCaresApp) getApplicationContext());

		@Override
		protected void onPreExecute() {
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setCancelable(false);
			progress.setMessage("Loading...");
			Log.d("Error", "onPreExecute");
			progress.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				// First check network connectivity

				if (((ShireCaresApp) getApplicationContext()).isOffline())
					return false;
				// params holds only the URL and JSON body; the two empty strings fill the
				// credential arguments that the other tasks supply.
				HttpResponse res = HttpUtil.executeHttpPost(params[0],
						params[1], "", "", Passcode.this);
				InputStream responseStream = HttpUtil.getResponseStream(res);
				// The body is parsed before the status is checked, so for a non-200 reply the
				// parsed flag still shows in the log below.
				passcodeResponse = ScmaJsonParser
						.parseStatusResponse(responseStream);

				// A null response gives status 0, which falls through to false.
				int status = (res != null) ? res.getStatusLine().getStatusCode()
						: 0;
				if (status == 200)
					return passcodeResponse;

				Log.d("Error", "Wrong Status Code " + status);

				Log.d("success", status + " " + passcodeResponse);

			} catch (IOException e) {
				Log.d("Error", "Exception : " + e.toString());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();

			// If the request fails while online, no alert is shown, only a log line; the retry
			// alert appears only when the app reports offline.
			if (result) {
				Log.d("Success", "Almost there buddy");
				passcodeSentAlert("Passcode sent successfully.");

			}

			else {

				// connectivity or some other error
				if (appContext.isOffline)
					showOfflineAlert("Connectivity Error",
							"We are experiencing connectivity issues. please try again later.",
							"FORGOT");

				Log.d("Error", "False Reuslt");

			}
		}

	}

	/**
	 * Checks the login passcode, against the server when online or against the saved passcode when
	 * offline. Offline, doInBackground returns true without a request and onPostExecute does the
	 * comparison. Online, true means a 200 reply whose login response parsed as valid.
	 */
	private class loginPasscodeTask extends AsyncTask<String, Void, Boolean> {

		Boolean passcodeResponse;
		ProgressDialog progress = new ProgressDialog(Passcode.this);
		ShireCaresApp appContext = ((ShireCaresApp) getApplicationContext());
		/**
		 * Set when the server answers 200 but the login response is not valid, so the failure
		 * alert names the missing case ID instead of a wrong passcode.
		 */
		boolean case_invalid = false;

		@Override
		protected void onPreExecute() {
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setCancelable(false);
			progress.setMessage("Loading...");
			Log.d("Error", "onPreExecute");
			progress.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {

				// Returning true defers the decision to onPostExecute, which compares against the
				// locally saved passcode.
				if (appContext.isOffline())
					return true;
				HttpResponse res = HttpUtil.executeHttpPost(params[0],
						params[1], params[2], params[3], Passcode.this);

				// Status 401 and every other non-200 code, including 0 for a null response, give
				// false; only 200 reaches the parser.
				int status = (res != null) ? res.getStatusLine().getStatusCode()
						: 0;
				if (status == 200) {
					try {
						if (ScmaJsonParser.parseLoginResponse(HttpUtil
								.getResponseStream(res), appContext)) {
							case_invalid = false;
							return true;

						}
						else {
							case_invalid = true;
							return false;

						}
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (java.text.ParseException e) {
						e.printStackTrace();
					}
					// A parse exception of either kind ends here with case_invalid still false, so
					// the user sees the wrong-passcode message.
					return false;
				} else if (status == 401)
					return false;

				Log.d("Error", "Wrong Status Code " + status);
				Log.d("success", status + " " + passcodeResponse);

			} catch (IOException e) {
				Log.d("Error", "Exception : " + e.toString());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			ShireCaresApp appContext = ((ShireCaresApp) getApplicationContext());
			Log.d("Offline", "Test" + appContext.isOffline);
			if (result) {
				UserManager userManager = UserManager.getInstance();
				ShireCaresDbManager dbManager = new ShireCaresDbManager(
						appContext);
				String savedPasscode = userManager.getPasscode(appContext);
				Log.d("Offline", "Test" + appContext.isOffline);
				// Offline, the attempt is compared with the passcode the user manager saved. A
				// match loads the user, case and drug details from the local database into the
				// application object.
				if (appContext.isOffline) {
					Log.d("Offline", " Test Inside offline"
							+ !savedPasscode.equals(choosedPasscode));
					if (!savedPasscode.equals(choosedPasscode)) {
						appContext.getuserDetails().setPasscode(null);
						passcodeMismatchAlert("Passcode incorrect. Please try again.");
						return;
					}

					else {
						// get details from DB and set it to appContext
						Log.d("Error", "Offline & passcode is right");
						appContext.setUserDetails(dbManager.getUser(userManager
								.getUserId(appContext)));
						appContext.setTrackerDetails(dbManager
								.getAllCaseDetails());
						appContext.setDrugDetails(dbManager.getAllDrugDetails());

					}

				} else {
					// Update user Email and deviceToken which is returned by
					// server
					User user = appContext.getuserDetails();
					// After an online success the user id and attempted passcode go onto the user
					// object, then into the user manager, which saves them, and into the database,
					// so a later offline login compares against this passcode.
					user.setUserId(userManager.getUserId(appContext));
					user.setPasscode(choosedPasscode);
					userManager.setUserId(user.getUserId());
					userManager.setPasscode(user.getPasscode());
					userManager.setEmailId(user.getEmail());
					userManager.saveCredentials(appContext);
					dbManager.updateUser(user);
				}

				{
					// Hide the keyboard before leaving
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Both success paths hide the keyboard, report RESULT_OK to the caller and
					// close the screen.
					imm.hideSoftInputFromWindow(textfield4.getWindowToken(), 0);

					setResult(RESULT_OK);
					finish();
				}

			} else {

				// Clears the attempt that passcodeAction put on the user object. The alert's OK
				// then redisplays the login prompt, because the state is still GET_PASSCODE.
				appContext.getuserDetails().setPasscode(null);
				if (!case_invalid)
					passcodeMismatchAlert("Passcode incorrect. Please try again.");
				else
					passcodeMismatchAlert("You don't have a valid Shire Cares Case ID. Please contact Shire Cares.");

			}
		}

	}

	/**
	 * Sends the new passcode, with the user id and the current passcode as credentials. The result
	 * is true only for HTTP 200 with a true parsed status, and false when offline, on other codes
	 * or on an IOException.
	 */
	private class ChangePasscodeTask extends AsyncTask<String, Void, Boolean> {

		Boolean passcodeResponse;
		ProgressDialog progress = new ProgressDialog(Passcode.this);
		ShireCaresApp appContext = ((ShireCaresApp) getApplicationContext());

		@Override
		protected void onPreExecute() {
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setCancelable(false);
			progress.setMessage("Updating Passcode...");
			Log.d("Error", "onPreExecute");
			progress.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				if (appContext.isOffline())
					return false;
				HttpResponse res = HttpUtil.executeHttpPost(params[0],
						params[1], params[2], params[3], Passcode.this);
				InputStream responseStream = HttpUtil.getResponseStream(res);
				passcodeResponse = ScmaJsonParser
						.parseStatusResponse(responseStream);

				int status = (res != null) ? res.getStatusLine().getStatusCode()
						: 0;
				if (status == 200)
					return passcodeResponse;

				Log.d("Error", "Wrong Status Code " + status);

				Log.d("success", status + " " + passcodeResponse);

			} catch (IOException e) {
				Log.d("Error", "Exception : " + e.toString());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();

			if (result) {
				Log.d("Success", "Almost there buddy");
				// Update ShireCares appContext and database with updated user
				// information

				User user = appContext.getuserDetails();
				// The new passcode is saved on the user object, through the user manager and in
				// the database before the confirmation alert, whose OK closes the screen.
				user.setPasscode(choosedPasscode);
				UserManager userManager = UserManager.getInstance();
				userManager.setUserId(user.getUserId());
				userManager.setPasscode(user.getPasscode());
				userManager.setEmailId(user.getEmail());
				userManager.saveCredentials(appContext);
				ShireCaresDbManager dbManager = new ShireCaresDbManager(
						appContext);
				dbManager.updateUser(user);
				passcodeUpdatedAlert("Passcode changed successfully.");

			}

			else {

				// connectivity or some other error
				if (appContext.isOffline)
					showOfflineAlert("Connectivity Error",
							"We are experiencing connectivity issues. please try again later.",
							"CHANGE");

				Log.d("Error", "False Reuslt");

			}
		}

	}

}
