/*
 * Reads and writes device calendar events through the Android calendar content provider and turns
 * them into CalendarEvent objects or per-day markers for a calendar view. The constructor fixes
 * the content URIs and target calendar id once, and every later insert, update, delete and query
 * goes through those fields. Writes store an event row, then an extended-property marker row and
 * an optional reminder row keyed by the new event id. The two readers depend on the column order
 * from getEventContentKeys and filter rows again in Java after the provider query. A sync request
 * can attach a status listener that reloads the app's calendar screen when that account's calendar
 * sync stops.
 */
package com.welretec.shirecares.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.welretec.shirecares.Constants;
import com.welretec.shirecares.ShireCaresApp;
import com.welretec.shirecares.calendar.activities.ActivityAppointmentSelection;
import com.welretec.shirecares.calendar.widgets.CalendarEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

@SuppressLint("NewApi") 
public class CalendarEventManager {
	private static String LOG_KEY = "Calendar Event Manager";
	/**
	 * Captured once, this selects between CalendarContract constants on API 14 and later and
	 * literal column names on older releases.
	 */
	private int apiLevel = Build.VERSION.SDK_INT;
	private Activity baseActivity = null;
	/**
	 * Written into the calendar id column of every event built by getContentValuesForEvent; in the
	 * pre-API-14 branch it is the raw constructor argument, which may be null.
	 */
	private String defaultCalendarId = "0";
	private ContentResolver contentResolver = null;
	/**
	 * Handle returned by addStatusChangeListener, kept so removeCalSyncHandler can unregister that
	 * exact listener.
	 */
	private Object calSyncHandler = null;
	
	private ShireCaresApp appContext = null;
	
	/**
	 * Both readers return an empty result while eventsUri is null, and getEventsForDate skips
	 * reminder lookups while remindersUri is null.
	 */
	public Uri calendarBaseUri, eventsUri, extendedParamsUri, remindersUri;
	
	/**
	 * On API 14 and later, calendarColumnId must hold three dash-separated parts,
	 * id-accountName-accountType; for example "3-name-type" gives id "3", name "name" and type
	 * "type", and fewer than three parts throws during indexing.
	 */
	public CalendarEventManager(Activity baseActivity, String calendarColumnId) {
		this.baseActivity = baseActivity;
		this.contentResolver = this.baseActivity.getContentResolver();
		this.appContext = (ShireCaresApp)this.baseActivity.getApplicationContext();
		
		if(this.apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && calendarColumnId != null) {
			String [] columnValues = calendarColumnId.split("-");
			this.defaultCalendarId = columnValues[0];
			
			// The calendars URI carries no sync-adapter parameters, while the three URIs below all
			// carry them.
			this.calendarBaseUri = Calendars.CONTENT_URI.buildUpon().build();
			// Marking the caller as a sync adapter with the account name and type lets the
			// provider accept writes such as extended properties, which it only allows from sync
			// adapters.
			this.eventsUri = Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(Calendars.ACCOUNT_NAME, columnValues[1]).appendQueryParameter(Calendars.ACCOUNT_TYPE, columnValues[2]).build();
			this.extendedParamsUri = ExtendedProperties.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.EventsEntity.ACCOUNT_NAME, columnValues[1]).appendQueryParameter(CalendarContract.EventsEntity.ACCOUNT_TYPE, columnValues[2]).build();
			this.remindersUri = Reminders.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.EventsEntity.ACCOUNT_NAME, columnValues[1]).appendQueryParameter(CalendarContract.EventsEntity.ACCOUNT_TYPE, columnValues[2]).build();
			
			this.appContext.isAccountFound = true;
		}
		else {
			// The URIs are formed by appending a table name to the app's stored base string, so
			// that string is expected to end with a path separator.
			this.defaultCalendarId = calendarColumnId;
			
			this.calendarBaseUri = Uri.parse(((ShireCaresApp)baseActivity.getApplicationContext()).calendarBaseUri);
			this.eventsUri = Uri.parse(this.calendarBaseUri +"events");
			this.extendedParamsUri = Uri.parse(this.calendarBaseUri +"extendedproperties");
			this.remindersUri = Uri.parse(this.calendarBaseUri +"reminders");
		}
		
		// A null id always clears the account flag, overriding any earlier setting, because it
		// also sends construction into the else branch.
		if(calendarColumnId == null)
			this.appContext.isAccountFound = false;
	}

	/**
	 * The index order is a contract: both readers read cursor columns by these positions, for
	 * example 4 for start, 7 for the recurrence rule and 14 for the deleted flag.
	 */
	public String [] getEventContentKeys() {
		String [] eventContentKeys = new String [15];
		
		if(this.apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			eventContentKeys [0] = Events._ID;
			eventContentKeys [1] = Events.TITLE;
			eventContentKeys [2] = Events.DESCRIPTION;
			eventContentKeys [3] = Events.EVENT_LOCATION;
			eventContentKeys [4] = Events.DTSTART;
			eventContentKeys [5] = Events.DTEND;
			eventContentKeys [6] = Events.EVENT_TIMEZONE;
			eventContentKeys [7] = Events.RRULE;
			eventContentKeys [8] = Events.RDATE;
			eventContentKeys [9] = Events.LAST_DATE;
			eventContentKeys [10] = Events.HAS_ALARM;
			eventContentKeys [11] = Events.ALL_DAY;
			eventContentKeys [12] = Events.CALENDAR_ID;
	    	eventContentKeys [13] = Events.HAS_EXTENDED_PROPERTIES;
			eventContentKeys [14] = Events.DELETED;
		}
		else {
			eventContentKeys [0] = "_id";
			eventContentKeys [1] = "title";
			eventContentKeys [2] = "description";
			eventContentKeys [3] = "eventLocation";
			eventContentKeys [4] = "dtstart";
			eventContentKeys [5] = "dtend";
			eventContentKeys [6] = "eventTimezone";
			eventContentKeys [7] = "rrule";
			eventContentKeys [8] = "rdate";
			eventContentKeys [9] = "lastDate";
			eventContentKeys [10] = "hasAlarm";
			eventContentKeys [11] = "allDay";
			eventContentKeys [12] = "calendar_id";
	    	eventContentKeys [13] = "hasExtendedProperties";
			eventContentKeys [14] = "deleted";
		}
		
		return eventContentKeys;
	}

	/**
	 * getEventsForDate reads position 0 as the reminder id and 2 as its minutes, and saveReminder
	 * writes positions 1 to 3.
	 */
	public String [] getReminderContentKeys() {
		String [] reminderContentKeys = new String [4];
		
		if(this.apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			reminderContentKeys [0] = Reminders._ID;
			reminderContentKeys [1] = Reminders.EVENT_ID;
			reminderContentKeys [2] = Reminders.MINUTES;
			reminderContentKeys [3] = Reminders.METHOD;
		}
		else {
			reminderContentKeys [0] = "_id";
			reminderContentKeys [1] = "event_id";
			reminderContentKeys [2] = "minutes";
			reminderContentKeys [3] = "method";
		}
		
		return reminderContentKeys;
	}
	
	/**
	 * Readers compare position 1 against the marker name and read the value at position 2.
	 */
	public String [] getExtendedParamsKeys() {
		String [] extendedParamsKeys = new String [3];
		
		if(this.apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			extendedParamsKeys [0] = ExtendedProperties.EVENT_ID;
			extendedParamsKeys [1] = ExtendedProperties.NAME;
			extendedParamsKeys [2] = ExtendedProperties.VALUE;
		}
		else {
			extendedParamsKeys [0] = "event_id";
			extendedParamsKeys [1] = "name";
			extendedParamsKeys [2] = "value";
		}
		
		return extendedParamsKeys;
	}
	
	/**
	 * Returns true only when the event row and its follow-up rows succeed; when the event has an
	 * alarm the reminder result replaces the marker result, so a marker failure then shows only in
	 * the log.
	 */
	public boolean addNewEvent(CalendarEvent createEvent) {
		boolean retVal = false;
		ContentValues calendarValues = getContentValuesForEvent(createEvent);
		Uri uri = this.contentResolver.insert(this.eventsUri, calendarValues);
	
		if(uri != null)
			retVal = true;
		
		if(retVal) {
			Log.i("Calendar Event", "Calendar Event created!");
			// The new row id, taken from the returned URI, must be on the event before the marker
			// and reminder inserts, which both use it as their event id.
			createEvent.setEventId(uri.getLastPathSegment());
			retVal = saveExtendedParameters(createEvent);
			if(retVal)
				Log.i("Extended Parameters", "Parameters added!");
			else
				Log.e("Extended Parameters", "Failed to add parameters");
			
			
			if(createEvent.hasAlarm())
				retVal = saveReminder(createEvent, true);
		}
		else
			Log.e("Calendar Event", "Failed to create Calendar Event");
			
		return retVal;
	}
	
	/**
	 * The reminder step follows the alarm change: off to on inserts, on to on updates, on to off
	 * deletes every reminder of the event, and off to off does nothing; those calls read ids from
	 * updateEvent, so it must carry the stored event id.
	 */
	public boolean updateEvent(CalendarEvent updateEvent, CalendarEvent originalEvent) {
		boolean retVal = false;
		ContentValues values = getContentValuesForEvent(updateEvent);
		// The row id comes from originalEvent and must parse as a long, otherwise parseLong throws
		// before any write.
		Uri uri = ContentUris.withAppendedId(this.eventsUri, Long.parseLong(originalEvent.getEventId()));
		int rowCount = this.contentResolver.update(uri, values, null, null);
		if(rowCount > 0)
			retVal = true;
		
		if(retVal) {
			if(updateEvent.hasAlarm() && !originalEvent.hasAlarm()) {
				retVal = saveReminder(updateEvent, true);
			}
			else if(updateEvent.hasAlarm() && originalEvent.hasAlarm()) {
				retVal = saveReminder(updateEvent, false);
			}
			else if(!updateEvent.hasAlarm() && originalEvent.hasAlarm()) {
				retVal = deleteReminder(updateEvent);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Besides building the row, this stores the generated rule on the event itself; the id, rdate,
	 * last-date and deleted columns are left for the provider.
	 */
	private ContentValues getContentValuesForEvent(CalendarEvent calendarEvent) {
		String [] eventContentKeys = getEventContentKeys();
		ContentValues values = new ContentValues();
		values.put(eventContentKeys [1], calendarEvent.getEventTitle());
		values.put(eventContentKeys [2], calendarEvent.getDescription());
		values.put(eventContentKeys [3], calendarEvent.getEventLocation());
		values.put(eventContentKeys [4], calendarEvent.getDtstart());
		values.put(eventContentKeys [5], calendarEvent.getDtend());
		values.put(eventContentKeys [6], calendarEvent.getEventTimezone());
		
		// A positive index means a chosen repeat mode, and its text goes straight into the rule,
		// so a mode of "WEEKLY" yields "FREQ=WEEKLY"; 86400000 below is one day in milliseconds.
		int repeatMode = ActivityAppointmentSelection.GetRepeatValueIndex(calendarEvent.getRepeatMode());
		String rrule = null;
		if(repeatMode > 0) {
			rrule = "FREQ="+ calendarEvent.getRepeatMode();
		}
		else if(repeatMode == 0 && calendarEvent.getDtend() > (calendarEvent.getDtstart() + 86400000L)) {
			// Events spanning more than a day are stored as daily recurrences
			rrule = "FREQ=DAILY";
		}
		
		// A rule always ends at the event's end time, so the stored dtend doubles as the series
		// end, giving a rule like "FREQ=WEEKLY;UNTIL=<end>;WKST=SU" with Sunday as week start.
		if(rrule != null && rrule.length() > 0) {
			Time t = new Time();
			// A Time built without a zone uses the device default, and format2445 writes it in the
			// compact form that UNTIL is parsed back from.
			t.set(calendarEvent.getDtend().longValue());
			
			rrule += ";UNTIL="+ (t.format2445()) +";WKST=SU";
			calendarEvent.setRrule(rrule);
			
			values.put(eventContentKeys [7], rrule);
		}
		
		// Flags are stored as the integers 1 or 0, which the readers compare as the string "1".
		values.put(eventContentKeys [10], calendarEvent.hasAlarm() ? 1 : 0);
		values.put(eventContentKeys [11], calendarEvent.isAllDay() ? 1 : 0);
		values.put(eventContentKeys [12], this.defaultCalendarId);
		// Always set to 1 so the readers go on to query extended properties for events written
		// here.
		values.put(eventContentKeys [13], 1);
		
		return values;
	}
	
	/**
	 * Method value 1 matches the provider's alert reminder method; the bundled event supplies the
	 * event id, minutes and, for updates, the reminder id.
	 */
	private boolean saveReminder(CalendarEvent reminder, boolean newReminder) {
		boolean retVal = true;
		String [] eventContentKeys = getReminderContentKeys();
		ContentValues readingValues = new ContentValues();
		readingValues.put(eventContentKeys [1], reminder.getEventId());
		readingValues.put(eventContentKeys [2], reminder.getReminderMinutes());
		readingValues.put(eventContentKeys [3], 1);
		
		// The update path needs a numeric reminder id, so a new reminder's id is kept on the event.
		// With no minutes on the event, a new reminder is inserted instead.
		if(newReminder) {
			// The new reminder's id is the last segment of the returned URI.
			Uri reminderUri = this.contentResolver.insert(this.remindersUri, readingValues);
			if(reminderUri == null)
				retVal = false;
			else
				reminder.setReminderId(reminderUri.getLastPathSegment());
		}
		else {
			String reminderMinutes = reminder.getReminderMinutes();
			if(reminderMinutes != null && reminderMinutes.length() > 0) {
				// The stored reminder id must parse as an int here; readers fill it from the
				// reminder rows they find.
				Uri uri = ContentUris.withAppendedId(this.remindersUri, Integer.parseInt(reminder.getReminderId()));
				int rowCount = this.contentResolver.update(uri, readingValues, null, null);
				if(!(rowCount > 0))
					retVal = false;
			}
			else {
				if(this.contentResolver.insert(this.remindersUri, readingValues) == null)
					retVal = false;
			}
		}
		
		return retVal;
	}

	/**
	 * Removes every reminder row of the event by event id and returns false when none matched, so
	 * updateEvent reports false if the event had no reminder rows.
	 */
	private boolean deleteReminder(CalendarEvent reminder) {
		boolean retVal = false;
		String whereEventStmt = Reminders.EVENT_ID +" = "+ reminder.getEventId();
		int rowCount = this.baseActivity.getContentResolver().delete(this.remindersUri, whereEventStmt, null);
		if(rowCount > 0)
			retVal = true;
		
		return retVal;
	}
	
	/**
	 * Each call inserts a new marker row without checking for an existing one; getEventsForDate
	 * also requires the value "1", while getEventsForMonth only matches the name.
	 */
	private boolean saveExtendedParameters(CalendarEvent readingEvent) {
		boolean retVal = true;
		String [] eventContentKeys = getExtendedParamsKeys();
		
		ContentValues readingValues = new ContentValues();
		readingValues.put(eventContentKeys [0], readingEvent.getEventId());
		readingValues.put(eventContentKeys [1], "ShireCares");
		readingValues.put(eventContentKeys [2], "1");
		
		if(this.contentResolver.insert(this.extendedParamsUri, readingValues) == null)
			retVal = false;
		
		return retVal;
	}
	
	/**
	 * Deletes by row id and reports true when at least one row went.
	 */
	public boolean deleteEvent(CalendarEvent event) {
		boolean retVal = false;
		String whereEventStmt = Events._ID +" = "+ event.getEventId();
		int rowCount = this.baseActivity.getContentResolver().delete(this.eventsUri, whereEventStmt, null);
		if(rowCount > 0)
			retVal = true;
		
		return retVal;
	}

	/**
	 * The end date comes from UNTIL when present, read up to the next ';' after it. A parse
	 * failure gives 0, and with no UNTIL the given endDate is kept. An end of 0 falls back to
	 * the same moment one year after dtstart.
	 */
	private Long getEndDateForReccuringEvent(String rruleStr, Long endDate, Long dtstart) {
		if(rruleStr != null && rruleStr.length() > 0) {
			int lastIndx = rruleStr.lastIndexOf("UNTIL=");
			if(lastIndx >= 0) {
				rruleStr = rruleStr.substring(lastIndx);
				if(rruleStr.indexOf(';') >= 0) lastIndx = rruleStr.indexOf(';');
				else lastIndx = rruleStr.length();
				
				try {
					Time t = new Time();
					// Index 6 skips the six characters of "UNTIL="; for "UNTIL=X;WKST=SU" the code
					// parses just "X", and normalize returns it in milliseconds.
					t.parse(rruleStr.substring(6, lastIndx));
					endDate = t.normalize(false);
				} catch (TimeFormatException e) {
					Log.e(LOG_KEY, e.getLocalizedMessage());
					endDate = 0L;
				}
			}
		}
		
		// The Long is unboxed here, so a null endDate would throw; cursor reads supply 0 for a
		// null column, which lands in this branch.
		if(endDate == 0) {
			Calendar currentDate = Calendar.getInstance();
			currentDate.setTimeInMillis(dtstart);
			int year = currentDate.get(Calendar.YEAR);
			// Only the year field moves, so the fallback end is the same day and time one year
			// after the start.
			currentDate.set(Calendar.YEAR, year+1);
			endDate = currentDate.getTimeInMillis();
		}
		
		return endDate;
	}
	
	@SuppressLint("SimpleDateFormat")
	public ArrayList<CalendarEvent> getEventsForDate(String date) {
		ArrayList<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();
		
		if(this.eventsUri == null) 
			return calendarEvents;
		
		String [] splitSelectedDate = date.split("-");
		
		int mDate = Integer.parseInt(splitSelectedDate[0]);
		int mMonth = Integer.parseInt(splitSelectedDate[1]);
		int mYear = Integer.parseInt(splitSelectedDate[2]);
		
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.set(mYear, mMonth - 1, mDate, 0, 0, 1);
		Long startTimeInMillis = calendarDate.getTimeInMillis();
		// Adding the raw zone offset turns local times into the same wall-clock time read as UTC;
		// at UTC+2, local 00:00:01 is 22:00:01 UTC the day before, and plus two hours gives
		// 00:00:01 UTC of the chosen date, which matches all-day events stored at UTC midnight.
		Long startTimeInUtcMillis = calendarDate.getTimeInMillis() + calendarDate.get(Calendar.ZONE_OFFSET);

		calendarDate.set(mYear, mMonth - 1, mDate, 23, 59, 59);
		Long endTimeInMillis = calendarDate.getTimeInMillis();
		Long endTimeInUtcMillis = calendarDate.getTimeInMillis() + calendarDate.get(Calendar.ZONE_OFFSET);

		// Before API 14 the plain end column stands in for the last-date column.
		String eventEndDate = Events.DTEND;
		if(this.apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
			eventEndDate = Events.LAST_DATE;
		
		String [] eventContentKeys = getEventContentKeys();
		
		// Rows must start by the end of the day and either carry an UNTIL rule or end at or after
		// the day's start, and deleted rows are excluded.
		String selection = "((" + eventContentKeys [4] + " <= " + endTimeInMillis + " AND "+ eventContentKeys [7] +" LIKE '%UNTIL=%') OR (" + eventContentKeys [4] + " <= " + endTimeInMillis + " AND "+ eventEndDate +" >= "+ startTimeInMillis +")) AND "+ eventContentKeys [14] +" = 0";
        Cursor cursor = contentResolver.query(this.eventsUri, eventContentKeys, selection, null, null);
        if(cursor != null) {
	        try {
				if (cursor.getCount() > 0) {
		           while (cursor.moveToNext()) {
		        	   CalendarEvent foundEvent = new CalendarEvent();
		        	   // Positions follow getEventContentKeys; position 8 is fetched but not read.
		        	   foundEvent.setEventId(cursor.getString(0));
		        	   foundEvent.setEventTitle(cursor.getString(1));
		        	   foundEvent.setDescription(cursor.getString(2));
		        	   foundEvent.setEventLocation(cursor.getString(3));
		        	   foundEvent.setDtstart(cursor.getLong(4));
		        	   foundEvent.setDtend(cursor.getLong(5));
		        	   foundEvent.setEventTimezone(cursor.getString(6));
		        	   foundEvent.setRrule(cursor.getString(7));
		        	   foundEvent.setLastDate(cursor.getLong(9));
		        	   foundEvent.setHasAlarm(cursor.getString(10).equals("1") ? true : false);
		        	   foundEvent.setAllDay(cursor.getString(11).equals("1") ? true : false);
		        	   foundEvent.setCalendarId(cursor.getString(12));
		        	   boolean hasExtendedParams = cursor.getString(13).equals("1") ? true : false;
		        	   
		        	   Calendar startDate = Calendar.getInstance();
		        	   startDate.setTimeInMillis(foundEvent.getDtstart());
		        	   // All-day events are held at UTC midnight, so their weekday and
		        	   // day-of-month must be read in GMT to avoid shifting by a day.
		        	   if(foundEvent.isAllDay()) 
		        		   startDate.setTimeZone(Constants.GMT_TIME_ZONE);
		        	   
		        	   String rruleStr = foundEvent.getRrule();
		        	   if(rruleStr != null && rruleStr.length() > 0) {
		        		   // For "FREQ=WEEKLY;UNTIL=...;WKST=SU", lastIndx moves past "FREQ=" and
		        		   // endIndx stops at the next ';', giving "WEEKLY"; a rule with no FREQ
		        		   // skips all the range checks in this block.
		        		   int lastIndx = rruleStr.lastIndexOf("FREQ=");
		        		   if(lastIndx >= 0) {
		        			   lastIndx += 5;
		        			   int endIndx;
		        			   // The end is the first ';' after FREQ, wherever FREQ stands in the
		        			   // rule.
		        			   if(rruleStr.indexOf(';', lastIndx) >= 0) endIndx = rruleStr.indexOf(';', lastIndx);
		        			   else endIndx = rruleStr.length();
		        			   String repeatValStr = rruleStr.substring(lastIndx, endIndx);
		        			   int repeatMode = ActivityAppointmentSelection.GetRepeatValueIndex(repeatValStr);
		        			   foundEvent.setRepeatMode(repeatValStr);
		        			   
		        			   if(repeatMode > 0) {
		        				   // For rules written by this class, dtend is the UNTIL time, so
		        				   // it serves as the series' last date.
		        				   foundEvent.setLastDate(foundEvent.getDtend());
		        				   
		        				   // calendarDate still holds the selected day here, so a weekly
		        				   // row must fall on the same weekday and a monthly row on the
		        				   // same day of month; other positive modes pass through.
		        				   if(repeatMode == 2 && startDate.get(Calendar.DAY_OF_WEEK) != calendarDate.get(Calendar.DAY_OF_WEEK))
		        					   continue;
		        				   else if(repeatMode == 3 && startDate.get(Calendar.DAY_OF_MONTH) != calendarDate.get(Calendar.DAY_OF_MONTH)) 
		        					   continue;
		        			   }
		        			   
		        			   // From here dtend is the series end: the UNTIL time, the last date,
		        			   // or one year after the start.
		        			   foundEvent.setDtend(getEndDateForReccuringEvent(foundEvent.getRrule(), foundEvent.getLastDate(), foundEvent.getDtstart()));
		        			   
		        			   // All-day rows are checked against the UTC-shifted window and timed
		        			   // rows against the local one.
		        			   if((foundEvent.isAllDay() && (foundEvent.getDtend() < startTimeInUtcMillis || foundEvent.getDtstart() > endTimeInUtcMillis)) || 
		        					   (!foundEvent.isAllDay() && (foundEvent.getDtend() < startTimeInMillis || foundEvent.getDtstart() > endTimeInMillis)))
	                	    		continue;
		        		   }
		        	   }
		        	   else {
		        		   // A non-repeating all-day row is kept only when its GMT day number
		        		   // equals the selected one; timed rows pass with no further check.
		        		   foundEvent.setRepeatMode("None");
		        		   
		        		   if(foundEvent.isAllDay()) {
		        			   if(startDate.get(Calendar.DATE) != calendarDate.get(Calendar.DATE))
		        				   continue;
		        			   else {
		        				   // startDate is in GMT at this point, so the end becomes
		        				   // 23:59:59 GMT of the selected date.
		        				   startDate.set(calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH), calendarDate.get(Calendar.DATE), 23, 59, 59);
		        				   foundEvent.setDtend(startDate.getTimeInMillis());
		        			   }
		        		   }
		        	   }
		        	   
		        	   // When several reminders exist, the loop leaves the last row's id and
		        	   // minutes on the event.
		        	   if(this.remindersUri != null) {
		        		   String [] reminderKeys = getReminderContentKeys();
		        		   String whereReminders = reminderKeys [1] +" = "+ foundEvent.getEventId();
		        		   
		        		   Cursor remindersCursor = this.contentResolver.query(this.remindersUri, reminderKeys, whereReminders, null, null);
		        		   try {
		        			   if(remindersCursor != null && remindersCursor.getCount() > 0) {
		        				   while(remindersCursor.moveToNext()) {
		        					   foundEvent.setReminderId(remindersCursor.getString(0));
		        					   foundEvent.setReminderMinutes(remindersCursor.getString(2));
		        				   }
		        			   }
		        		   } catch (Exception e) {
		        			   Log.e(LOG_KEY, e.getLocalizedMessage());
		        		   } finally {
		        			   if(remindersCursor != null)
		        				   remindersCursor.close();
		        		   }
		        	   }
		        	   
		        	   // The event counts as the app's own only when a marker row with this name
		        	   // has the value "1".
		        	   foundEvent.setBelongsToShireCares(false);
		        	   if(hasExtendedParams) {
		        		   String [] extendedParamsKeys = getExtendedParamsKeys();
			        	   String eventWhereCondition = extendedParamsKeys [0] + " = " + foundEvent.getEventId();
		        		   Cursor extendedParamsCursor = this.contentResolver.query(this.extendedParamsUri, extendedParamsKeys, eventWhereCondition, null, null);
		        		   try {
		        			   if (extendedParamsCursor != null && extendedParamsCursor.getCount() > 0) {
				        		   while(extendedParamsCursor.moveToNext()) {
				        			   String mName = extendedParamsCursor.getString(1);
				        			   if(mName.equals("ShireCares")) 
				        				   foundEvent.setBelongsToShireCares(extendedParamsCursor.getString(2).equals("1") ? true : false);
				        		   }
				        	   }
		        		   } 
		        		   catch (Exception e) {
		        			   Log.e(LOG_KEY, e.getLocalizedMessage());
		        		   }
		        		   finally {
		        			   if(extendedParamsCursor != null)
		        				   extendedParamsCursor.close();
		        		   }
		        	   }
		        	   
		        	   calendarEvents.add(foundEvent);
		           }
				}
			} 
	        catch (Exception e) {
	        	// A failure while walking rows ends the walk and returns the events collected so
	        	// far.
	        	Log.e(LOG_KEY, "Extended Parameters - "+ e.getStackTrace());
			}
	        finally {
	        	if(cursor != null)
	        		cursor.close();
	        }
        }
		return calendarEvents;
	}
	
	@SuppressLint({ "UseValueOf", "SimpleDateFormat" })
	public HashMap<String, String> getEventsForMonth(int mYear, int mMonth, int previousDate) {
		HashMap<String, String> returnList = new HashMap<String, String>();
		
		if(this.eventsUri == null) {
			Log.e(LOG_KEY, "Calendar Uri is null");
			return returnList;
		}
		
		Calendar startDate = Calendar.getInstance();
		Calendar endDate = Calendar.getInstance();
		
		// With previousDate 0 the range runs from the 1st at midnight to the 1st of the next
		// month; with 15 it runs from the 15th at midnight to the 16th.
		if(previousDate == 0) {
			startDate.set(mYear, mMonth, 1, 0, 0, 0);
			startDate.clear(Calendar.MILLISECOND);
			
			endDate.setTimeInMillis(startDate.getTimeInMillis());
			endDate.add(Calendar.MONTH, 1);
		}
		else {
			startDate.set(mYear, mMonth, previousDate, 0, 0, 0);
			startDate.clear(Calendar.MILLISECOND);
			
			endDate.setTimeInMillis(startDate.getTimeInMillis());
			endDate.add(Calendar.DATE, 1);
		}

		String eventStartDate = Events.DTSTART;
		String eventEndDate = Events.DTEND;
		if(this.apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) eventEndDate = Events.LAST_DATE;
		
		String [] eventContentKeys = getEventContentKeys();
		// A row qualifies by starting in the range, ending in it, spanning it, or starting before
		// its end with an UNTIL rule, and deleted rows are left out; rows come sorted by id.
		String selection = "((" + eventStartDate + " >= " + startDate.getTimeInMillis() + " AND " + eventStartDate + " <= " + endDate.getTimeInMillis() + ") OR (" + eventEndDate + " >= " + startDate.getTimeInMillis() + " AND "+ eventEndDate +" <= "+ endDate.getTimeInMillis() +") OR (" + eventStartDate + " < " + startDate.getTimeInMillis() + " AND "+ eventEndDate +" > "+ endDate.getTimeInMillis() +") OR (" + eventStartDate + " < " + endDate.getTimeInMillis() + " AND "+ eventContentKeys [7] +" LIKE '%UNTIL=%')) AND (" + eventContentKeys [14] + " = 0)";
		Cursor cursor = this.contentResolver.query(this.eventsUri, eventContentKeys, selection, null, eventContentKeys [0]);
    	try {
	        if(cursor.getCount() > 0) {
	            SimpleDateFormat simpleDayFormat = new SimpleDateFormat("d");
	            SimpleDateFormat simpleMonthFormat = new SimpleDateFormat("M");
	            // Ids of rows already handled, sized to the row count; rows that leave the loop by
	            // continue are not recorded.
	            String [] foundEventWithId = new String[cursor.getCount()];
	            int counter = 0;
	            while (cursor.moveToNext()) {
	            	String eventId = cursor.getString(0);
	            	boolean isAllDay = cursor.getString(11).equals("1") ? true : false;
	            	// All-day events format in GMT and others in the app's default zone, so each
	            	// row's day and month are read in the zone its times are stored in.
	            	TimeZone eventTimezone = Constants.DEFAULT_TIME_ZONE;
	            	if(isAllDay)
	            		eventTimezone = Constants.GMT_TIME_ZONE;
	            	
	            	simpleDayFormat.setTimeZone(eventTimezone);
	        	    simpleMonthFormat.setTimeZone(eventTimezone);
	            	
	        	    Long eventStartDateValue = cursor.getLong(4);
	        	    Long eventEndDateValue = cursor.getLong(5);
	            	// The end is clamped to the range end so day walks stop inside the range.
	            	if(eventEndDateValue > endDate.getTimeInMillis())
	            		eventEndDateValue = endDate.getTimeInMillis();

	            	String rrule = cursor.getString(7);
	            	Long lastDate = cursor.getLong(9);
	            	boolean hasExtendedParameters = cursor.getString(13).equals("1") ? true : false;
	            	
	            	if(Arrays.asList(foundEventWithId).contains(eventId)) continue;
	            	
	            	boolean isShireCaresEvent = false;
	            	if(hasExtendedParameters) {
	            		String [] extendedParamsKeys = getExtendedParamsKeys();
	            		String selectionQuery = extendedParamsKeys [0] + " = " + eventId;
	            		Cursor extendedParamsCursor = this.contentResolver.query(this.extendedParamsUri, extendedParamsKeys, selectionQuery, null, null);
	        			try {
	        				if (extendedParamsCursor != null && extendedParamsCursor.getCount() > 0) {
			        			while(extendedParamsCursor.moveToNext()) {
				        			String mName = extendedParamsCursor.getString(1);
				        			// Here any marker row with this name marks the event, whatever
				        			// its value.
				        			if(mName.equals("ShireCares"))
				        				isShireCaresEvent = true;
			        			}
	        				}
	        			} 
	    	        	catch (Exception e) {
	    	        		Log.e(LOG_KEY, e.getLocalizedMessage());
	    				} 
	    	        	finally {
	    	        		if(extendedParamsCursor != null)
	    	        			extendedParamsCursor.close();
	    	        	}
	            	}
		            
            		// A zero end, an end equal to the start, or an UNTIL rule means the stored end
            		// is not the series end, so it is rebuilt, clamped, shifted by the zone offset
            		// for unmarked all-day rows, and the row is dropped if it ends before the
            		// range.
            		if(eventEndDateValue == 0 || eventEndDateValue.equals(eventStartDateValue) || (rrule != null && rrule.contains("UNTIL="))) {
	        	    	eventEndDateValue = getEndDateForReccuringEvent(rrule, lastDate, eventStartDateValue);
	            		if(eventEndDateValue > endDate.getTimeInMillis())
	                		eventEndDateValue = endDate.getTimeInMillis();
	            		
	            		if(isAllDay && !isShireCaresEvent) {
	            			eventEndDateValue += endDate.get(Calendar.ZONE_OFFSET);
	            		}
	            		
	            		if(eventEndDateValue < startDate.getTimeInMillis())
	            			continue;
            		}
            		
            		// repeatFrequency is the number of days each step of the walk below advances.
            		int repeatMode = 0;
            		int repeatFrequency = 1;
            		if(rrule != null && rrule.length() > 0) {
	             	   int lastIndx = rrule.lastIndexOf("FREQ=");
	             	   if(lastIndx >= 0) {
		             	   lastIndx += 5;
		             	   int endIndx;
		             	   if(rrule.indexOf(';', lastIndx) >= 0) endIndx = rrule.indexOf(';', lastIndx);
		             	   else endIndx = rrule.length();
		             	   String repeatValStr = rrule.substring(lastIndx, endIndx);
		             	   repeatMode = ActivityAppointmentSelection.GetRepeatValueIndex(repeatValStr);
		             	   
		             	   // Weekly events are stepped a whole week at a time
		             	   if(repeatMode == 2)
		             		   repeatFrequency = 7;
	             	   }
            		}
            		else {
            			// A rule-less event longer than one day is walked day by day so every day
            			// it covers gets a key.
            			if(eventEndDateValue > (eventStartDateValue + 86400000L))
            				repeatMode = ActivityAppointmentSelection.GetRepeatValueIndex("DAILY");
            		}
            		
            		// Repeat Mode = Daily/ Weekly
	            	if(repeatMode > 0 && repeatMode < 3) {
	            		// Repeat modes 1 and 2 walk from the later of the event start and the
	            		// range start.
	            		Long checkEventStartDate = eventStartDateValue < startDate.getTimeInMillis() ? startDate.getTimeInMillis() : eventStartDateValue;
	            		
	            		// Start from the first weekly occurrence on or after the range start
	            		if(eventStartDateValue < startDate.getTimeInMillis() && repeatMode == 2) {
	            			// Days are truncated, then rounded up to whole weeks; an event
	            			// starting 10 days earlier gives 10 % 7 = 3, so 2 weeks, and the walk
	            			// starts 14 days after the event start, its first occurrence inside
	            			// the range; 604800000 is seven days in milliseconds.
	            			Long daysDifference = (startDate.getTimeInMillis() - eventStartDateValue)/86400000L;
	            			Long noOfWeeks = (daysDifference % 7) == 0 ? daysDifference/ 7 : (daysDifference/ 7) +1;
	            			checkEventStartDate = eventStartDateValue + (noOfWeeks * 604800000L);
	            		}
	            		
	            		// Same zone-offset shift as the end value above, so start and end stay
	            		// comparable.
	            		if(isAllDay && !isShireCaresEvent)
	            			checkEventStartDate += startDate.get(Calendar.ZONE_OFFSET);
	            		
	            		while(checkEventStartDate <= eventEndDateValue) {
            				String dayPlacedValue = simpleDayFormat.format(checkEventStartDate);
	            			String stringEventDateMonthKey = dayPlacedValue + simpleMonthFormat.format(checkEventStartDate);
	        				
	            			// Merging keeps "B" once set: an existing "N" plus a marked event, or
	            			// "Y" plus an unmarked one, becomes "B"; a match of the same kind
	            			// leaves the value.
	            			if(returnList.get(stringEventDateMonthKey) != null) {
	            				if((returnList.get(stringEventDateMonthKey).equals("N") && isShireCaresEvent) || (returnList.get(stringEventDateMonthKey).equals("Y") && !isShireCaresEvent))
	        						returnList.put(stringEventDateMonthKey, "B");
	            			}
	            			else {
	            				if(isShireCaresEvent) returnList.put(stringEventDateMonthKey, "Y");
	        					else returnList.put(stringEventDateMonthKey, "N");
	            			}
	        				
	        				// The product is computed in int; the largest step, 7 × 86400000 =
	        				// 604800000, still fits.
	        				checkEventStartDate += repeatFrequency * 86400000;
	        			}
	             	}
	             	else {
	             		// Modes 0, 3 and any others mark one key from the event start; a monthly
	             		// event takes the viewed month, mMonth + 1, so it marks its start day
	             		// number in the month shown.
	             		String dayPlacedValue = simpleDayFormat.format(eventStartDateValue);
	             		String monthPlacedValue = simpleMonthFormat.format(eventStartDateValue);
	        			if(repeatMode == 3) monthPlacedValue = Integer.toString(mMonth +1);
	        			String stringEventDateMonthKey = dayPlacedValue + monthPlacedValue;
		        		
	        			if(returnList.get(stringEventDateMonthKey) != null) {
	        				if((returnList.get(stringEventDateMonthKey).equals("N") && isShireCaresEvent) || (returnList.get(stringEventDateMonthKey).equals("Y") && !isShireCaresEvent))
	        					returnList.put(stringEventDateMonthKey, "B");
	        			}
	        			else {
	        				if(isShireCaresEvent) 
	        					returnList.put(stringEventDateMonthKey, "Y");
	        				else 
	        					returnList.put(stringEventDateMonthKey, "N");
	        			}
	             	}
	            		
	            	// Only rows that reach this point are recorded for the duplicate check above.
	            	foundEventWithId[counter++] = eventId;
	            }
	        }
    	} 
		catch (Exception e) {
			// Any failure, including a null cursor, ends the walk and returns the map as filled so
			// far.
			Log.e("Error", "Cursor not initialized - "+ e.getStackTrace());
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
		
		return returnList;
	}
	
	/**
	 * Only the first account of this type is synced; with no such account nothing is requested or
	 * registered.
	 */
	public void syncCalendarEvents(Activity activity) {
		AccountManager aMgr = AccountManager.get(activity);
		Account[] accounts = aMgr.getAccountsByType("com.google");
		
		if(accounts.length > 0) {
			final Account acc = accounts[0];
			
			Bundle settingsBundle = new Bundle();
			// These extras ask the sync manager to run the request ahead of queued work and
			// regardless of sync settings.
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
			
			ContentResolver.requestSync(acc, "com.android.calendar", settingsBundle);
			// The listener fires on any sync-status change, so it checks this account itself. An
			// earlier listener is removed first, so the one handle kept is the only listener.
			removeCalSyncHandler();
			calSyncHandler = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, new SyncStatusObserver() {
				@Override
				public void onStatusChanged(int which) {
					boolean isSyncActive = ContentResolver.isSyncActive(acc, "com.android.calendar");
					
					if(!isSyncActive) {
						// This can run more than once, once for each status change seen while this
						// account's calendar sync is not active.
						appContext.reloadCalendarActivity();
					}
				}
			});
		}
	}
	
	/**
	 * Unregisters the listener stored by syncCalendarEvents, and does nothing before the first
	 * registration.
	 */
	public void removeCalSyncHandler() {
		if(calSyncHandler != null)
			ContentResolver.removeStatusChangeListener(calSyncHandler);
	}
}
