/*
 * Tests of the web pages: program info in Home, contact us and the FAQ. They check which asset or
 * downloaded file each page loads and where a tapped link goes. Phone links lead to a call, the
 * contact page or a permission request; form and PDF links open the viewer; other links open
 * outside, and PDF links fail with a connectivity alert when offline. Back is passed to the page
 * as a JavaScript message, and the page's EXIT_APP reply finishes the activity.
 */
package com.welretec.shirecares;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Program info, contact us and the FAQ. */
public class PagesTest extends AppTestBase {

	private TabHome home() {
		// A fresh Home each call, since the program info page is chosen while the activity is
		// built.
		return Robolectric.buildActivity(TabHome.class).setup().get();
	}

	private void dialer() {
		// Registers a handler for ACTION_CALL on that number, so the package manager reports a
		// dialer for it.
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.android.dialer";
		dialer.activityInfo.name = "Dialer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel://18005550100")), dialer);
	}

	@Test
	public void programInfoShowsTheDownloadedPageElseTheBundledOne() throws Exception {
		TabHome home = home();
		assertEquals("file:///android_asset/program_info/index.html", shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadedUrl());
		File page = new File(app.getLocalFilePath(), Constants.PROGRAM_INFO_PATH);
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), "<p>downloaded</p>".getBytes());
		home = home();
		// Once a downloaded page exists, its local file is loaded instead of the bundled asset.
		assertEquals("file://" + page.getPath(), shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void programInfoLinksCallOpenFormsAndGoOut() {
		TabHome home = home();
		WebView page = home.findViewById(R.id.webview);
		// No dialer on the device: the contact page instead.
		assertTrue(tapLink(page, "tel://18005550100"));
		next(home, ContactUsActivity.class);
		dialer();
		assertTrue(tapLink(page, "tel://18005550100"));
		// With a dialer but no CALL_PHONE grant, the link requests the permission first.
		assertArrayEquals(new String[] { Manifest.permission.CALL_PHONE }, shadowOf(home).getLastRequestedPermission().requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		// After the grant, the same link starts ACTION_CALL with the number unchanged.
		assertTrue(tapLink(page, "tel://18005550100"));
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://18005550100", call.getDataString());

		assertTrue(tapLink(page, Constants.linkGetApplication));
		// The application form link opens the viewer with no PDF_URL, i.e. the bundled form.
		assertNull(next(home, GetApplicationActivity.class).getIntent().getStringExtra("PDF_URL"));
		String pdf = Constants.SERVER_URL + "docs/PatientGuide.pdf?scma-title=Patient%20Guide";
		assertTrue(tapLink(page, pdf));
		Intent document = shadowOf(home).getNextStartedActivity();
		// PDF_URL is the full link including its query; the title comes from the scma-title
		// parameter, decoded from "Patient%20Guide" to "Patient Guide".
		assertEquals(pdf, document.getStringExtra("PDF_URL"));
		assertEquals("Patient Guide", document.getStringExtra("PDF_TITLE"));
		assertTrue(tapLink(page, "https://www.example.org/"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

		// Cleared so the null check below concerns only the offline tap.
		shadowOf(home).clearNextStartedActivities();
		online(false);
		assertTrue(tapLink(page, pdf));
		assertEquals(Constants.CONNECTIVITY_ERROR_MESSAGE, message(alert()));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void backIsHandedToThePageWhichMayCloseTheApp() {
		TabHome home = home();
		WebView page = home.findViewById(R.id.webview);
		home.onBackPressed();
		// Back is not handled natively; it is sent to the page as a JavaScript call.
		assertEquals("javascript:messageToJavascript({\"BACK_PRESSED\": \"YES\"});", shadowOf(page).getLastLoadedUrl());
		assertFalse(home.isFinishing());
		Fragment programInfo = home.getSupportFragmentManager().findFragmentByTag("ProgramInfo");
		((ProgramInfo) programInfo).new JavaScriptInterface(app).returnResult("{\"EXIT_APP\": \"YES\"}");
		idleUntil(home::isFinishing);
	}

	@Test
	public void contactUsCallsMailsAndGoesOut() {
		ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
		WebView page = contact.findViewById(R.id.webview);
		assertEquals("file:///android_asset/contact_us/index.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(tapLink(page, "tel:18005550100"));
		// The contact page uses its own CALL_PERMISSIONS request code.
		assertEquals(Constants.CALL_PERMISSIONS, shadowOf(contact).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		// 0 is PackageManager.PERMISSION_GRANTED; the result is delivered by hand.
		contact.onRequestPermissionsResult(Constants.CALL_PERMISSIONS, new String[] { Manifest.permission.CALL_PHONE }, new int[] { 0 });
		assertEquals("tel:18005550100", shadowOf(contact).getNextStartedActivity().getDataString());

		// The mailto link is split into recipient, CC, decoded subject and body of an ACTION_SEND
		// intent.
		assertTrue(tapLink(page, "mailto:support@example.com?cc=casemanager@example.com&subject=Program%20question&body=Hello"));
		Intent mail = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "casemanager@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Program question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(tapLink(page, "http://www.example.org/"));
		assertEquals("http://www.example.org/", shadowOf(contact).getNextStartedActivity().getDataString());
	}

	@Test
	public void faqLinksOpenTheFormTheViewerOrGoOutAndBackGoesToThePage() {
		Faq faq = Robolectric.buildActivity(Faq.class).setup().get();
		WebView page = faq.findViewById(R.id.webview);
		assertEquals("file:///android_asset/faq_patient/index.html", shadowOf(page).getLastLoadedUrl());
		// The scma link to the application form opens the bundled form, as no PDF_URL is set.
		assertTrue(tapLink(page, "scma://Application.pdf"));
		assertNull(next(faq, GetApplicationActivity.class).getIntent().getStringExtra("PDF_URL"));
		String pdf = Constants.SERVER_URL + "docs/PatientGuide.pdf?scma-title=Patient%20Guide";
		assertTrue(tapLink(page, pdf));
		assertEquals("Patient Guide", next(faq, GetApplicationActivity.class).getIntent().getStringExtra("PDF_TITLE"));
		assertTrue(tapLink(page, "http://www.example.org/faq"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(faq).getNextStartedActivity().getAction());
		online(false);
		assertTrue(tapLink(page, pdf));
		assertEquals(Constants.CONNECTIVITY_ERROR_MESSAGE, message(alert()));

		// The web view's key listener has no public getter, so it is read by reflection from
		// View's listener info.
		Object listeners = ReflectionHelpers.callInstanceMethod(page, "getListenerInfo");
		View.OnKeyListener keys = ReflectionHelpers.getField(listeners, "mOnKeyListener");
		// A back key-down is consumed and forwarded to the page rather than closing the FAQ.
		assertTrue(keys.onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:messageToJavascript({\"BACK_PRESSED\": \"YES\"});", shadowOf(page).getLastLoadedUrl());
		faq.new JavaScriptInterface(app).returnResult("{\"EXIT_APP\": \"YES\"}");
		idleUntil(faq::isFinishing);
	}
}
