/*
 * Stand-in for Firebase (stubs/firebase): the service told of a new token. The host's side sets the
 * token on FirebaseInstanceId and calls onTokenRefresh, as the service would.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
