/*
 * Runs the tracker flows against the portal replacement. These are the search in TabHome's Tracker
 * tab, the found and not-found status screens, creating a confirmed passcode and registering an
 * e-mail address, logging in with the cases shown, logging in offline, and the mail for a
 * forgotten passcode. After the app's requests, the tests read the portal's patient records and
 * outbox to see what the app actually sent. search() fills the form the way a user would, date
 * picker included, and text() reads a TextView's current text.
 */
package com.welretec.shirecares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.welretec.shirecares.db.ShireCaresDbManager;
import com.welretec.shirecares.json.ScmaJsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Tracker search, creating a passcode, logging in, a forgotten passcode, case status. */
public class TrackerTest extends AppTestBase {

	/** Home's Tracker tab, searching for the patient with the date picked in the picker. */
	private TabHome search(String first, String last, int year, int month, int day, String caseId) {
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		home.showTracker();
		// The Tracker tab's fragment is added asynchronously, so the form is waited for before any
		// field is touched.
		idleUntil(() -> home.findViewById(R.id.search_btn) != null);
		((EditText) home.findViewById(R.id.tracker_firstname)).setText(first);
		((EditText) home.findViewById(R.id.tracker_lastname)).setText(last);
		// A year of 0 leaves the birth date empty, which the missing-date case relies on.
		if (year > 0) {
			long now = SystemClock.uptimeMillis();
			// The date field opens its picker on a touch ACTION_UP, so a touch event is sent
			// rather than a click.
			home.findViewById(R.id.tracker_dob).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// The month is zero-based, as DatePickerDialog takes it: 11 is December, which gives
			// "December 5th, 1990".
			picker.updateDate(year, month, day);
			picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling lets the picker's result reach the date field before the search button is
			// pressed.
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		if (caseId != null) {
			home.findViewById(R.id.off_btn).performClick();
			((EditText) home.findViewById(R.id.tracker_case_id)).setText(caseId);
		}
		home.findViewById(R.id.search_btn).performClick();
		return home;
	}

	/**
	 * Throws if the view is not a TextView, and fails on null if the id is not in the activity's
	 * layout.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aFoundPatientIsIdentifiedAndAnUnknownOneIsSentToContact() {
		// The found patient's id and display-format birth date are stored, both in the app and in
		// the local database.
		TabHome home = search("Jane", "Doe", 1990, 11, 5, null);
		assertEquals("December 5th, 1990", text(home, R.id.tracker_dob));
		TrackerStatusActivity status = next(home, TrackerStatusActivity.class);
		assertEquals("We identified you in the Shire Cares Program.", text(status, R.id.status_header));
		assertEquals(app.getString(R.string.create_passcode), text(status, R.id.status_btn));
		assertEquals("1001", app.getuserDetails().getUserId());
		assertEquals("December 5th, 1990", new ShireCaresDbManager(app).getUser("1001").getDob());

		// The same patient with a case ID the patient does not have is not found, because the
		// portal's searchUser then requires hasCase to match.
		home = search("Jane", "Doe", 1990, 11, 5, "SC-9999");
		status = next(home, TrackerStatusActivity.class);
		assertEquals("We could not identify you in the Shire Cares Program.", text(status, R.id.status_header));
		status.findViewById(R.id.status_btn).performClick();
		next(status, ContactUsActivity.class);
	}

	@Test
	public void birthDatesAreShownWithTheirOrdinalSuffix() throws Exception {
		// Each input is month/day/year. Days 1 and 21 take "st", 2 and 22 take "nd", 3 takes "rd",
		// and 11, 12 and 30 take "th".
		TrackerSearch search = new TrackerSearch();
		assertEquals("January 1st, 2001", search.formatDate("1/1/2001"));
		assertEquals("February 2nd, 1980", search.formatDate("2/2/1980"));
		assertEquals("March 3rd, 1975", search.formatDate("3/3/1975"));
		assertEquals("April 11th, 1990", search.formatDate("4/11/1990"));
		assertEquals("May 12th, 1990", search.formatDate("5/12/1990"));
		assertEquals("June 21st, 1990", search.formatDate("6/21/1990"));
		assertEquals("July 22nd, 1990", search.formatDate("7/22/1990"));
		assertEquals("August 30th, 1990", search.formatDate("8/30/1990"));
	}

	@Test
	public void theSearchNeedsNameAndBirthDate() {
		// The last name is checked, and its alert shown, even though a birth date was picked.
		TabHome home = search("Jane", "", 1990, 11, 5, null);
		assertEquals("Please enter your last name.", message(alert()));
		home = search("Jane", "Doe", 0, 0, 0, null);
		assertEquals("Please enter your date of birth.", message(alert()));
		// A refused search starts no activity.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void aNewPasscodeIsConfirmedThenRegisteredWithTheEmail() {
		// Lower-case names still match, since the portal compares names ignoring case after
		// trimming, and compares case IDs ignoring case.
		TabHome home = search("jane", "doe", 1990, 11, 5, "SC-1001-B");
		TrackerStatusActivity status = next(home, TrackerStatusActivity.class);
		status.findViewById(R.id.status_btn).performClick();
		Passcode passcode = next(status, Passcode.class);
		typePasscode(passcode, "1357");
		assertEquals("Confirm your passcode", text(passcode, R.id.Passcode_title_text));
		// A confirmation that differs from the first entry gives the mismatch alert. After OK,
		// both entries have to be typed again.
		typePasscode(passcode, "1358");
		AlertDialog mismatch = alert();
		assertEquals(Constants.PASSCODE_MISMATCH, message(mismatch));
		press(mismatch, "OK");
		typePasscode(passcode, "1357");
		typePasscode(passcode, "1357");
		GetEmail email = next(passcode, GetEmail.class);
		((EditText) email.findViewById(R.id.tracker_email)).setText("jane@example");
		email.findViewById(R.id.email_btn).performClick();
		assertEquals(Constants.INVALID_EMAIL, message(alert()));
		((EditText) email.findViewById(R.id.tracker_email)).setText("jane@example.com");
		email.findViewById(R.id.email_btn).performClick();
		next(email, TabHome.class);

		// The portal's record now holds the new passcode and address, as sent by the app.
		assertEquals("1357", portal.patient("1001").get("passcode").asText());
		assertEquals("jane@example.com", portal.patient("1001").get("email").asText());
		UserManager saved = UserManager.getInstance();
		assertTrue(saved.isCredentialSaved(app));
		assertEquals("1357", saved.getPasscode(app));
		assertEquals(2, app.getTrackerDetails().size());
		// Both of the patient's cases are kept locally, with their IDs joined by a newline in the
		// order A then B.
		assertEquals("SC-1001-A\nSC-1001-B", new ShireCaresDbManager(app).getUser("1001").getCaseID());
		assertEquals(2, new ShireCaresDbManager(app).getAllCaseDetails().size());
	}

	@Test
	public void loginShowsTheCasesTheportalSends() {
		registeredUser();
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		home.showTracker();
		Passcode passcode = next(home, Passcode.class);
		typePasscode(passcode, "1357");
		idleUntil(passcode::isFinishing);
		// Home receives the finished Passcode's result and only then shows its case list.
		returnResult(home, passcode);
		idleUntil(() -> home.findViewById(R.id.case_list) != null);
		String cases = texts(home.findViewById(android.R.id.content));
		// The approved case A lists its approval dates and refills, and the incomplete case B
		// lists its reason. They appear in the order the portal sends them.
		assertTrue(cases, cases.startsWith("Jane Doe\n" + Constants.CASE_ID_HEADER + "SC-1001-A\nVelarion (velaritide)\nDr. Alan Grant\nStatus: Approved\n"
				+ "Approved on 2020-01-15, expires on 2021-01-15\nRefill 1 sent on 2020-02-01.\nRefill 2 sent on 2020-03-01.\n"));
		assertTrue(cases, cases.endsWith(Constants.CASE_ID_HEADER + "SC-1001-B\nCortiban (cortibanab)\nDr. Ellie Sattler\nStatus: Incomplete\nReason: Insurance documents missing\n"));
		// Tapping the shown tab again, then another tab, leaves only that tab's screen.
		home.showTracker();
		home.showProgramInfo();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Exactly one fragment is left, and it belongs to the tab tapped last.
		assertEquals(1, home.getSupportFragmentManager().getFragments().size());
		assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof ProgramInfo);
	}

	@Test
	public void loginRefusesAWrongPasscodeAndAPatientWithoutAValidCase() throws Exception {
		registeredUser();
		Passcode passcode = Robolectric.buildActivity(Passcode.class).setup().get();
		// The portal answers 401 when the Basic credentials don't match, and no passcode is kept
		// for the user.
		typePasscode(passcode, "9999");
		assertEquals(Constants.INVALID_PASSCODE, message(alert()));
		assertNull(app.getuserDetails().getPasscode());

		savedUser("1002", "4321", "john.roe@example.com");
		passcode = Robolectric.buildActivity(Passcode.class).setup().get();
		// The portal's login reports status true only when some case has a status other than 0 or
		// 1. A patient answered false gets this alert, and Passcode stays open.
		typePasscode(passcode, "4321");
		assertEquals("You don't have a valid Shire Cares Case ID. Please contact Shire Cares.", message(alert()));
		assertFalse(passcode.isFinishing());
		// A refusal that carries no user data is read as one.
		assertFalse(ScmaJsonParser.parseLoginResponse(new java.io.ByteArrayInputStream("{\"status\":false}".getBytes()), app));
	}

	@Test
	public void offlineTheSavedPasscodeAndTheLocalDatabaseAreUsed() {
		registeredUser();
		// The passcode was changed at the portal since this device saved one.
		portal.patient("1001").put("passcode", "2468");
		Passcode passcode = Robolectric.buildActivity(Passcode.class).setup().get();
		typePasscode(passcode, "2468");
		idleUntil(passcode::isFinishing);
		assertEquals("2468", UserManager.getInstance().getPasscode(app));

		online(false);
		// The in-memory cases are cleared, so the count of 2 below can only come from the local
		// database.
		app.setTrackerDetails(new java.util.ArrayList<>());
		passcode = Robolectric.buildActivity(Passcode.class).setup().get();
		// Offline, the typed passcode is checked against the saved one, so a wrong one is refused
		// without the portal.
		typePasscode(passcode, "1111");
		assertEquals(Constants.INVALID_PASSCODE, message(alert()));
		assertNull(app.getuserDetails().getPasscode());
		passcode = Robolectric.buildActivity(Passcode.class).setup().get();
		typePasscode(passcode, "2468");
		idleUntil(passcode::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(passcode).getResultCode());
		assertEquals("Jane Doe", app.getuserDetails().getName());
		assertEquals(2, app.getTrackerDetails().size());
	}

	@Test
	public void aForgottenPasscodeIsMailedToTheStoredAddress() {
		registeredUser();
		Passcode passcode = Robolectric.buildActivity(Passcode.class).setup().get();
		passcode.findViewById(R.id.forgot_passcode).performClick();
		AlertDialog confirm = alert();
		assertEquals("Your passcode will be sent to jane@example.com.", message(confirm));
		// The portal's forgotPasscode mails the passcode to the stored address. The alert
		// confirming this arrives only after the request, so it is waited for.
		press(confirm, "Continue");
		idleUntil(() -> Constants.PASSCODE_SENT.equals(message(alert())));
		assertEquals(1, portal.outbox().size());
		assertTrue(portal.outbox().get(0).startsWith("To: jane@example.com\n"));
		assertTrue(portal.outbox().get(0).contains("1357"));
	}
}
