/*
 * Shows a month grid of calendar days, colours each tile by the events on that day, and opens an
 * appointment list when a day is tapped. The activity keeps a 1-based month and year, which the
 * arrow buttons step with wrap-around. Each rebuild fetches a day-to-code event map from the
 * application's calendar manager and hands it to a new GridCellAdapter. The adapter turns the
 * month into "day-TAG-MonthName-year" strings padded to whole weeks, draws one button per string
 * and handles taps. The application's calendarRefreshRequired flag is shared by onCreate, onResume
 * and the permission callback to decide when the grid is built.
 */
package com.welretec.shirecares.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welretec.shirecares.Constants;
import com.welretec.shirecares.R;
import com.welretec.shirecares.ShireCaresApp;
import com.welretec.shirecares.TabHome;
import com.welretec.shirecares.calendar.activities.ActivityAppointmentList;
import com.welretec.shirecares.calendar.activities.ActivityAppointmentSelection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Calendar month screen. Views are found through mActivity and the host through getActivity(). The
 * month field runs 1 to 12, while Calendar and the event queries use 0 to 11, so every call into
 * them subtracts one.
 */
@SuppressLint("NewApi")
public class SimpleCalendarViewActivity extends CommonActivity{
    /**
     * Header pattern: the full month name and a four-digit year, as formatted by
     * DateFormat.format.
     */
    private static final String dateTemplate = "MMMM yyyy";
    /**
     * These values are passed as the dayType of getBackgroundResourceForDay: 0 picks the plain
     * tile set, 1 the selected set and 2 the today set.
     */
    private static int CELL_STATE_SELECTED = 1, CELL_STATE_CURRENT = 2, CELL_STATE_DEFAULT = 0;
    private static final String LOG_KEY = "SimpleCalendarView";
		
    private ShireCaresApp appContext = null;
    public Bundle bundleOtherDataStartup = new Bundle();
	private Calendar calendar;
    private ImageView prevMonth;
    private TextView currentMonth;
    private ImageView nextMonth;
    private GridView calendarView;
    private GridCellAdapter adapter;
    
    private int month, year;
    /**
     * Map from the latest fetch, keyed by day then month digits with no separator (the 5th of
     * March is "53") and valued "Y", "N" or "B". Each rebuild replaces it.
     */
    private HashMap<String, String> eventsPerMonthMap = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Get Application Context
        appContext = (ShireCaresApp) getActivity().getApplicationContext();		
		
		//Set Content View
		mActivity.setContentView(R.layout.simple_calendar_view);
		
		// Start at the current month
		calendar = Calendar.getInstance(Locale.getDefault());
        // Calendar.MONTH is 0-based, so one is added here, and month stays in 1 to 12 from then
        // on.
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);
        prevMonth = (ImageView) mActivity.findViewById(R.id.prevMonth);
        prevMonth.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v){
        	    // Stepping back from January wraps to December of the previous year, so month 1
        	    // becomes month 12 and the year drops by one.
        	    if (month <= 1)
        	    {
        	    	month = 12;
                    year--;
        	    }
        	    else
        	    {
        	    	month--;
        	    }
                // A new adapter starts with selectedDay 0, so changing month drops any highlighted
                // day.
                setGridCellAdapterToDate(month, year);
            }
        });

		// Find Control Fields
        currentMonth = (TextView) mActivity.findViewById(R.id.currentMonth);
        // Sets the header for the starting month only; later changes are made in
        // setGridCellAdapterToDate.
        currentMonth.setText(DateFormat.format(dateTemplate, calendar.getTime()));
        
        nextMonth = (ImageView) mActivity.findViewById(R.id.nextMonth);
        nextMonth.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
            	// Stepping past December (12) wraps to January (1) and moves the year on.
            	if (month > 11)
            	{
            		month = 1;
                    year++;
            	}
            	else
            	{
            		month++;
            	}            
                setGridCellAdapterToDate(month, year);
            }
        });
        calendarView = (GridView) mActivity.findViewById(R.id.calendar);

        // Before Android M the permission is granted at install. So the calendar is registered
        // straight away, and the flag lets onResume build the grid.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // No runtime permissions before Android M
        {
            appContext.setCalendarActivity(this, mActivity.getDefaultCalendar());
            appContext.calendarRefreshRequired = true;
        }
        else
        {
            //First step - ask for permission
            String[] mPermissions = {
                    Manifest.permission.READ_CALENDAR };

            // The request code is matched in onRequestPermissionsResult, which builds the grid once
            // access is granted.
            requestPermissions(mPermissions, Constants.READ_CALENDAR_PERMISSIONS);
        }
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
        // The flag is cleared after one refresh, so later resumes keep the current grid until
        // something sets it again.
        if (appContext.calendarRefreshRequired)
        {
            refreshCalendar();
            appContext.calendarRefreshRequired = false;
        }
	}

    public void refreshCalendar()
    {
        // Day numbers start at 1, so 0 marks no tile as selected when there is no earlier adapter.
        int selectedDay = 0;

        // Carries the highlighted day across the rebuild by reading the number shown on the
        // selected button. For example, "14" becomes selectedDay 14 in the new adapter.
        if (adapter != null)
            selectedDay = Integer.parseInt(adapter.selectedCell.getText().toString());

        // The month is passed 0-based and the day as 0, in the same form that getEventsForMonth
        // below takes them.
        eventsPerMonthMap = appContext.calendarManager.getEventsForMonth(year, month - 1, 0);
        adapter = new GridCellAdapter(mActivity, R.id.calendar_day_gridcell, month, year, eventsPerMonthMap);
        adapter.selectedDay = selectedDay;
        // setAdapter gives the new adapter to the GridView, which then asks it for getCount tiles
        // and draws each one through getView.
        adapter.notifyDataSetChanged();
        calendarView.setAdapter(adapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the calendar read request is handled here; other request codes are ignored.
        if (requestCode == Constants.READ_CALENDAR_PERMISSIONS) {
            // An empty results array, as happens when the request is interrupted, counts as a
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                appContext.setCalendarActivity(this, mActivity.getDefaultCalendar());
                refreshCalendar();
                // The flag is cleared because the grid was just built; otherwise onResume would
                // build it again.
                appContext.calendarRefreshRequired = false;
            } else {
                // On refusal the screen asks its host to return to the previous tab. The host must
                // be a TabHome for this cast to succeed.
                Toast.makeText(appContext, "Please allow calendar permissions to view tracker in calendar.", Toast.LENGTH_SHORT).show();
                ((TabHome) getActivity()).switchToPreviousTab();
            }
        }
    }
	
	@Override
    public void onDestroy() {
        Log.d(LOG_KEY, "Destroying View ...");
        super.onDestroy();
    }

    @Override
    protected void restoreStateFromFreeze() {
    }

    @SuppressLint("NewApi")
    private void setGridCellAdapterToDate(int month, int year)
    {
    	// Does the same fetch and rebuild as refreshCalendar, but for the newly chosen month. It
    	// carries no selected day over and also rewrites the header.
    	eventsPerMonthMap = appContext.calendarManager.getEventsForMonth(year, month - 1, 0);
        adapter = new GridCellAdapter(mActivity, R.id.calendar_day_gridcell, month, year, eventsPerMonthMap);
        // calendar is kept only for the header text, set to the first of the displayed month.
        calendar.set(year, month - 1, 1);
        currentMonth.setText(DateFormat.format(dateTemplate, calendar.getTime()));
        adapter.notifyDataSetChanged();
    	calendarView.setAdapter(adapter);
    }
    
    
    /**
     * Builds a day-to-code map by querying the calendar provider, with pMonth 0-based. It covers a
     * whole month when pDay is 0, or a single day otherwise. Recurring daily or weekly events mark
     * each occurrence within the span; other events mark only their start day. A day is "Y" when
     * its event has the app's own extended-property name, "N" when it does not, and "B" once both
     * kinds fall on it. The map is empty when no events Uri is set.
     */
    @SuppressLint({ "UseValueOf", "SimpleDateFormat" })
	public HashMap<String, String> getEventsForMonth(int pYear, int pMonth, int pDay)
    {
    	// Keys are the day of the month followed by the 1-based month as plain digits. For
    	// example, the 7th of October gives "710".
    	final HashMap<String,String> retval = new HashMap<String, String>();
    	
    	if (appContext.calendarManager.eventsUri != null) // If no Calendar Uri set, simply return empty Event Map 
    	{
        	Calendar calMonthStart = Calendar.getInstance();
        	Calendar calMonthEnd = Calendar.getInstance();    	
        	// A whole month runs from midnight on the 1st to midnight on the 1st of the next
        	// month. December (11) rolls over to month 0 of pYear + 1.
        	if (pDay==0)
        	{
        		calMonthStart.set(pYear, pMonth, 1, 0, 0, 0);
        		calMonthEnd.set((pMonth + 1) >= 12 ? pYear + 1 : pYear,(pMonth+1) >= 12 ? 0 : pMonth + 1,1, 0, 0, 0);
        	}
        	else
        	{
        		// A single day runs from 00:00:00 to 23:59:59 of that day.
        		calMonthStart.set(pYear, pMonth, pDay, 0, 0, 0);
        		calMonthEnd.set(pYear, pMonth,pDay, 23, 59, 59);
        	}
    	
        	// Cursor columns follow this projection's order, so cur.getLong(4) reads the column
        	// named by eventContentKeys[4]. Key 0 is the event id, which serves as both the sort
        	// order and the duplicate key.
        	String[] eventContentKeys = appContext.calendarManager.getEventContentKeys();
        	
	    	// Matches events that start in the span, end in the span, or start before and end
	    	// after it, and leaves out deleted ones (key 14).
	    	String selection = "((" + eventContentKeys[4] + " >= " + calMonthStart.getTimeInMillis() + " AND " + eventContentKeys[4] + " <= " + calMonthEnd.getTimeInMillis() + ") OR (" + eventContentKeys[5] + " >= " + calMonthStart.getTimeInMillis() + " AND " + eventContentKeys[5] + " <= " + calMonthEnd.getTimeInMillis() + ") OR (" + eventContentKeys[4] + " < " + calMonthStart.getTimeInMillis() + " AND " + eventContentKeys[5] + " > " + calMonthEnd.getTimeInMillis() + ")) AND (" + eventContentKeys[14] + " = 0)";
	    	
	    	
	        ContentResolver cr = getActivity().getContentResolver();
            // Rows are sorted by the key-0 column. There are no selection arguments, because the
            // times are written straight into the selection as numbers.
            Cursor cur = cr.query(appContext.calendarManager.eventsUri, eventContentKeys, selection, null, eventContentKeys[0]);
	        try
	        {
		        if (cur.getCount() > 0) // Number of events within the month
		        {
		            // Events Unique IDs of all the records. Events with same unique Event IDs are recurring appointments and hence are consolidated
		        	String[] tblEventUIDs = new String[cur.getCount()];
		        	// intUIDsCount is the next free slot in tblEventUIDs. An id is stored only
		        	// after its row has been marked.
		        	int intUIDsCount = 0;					// Number of Unique Event IDs
		        	String eventUid; 					// Unique Event ID
		        	Long eventStart, 					// Start Date
		        		eventFinish;				// End Date
		        	String eventRRULE;					// Recurring Rule Pattern
		        	boolean blnIsExtended, blnStored; 	// Flag to Check if the Event occurrence is stored in Calendar Extended Paramenters
		        	int repeatOrdinal;
	    	        int intDayInc = 1;
		            while (cur.moveToNext()) // all the appointments in the span provided
		            {
		            	// These resets are needed per row; without them a non-recurring row would
		            	// inherit the previous row's repeat ordinal and stored flag.
		            	repeatOrdinal = 0;
		                intDayInc = 1;
		            	blnStored = false;
		            	
		            	// Get Event ID
		            	eventUid = cur.getString(0); // [CAL_KEY_INDEX_EVENTS_ID]
		            	
		            	// Get Event's Start Date
		            	eventStart = cur.getLong(4); // [CAL_KEY_INDEX_EVENTS_START_DATE]

		            	// Get Event's End Date
		            	if(cur.getLong(5) > calMonthEnd.getTimeInMillis()) // [CAL_KEY_INDEX_EVENTS_END_DATE]
		            	{
		            		eventFinish = calMonthEnd.getTimeInMillis();	// If end date happens to be after the month end provided, simply make it month end for now
		            	}
		            	else
		            	{
		            		eventFinish = cur.getLong(5); // [CAL_KEY_INDEX_EVENTS_END_DATE]
		            	}

		            	// Get Recurring Rule Pattern
		            	eventRRULE = cur.getString(7); // [CAL_KEY_INDEX_EVENTS_RRULE]
		                // A value of "1" in column 13 is what triggers the extended-property
		                // lookup below.
		                blnIsExtended = cur.getString(13).equals("1"); // [CAL_KEY_INDEX_EVENTS_EXTENDED]
		            	
		            	// Check if the UID exists in the UIDs' Array, only then it's a new appointment. (Event IDs are unique to the database, but not unique to appointments)
		            	if(Arrays.asList(tblEventUIDs).contains(eventUid))
		            	{
		            		continue;
		            	}
		            	
		            	// Check if the Event occurrence store here from Extended paremeter table
		                if (blnIsExtended)
		                {
		            	    String[] extendedParamsKeys = appContext.calendarManager.getExtendedParamsKeys();
		            	    // Selects the extended-property rows whose first key column equals
		            	    // this event's id.
		            	    String selectionExt = extendedParamsKeys[0] + " = " + eventUid;
		                	Cursor curExt = cr.query(appContext.calendarManager.extendedParamsUri, extendedParamsKeys, selectionExt, null, null);
		            	    try
		            	    {
			            	    Log.i(LOG_KEY, "Extended Properties - " + Integer.toString(curExt.getCount()));
				                if(curExt != null && curExt.getCount() > 0)
				                {
				                	while (curExt.moveToNext())
				                	{
				                		// Any row whose name column matches the app's marker
				                		// string marks the event as stored. The loop goes on, but
				                		// one match is enough.
				                		if(curExt.getString(1).equals("ShireCares")) // [APPEXT_KEY_INDEX_NAME]
				                		{
				                			blnStored = true;	
				                		}
				                	}
				                }
		            	    }
		            	    catch(Exception ex)
		            	    {
		            	    	// A failure in the lookup is logged, and the event counts as not
		            	    	// stored.
		            	    	Log.e(LOG_KEY, ex.getLocalizedMessage());
		            	    }
		            	    finally
		            	    {
		            	    	if(curExt != null) curExt.close();
		            	    }    
		                }
		                
		            	// Decipher Repeat Value
		            	if (eventRRULE != null && eventRRULE.length() > 0)
		            	{
		                    // Find the part of the string where the Repeat information is stored. It will be like "... .. .. FREQ=REPEATVALUE;.."
		            		int repeatStart = eventRRULE.lastIndexOf("FREQ=");
		            		
		                	if (repeatStart >= 0)
		                	{
		                		// Grab the segment containing the repeat frequency
		                		repeatStart = repeatStart + 5;
		                		// Takes the text after "FREQ=" up to the next ';' or to the end of
		                		// the rule.
		                		int repeatEnd = eventRRULE.indexOf(';', repeatStart) >= 0 ?  eventRRULE.indexOf(';', repeatStart) : eventRRULE.length();
		                        
		                		// Get the ordinal value of the Repeat Frequency
			                    repeatOrdinal = ActivityAppointmentSelection.GetRepeatValueIndex(eventRRULE.substring(repeatStart, repeatEnd));
			                    
		                		// Only ordinal 2 steps a week at a time; every other ordinal keeps
		                		// a one-day step.
		                		if(repeatOrdinal == 2) // Weekly
		                		{
		                			intDayInc = 7; // Increase by Week
		                		}
		                		else
		                		{
		                			intDayInc = 1;
		                		}
		                	}
		            	}
		            	
    	                SimpleDateFormat simpleDateFormatde = new SimpleDateFormat("d"); // Get Day of the Month
    	                SimpleDateFormat simpleDateFormatme = new SimpleDateFormat("M"); // Get Month of the Year
	                	// Ordinals 1 and 2 are expanded occurrence by occurrence. An ordinal of 0,
	                	// 3 or any other value falls to the single-day branch. The "d" and "M"
	                	// patterns give unpadded numbers.
	                	if (repeatOrdinal > 0 && repeatOrdinal < 3) // Repeat Daily / Weekly 
	                	{
	                		Long intIncTime;
	                		
	                		// Start cursor from the Event Start Date or Month Start Date, whichever is later
	                		if (eventStart < calMonthStart.getTimeInMillis())
		                		intIncTime = calMonthStart.getTimeInMillis();
	                		else
	                			intIncTime = eventStart;
	                		
	                		if (eventStart < calMonthStart.getTimeInMillis())
	                		{
	                			if (repeatOrdinal == 2) // Weekly -- place cursor on the first weekly occurrence within the span
	                			{
	                				// Counts whole days by integer division, then rounds up to
	                				// whole weeks. Example: an event starting 10 days before the
	                				// span gives 10 days, then 2 weeks, so the first marked date
	                				// is 14 days after the start, 4 days into the month. Exactly
	                				// 14 days lands on the span start.
	                				Long intIncDays = (calMonthStart.getTimeInMillis() - eventStart) / 86400000;
	                				Long intIncWeeks = intIncDays % 7 == 0 ? intIncDays / 7 : intIncDays / 7 + 1;
	                				intIncTime = eventStart + (7 * intIncWeeks * 24 * 3600000);
	                			}
	                		}

		                    // eventFinish was clamped to the span end, so occurrences after the
		                    // month are never marked.
		                    while(intIncTime < eventFinish)
		                    {
		                    	// Formatting a millisecond value uses the default time zone. For
		                    	// example, the 3rd of April gives "3" + "4" = "34".
		                    	String strDay = simpleDateFormatde.format(intIncTime) + simpleDateFormatme.format(intIncTime);
		                    	if (retval.get(strDay) != null)
		                    	{
		                    		// A stored event on an "N" day, or an unstored one on a "Y"
		                    		// day, turns the day to "B". Matching codes and days already
		                    		// at "B" are left as they are.
		                    		if ((retval.get(strDay).equals("N") && blnStored) || (retval.get(strDay).equals("Y") && !blnStored))
				                    	retval.put(strDay, "B");
		                    	}
		                    	else
		                    	{
		                    		if (blnStored)
				                    	retval.put(strDay, "Y");
		                    		else
				                    	retval.put(strDay, "N");
		                    	}
		                    	// The cast makes the multiplication by 7 run in long arithmetic.
		                    	intIncTime = intIncTime + (long) 86400000 * intDayInc;
		                    }
	                	}
	                	else // Non-recurring
	                	{
		                	// For ordinal 3 the month part is the queried month instead of the
		                	// event's own start month. So its start day is marked in the displayed
		                	// month: a start on the 9th with pMonth 5 gives "96".
		                	String strDay = simpleDateFormatde.format(eventStart) + (repeatOrdinal == 3 ? Integer.toString(pMonth + 1) : simpleDateFormatme.format(eventStart));
        	            	if (retval.get(strDay) != null)
        	            	{
        	            		if ((retval.get(strDay).equals("N") && blnStored) || (retval.get(strDay).equals("Y") && !blnStored))
			                    	retval.put(strDay, "B");
        	            	}
        	            	else
        	            	{
        	            		if (blnStored)
			                    	retval.put(strDay, "Y");
        	            		else
			                    	retval.put(strDay, "N");
        	            	}
	                	}
	                	// Recording the id only here means any later row with the same id is
	                	// skipped by the check above.
	                	tblEventUIDs[intUIDsCount++] = eventUid;
	                }
		        }
	        }
	        catch(Exception ex)
	        {
	        	// Any exception, including a null cursor failing at getCount, is logged here.
	        	// Whatever was already put in retval is still returned.
	        	Log.e("Error","Cursor not initialized" + ex);
	        }
	        finally
	        {
	        	// The cursor is closed even after an exception, because this runs in finally.
	        	if(cur != null) cur.close();
	        }
    	}
    	else
    	{
    		Log.e(LOG_KEY, "Calendar Uri is null");
    	}
       
    	return retval;
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	  super.onActivityResult(requestCode, resultCode, intent);
	}
    
    // Inner Class
	@SuppressLint("SimpleDateFormat")
	public class GridCellAdapter extends BaseAdapter implements OnClickListener
    {
        private static final String tag = "GridCellAdapter";			// Debug Log Tag
        /**
         * getView turns a month name back into its 1-based number by its index in this array. The
         * names must therefore match the ones printMonth writes.
         */
        private final String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        /**
         * February is listed with 28 days; printMonth adds one for the displayed month in a leap
         * year.
         */
        private final int[] daysOfMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        
        /**
         * Used to fetch the layout inflater in getView.
         */
        private final Context _context;							// Context of the invoking Activity
        
        private final List<String> list;              			// List of Days of Current Month to be displayed
        private final HashMap<String, String> eventsPerMonthMap; // Appointment List for selected month
        
        private static final int DAY_OFFSET = 1;          		// Offset used when numbering the previous month's days shown in the grid
        
        private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");  // Date Formatter to process the selected date and pass it to the Appointment List Activity
        
        private int daysInMonth, currentDayOfMonth, currentWeekDay; 
        private Button gridcell;
        /**
         * The button currently highlighted, or null if none. onClick restores its normal tile
         * before highlighting another.
         */
        private Button selectedCell = null;
        /**
         * Day number of the highlighted tile in the displayed month, with 0 meaning none.
         * refreshCalendar sets it before the grid is drawn.
         */
        private int selectedDay = 0;
        
        // Initializes the Calendar Grid 
        public GridCellAdapter(Context context, int textViewResourceId, int month, int year, HashMap<String, String> paramEventsPerMonthMap)
        {
            super();
            
            _context = context;
            list = new ArrayList<>();
            eventsPerMonthMap = paramEventsPerMonthMap;
            
            // Get Current Day of the Month and Weekday
            Calendar currentCal = Calendar.getInstance();
            // Today's day number is captured once, at construction. printMonth and onClick compare
            // against it.
            setCurrentDayOfMonth(currentCal.get(Calendar.DAY_OF_MONTH));
            setCurrentWeekDay(currentCal.get(Calendar.DAY_OF_WEEK));
            // Print Month
            printMonth(month, year);
        }
        
        /**
         * Takes a 0-based month index.
         */
        private String getMonthAsString(int i)
        {
            return months[i];
        }

        /**
         * Takes a 0-based index and does not adjust for leap years.
         */
        private int getNumberOfDaysOfMonth(int i)
        {
            return daysOfMonth[i];
        }

        /**
         * Returns the raw "day-TAG-MonthName-year" string for a tile.
         */
        @Override
        public String getItem(int position)
        {
            return list.get(position);
        }

        @Override
        public int getCount()
        {
            return list.size();
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        // Generate Entire Month Display
        private void printMonth(int mm, int yy)
        {
            Log.d(tag, "==> printMonth: mm: " + mm + " yy: " + yy);
            int trailingSpaces;
            int daysInPrevMonth;
            int prevMonth;
            int prevYear;
            int nextMonth;
            int nextYear;
            
            // mm is 1-based; currentMonth is the 0-based index into months and daysOfMonth.
            int currentMonth = mm - 1;
            daysInMonth = getNumberOfDaysOfMonth(currentMonth);
            
            // Find out previous Month and Year
            GregorianCalendar cal = new GregorianCalendar(yy, currentMonth, 1);
            // December's next month is January of yy + 1, and January's previous month is December
            // of yy - 1. Other months have both neighbours in yy.
            if (currentMonth == 11)
            {
                prevMonth = currentMonth - 1;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
                nextMonth = 0;
                prevYear = yy;
                nextYear = yy + 1;
            }
            else if (currentMonth == 0)
            {
                prevMonth = 11;
                prevYear = yy - 1;
                nextYear = yy;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
                nextMonth = 1;
            }
            else
            {
                prevMonth = currentMonth - 1;
                nextMonth = currentMonth+1;
                nextYear = yy;
                prevYear = yy;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
            }
            
            // Compute how much to leave before the first day of the month. DAY_OF_WEEK is 1 for Sunday
            trailingSpaces = cal.get(Calendar.DAY_OF_WEEK) - 1;
            
            // Only February of a leap year gains its 29th day.
            if (cal.isLeapYear(cal.get(Calendar.YEAR)) && currentMonth == 1)
            {
                ++daysInMonth;
            }
            
            // Grid views would be added for these days to another month
            for (int i = 0; i < trailingSpaces; i++)
            {
                // Example: a month starting on a Wednesday has DAY_OF_WEEK 4, so it gets 3 leading
                // tiles. With a 30-day previous month these read 30 - 3 + 1 + i, which is 28, 29
                // and 30.
                list.add(String.valueOf((daysInPrevMonth - trailingSpaces + DAY_OFFSET) + i) + "-PREVMONTH-" + getMonthAsString(prevMonth) + "-" + prevYear);
            }

            // Present Month - Create Day labels ("day_ID -OTHERDAY- month_name -year")
            for (int i = 1; i <= daysInMonth; i++)
            {
                // A day is tagged CURRDAY only when its day, month and year all match today. The
                // same day number in another month stays OTHERDAY.
                if (i == getCurrentDayOfMonth() && mm == Calendar.getInstance().get(Calendar.MONTH) + 1 && yy == Calendar.getInstance().get(Calendar.YEAR))
                {
                	list.add(String.valueOf(i) + "-CURRDAY-" + getMonthAsString(currentMonth) + "-" + yy);
                }
                else
                {
                	list.add(String.valueOf(i) + "-OTHERDAY-" + getMonthAsString(currentMonth) + "-" + yy);
                }
            }
            
            // Append Next Month's Leading Days
            for (int i = 0; i < list.size() % 7; i++)
            {
            	// Next month's days reuse the PREVMONTH tag, so getView greys them out like the
            	// leading days.
            	list.add(String.valueOf(i + 1) + "-PREVMONTH-" + getMonthAsString(nextMonth) + "-" + nextYear);
            }
        }
        
        /**
         * strEvents null means no events. "Y" and "N" pick their own tiles, and any other code
         * picks the both-events tile. Type 3 ignores events, and an unknown type returns 0.
         */
        private int getBackgroundResourceForDay(String strEvents, int dayType) 
        {
        	
    		int backGroundRes = 0;
    		
    		switch(dayType)
    		{
    		case 0:
    			//Common Day
            	backGroundRes = strEvents == null ? R.drawable.calendar_tile_default : strEvents.equals("Y") ? R.drawable.calendar_tile_shire_events : strEvents.equals("N") ? R.drawable.calendar_tile_other_events : R.drawable.calendar_tile_both_events;
            	break;
    		case 1:
    			// Selected Day
    			backGroundRes = strEvents == null ? R.drawable.calendar_tile_selected : strEvents.equals("Y") ? R.drawable.calendar_tile_selected_shire_events : strEvents.equals("N") ? R.drawable.calendar_tile_selected_other_events : R.drawable.calendar_tile_selected_both_events;
            	break;
    		case 2:
    			// Current Day
    			backGroundRes = strEvents == null ? R.drawable.calendar_tile_current_date : strEvents.equals("Y") ? R.drawable.calendar_tile_current_shire_events : strEvents.equals("N") ? R.drawable.calendar_tile_current_other_events : R.drawable.calendar_tile_current_both_events;
            	break;
    		case 3:
    			// Other Month Day
    			backGroundRes = R.drawable.calendar_tile_other_month;
            	break;
    		}

    		return(backGroundRes);
        }
        
        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            View view = row;
            if (row == null)
            {
                // A new tile is inflated only when the GridView has no recycled row to reuse.
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.calendar_day_gridcell, parent, false);
            }
            gridcell = (Button) view.findViewById(R.id.calendar_day_gridcell);
	        DisplayMetrics metrics = new DisplayMetrics();
	        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        // Makes tiles square at one seventh of the screen width. For example, 1080 px / 7 =
	        // 154.29, which rounds to 154.
	        int width = Math.round((float) (metrics.widthPixels / 7.0));
	        gridcell.setWidth(width);
	        gridcell.setHeight(width);
        	
            gridcell.setOnClickListener(this);
            // Splitting on "-" yields the day, tag, month name and year. This relies on none of
            // them containing a dash.
            String[] day_color = list.get(position).split("-");
            String theday = day_color[0];
            String themonthName = day_color[2];
            String theyear = day_color[3];
            gridcell.setText(theday);
            // The tag becomes "day-month-year" with a 1-based month, such as "5-3-" plus the year.
            // onClick reads this tag and parses it.
            int monthIndex = Arrays.asList(months).indexOf(themonthName) + 1;
            gridcell.setTag(theday + "-" + monthIndex + "-" + theyear);
            // Built in the same form as the event-map keys: day "5" with month 3 gives "53".
            String strDayKey = theday + Integer.toString(monthIndex);
            String strDayEventCode = null;

            if(eventsPerMonthMap != null && !eventsPerMonthMap.isEmpty() && eventsPerMonthMap.containsKey(strDayKey))
            {
            	strDayEventCode = eventsPerMonthMap.get(strDayKey);            		
            }
            int cellState = CELL_STATE_DEFAULT;
            
            if (day_color[1].equals("PREVMONTH"))
            {
            	// Non Present Month Tile
                gridcell.setTextColor(Color.GRAY);
                // Combined with the grey text, this keeps tiles from the neighbouring months out
                // of selection.
                gridcell.setClickable(false); // Could be enabled to view appointments of respective days in upcoming / previous month
            }
            else if (day_color[1].equals("CURRDAY")) // Current Day
            {
            	// When today is also the selected day, the selected style replaces the today
            	// style.
            	if(Integer.parseInt(gridcell.getText().toString()) == selectedDay)
            	{
            		selectedCell = gridcell;
                    gridcell.setTextColor(Color.BLACK);
                    gridcell.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    cellState = CELL_STATE_SELECTED;
            	}
            	else
            	{
	                gridcell.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	                gridcell.setTextColor(Color.WHITE);
	                cellState = CELL_STATE_CURRENT;
            	}
            }
            else
            {
            	// Present Month Tile
            	if(Integer.parseInt(gridcell.getText().toString()) == selectedDay)
            	{
            		selectedCell = gridcell;
                    gridcell.setTextColor(Color.BLACK);
                    gridcell.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    cellState = CELL_STATE_SELECTED;
            	}
            	else
            	{
                    gridcell.setTextColor(Color.BLACK);
                    gridcell.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            	}
            }
			// Neighbouring-month tiles and plain days keep cellState 0, so they use the plain tile
			// set.
			gridcell.setBackgroundResource(getBackgroundResourceForDay(strDayEventCode, cellState));

            return view;
        }

        @Override
        public void onClick(View view)
        {
            // Reads the "day-month-year" tag that getView set.
            String dateMon = (String) view.getTag();
            String[] selDate = dateMon.split("-");
            String strDayKey = selDate[0] + selDate[1];
        	Button gridSelDay = (Button)view;
            if (gridSelDay.getCurrentTextColor() == Color.DKGRAY)
            {
            	return;
            }

            // Color Selected date
            if(selectedCell != null)
            {
            	// Clear previously selected date and give it it's original color
            	String strSelectedDay = (String) selectedCell.getTag();
            	String[] selSelectedDate = strSelectedDay.split("-");
            	String strDayKeySelection = selSelectedDate[0] + selDate[1];
            	String strDayEventCode = eventsPerMonthMap.get(strDayKeySelection);
            	if(Integer.parseInt(strSelectedDay.split("-")[0]) == getCurrentDayOfMonth() && Integer.parseInt(selSelectedDate[1]) == Calendar.getInstance().get(Calendar.MONTH) + 1 && Integer.parseInt(selSelectedDate[2]) == Calendar.getInstance().get(Calendar.YEAR))
            	{
            		selectedCell.setBackgroundResource(getBackgroundResourceForDay(strDayEventCode, CELL_STATE_CURRENT));
            		selectedCell.setTextColor(Color.WHITE);
            	}
            	else
            	{
        			selectedCell.setBackgroundResource(getBackgroundResourceForDay(strDayEventCode, CELL_STATE_DEFAULT));
            		selectedCell.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            	}
            	selectedCell.setSelected(false);
            }
            
            // The tapped tile gets the selected style, in the variant that matches its event code.
            String strDayEventCode = eventsPerMonthMap.get(strDayKey);
			gridSelDay.setBackgroundResource(getBackgroundResourceForDay(strDayEventCode, CELL_STATE_SELECTED));
            selectedCell = gridSelDay;
            selectedCell.setTextColor(Color.BLACK);
            selectedCell.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            selectedCell.setSelected(true);
            // selectedDay is kept so that refreshCalendar can restore the highlight after a
            // rebuild.
            selectedDay = Integer.parseInt(selectedCell.getText().toString());
            
            try
            {
                // The parse serves only as a check: the tag string itself is passed to
                // openAppointmentList. If parsing fails, the stack trace is printed and nothing
                // opens.
                Date parsedDate = dateFormatter.parse(dateMon);
                Log.d(tag, "Parsed Date: " + parsedDate.toString());
                // Redirect to Appointment List Activity
                ActivityAppointmentList.openAppointmentList(getActivity(), dateMon, null, appContext.calendarBaseUri);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }
        
        public int getCurrentDayOfMonth()
        {
            return currentDayOfMonth;
        }
        
        private void setCurrentDayOfMonth(int currentDayOfMonth)
        {
        	this.currentDayOfMonth = currentDayOfMonth;
        }
        
        /**
         * Holds today's DAY_OF_WEEK from construction, where 1 is Sunday and 7 is Saturday.
         */
        public void setCurrentWeekDay(int currentWeekDay)
        {
            this.currentWeekDay = currentWeekDay;
        }
        
        public int getCurrentWeekDay()
        {
            return currentWeekDay;
        }
    }

}
