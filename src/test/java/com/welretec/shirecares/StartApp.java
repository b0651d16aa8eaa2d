/*
 * Finds the launcher activity through the package manager rather than naming it, then idles until
 * the splash either starts another activity or shows an alert. If it reached another activity,
 * that activity is built from the same intent and its visible text and local pages are printed to
 * standard output.
 */
package com.welretec.shirecares;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The start (README): launches the app as the manifest does, ShireCaresApp and then MainActivity,
 * against the portal replacement, lets the splash finish, and prints the screen it reached. Not a
 * test: surefire runs it only when named.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		installCalendar();
		System.out.println("Portal replacement at " + portal.baseUrl());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass makes sure the class named by the launcher intent really is an Activity
		// before Robolectric builds it.
		Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Launched " + splash.getClass().getSimpleName());
		// peek leaves the started intent queued, so getNextStartedActivity below can still take
		// it.
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// No started activity means the splash stopped at a dialog (an upgrade offer or a
		// connectivity failure), so its message is printed instead.
		if (next == null) {
			System.out.println("Alert: " + message(ShadowAlertDialog.getLatestAlertDialog()));
			return;
		}
		Activity reached = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("Reached " + reached.getClass().getSimpleName());
		print(reached.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first. A view that is INVISIBLE or GONE is skipped together with
	 * all its children.
	 */
	private static void print(View view) throws Exception {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			System.out.println("Page " + url);
			if (url != null && url.startsWith("file:///data/"))
				System.out.println(StartAndVersionCheckTest.read(new File(url.substring(7).replaceAll("\\?.*", "")))
						.replaceAll("(?s)<script.*?</script>|<[^>]+>", " ").replaceAll("[ \\t]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
