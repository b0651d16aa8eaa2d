package com.welretec.shirecares.calendar;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Date texts of the calendar screens.
 */
public class Utils {

	private final Context context;

	public Utils(Context context) {
		this.context = context;
	}

	/**
	 * The date in the device's long form with its weekday, such as "Thursday, December 17, 2026".
	 */
	public String GetLongDate(Calendar calendar) {
		return DateFormat.format("EEEE", calendar) + ", " + DateFormat.getLongDateFormat(context).format(calendar.getTime());
	}
}
