/*
 * Tests of the PDF viewer: the bundled application form with its language overlay, a corrupt local
 * file, a guide downloaded from the test portal and sent to printing, and a document mailed
 * through the portal. `downloadedGuide()` runs a first start so the program info page is fetched.
 * It takes the first PDF link from that page, taps it in Home's web view and waits until the
 * viewer shows a page number. `share` then opens the viewer's share popup and picks one of its
 * buttons.
 */
package com.welretec.shirecares;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Documents, printing and sending them by e-mail. */
public class DocumentsTest extends AppTestBase {

	private static String pageNumber(GetApplicationActivity viewer) {
		// Rendering finishes later than setup, so this waits until the page number view exists and
		// is visible; its text is "current/total", e.g. "1/3".
		idleUntil(() -> viewer.findViewById(R.id.pageNumber) != null && viewer.findViewById(R.id.pageNumber).getVisibility() == View.VISIBLE);
		return ((TextView) viewer.findViewById(R.id.pageNumber)).getText().toString();
	}

	/** Taps the share button, then a button of the share menu. */
	private static void share(GetApplicationActivity viewer, int button) {
		viewer.findViewById(R.id.shareButton).performClick();
		// The share menu is the most recent popup window Robolectric recorded for the application.
		PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(button).performClick();
	}

	/** The Patient Guide linked from the program info page that the portal sent on the first start, once shown. */
	private GetApplicationActivity downloadedGuide() throws Exception {
		// Launching the main activity and waiting for the terms screen drives the first start,
		// during which the page is fetched.
		next(Robolectric.buildActivity(MainActivity.class).setup().get(), TermsAndConditions.class);
		File page = new File(app.getLocalFilePath(), Constants.PROGRAM_INFO_PATH);
		// Waits until the stored page has links to the test portal.
		idleUntil(() -> StartAndVersionCheckTest.read(page).contains(portal.baseUrl()));
		// Captures the first href that starts with http and contains .pdf, keeping any query such
		// as a title parameter.
		Matcher link = Pattern.compile("href=\"(http[^\"]+\\.pdf[^\"]*)\"").matcher(StartAndVersionCheckTest.read(page));
		assertTrue(link.find());
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		// tapLink must report the link as handled by the web view's client.
		assertTrue(tapLink((WebView) home.findViewById(R.id.webview), link.group(1)));
		GetApplicationActivity viewer = next(home, GetApplicationActivity.class);
		pageNumber(viewer);
		return viewer;
	}

	@Test
	public void theBundledFormShowsItsPagesAndTheLanguageOverlayStoresTheChoice() {
		GetApplicationActivity form = Robolectric.buildActivity(GetApplicationActivity.class).setup().get();
		assertEquals("Application", ((TextView) form.findViewById(R.id.titleView)).getText().toString());
		// The language overlay is the latest dialog, shown as the bundled form opens.
		Dialog overlay = ShadowDialog.getLatestDialog();
		((RadioButton) overlay.findViewById(R.id.radio_es)).setChecked(true);
		overlay.findViewById(R.id.okBtn).performClick();
		// Confirming the overlay stores the chosen language code.
		assertEquals("es", UserManager.getInstance().getLanguage(app));
		// The bundled form has two pages.
		assertEquals("1/2", pageNumber(form));
	}

	@Test
	public void aBrokenDocumentIsReportedAndClosesTheViewer() throws Exception {
		// English is set so the viewer looks for the English file name written below.
		UserManager.getInstance().setLanguage("en");
		File broken = new File(app.getLocalFilePath(), "program_info/Application_en.pdf");
		broken.getParentFile().mkdirs();
		// A file with text instead of PDF data at that path makes opening fail.
		Files.write(broken.toPath(), "not a PDF".getBytes());
		GetApplicationActivity form = Robolectric.buildActivity(GetApplicationActivity.class).setup().get();
		AlertDialog failure = alert();
		assertEquals(app.getString(R.string.open_failed), shadowOf(failure).getTitle().toString());
		press(failure, "Dismiss");
		// Dismissing the failure alert finishes the viewer.
		assertTrue(form.isFinishing());
	}

	@Test
	public void aLinkedDocumentIsDownloadedFromThePortalAndPrinted() throws Exception {
		GetApplicationActivity guide = downloadedGuide();
		assertEquals("Patient Guide", ((TextView) guide.findViewById(R.id.titleView)).getText().toString());
		assertEquals("1/3", pageNumber(guide));
		File saved = new File(app.getLocalFilePath(), "program_info/PatientGuide.pdf");
		// The saved file must match the stub the portal served byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/portal/docs/PatientGuide.pdf").toPath()), Files.readAllBytes(saved.toPath()));

		share(guide, R.id.btnPrint);
		AlertDialog print = alert();
		// Printing first shows an explanatory alert; Continue starts the print activity.
		assertEquals(Constants.googleCloudPrintDescription, message(print));
		press(print, "Continue");
		PrintDialogActivity printing = next(guide, PrintDialogActivity.class);
		assertEquals("application/pdf", printing.getIntent().getType());
		WebView dialog = (WebView) ((ViewGroup) printing.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://www.google.com/cloudprint/dialog.html", shadowOf(dialog).getLastLoadedUrl());
		// The print page talks to the app through the JavaScript interface registered as
		// AndroidPrintDialog.
		PrintDialogActivity.PrintDialogJavaScriptInterface page =
				(PrintDialogActivity.PrintDialogJavaScriptInterface) shadowOf(dialog).getJavascriptInterface("AndroidPrintDialog");
		assertEquals("application/pdf", page.getType());
		assertEquals("Patient Support Application", page.getTitle());
		// The content is handed over Base64-encoded and must decode to the saved file.
		assertArrayEquals(Files.readAllBytes(saved.toPath()), android.util.Base64.decode(page.getContent(), android.util.Base64.DEFAULT));
		// The page's close message finishes the print activity.
		page.onPostMessage("cp-dialog-on-close");
		assertTrue(printing.isFinishing());
	}

	@Test
	public void aDocumentIsMailedByThePortalToAValidAddress() throws Exception {
		GetApplicationActivity guide = downloadedGuide();
		share(guide, R.id.btnEmail);
		SendEmailActivity email = next(guide, SendEmailActivity.class);
		assertEquals("We will send the 'Patient Guide Prescribing Information' to this address.",
				((TextView) email.findViewById(R.id.email_info)).getText().toString());
		EditText address = email.findViewById(R.id.email_feild);
		// An address without a domain suffix is rejected with INVALID_EMAIL.
		address.setText("jane@example");
		email.findViewById(R.id.sendEmailButton).performClick();
		AlertDialog invalid = alert();
		assertEquals(Constants.INVALID_EMAIL, message(invalid));
		press(invalid, "OK");
		address.setText("jane@example.com");
		email.findViewById(R.id.sendEmailButton).performClick();
		AlertDialog sent = alert();
		assertEquals(Constants.EMAIL_SENT, message(sent));
		// The portal's first outgoing mail names the address, a fixed subject and the viewer's
		// PDF_URL.
		assertEquals("To: jane@example.com\nSubject: Your document\n\nFor Patient: " + guide.getIntent().getStringExtra("PDF_URL"), portal.outbox().get(0));
		press(sent, "OK");
		assertTrue(email.isFinishing());

		UserManager.getInstance().setLanguage("es");
		// Built without extras this screen has no PDF_URL, so the mail refers to the application
		// form, tagged with the language code set just above.
		email = Robolectric.buildActivity(SendEmailActivity.class).setup().get();
		((EditText) email.findViewById(R.id.email_feild)).setText("jane@example.com");
		email.findViewById(R.id.sendEmailButton).performClick();
		alert();
		assertTrue(portal.outbox().get(1).endsWith("the application form (es)"));
	}
}
