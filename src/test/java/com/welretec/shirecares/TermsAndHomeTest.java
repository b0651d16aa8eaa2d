/*
 * Checks the terms screen's link handling and TabHome's tabs and menu, building each activity
 * directly instead of going through the splash. Tab switches swap screens asynchronously, so the
 * tab tests idle until a view of the expected screen exists before they act on it.
 */
package com.welretec.shirecares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** The terms and the home screen. */
public class TermsAndHomeTest extends AppTestBase {

	@Test
	public void agreeingToTheTermsIsSavedAndOpensHome() {
		TermsAndConditions terms = Robolectric.buildActivity(TermsAndConditions.class).setup().get();
		WebView page = terms.findViewById(R.id.webview);
		// Disagreeing only shows an alert and leaves the terms open, which is why the outside link
		// and the agree link can still be tapped afterwards.
		assertTrue(tapLink(page, "scma://disagreed"));
		assertEquals(Constants.unagreedTermsMessage, message(alert()));
		assertTrue(tapLink(page, "https://www.example.org/terms"));
		// A link to an outside site is handed to another app through an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(terms).getNextStartedActivity().getAction());
		assertTrue(tapLink(page, Constants.linkAgree));
		assertTrue(UserManager.getInstance().getTermsAgreed(app));
		next(terms, TabHome.class);
		// Terms finishes once home has been started, so going back does not return to it.
		assertTrue(terms.isFinishing());
	}

	@Test
	public void homeWithoutAUserSearchesInTheTrackerTabAndSendsTheCalendarTabThere() {
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		assertEquals(3, home.getSupportActionBar().getTabCount());
		assertNotNull(home.findViewById(R.id.webview));
		home.showTracker();
		// Without a saved user, the Tracker tab shows the search form, recognized by its
		// search_btn.
		idleUntil(() -> home.findViewById(R.id.search_btn) != null);
		home.showCalendar();
		idleUntil(() -> home.findViewById(R.id.trackerButton) != null);
		home.findViewById(R.id.trackerButton).performClick();
		idleUntil(() -> home.findViewById(R.id.search_btn) != null);
		// The Calendar tab's trackerButton switches to the Tracker tab, which sits at index 2 of
		// the three tabs.
		assertEquals(2, home.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void homeAsksASavedUserForThePasscodeFirst() {
		// The arguments are the user id, the passcode and the e-mail address. With such a user
		// saved, the Tracker tab opens Passcode instead of the search form.
		savedUser("1001", "1357", "jane@example.com");
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		home.showTracker();
		Passcode passcode = next(home, Passcode.class);
		assertEquals("Enter Passcode", ((android.widget.TextView) passcode.findViewById(R.id.Passcode_title_text)).getText().toString());
	}

	@Test
	public void theMenuOpensContactTermsFaqAndSettings() {
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		// Called directly with a RoboMenuItem, so no menu has to be inflated or shown.
		home.onOptionsItemSelected(new RoboMenuItem(R.id.contactus));
		next(home, ContactUsActivity.class);
		home.onOptionsItemSelected(new RoboMenuItem(R.id.info));
		TermsAndConditions terms = next(home, TermsAndConditions.class);
		// Terms opened from the menu gets the "?internal" query, unlike the plain file URL the
		// first start loads.
		assertTrue(shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("?internal"));
		home.onOptionsItemSelected(new RoboMenuItem(R.id.faq));
		next(home, Faq.class);
		home.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		next(home, Settings.class);
	}
}
