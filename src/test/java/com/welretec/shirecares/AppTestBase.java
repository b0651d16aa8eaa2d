package com.welretec.shirecares;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.calendar.CalendarProviderStub;
import stubs.portal.PortalServer;

/**
 * Starts the portal replacement once, before the app reads its server setting, and gives every
 * test a device as new: no pages unpacked, no saved user, the portal's records as in its data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final PortalServer portal = startPortal();

	protected ShireCaresApp app;

	private static PortalServer startPortal() {
		try {
			return PortalServer.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void newDevice() throws Exception {
		app = (ShireCaresApp) RuntimeEnvironment.getApplication();
		ShireCaresApp.deleteDirectory(new File(app.getLocalFilePath()));
		// The user manager is a process-wide singleton: it starts empty, as in a new process.
		UserManager userManager = UserManager.getInstance();
		for (Field field : UserManager.class.getDeclaredFields()) {
			if (java.lang.reflect.Modifier.isStatic(field.getModifiers()))
				continue;
			field.setAccessible(true);
			field.set(userManager, field.getType() == boolean.class ? (Object) false : null);
		}
		FirebaseInstanceId.getInstance().setToken(null);
		portal.reset();
	}

	/** The device's calendar provider, with its one synced calendar. */
	protected void installCalendar() {
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
	}

	/** A user who identified and chose a passcode earlier, as the app saves one. */
	protected void savedUser(String userId, String passcode, String email) {
		UserManager userManager = UserManager.getInstance();
		userManager.setUserId(userId);
		userManager.setPasscode(passcode);
		userManager.setEmailId(email);
		userManager.saveCredentials(app);
		userManager.setTermsAgreed(true);
		userManager.saveOtherCredentials(app);
	}

	/** Types the four digits into the passcode screen. */
	protected static void typePasscode(Passcode screen, String digits) {
		int[] ids = { R.id.textfield1, R.id.textfield2, R.id.textfield3, R.id.textfield4 };
		for (int i = 0; i < 4; i++)
			((android.widget.EditText) screen.findViewById(ids[i])).setText(digits.substring(i, i + 1));
	}

	/** Sets the device on line or off line. */
	protected void online(boolean online) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
	}

	/** Lets the main thread and the app's background tasks run until the condition holds. */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out");
	}

	/** Waits for the activity to start another one, and starts that one as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		if (name == null) {
			ResolveInfo info = from.getPackageManager().resolveActivity(intent, 0);
			assertNotNull("no activity for " + intent, info);
			name = info.activityInfo.name;
		}
		if (!expected.getName().equals(name))
			fail("started " + name + " instead of " + expected.getName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The alert shown last, once one is showing. */
	protected static AlertDialog alert() {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Taps the alert's button with this label. */
	protected static void press(AlertDialog dialog, String label) {
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL })
			if (dialog.getButton(which) != null && label.equals(String.valueOf(dialog.getButton(which).getText()))) {
				dialog.getButton(which).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		fail("no button " + label);
	}

	/** Follows a link of the page as a tap on it would. */
	protected static boolean tapLink(WebView webView, String url) {
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}
}
