/*
 * Fragment that, once its host activity exists, swaps the whole host screen for the tracker prompt
 * layout, applies the app fonts to its texts and button, and on a press changes the host action
 * bar's selected navigation item.
 */
package com.welretec.shirecares;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UserUntrackedActivity extends Fragment {
	
	TextView upperText;
	TextView info;
	ShireCaresApp appContext;
	private TabHome mActivity = null;
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    mActivity = (TabHome) getActivity();
	    // This sets the activity's content view rather than this fragment's own, which is why
	    // views are looked up on mActivity; a host that is not a TabHome makes the cast above
	    // throw.
	    mActivity.setContentView(R.layout.activity_go_to_tracker);
	    appContext = (ShireCaresApp) mActivity.getApplicationContext();
	    
	    Button button = (Button)mActivity.findViewById(R.id.trackerButton);
	    upperText = (TextView)mActivity.findViewById(R.id.upperTextView);
	    info = (TextView)mActivity.findViewById(R.id.lowerTextView);
	    appContext.setDefaultFont(upperText);
	    appContext.setDefaultFont(info);
	    appContext.setHeaderFont(button);
	    
	    button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Switch to the navigation tab at index 2
				mActivity.getSupportActionBar().setSelectedNavigationItem(2);
			}
		});
	}
}
