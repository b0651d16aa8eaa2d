package com.welretec.shirecares.calendar.activities;

/**
 * The repeat modes an appointment can have, by their RRULE FREQ words.
 */
public class ActivityAppointmentSelection {

	/**
	 * Index 0 is no repeat; the others are the FREQ words of an RRULE.
	 */
	static final String[] REPEAT_VALUES = { "None", "DAILY", "WEEKLY", "MONTHLY" };

	/**
	 * 1 for DAILY, 2 for WEEKLY, 3 for MONTHLY, and 0 for anything else, null included.
	 */
	public static int GetRepeatValueIndex(String repeatValue) {
		for (int i = 1; i < REPEAT_VALUES.length; i++) {
			if (REPEAT_VALUES[i].equals(repeatValue))
				return i;
		}
		return 0;
	}
}
