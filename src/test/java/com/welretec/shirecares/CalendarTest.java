/*
 * Robolectric tests of the calendar: events are written through the calendar content provider,
 * then Home's Calendar tab is checked for the drawable of each day tile, and the day's appointment
 * list is used to add, edit and delete an event. All day numbers come from the one `today`
 * captured per test instance, passed through `day(n)` so that no test day lands on today's tile.
 * Each test builds the tab first via `calendarTab()`, which signs in and grants READ_CALENDAR.
 * Events inserted after that only appear once the month is reloaded.
 */
package com.welretec.shirecares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welretec.shirecares.calendar.CalendarEventPicker;
import com.welretec.shirecares.calendar.activities.ActivityAppointment;
import com.welretec.shirecares.calendar.activities.ActivityAppointmentList;
import com.welretec.shirecares.calendar.widgets.CalendarEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/** The month grid and a day's appointments. */
public class CalendarTest extends AppTestBase {

	/**
	 * Captured once when the test instance is built, so every day number, expected tile and month
	 * label in a test refers to the same date.
	 */
	private final Calendar today = Calendar.getInstance();

	/** A day of this month other than today, so that its tile is not today's. */
	private int day(int n) {
		// Shifts n up by one from today onward, so the result never equals today's day; with today
		// the 5th, day(3)=3, day(5)=6 and day(7)=8.
		return n < today.get(Calendar.DAY_OF_MONTH) ? n : n + 1;
	}

	/** An event of an hour at 10:00 on that day of this month, the app's own when marked so. */
	private Uri event(int day, String title, boolean theApps) {
		// Only the day and hour are changed from the clone of today; minutes and seconds carry
		// over, so the start falls somewhere in the 10 o'clock hour.
		Calendar start = dayOf(day);
		start.set(Calendar.HOUR_OF_DAY, 10);
		ContentValues values = new ContentValues();
		values.put("calendar_id", 1);
		values.put("title", title);
		values.put("dtstart", start.getTimeInMillis());
		// 3600000 ms is one hour.
		values.put("dtend", start.getTimeInMillis() + 3600000L);
		values.put("eventTimezone", start.getTimeZone().getID());
		// Set to 1 only for the app's events, and paired with the extended property row inserted
		// below.
		values.put("hasExtendedProperties", theApps ? 1 : 0);
		// The returned row Uri ends in the new event id, which links the extended property to this
		// event.
		Uri event = app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), values);
		if (theApps) {
			ContentValues property = new ContentValues();
			property.put("event_id", event.getLastPathSegment());
			// This property, name and value "1", is what `stored(...)` and `belongsToShireCares()`
			// later read to tell the app's events from others.
			property.put("name", "ShireCares");
			property.put("value", "1");
			app.getContentResolver().insert(Uri.parse("content://com.android.calendar/extendedproperties"), property);
		}
		return event;
	}

	private Calendar dayOf(int day) {
		// Cloned so that setting the day never moves `today` itself.
		Calendar date = (Calendar) today.clone();
		date.set(Calendar.DAY_OF_MONTH, day);
		return date;
	}

	/** Home's Calendar tab of a signed-in user, once calendar access is granted. */
	private TabHome calendarTab() {
		// A calendar and a signed-in user must exist before Home is built, since the tab reads
		// them when it loads.
		installCalendar();
		signIn();
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		home.showCalendar();
		// The permission request is made asynchronously, so this waits until Robolectric has
		// recorded it.
		idleUntil(() -> shadowOf(home).getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		// Only the first requested permission is checked.
		assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
		// Robolectric does not answer permission requests, so the grant is delivered by hand with
		// the request's own code so the activity matches it.
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// The grid gets its adapter only after the granted result is handled, so callers can rely
		// on the grid being filled.
		idleUntil(() -> ((GridView) home.findViewById(R.id.calendar)).getAdapter() != null);
		return home;
	}

	/** The grid's button for that day of the shown month. */
	private static Button cell(TabHome home, int day) {
		GridView grid = home.findViewById(R.id.calendar);
		ListAdapter adapter = grid.getAdapter();
		// Each position's view is inflated fresh (no recycled view) to read the button's day
		// number.
		for (int i = 0; i < adapter.getCount(); i++) {
			Button cell = adapter.getView(i, null, grid).findViewById(R.id.calendar_day_gridcell);
			// Items whose string contains PREVMONTH are skipped, so a leading cell from the
			// previous month with the same number is never taken; the first remaining match is
			// returned.
			if (!adapter.getItem(i).toString().contains("PREVMONTH") && cell.getText().toString().equals(Integer.toString(day)))
				return cell;
		}
		// Fails the test, naming the day, when no cell of this month carries that number.
		throw new AssertionError("no day " + day);
	}

	private static int tile(Button cell) {
		// A tile is identified by the drawable resource its background was created from.
		return shadowOf(cell.getBackground()).getCreatedFromResId();
	}

	@Test
	public void theMonthGridMarksTheAppsEventsOthersAndBoth() {
		TabHome home = calendarTab();
		// The grid only gets this far when a calendar manager exists and a calendar account was
		// found.
		assertTrue(app.calendarManager != null && app.isAccountFound);
		// A daily rule read first, whose frequency is not its first part, until 23:00 that day.
		ContentValues rule = new ContentValues();
		// UNTIL is 23:00 on the same day, so the daily rule yields a single occurrence. WKST comes
		// before FREQ to check that the rule is parsed by key rather than by position.
		rule.put("rrule", "WKST=SU;FREQ=DAILY;UNTIL=" + android.text.format.DateFormat.format("yyyyMMdd'T'230000", dayOf(day(2))));
		app.getContentResolver().update(event(day(2), "Physio", false), rule, null, null);
		event(day(3), "Infusion", true);
		event(day(5), "Dentist", false);
		event(day(7), "Refill pickup", true);
		event(day(7), "Lunch", false);
		// The grid was built before these events existed, so moving to the next month and back
		// rebuilds it with them.
		home.findViewById(R.id.nextMonth).performClick();
		home.findViewById(R.id.prevMonth).performClick();
		// Day(3) has only the app's event, day(5) only another, day(7) one of each, and day(9)
		// none.
		assertEquals(R.drawable.calendar_tile_shire_events, tile(cell(home, day(3))));
		assertEquals(R.drawable.calendar_tile_other_events, tile(cell(home, day(5))));
		assertEquals(R.drawable.calendar_tile_both_events, tile(cell(home, day(7))));
		assertEquals(R.drawable.calendar_tile_default, tile(cell(home, day(9))));
		// The repeating event is not the app's, so its day shows the other-events tile.
		assertEquals(R.drawable.calendar_tile_other_events, tile(cell(home, day(2))));
		Calendar second = dayOf(day(2));
		// The key is day-month-year without zero padding, and the month is shifted by one because
		// Calendar.MONTH is zero-based; day 2 of month index 2 becomes "2-3-" followed by the
		// year. One entry confirms the rule produced a single occurrence.
		assertEquals(1, app.calendarManager.getEventsForDate(second.get(Calendar.DAY_OF_MONTH) + "-" + (second.get(Calendar.MONTH) + 1) + "-" + second.get(Calendar.YEAR)).size());
		// Today's tile keeps the current-date drawable.
		assertEquals(R.drawable.calendar_tile_current_date, tile(cell(home, today.get(Calendar.DAY_OF_MONTH))));
		home.findViewById(R.id.nextMonth).performClick();
		Calendar next = (Calendar) today.clone();
		next.set(Calendar.DAY_OF_MONTH, 1);
		// The header is expected to show the full month name and year of the month after today's.
		next.add(Calendar.MONTH, 1);
		assertEquals(android.text.format.DateFormat.format("MMMM yyyy", next).toString(), ((TextView) home.findViewById(R.id.currentMonth)).getText().toString());
		// All events were placed in today's month, so day 3 of the next month shows the plain
		// tile.
		assertEquals(R.drawable.calendar_tile_default, tile(cell(home, 3)));
	}

	@Test
	public void anAppointmentIsAddedChangedAndDeleted() {
		TabHome home = calendarTab();
		// This event is not the app's and gives the list its first row.
		event(day(5), "Dentist", false);
		cell(home, day(5)).performClick();
		ActivityAppointmentList list = next(home, ActivityAppointmentList.class);
		ListView events = list.findViewById(R.id.eventListView);
		assertEquals(1, events.getAdapter().getCount());

		list.findViewById(R.id.addEventButton).performClick();
		// Adding needs WRITE_CALENDAR; the grant is delivered by hand with the app's own request
		// code.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
		list.onRequestPermissionsResult(Constants.WRITE_CALENDAR_PERMISSIONS, new String[] { Manifest.permission.WRITE_CALENDAR }, new int[] { PackageManager.PERMISSION_GRANTED });
		CalendarEventPicker picker = next(list, CalendarEventPicker.class);
		// Choosing the physician type opens the appointment screen prefilled with "Doctor
		// Appointment".
		picker.findViewById(R.id.physicianButton).performClick();
		returnResult(list, picker);
		ActivityAppointment appointment = next(list, ActivityAppointment.class);
		EditText title = appointment.findViewById(R.id.appointmentTitle);
		assertEquals("Doctor Appointment", title.getText().toString());
		title.setText("");
		appointment.findViewById(R.id.appointmentSave).performClick();
		AlertDialog noTitle = alert();
		// An empty title blocks saving with an alert.
		assertEquals("Please enter a title.", message(noTitle));
		press(noTitle, "OK");
		title.setText("Dr. Grant");
		EditText end = appointment.findViewById(R.id.appointmentEnd);
		String endText = end.getText().toString();
		// The default start text contains 09:00; replacing it with 08:00 makes the end an hour
		// before the start, which saving rejects.
		end.setText(((EditText) appointment.findViewById(R.id.appointmentStart)).getText().toString().replace("09:00", "08:00"));
		appointment.findViewById(R.id.appointmentSave).performClick();
		AlertDialog endFirst = alert();
		assertEquals("The end cannot be before the start.", message(endFirst));
		press(endFirst, "OK");
		// The original end is restored so the next save succeeds.
		end.setText(endText);
		((EditText) appointment.findViewById(R.id.appointmentReminder)).setText("30");
		appointment.findViewById(R.id.appointmentSave).performClick();
		returnResult(list, appointment);
		// The new event is listed at position 1, after the existing event.
		assertEquals(2, events.getAdapter().getCount());
		CalendarEvent added = (CalendarEvent) events.getAdapter().getItem(1);
		assertEquals("Dr. Grant", added.getEventTitle());
		// Checks the provider rows directly: the events row, the app's extended property and a
		// 30-minute reminder, all keyed by the new id.
		assertEquals("Dr. Grant", stored("events", "title", added.getEventId()));
		assertEquals("ShireCares", stored("extendedproperties", "name", added.getEventId()));
		assertEquals("30", stored("reminders", "minutes", added.getEventId()));

		// A new list of the day reads the event back from the calendar, marked as the app's.
		ActivityAppointmentList again = Robolectric.buildActivity(ActivityAppointmentList.class, list.getIntent()).setup().get();
		ListView readBack = again.findViewById(R.id.eventListView);
		CalendarEvent saved = (CalendarEvent) readBack.getAdapter().getItem(1);
		assertTrue(saved.belongsToShireCares());
		assertEquals("30", saved.getReminderMinutes());

		// Tapping row 1 opens the editor for the saved event.
		events.performItemClick(events.getAdapter().getView(1, null, events), 1, 1);
		appointment = next(list, ActivityAppointment.class);
		((EditText) appointment.findViewById(R.id.appointmentTitle)).setText("Dr. Grant, follow-up");
		appointment.findViewById(R.id.appointmentSave).performClick();
		returnResult(list, appointment);
		assertEquals("Dr. Grant, follow-up", ((CalendarEvent) events.getAdapter().getItem(1)).getEventTitle());
		// The edit updates the same provider row rather than adding one.
		assertEquals("Dr. Grant, follow-up", stored("events", "title", added.getEventId()));

		events.performItemClick(events.getAdapter().getView(1, null, events), 1, 1);
		appointment = next(list, ActivityAppointment.class);
		appointment.findViewById(R.id.appointmentDelete).performClick();
		returnResult(list, appointment);
		assertEquals(1, events.getAdapter().getCount());
		// After deletion the events row is gone, so `stored` finds nothing.
		assertEquals(null, stored("events", "title", added.getEventId()));
		// The app is told to refresh the calendar after the change.
		assertTrue(app.calendarRefreshRequired);
	}

	/** A column of the calendar provider's row for the event, or null. */
	private String stored(String table, String column, String eventId) {
		// The events table is keyed by its own _id; the extended properties and reminders tables
		// by event_id.
		String key = table.equals("events") ? "_id" : "event_id";
		Cursor row = app.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), new String[] { column }, key + " = ?", new String[] { eventId }, null);
		try {
			// Only the first matching row is read; an empty result gives null.
			return row.moveToFirst() ? row.getString(0) : null;
		} finally {
			// Closed in finally so the cursor is released even when reading fails.
			row.close();
		}
	}
}
