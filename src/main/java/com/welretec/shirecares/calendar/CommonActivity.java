package com.welretec.shirecares.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welretec.shirecares.TabHome;

/**
 * Base of the calendar tab's screens: keeps the hosting TabHome, whose views the screens use.
 */
public abstract class CommonActivity extends Fragment {

	protected TabHome mActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (TabHome) getActivity();
		if (savedInstanceState != null)
			restoreStateFromFreeze();
	}

	/**
	 * Called from onCreate when the screen comes back from a saved state.
	 */
	protected void restoreStateFromFreeze() {
	}
}
