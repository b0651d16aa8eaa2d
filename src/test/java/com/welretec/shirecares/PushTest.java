/*
 * Tests the Firebase messaging services. A message with a "notification" entry is shown as a
 * notification titled with the app name that opens MainActivity when tapped; other messages show
 * nothing. A refreshed token is stored in the app and registered with the test portal.
 */
package com.welretec.shirecares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/** Push messages and a new messaging token. */
public class PushTest extends AppTestBase {

	@Test
	public void aMessageWithANotificationFieldIsShownAndOpensTheApp() {
		FCMBroadcastReceiver service = Robolectric.buildService(FCMBroadcastReceiver.class).create().get();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A message without a "notification" entry posts nothing.
		service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "ignored")));
		assertEquals(0, shadowOf(notifications).size());
		service.onMessageReceived(new RemoteMessage(Collections.singletonMap("notification", "Your case was approved.")));
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle().toString());
		assertEquals("Your case was approved.", shadowOf(shown).getContentText().toString());
		// The notification's pending intent targets MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aNewTokenIsStoredAndSentToThePortal() {
		// Fixes the token the listener reads on refresh.
		FirebaseInstanceId.getInstance().setToken("token-after-refresh");
		Robolectric.buildService(FcmInstanceIdListener.class).create().get().onTokenRefresh();
		assertEquals("token-after-refresh", app.getDeviceToken());
		assertTrue(portal.deviceTokens().contains("token-after-refresh"));
	}
}
