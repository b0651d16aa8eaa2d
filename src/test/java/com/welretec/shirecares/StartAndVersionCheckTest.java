/*
 * Drives MainActivity, the splash, through Robolectric and checks which screen it leads to and
 * what it leaves on disk. The cases are the first start, agreed terms, an optional upgrade, a
 * required upgrade, a lost connection, and a changed installed version. Tests that depend on the
 * installed version call appVersion() before start(), so the new versionName is in place when the
 * splash asks the portal's checkClientVersion. Page files are polled with read(), which gives ""
 * until a file can be read.
 */
package com.welretec.shirecares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** Start and version check. */
public class StartAndVersionCheckTest extends AppTestBase {

	/**
	 * setup() takes the activity through create, start and resume, so the splash's start-up work
	 * has already begun when this returns.
	 */
	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void appVersion(String versionName) {
		// Changes only what the shadow package manager reports for this app's own package, so it
		// must run before start() to take effect.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
	}

	@Test
	public void firstStartUnpacksThePagesAndDownloadsTheNewerOnesBeforeTheTerms() throws Exception {
		TermsAndConditions terms = next(start(), TermsAndConditions.class);
		File programInfo = new File(app.getLocalFilePath(), Constants.PROGRAM_INFO_PATH);
		// Polled rather than read once, because the downloads can still be running after the terms
		// activity has been started.
		idleUntil(() -> read(programInfo).contains("updated June 2020"));
		idleUntil(() -> read(new File(app.getLocalFilePath(), Constants.FAQ_PATH)).contains("updated March 2020"));
		// The contact page on the portal is older than the bundled one, so the bundled one stays.
		assertFalse(read(new File(app.getLocalFilePath(), Constants.CONTACT_US_PATH)).contains("updated"));
		// The terms screen shows the unpacked local copy, by file URL, rather than a page on the
		// portal.
		assertEquals("file://" + app.getLocalFilePath() + Constants.TERMS_AND_CONDITIONS_PATH,
				shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
		// The synced dates are fixed-width yyyyMMddHHmmss strings, as in "20200201000000", so
		// string order is date order.
		assertTrue(UserManager.getInstance().getSyncedDate(app).compareTo(Constants.INITIAL_BUNDLED_DATE) > 0);
	}

	@Test
	public void agreedTermsGoStraightHomeUntilTheTermsChange() {
		// A sync date later than the portal's terms date, together with the stored agreement, lets
		// the splash skip the terms.
		UserManager.getInstance().setsyncedDate("20200201000000");
		UserManager.getInstance().setTermsAgreed(true);
		UserManager.getInstance().saveOtherCredentials(app);
		next(start(), TabHome.class);
		// The portal names terms newer than the last sync: they have to be agreed to again.
		UserManager.getInstance().setsyncedDate("20200101000000");
		UserManager.getInstance().saveOtherCredentials(app);
		next(start(), TermsAndConditions.class);
	}

	@Test
	public void anAvailableUpgradeCanWait() {
		// Against the portal's answer, a version at or above min_version but below latest_version
		// gets status 1, the optional upgrade.
		appVersion("1.8");
		MainActivity splash = start();
		AlertDialog offer = alert();
		assertTrue(message(offer).contains("Do you want to upgrade now?"));
		press(offer, "Later");
		next(splash, TermsAndConditions.class);
	}

	@Test
	public void aRequiredUpgradeOffersOnlyTheStore() {
		// A version below min_version gets status 0. The dialog then leaves "Upgrade" as the only
		// way on, and that button leads to the store and finishes the splash.
		appVersion("1.0");
		MainActivity splash = start();
		AlertDialog offer = alert();
		assertTrue(message(offer).contains("Please upgrade to continue."));
		assertEquals(android.view.View.GONE, offer.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		press(offer, "Upgrade");
		Intent store = shadowOf(splash).getNextStartedActivity();
		assertEquals("market://details?id=com.welretec.shirecares", store.getDataString());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withoutAConnectionTheAppOffersContinueAndRetry() {
		// Offline before start, so the first version check fails. The retry runs only after the
		// connection is back.
		online(false);
		MainActivity splash = start();
		AlertDialog failure = alert();
		assertEquals("We are experiencing connectivity issues. please try again later.", message(failure));
		online(true);
		press(failure, "Retry");
		next(splash, TermsAndConditions.class);
	}

	@Test
	public void aChangedAppVersionClearsTheCachedPages() throws Exception {
		File page = new File(app.getLocalFilePath(), Constants.FAQ_PATH);
		// The parent folders are made because FAQ_PATH can name a file in a subfolder.
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), "old".getBytes());
		app.getSharedPreferences(Constants.APP_INFO, Context.MODE_PRIVATE).edit().putString("version", "1.9").commit();
		// Re-running onCreate with a stored version of "1.9" against an installed "2.0" is the
		// case in which the cached pages are removed and the new version is stored.
		app.onCreate();
		assertFalse(page.exists());
		assertEquals("2.0", app.getSharedPreferences(Constants.APP_INFO, Context.MODE_PRIVATE).getString("version", null));
	}

	/**
	 * Any failure, including a file that is not there yet, gives "", so idleUntil predicates stay
	 * false instead of throwing.
	 */
	static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
