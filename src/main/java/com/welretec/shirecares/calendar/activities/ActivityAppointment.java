/*
 * Runs in one of two modes, chosen by the intent's action. The new-appointment action fills the
 * form with defaults from the CURRENT_DATE and EVENT_TYPE extras; any other action loads the
 * CalendarEvent in EVENT_DETAILS and shows the delete button. Both modes use dateTimeFormat to
 * show and read times. Saving checks the form, builds a fresh event and asks the manager to add or
 * update it; on success answer() returns it, and on any failure an alert keeps the screen open.
 */
package com.welretec.shirecares.calendar.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.welretec.shirecares.Constants;
import com.welretec.shirecares.R;
import com.welretec.shirecares.ShireCaresApp;
import com.welretec.shirecares.calendar.CalendarEventManager;
import com.welretec.shirecares.calendar.widgets.CalendarEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Adds a new appointment on the chosen day, or shows one to change or delete it. Saves through the
 * app's CalendarEventManager and answers the appointment list with the action and the event.
 */
@SuppressLint("SimpleDateFormat")
public class ActivityAppointment extends Activity {

	public static final String EVENT_DETAILS = "eventDetails";
	public static final String CURRENT_DATE = "currentDate";
	public static final String EVENT_TYPE = "eventType";
	public static final String ACTION_PERFORMED = "actionPerformed";
	public static final int VIEW_EVENT_DETAILS = 302;

	private static final String ACTION_NEW_APPOINTMENT = "android.intent.action.SimpleCalendar.ACTION_MODE_NEW_APPOINTMENT";
	private static final String DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm";

	/**
	 * Null only in new mode; it decides between add and update and supplies the ids an update
	 * keeps.
	 */
	private CalendarEvent originalEvent = null;
	private EditText titleField, startField, endField, reminderField, descriptionField;
	private CheckBox allDayBox;
	private Spinner repeatSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment);
		titleField = (EditText) findViewById(R.id.appointmentTitle);
		startField = (EditText) findViewById(R.id.appointmentStart);
		endField = (EditText) findViewById(R.id.appointmentEnd);
		allDayBox = (CheckBox) findViewById(R.id.appointmentAllDay);
		repeatSpinner = (Spinner) findViewById(R.id.appointmentRepeat);
		reminderField = (EditText) findViewById(R.id.appointmentReminder);
		descriptionField = (EditText) findViewById(R.id.appointmentDescription);
		ArrayAdapter<CharSequence> repeatAdapter = ArrayAdapter.createFromResource(this, R.array.repeat_modes, android.R.layout.simple_spinner_item);
		repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		repeatSpinner.setAdapter(repeatAdapter);

		Bundle extras = getIntent().getExtras();
		if (ACTION_NEW_APPOINTMENT.equals(getIntent().getAction())) {
			// The day comes as day-month-year from the list; a new appointment starts at 9:00 for
			// an hour, titled with the chosen type.
			String[] day = extras.getString(CURRENT_DATE).split("-");
			Calendar start = Calendar.getInstance();
			// day[1] is the month counted from 1, while Calendar counts from 0, hence the minus
			// one; milliseconds keep their current value, which the minute-level format drops.
			start.set(Integer.parseInt(day[2]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[0]), 9, 0, 0);
			titleField.setText(extras.getString(EVENT_TYPE));
			startField.setText(format(start.getTimeInMillis(), false));
			endField.setText(format(start.getTimeInMillis() + 3600000L, false));
		} else {
			originalEvent = (CalendarEvent) extras.getSerializable(EVENT_DETAILS);
			titleField.setText(originalEvent.getEventTitle());
			allDayBox.setChecked(originalEvent.isAllDay());
			// All-day times are shown in UTC, so a stored UTC midnight reads as 00:00 on any
			// device.
			startField.setText(format(originalEvent.getDtstart(), originalEvent.isAllDay()));
			endField.setText(format(originalEvent.getDtend(), originalEvent.isAllDay()));
			// An unknown or missing repeat mode selects index 0, no repeat.
			repeatSpinner.setSelection(ActivityAppointmentSelection.GetRepeatValueIndex(originalEvent.getRepeatMode()));
			if (originalEvent.hasAlarm())
				reminderField.setText(originalEvent.getReminderMinutes());
			descriptionField.setText(originalEvent.getDescription());
			Button deleteButton = (Button) findViewById(R.id.appointmentDelete);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On success the list learns of the deletion through answer(); on failure the
					// screen stays open.
					if (getManager().deleteEvent(originalEvent))
						answer("DELETE", originalEvent);
					else
						showAlert("The appointment could not be deleted.");
				}
			});
		}

		findViewById(R.id.appointmentSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAppointment();
			}
		});
	}

	private CalendarEventManager getManager() {
		return ((ShireCaresApp) getApplicationContext()).calendarManager;
	}

	/**
	 * All-day times are kept in UTC, as CalendarEventManager reads them.
	 */
	private SimpleDateFormat dateTimeFormat(boolean allDay) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT);
		// Non-lenient parsing turns a month 13 or a day 32 into a ParseException instead of
		// rolling it into the next month or year.
		format.setLenient(false);
		format.setTimeZone(allDay ? Constants.GMT_TIME_ZONE : TimeZone.getDefault());
		return format;
	}

	private String format(Long time, boolean allDay) {
		return dateTimeFormat(allDay).format(time);
	}

	private void saveAppointment() {
		String title = titleField.getText().toString().trim();
		if (title.length() == 0) {
			showAlert("Please enter a title.");
			return;
		}
		boolean allDay = allDayBox.isChecked();
		long start, end;
		try {
			start = dateTimeFormat(allDay).parse(startField.getText().toString().trim()).getTime();
			end = dateTimeFormat(allDay).parse(endField.getText().toString().trim()).getTime();
		} catch (ParseException e) {
			showAlert("Please enter the start and end as " + DATE_TIME_FORMAT + ".");
			return;
		}
		// An end equal to the start is accepted.
		if (end < start) {
			showAlert("The end cannot be before the start.");
			return;
		}
		if (allDay) {
			// An all-day event runs from midnight UTC of its first day to midnight UTC after its
			// last day.
			start -= start % 86400000L;
			// Example: a start typed as day D 00:00 stays at midnight of D, and an end typed as D
			// 15:30 becomes midnight of D+1, so the event covers D alone; an end typed as D+1
			// 00:00 becomes midnight of D+2.
			end = end - end % 86400000L + 86400000L;
		}

		CalendarEvent event = new CalendarEvent();
		// An edit keeps the original's event id, reminder id, location and ownership flag, which
		// the form does not show, so the manager can change the existing entry; a new appointment
		// is marked as the app's own.
		if (originalEvent != null) {
			event.setEventId(originalEvent.getEventId());
			event.setReminderId(originalEvent.getReminderId());
			event.setEventLocation(originalEvent.getEventLocation());
			event.setBelongsToShireCares(originalEvent.belongsToShireCares());
		} else {
			event.setBelongsToShireCares(true);
		}
		event.setEventTitle(title);
		event.setDescription(descriptionField.getText().toString());
		event.setDtstart(start);
		event.setDtend(end);
		event.setAllDay(allDay);
		// The zone matches the one the times were read in.
		event.setEventTimezone(allDay ? "UTC" : TimeZone.getDefault().getID());
		// The spinner position indexes REPEAT_VALUES, so R.array.repeat_modes must list its modes
		// in the same order.
		event.setRepeatMode(ActivityAppointmentSelection.REPEAT_VALUES[repeatSpinner.getSelectedItemPosition()]);
		String minutes = reminderField.getText().toString().trim();
		// A blank or zero field means no alarm, and the minutes are then stored as null.
		event.setHasAlarm(minutes.length() > 0 && Integer.parseInt(minutes) > 0);
		event.setReminderMinutes(event.hasAlarm() ? minutes : null);

		if (originalEvent == null) {
			if (getManager().addNewEvent(event))
				answer("ADD", event);
			else
				showAlert("The appointment could not be saved.");
		} else {
			if (getManager().updateEvent(event, originalEvent))
				answer("UPDATE", event);
			else
				showAlert("The appointment could not be saved.");
		}
	}

	private void answer(String action, CalendarEvent event) {
		Bundle bundle = new Bundle();
		bundle.putString(ACTION_PERFORMED, action);
		bundle.putSerializable(EVENT_DETAILS, event);
		Intent result = new Intent();
		result.putExtras(bundle);
		// The result carries ACTION_PERFORMED ("ADD", "UPDATE" or "DELETE") and the event in
		// EVENT_DETAILS.
		setResult(RESULT_OK, result);
		finish();
	}

	private void showAlert(String message) {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setMessage(message);
		alert.setCancelable(false);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
			}
		});
		alert.show();
	}
}
