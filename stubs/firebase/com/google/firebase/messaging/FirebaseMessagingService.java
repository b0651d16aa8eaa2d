/*
 * Stand-in for Firebase (stubs/firebase): the service that receives push messages. The host's side
 * builds a RemoteMessage and calls onMessageReceived, as the service would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
