/*
 * Shows the result of a tracker search, choosing found or not-found text from the integer
 * "user_found" extra, and routes its one button either to passcode creation or to the contact
 * screen.
 */
package com.welretec.shirecares;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class TrackerStatusActivity extends Activity {
	ShireCaresApp appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tracker_status);
		appContext = (ShireCaresApp) (getApplicationContext());
		
		ImageView image = (ImageView)findViewById(R.id.status_image);
		TextView text = (TextView) this.findViewById(R.id.status_text);
		TextView header = (TextView) this.findViewById(R.id.status_header);
		TextView info = (TextView) this.findViewById(R.id.status_info);
		TextView contact = (TextView) this.findViewById(R.id.status_Contact_info);
		Button button = (Button) this.findViewById(R.id.status_btn);

		Context context = text.getContext();
		Typeface tf = Typeface.createFromAsset(context.getAssets(),
				"fonts/museo_slab.ttf");
		text.setTypeface(tf);
		button.setTypeface(tf);

		// A missing extra reads as 0, which shows the not-found form; only 1 counts as found.
		int user_found = this.getIntent().getIntExtra("user_found", 0);
		if (user_found == 1) {
			header.setText("We identified you in the Shire Cares Program.");
			info.setText("Please create a passcode to secure your information.");
		} else {
			image.setVisibility(View.GONE);
			text.setVisibility(View.VISIBLE);
			header.setText("We could not identify you in the Shire Cares Program.");
			info.setText("Please go back and verify the information you have entered.");
			contact.setVisibility(View.VISIBLE);
			contact.setText("If your information is correct, please contact us.");
			button.setText("Contact Shire Cares");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Once a passcode is stored, coming back to this screen closes it.
		if (appContext.getuserDetails().getPasscode() != null) {
			this.finish();
		}
	}
	@Override
	public void onPause() {
		// The flag is set on every pause, whatever the cause, not only on back presses.
		this.appContext.setBackPressed(true);
		super.onPause();
	}

	public void createPasscode(View view) {
		Button button = (Button) view;
		// A label equal to the create_passcode string starts passcode creation with the
		// end-activity extra set. Any other label, such as the one onCreate sets for not-found
		// results, opens the contact screen.
		if (button.getText().toString()
				.equals(this.getString(R.string.create_passcode))) {
			Intent i = new Intent(this, Passcode.class);
			i.putExtra("passcode_state", Constants.INITIAL_NEW_PASSCODE);
			i.putExtra("EndActivity", true);
			this.startActivity(i);

		} else {
			Log.d("Action", "ContactShireCares action");
			Intent i = new Intent(this, ContactUsActivity.class);
			startActivity(i);
		}
	}
}
