package com.welretec.shirecares.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system's connectivity service whether the device has a network connection.
 */
public class ConnectionDetector {

	private final Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	private NetworkInfo activeNetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivity == null ? null : connectivity.getActiveNetworkInfo();
	}

	/**
	 * @return true when the active network is connected or connecting
	 */
	public boolean isConnectingToInternet() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * @return true when the device has a connection it can use now
	 */
	public boolean checkDeviceConnectivity() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}
}
