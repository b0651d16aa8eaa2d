package com.welretec.shirecares;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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

	/** The intent each activity that next() started was started with, as its starter sent it. */
	private static final java.util.Map<Activity, Intent> requests = new java.util.WeakHashMap<>();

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

	/** A user who registered earlier: the portal and the device both know the passcode. */
	protected void registeredUser() {
		portal.patient("1001").put("passcode", "1357").put("email", "jane@example.com");
		savedUser("1001", "1357", "jane@example.com");
		com.welretec.shirecares.type.User user = new com.welretec.shirecares.type.User();
		user.setUserId("1001");
		user.setName("Jane Doe");
		new com.welretec.shirecares.db.ShireCaresDbManager(app).addUser(user);
	}

	/** The registered user, signed in with the passcode. */
	protected void signIn() {
		registeredUser();
		Passcode passcode = Robolectric.buildActivity(Passcode.class).setup().get();
		typePasscode(passcode, "1357");
		idleUntil(passcode::isFinishing);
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
		Intent intent;
		do {
			idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
			intent = shadowOf(from).getNextStartedActivity();
		} while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		if (name == null) {
			ResolveInfo info = from.getPackageManager().resolveActivity(intent, 0);
			assertNotNull("no activity for " + intent, info);
			name = info.activityInfo.name;
		}
		if (!expected.getName().equals(name))
			fail("started " + name + " instead of " + expected.getName());
		T started = Robolectric.buildActivity(expected, new Intent(intent)).setup().get();
		requests.put(started, intent);
		return started;
	}

	/** Hands the finished child's result back to the activity that started it for one. */
	protected static void returnResult(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(requests.getOrDefault(child, child.getIntent()), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every text shown under the view, one a line. */
	protected static String texts(android.view.View view) {
		if (view.getVisibility() != android.view.View.VISIBLE)
			return "";
		if (view instanceof android.widget.TextView)
			return ((android.widget.TextView) view).getText() + "\n";
		StringBuilder texts = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
		return texts.toString();
	}

	/** The alert shown last, once one is showing, progress dialogs aside. */
	protected static AlertDialog alert() {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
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
