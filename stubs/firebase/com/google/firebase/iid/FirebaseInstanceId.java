/*
 * Stand-in for Firebase (stubs/firebase): the device's instance id and its messaging token. There
 * is no token until the host's side (a test, the start) gives one, as the service would.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private volatile String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}

	/**
	 * The host's side: the token the messaging service hands out from now on.
	 */
	public void setToken(String token) {
		this.token = token;
	}
}
