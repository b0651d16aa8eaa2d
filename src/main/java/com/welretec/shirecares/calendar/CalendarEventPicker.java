/*
 * Activity that lets the user pick an event type from three buttons and hands the chosen label
 * back to the caller. Callers start it through open(), which fires an intent action with request
 * code SELECT_EVENT_TYPE; a click reads the button's tag as a number, maps it through
 * getEventType, stores the label in the result extras under SELECTED_EVENT_TYPE, and finishes.
 */
package com.welretec.shirecares.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welretec.shirecares.R;
import com.welretec.shirecares.ShireCaresApp;

public class CalendarEventPicker extends Activity implements View.OnClickListener {

	public static int SELECT_EVENT_TYPE = 301;
	public static String SELECTED_EVENT_TYPE = "selectedEventType";
	private int selectedType = 0;
	ShireCaresApp appContext;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_event_type);
        
        appContext = (ShireCaresApp)getApplicationContext();
		
		TextView headerText = (TextView)findViewById(R.id.textView1);
		
		appContext.setHeaderFont(headerText);
        
        Button docAppButton = (Button)findViewById(R.id.physicianButton);
        docAppButton.setOnClickListener(this);
        
        Button drugRefillButton = (Button)findViewById(R.id.drugRefillButton);
        drugRefillButton.setOnClickListener(this);
        
        Button otherButton = (Button)findViewById(R.id.otherButton);
        otherButton.setOnClickListener(this);
    }
    
    
   
    
    /**
     * Opens the CalendarEventPicker activity for result
     * @param parent: Activity, referencing
     */
    public static void open(Activity parent){
    	// The activity is reached by action string, so some activity must declare this action or
    	// startActivityForResult throws ActivityNotFoundException.
    	Intent intent = new Intent("android.intent.action.SimpleCalendar.ACTION_MODE_SELECT_EVENT_TYPE");
    	parent.startActivityForResult(intent, SELECT_EVENT_TYPE);
    }
    

	@Override
	public void onClick(View v) {
		
		// Each button's tag must be a numeric String; tag "2" gives "Prescription Reminder" and
		// RESULT_OK, while "0" gives an empty label and RESULT_CANCELED.
		selectedType = Integer.parseInt((String) v.getTag());
		Bundle data = new Bundle();
		data.putString(SELECTED_EVENT_TYPE, getEventType(selectedType));
		Intent resultIntent = new Intent("");
		resultIntent.putExtras(data);
		if(selectedType > 0){
			setResult(RESULT_OK, resultIntent);
		}else{
			setResult(RESULT_CANCELED, resultIntent);
		}
		finish();
	}
	
	public static String getEventType(int selectedType){
		String type = "";
		switch(selectedType){
		case 1:
			type = "Doctor Appointment";
			break;
		case 2:
			type = "Prescription Reminder";
			break;
		case 3:
			type = "Other";
			break;
		// Any number outside 1 to 3 maps to an empty string.
		default:
			type = "";
		}
		
		return type;
	}
}
