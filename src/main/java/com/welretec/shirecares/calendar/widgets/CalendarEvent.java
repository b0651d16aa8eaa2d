/*
 * A plain holder with no logic of its own; it is Serializable so that a whole event can travel in
 * an intent's extras, as ActivityAppointment sends and returns it. Fields are filled only through
 * setters, so any field not set stays null or false.
 */
package com.welretec.shirecares.calendar.widgets;

import java.io.Serializable;

/**
 * One event of the device calendar as the calendar screens show and edit it. Times are epoch
 * milliseconds; the reminder id and minutes are kept as the provider's text.
 */
public class CalendarEvent implements Serializable {

	/**
	 * A fixed id keeps serialized events readable after the class is recompiled with compatible
	 * changes, rather than depending on the computed default.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * On an edit, ActivityAppointment copies this id and reminderId from the original so the
	 * manager can find the existing entry.
	 */
	private String eventId;
	private String eventTitle;
	private String description;
	private String eventLocation;
	/**
	 * Boxed so a time can be absent; ActivityAppointment sets both, snapped to UTC midnights when
	 * the event is all-day.
	 */
	private Long dtstart;
	private Long dtend;
	private Long lastDate;
	private String eventTimezone;
	private String rrule;
	/**
	 * Holds one of ActivityAppointmentSelection.REPEAT_VALUES as ActivityAppointment writes it.
	 */
	private String repeatMode;
	private boolean hasAlarm;
	private boolean allDay;
	private String calendarId;
	private String reminderId;
	/**
	 * Null when hasAlarm is false in events built by ActivityAppointment.
	 */
	private String reminderMinutes;
	/**
	 * True for events the app creates; an edit carries the original's value over.
	 */
	private boolean belongsToShireCares;

	public String getEventId() { return eventId; }
	public void setEventId(String eventId) { this.eventId = eventId; }

	public String getEventTitle() { return eventTitle; }
	public void setEventTitle(String eventTitle) { this.eventTitle = eventTitle; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	public String getEventLocation() { return eventLocation; }
	public void setEventLocation(String eventLocation) { this.eventLocation = eventLocation; }

	public Long getDtstart() { return dtstart; }
	public void setDtstart(Long dtstart) { this.dtstart = dtstart; }

	public Long getDtend() { return dtend; }
	public void setDtend(Long dtend) { this.dtend = dtend; }

	public Long getLastDate() { return lastDate; }
	public void setLastDate(Long lastDate) { this.lastDate = lastDate; }

	public String getEventTimezone() { return eventTimezone; }
	public void setEventTimezone(String eventTimezone) { this.eventTimezone = eventTimezone; }

	public String getRrule() { return rrule; }
	public void setRrule(String rrule) { this.rrule = rrule; }

	public String getRepeatMode() { return repeatMode; }
	public void setRepeatMode(String repeatMode) { this.repeatMode = repeatMode; }

	public boolean hasAlarm() { return hasAlarm; }
	public void setHasAlarm(boolean hasAlarm) { this.hasAlarm = hasAlarm; }

	public boolean isAllDay() { return allDay; }
	public void setAllDay(boolean allDay) { this.allDay = allDay; }

	public void setCalendarId(String calendarId) { this.calendarId = calendarId; }

	public String getReminderId() { return reminderId; }
	public void setReminderId(String reminderId) { this.reminderId = reminderId; }

	public String getReminderMinutes() { return reminderMinutes; }
	public void setReminderMinutes(String reminderMinutes) { this.reminderMinutes = reminderMinutes; }

	public boolean belongsToShireCares() { return belongsToShireCares; }
	public void setBelongsToShireCares(boolean belongsToShireCares) { this.belongsToShireCares = belongsToShireCares; }
}
