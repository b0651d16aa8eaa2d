/*
 * Collects a patient's first name, last name, birth date and optional case id, posts them as a
 * JSON search on a background task, and opens the status screen with the match code the reply
 * carries. The fragment sets the host activity's content view and finds all its views there, so
 * onCreate must run those steps before any listener fires. Form values and the case-id switch
 * state live in the application object: onPause writes them there and onResume reads them back.
 * Validation errors and connectivity errors share one alert helper, whose first button acts
 * according to its label and title.
 */
package com.welretec.shirecares;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.welretec.shirecares.db.ShireCaresDbManager;
import com.welretec.shirecares.json.ScmaJsonGenerator;
import com.welretec.shirecares.json.ScmaJsonParser;
import com.welretec.shirecares.type.User;
import com.welretec.shirecares.utils.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;

public class TrackerSearch extends Fragment {
	TextView header, shireCaseID, sub_header;
	EditText firstName, lastName, dob, caseId;
	Button search_btn;
	private int year, month, day;
	ShireCaresApp appContext;
	/**
	 * Whether the case-id row is on. It is loaded from the application in onCreate, flipped by the
	 * on/off images, and saved back in onPause.
	 */
	private boolean toggled;
	LinearLayout trackerSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TRACKER_SEARCH", "OnCreate : " + savedInstanceState);
		this.getActivity().setContentView(R.layout.activity_tracker_search);
		// Runs before caseId is found below, but its listeners only touch caseId when tapped,
		// which is after onCreate ends.
		toggleSwitch();
		appContext = (ShireCaresApp) (this.getActivity()
				.getApplicationContext());
		toggled = appContext.getToggled();

		// setting the global variables
		Calendar c = Calendar.getInstance();
		// Today's date seeds the date picker; each picked date overwrites these fields, so the
		// dialog reopens at the last choice.
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		// setting the on screen variables
		header = (TextView) this.getActivity().findViewById(R.id.header);
		sub_header = (TextView) this.getActivity().findViewById(
				R.id.header_info);
		this.appContext.setDefaultFont(sub_header);
		shireCaseID = (TextView) this.getActivity().findViewById(
				R.id.tracker_case);
		Context context = header.getContext();
		Typeface headerTypeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/museo_slab.ttf");
		header.setTypeface(headerTypeface);
		shireCaseID.setTypeface(headerTypeface);

		firstName = (EditText) this.getActivity().findViewById(
				R.id.tracker_firstname);
		lastName = (EditText) this.getActivity().findViewById(
				R.id.tracker_lastname);
		dob = (EditText) this.getActivity().findViewById(R.id.tracker_dob);
		caseId = (EditText) this.getActivity().findViewById(
				R.id.tracker_case_id);
		search_btn = (Button) this.getActivity().findViewById(R.id.search_btn);
		search_btn.setTypeface(headerTypeface);

		LinearLayout layout = (LinearLayout) this.getActivity().findViewById(
				R.id.tracker_search_layout);
		// Touching empty layout space hides the keyboard and clears focus from the name fields;
		// returning false leaves the touch unconsumed.
		layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				firstName.clearFocus();
				lastName.clearFocus();
				return false;
			}
		});

		addListenerOnDob();
		trackPatient();
	}

	@Override
	public void onResume() {
		Log.d("TRACKER_SEARCH", "OnResume");
		super.onResume();
		final ImageView onButton = (ImageView) this.getActivity()
				.findViewById(R.id.on_btn);
		final ImageView offButton = (ImageView) this.getActivity()
				.findViewById(R.id.off_btn);
		final LinearLayout caseLayout = (LinearLayout) this.getActivity()
				.findViewById(R.id.case_layout);
		firstName.setText(appContext.getFirstName());
		lastName.setText(appContext.getLAstName());
		dob.setText(appContext.getDOB());

		// Only the on state is applied here; when the switch is off, the switch and case row keep
		// their current visibility.
		if (appContext.getToggled()) {
			offButton.setVisibility(View.GONE);
			onButton.setVisibility(View.VISIBLE);
			caseLayout.setVisibility(View.VISIBLE);
			caseId.setText(appContext.getCaseId());
		}

		// check to close the activity if passcode is set
		ShireCaresApp appContext = ((ShireCaresApp) this.getActivity()
				.getApplicationContext());
		User user = appContext.getuserDetails();
		// A stored passcode on the current user closes the host activity whenever this fragment
		// resumes.
		if (user != null && user.getPasscode() != null) {
			this.getActivity().finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		appContext.setFirstName(firstName.getText().toString());
		appContext.setLastName(lastName.getText().toString());
		appContext.setDOB(dob.getText().toString());
		// caseId is saved even when empty, so turning the switch off also stores an empty id.
		appContext.setToggled(toggled);
		appContext.setCaseId(caseId.getText().toString());
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(firstName.getWindowToken(), 0);
	}

	public void trackPatient() {
		// Done on the case id runs the same search as the button; returning false leaves the
		// editor's default Done handling in place.
		caseId.setOnEditorActionListener(
                new OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                        	TrackerSearch.this.ClickAction();
                        }
                        return false;
                    }
                });
		
		search_btn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View view) {
				ClickAction();
			}

			
		});
	}
	/**
	 * Sends nothing unless validation passes, and the case id may be empty. The task gets the
	 * endpoint URL as params[0] and the JSON body as params[1].
	 */
	public void ClickAction(){
		if (validation()) {
			String requestJson = ScmaJsonGenerator.getSearchUserJson(
					firstName.getText().toString(), lastName.getText()
							.toString(), dob.getText().toString(), caseId
							.getText().toString());

			new TrackerSearchTask()
					.execute(
							new String[] {
									Constants.SERVER_URL + Constants.SearchUserPath,
									requestJson

							});

		}
	}

	/**
	 * Tapping the on image turns the case row off and clears the id, so a hidden value is not sent
	 * by the next search; tapping the off image shows the row again.
	 */
	public void toggleSwitch() {
		final ImageView onButton = (ImageView) this.getActivity()
				.findViewById(R.id.on_btn);
		final ImageView offButton = (ImageView) this.getActivity()
				.findViewById(R.id.off_btn);
		final LinearLayout caseLayout = (LinearLayout) this.getActivity()
				.findViewById(R.id.case_layout);
		onButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggled = false;
				onButton.setVisibility(View.GONE);
				offButton.setVisibility(View.VISIBLE);
				caseId.setText("");
				caseLayout.setVisibility(View.GONE);
			}
		});
		offButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggled = true;
				offButton.setVisibility(View.GONE);
				onButton.setVisibility(View.VISIBLE);
				caseLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	public void addListenerOnDob() {
		// Next on the last name opens the date picker instead of moving focus; returning true
		// consumes the action.
		lastName.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					Log.d("Touch", "Clicked next");
					lastName.clearFocus();
					showDatePickerDialog();
					return true;
				}
				return false;

			}
		});
		dob.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP opens the dialog, so it opens once per tap. Consuming the event
				// keeps the field's own touch handling, such as showing the keyboard, from
				// running.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.d("Touch", "Touched DOB");
					showDatePickerDialog();
					return true;
				}
				return false;
			}
		});
	}

	private OnDateSetListener datePickerListener = new OnDateSetListener() {
		// called when the user picks a date in the dialog
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			try {
				// The zero-based month is made one-based for the MM/dd/yyyy parse: year 1990,
				// month 2, day 7 builds "3/7/1990", shown as "March 7th, 1990" in an English
				// locale. On ParseException the field is left unchanged.
				dob.setText(formatDate(month + 1 + "/" + day + "/" + year));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// With the case row on, focus moves to the case id and the keyboard is forced open so
			// entry can continue there.
			if(toggled){
				caseId.requestFocus();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
				        InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}

	};

	protected void showDatePickerDialog() {
		DatePickerDialog dialog = new DatePickerDialog(this.getActivity(),
				datePickerListener, year, month, day);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {

            }
        });
		dialog.show();
	}

	/**
	 * Runs the search off the main thread. The result is true only for an HTTP 200 reply, and the
	 * parsed match code is kept in user_found.
	 */
	private class TrackerSearchTask extends AsyncTask<String, Void, Boolean> {
		ProgressDialog progress;
		/**
		 * 1 means a match, 2 makes onPostExecute only log, and any other value opens the status
		 * screen in its not-found form. The field stays 0 if nothing is parsed.
		 */
		int user_found = 0;
		ShireCaresApp appContext;

		TrackerSearchTask() {
			progress = new ProgressDialog(TrackerSearch.this.getActivity());
			appContext = (ShireCaresApp) TrackerSearch.this.getActivity()
					.getApplicationContext();

		}

		@Override
		protected void onPreExecute() {
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage("Tracking...");
			progress.setCancelable(false);
			Log.d("Error", "onPreExecute");
			progress.show();
		}

		@Override
		protected Boolean doInBackground(String... url) {
			HttpResponse postResponse;
			try {
				// Offline means no request is sent and the result is false.
				if (appContext.isOffline()) {
					return false;
				}
				// The two empty arguments are the slots Unsubscribe fills with a user id and
				// passcode.
				postResponse = HttpUtil.executeHttpPost(url[0], url[1], "", "",
						TrackerSearch.this.getActivity());
				InputStream content = HttpUtil.getResponseStream(postResponse);
				// Parsed before the status check, so user_found can be set even when the result is
				// false; a null response gives status 0.
				user_found = ScmaJsonParser.parseTrackerSearch(content, appContext);

				int statusCode = postResponse != null ? postResponse
						.getStatusLine().getStatusCode() : 0;
				if (statusCode != HttpURLConnection.HTTP_OK) {
					Log.d("Error", "Wrong Status Code " + statusCode);
					Log.d("Error", statusCode + "");
				} else
					return true;
			} catch (IOException e) {
				Log.d("Error", "Exception :(" + e.toString());
			}

			return false;
		}

		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			ShireCaresApp appContext = (ShireCaresApp) (TrackerSearch.this.getActivity()
					.getApplicationContext());
			User user = appContext.getuserDetails();
			if (result) {
				// successful response
				// Check the value of user_found and navigate
				if (user_found != 2) {
					// On a match, the typed name, birth date and any non-empty case id are copied
					// onto the stored user and saved to the database, and the change-activity flag
					// is set.
					if (user_found == 1) {
						// update the user details
						appContext.setChangeActivity(true);
						String name = firstName.getText().toString() + " " + lastName.getText().toString();
						user.setName(name);
						user.setDob(dob.getText().toString());
						if(!caseId.getText().toString().equals("")){
							user.setCaseID(caseId.getText().toString());
						}
						ShireCaresDbManager dbManager = new ShireCaresDbManager(
								appContext);
						dbManager.addUser(user);
					}
					Intent intent = new Intent(TrackerSearch.this.getActivity(),
							TrackerStatusActivity.class);
					intent.putExtra("user_found", user_found);
					startActivity(intent);
				} else {
					Log.d("Error", "user_found" + user_found);
				}
			} else {
				// Only offline failures get an alert. Its Retry reruns ClickAction, which
				// revalidates and starts a fresh task; other failures only log.
				if(appContext.isOffline){
					showAlert("Connectivity Error", "We are experiencing connectivity issues. please try again later.", "Retry", "OK");
				}
				Log.d("Error", "False Reuslt");
			}
		}

	}

	/**
	 * Checks first name, last name and birth date in that order. The first empty one gets an
	 * alert, and false is returned without checking the rest. The titles must match those tested
	 * in showAlert so its OK button reopens the right input.
	 */
	public Boolean validation() {
		if (firstName.getText().toString().equals("")) {
			firstName.requestFocus();
			showAlert("First name Field Empty",
					"Please enter your first name.", "OK", null);
			return false;
		}
		if (lastName.getText().toString().equals("")) {
			lastName.requestFocus();
			showAlert("Last name Field Empty", "Please enter your last name.",
					"OK", null);
			return false;
		}

		// There is no focus request here; the alert's OK reopens the date picker instead.
		if (dob.getText().toString().equals("")) {
			showAlert("Date of birth Field Empty",
					"Please enter your date of birth.", "OK", null);
			return false;
		}
		return true;
	}

	/**
	 * Parses the string three times, for month name, day and year; the day loses any leading zero
	 * before the suffix is added. Throws ParseException if the input does not fit MM/dd/yyyy.
	 */
	@SuppressLint("SimpleDateFormat")
	public String formatDate(String date) throws ParseException {
		SimpleDateFormat monthFormat = new SimpleDateFormat("MM/dd/yyyy");
		SimpleDateFormat monthFullName = new SimpleDateFormat("MMMM");
		String full_month = monthFullName
				.format(monthFormat.parse(date));
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd");
		String day = dateFormat.format(monthFormat.parse(date));
		if (day.startsWith("0")) {
			day = day.charAt(1) + "";
		}
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		String year = yearFormat.format(monthFormat.parse(date));
		Log.d("DATE", full_month + " " + day + GetDateSuffix(day) + ", " + year);
		String formatedDate = full_month + " " + day + GetDateSuffix(day)
				+ ", " + year;
		return formatedDate;
	}

	/**
	 * Expects a day without a leading zero. Days 10 to 19 keep "th", so 11, 12 and 13 do not
	 * become "st", "nd" or "rd"; otherwise the last digit decides, so 1 and 21 give "st", 22 gives
	 * "nd", 23 gives "rd" and 30 gives "th".
	 */
	public String GetDateSuffix(String day) {
		String suffix = "th";
		if (day.startsWith("1") && day.length() == 2)
			;
		else if (day.endsWith("1"))
			suffix = "st";
		else if (day.endsWith("2"))
			suffix = "nd";
		else if (day.endsWith("3"))
			suffix = "rd";
		return suffix;
	}

	/**
	 * Builds a non-cancelable dialog; a null label omits that button. The first button reruns the
	 * search when labeled Retry. Otherwise, for the three validation titles, it shows the keyboard
	 * on the matching name field or reopens the date picker.
	 */
	public void showAlert(String title, String message, String button1,
			String button2) {

		// Create instance of alert dialog and set its properties(message,title)
		final AlertDialog alert = new AlertDialog.Builder(getActivity())
				.create();
		final InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (title != null)
			alert.setTitle(title);

		alert.setMessage(message);

		alert.setCancelable(false);

		if (button1 != null) {
			alert.setButton(button1, new DialogInterface.OnClickListener() {

				// Clicking the first button retries or returns to the empty field
				public void onClick(DialogInterface dialog, int which) {
					// Dismiss the dialog
					alert.dismiss();
					if(button1.equals("Retry")){
						ClickAction();
					}
					else if (title.equals("First name Field Empty")) {

						imm.showSoftInput(firstName, InputMethodManager.SHOW_IMPLICIT);

					} else if (title.equals("Last name Field Empty")) {

						imm.showSoftInput(lastName, InputMethodManager.SHOW_IMPLICIT);

					} else if (title.equals("Date of birth Field Empty")) {

						showDatePickerDialog();

					}

				}

			});
		}
		if (button2 != null) {
			alert.setButton2(button2, new DialogInterface.OnClickListener() {

				// Clicking the second button only closes the dialog
				public void onClick(DialogInterface dialog, int which) {
					// Dismiss the dialog
					alert.dismiss();

				}

			});
		}
		alert.show();
	}

}
