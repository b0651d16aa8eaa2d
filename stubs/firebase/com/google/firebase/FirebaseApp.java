/*
 * Stand-in for Firebase (stubs/firebase): the served SDK needs Google Play services and Google's
 * servers, which this host lacks. Only the members the app calls, doing nothing that reaches out.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private static FirebaseApp instance;

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (instance == null)
			instance = new FirebaseApp();
		return instance;
	}
}
