/*
 * Tests Settings and the screens it opens. If a user is registered but not signed in, Settings
 * starts the passcode screen; once signed in it opens Profile, the passcode change and
 * Unsubscribe; and with no user it offers the tracker. The profile, passcode and unsubscribe tests
 * each check that a change reaches the test portal and the app's local state. They also cover the
 * validation alerts, and an offline unsubscribe that succeeds on Retry.
 */
package com.welretec.shirecares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welretec.shirecares.db.ShireCaresDbManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Settings, profile, changing the passcode and unsubscribing. */
public class SettingsTest extends AppTestBase {

	@Test
	public void settingsOfferASavedUserProfilePasscodeAndUnsubscribeAfterThePasscode() {
		registeredUser();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// A registered but signed-out user is sent straight to the passcode screen.
		Passcode passcode = next(settings, Passcode.class);
		assertEquals("Enter Passcode", ((TextView) passcode.findViewById(R.id.Passcode_title_text)).getText().toString());
		signIn();
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Once signed in, Settings opens without starting another screen.
		assertNull(shadowOf(settings).getNextStartedActivity());
		settings.findViewById(R.id.settings_profile).performClick();
		next(settings, Profile.class);
		settings.findViewById(R.id.settings_changePasscode).performClick();
		// The passcode screen opens in the old-passcode state; -1 would mean the extra was
		// missing.
		assertEquals(Constants.CHANGE_OLD_PASSCODE, next(settings, Passcode.class).getIntent().getIntExtra("passcode_state", -1));
		settings.findViewById(R.id.settings_unsubscribe).performClick();
		next(settings, Unsubscribe.class);
	}

	@Test
	public void settingsWithoutAUserLeadToTheTracker() {
		ActivityController<TabHome> controller = Robolectric.buildActivity(TabHome.class).setup();
		TabHome home = controller.get();
		shadowOf(home).clickMenuItem(R.id.settings);
		Settings settings = next(home, Settings.class);
		// Without a user the profile row is not shown.
		assertNull(settings.findViewById(R.id.settings_profile));
		// Home is paused while Settings is on top and resumed after the result, so the result
		// arrives in the order a device would deliver it.
		controller.pause();
		settings.findViewById(R.id.trackerButton).performClick();
		returnResult(home, settings);
		controller.resume();
		// The tracker is the third navigation tab, index 2, and its search button appears once it
		// has loaded.
		assertEquals(2, home.getSupportActionBar().getSelectedNavigationIndex());
		idleUntil(() -> home.findViewById(R.id.search_btn) != null);
	}

	@Test
	public void theProfileSendsAValidEmailAndPhoneToThePortalAndKeepsThem() {
		signIn();
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		assertEquals("Jane Doe", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
		// Both case IDs are listed, one per line.
		assertEquals("Shire Cares Case ID : SC-1001-A\nSC-1001-B", ((TextView) profile.findViewById(R.id.profile_caseID)).getText().toString());
		// The birth date is written out with an ordinal day suffix.
		assertEquals("Date of Birth : December 5th, 1990", ((TextView) profile.findViewById(R.id.profile_dob)).getText().toString());
		EditText email = profile.findViewById(R.id.profile_email);
		email.setText("");
		profile.findViewById(R.id.update_btn).performClick();
		AlertDialog empty = alert();
		// An empty e-mail is rejected before the format is checked.
		assertEquals(Constants.EMPTY_EMAIL, message(empty));
		press(empty, "OK");
		email.setText("jane.doe@");
		profile.findViewById(R.id.update_btn).performClick();
		AlertDialog invalid = alert();
		assertEquals(Constants.INVALID_EMAIL, message(invalid));
		press(invalid, "OK");
		email.setText("jane.doe@example.org");
		((EditText) profile.findViewById(R.id.profile_contact)).setText("555-0123");
		profile.findViewById(R.id.update_btn).performClick();
		AlertDialog updated = alert();
		assertEquals(Constants.PROFILE_UPDATED, message(updated));
		// The update is kept in three places: the portal's patient record, the user manager and
		// the local database.
		assertEquals("jane.doe@example.org", portal.patient("1001").get("email").asText());
		assertEquals("555-0123", portal.patient("1001").get("phone_number").asText());
		assertEquals("jane.doe@example.org", UserManager.getInstance().getEmailId(app));
		assertEquals("555-0123", new ShireCaresDbManager(app).getUser("1001").getPhoneNo());
		press(updated, "OK");
		assertTrue(profile.isFinishing());
	}

	@Test
	public void changingThePasscodeChecksTheCurrentOneAndConfirmsTheNewOne() {
		signIn();
		Passcode passcode = Robolectric.buildActivity(Passcode.class, new android.content.Intent(app, Passcode.class)
				.putExtra("passcode_state", Constants.CHANGE_OLD_PASSCODE)).setup().get();
		// A wrong current passcode is rejected.
		typePasscode(passcode, "0000");
		AlertDialog wrong = alert();
		assertEquals(Constants.INVALID_PASSCODE, message(wrong));
		press(wrong, "OK");
		// The right current passcode is followed by a new one and a confirmation that differs.
		typePasscode(passcode, "1357");
		typePasscode(passcode, "2468");
		typePasscode(passcode, "2469");
		AlertDialog mismatch = alert();
		assertEquals(Constants.PASSCODE_MISMATCH, message(mismatch));
		press(mismatch, "OK");
		// After the mismatch the new passcode and confirmation are entered again.
		typePasscode(passcode, "2468");
		typePasscode(passcode, "2468");
		AlertDialog changed = alert();
		assertEquals(Constants.PASSCODE_CHANGED, message(changed));
		// The new passcode is stored at the portal and locally.
		assertEquals("2468", portal.patient("1001").get("passcode").asText());
		assertEquals("2468", UserManager.getInstance().getPasscode(app));
		press(changed, "OK");
		assertTrue(passcode.isFinishing());
	}

	@Test
	public void unsubscribingDropsTheDeviceAtThePortalAndTheUserHere() {
		// Set before signing in, so sign-in registers this token with the portal.
		FirebaseInstanceId.getInstance().setToken("token-of-janes-phone");
		signIn();
		assertTrue(portal.deviceTokens().contains("token-of-janes-phone"));
		Unsubscribe unsubscribe = Robolectric.buildActivity(Unsubscribe.class).setup().get();
		unsubscribe.findViewById(R.id.unsubscribe_btn).performClick();
		AlertDialog done = alert();
		assertEquals("You have successfully unsubscribed this device from Shire Cares status updates.", message(done));
		// Unsubscribing removes the token at the portal and clears saved credentials, the
		// subscription flag and stored cases.
		assertFalse(portal.deviceTokens().contains("token-of-janes-phone"));
		assertFalse(UserManager.getInstance().isCredentialSaved(app));
		assertFalse(app.getuserDetails().isSubscribed());
		assertTrue(new ShireCaresDbManager(app).getAllCaseDetails().isEmpty());
		press(done, "OK");
		// OK closes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(unsubscribe).getResultCode());
	}

	@Test
	public void unsubscribingOfflineCanBeRetried() {
		FirebaseInstanceId.getInstance().setToken("token-of-janes-phone");
		signIn();
		online(false);
		Unsubscribe unsubscribe = Robolectric.buildActivity(Unsubscribe.class).setup().get();
		unsubscribe.findViewById(R.id.unsubscribe_btn).performClick();
		AlertDialog failure = alert();
		assertEquals(Constants.CONNECTIVITY_ERROR_MESSAGE, message(failure));
		// A failed unsubscribe leaves the credentials in place.
		assertTrue(UserManager.getInstance().isCredentialSaved(app));
		online(true);
		press(failure, "Retry");
		// Retry resends once back online and finishes asynchronously, hence the wait.
		idleUntil(() -> !UserManager.getInstance().isCredentialSaved(app));
		assertFalse(portal.deviceTokens().contains("token-of-janes-phone"));
	}
}
