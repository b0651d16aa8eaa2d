/*
 * Lists the calendar events of one day and keeps that list in step with what the appointment
 * screens report back. The day comes as a day-month-year string in the launching intent, and the
 * events come from the app's calendar manager. onCreate reads the extras before building the view,
 * because initView parses the date and wraps the fetched list in the adapter. Tapping a row opens
 * that event for viewing. The add button checks calendar write permission, then the account, then
 * opens an event-type picker. onActivityResult turns a picked type into a new appointment and
 * applies ADD, UPDATE or DELETE results to the list.
 */
package com.welretec.shirecares.calendar.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welretec.shirecares.Constants;
import com.welretec.shirecares.R;
import com.welretec.shirecares.ShireCaresApp;
import com.welretec.shirecares.calendar.CalendarEventPicker;
import com.welretec.shirecares.calendar.Utils;
import com.welretec.shirecares.calendar.widgets.CalendarEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressLint({"SimpleDateFormat"})
public class ActivityAppointmentList extends Activity {
    // Extra keys; openAppointmentList writes them and getExtras reads SELECTED_DATE back.
    private static String CALENDAR_BASE_URI = "events_list";
    private static String SELECTED_DATE = "selected_date";
    ShireCaresApp appContext;
    private ArrayList<CalendarEvent> eventsList = null;
    private EventArrayAdapter eventsAdapter = null;
    private ListView eventsListView = null;
    // Stays -1 until a row is tapped; UPDATE and DELETE results use it to find the row to change.
    private int selectedIndex = -1;
    // Set in getExtras and also handed to new appointments as their date.
    private String thisDateStr = null;

    @SuppressLint({"SimpleDateFormat", "NewApi"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (ShireCaresApp) getApplicationContext();
        // Must run before initView, which parses thisDateStr and builds the adapter on eventsList.
        getExtras();
        setContentView(R.layout.calendar_events_list);
        ((Button) findViewById(R.id.addEventButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("Bingo", "Is Account Found = " + ActivityAppointmentList.this.appContext.isAccountFound);
                // Calendar writes need a runtime grant; without it the request's answer arrives in
                // onRequestPermissionsResult instead of the picker opening here.
                if (ContextCompat.checkSelfPermission(ActivityAppointmentList.this, "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED) {
                    ActivityAppointmentList.this.showEventList();
                } else {
                    // The request code must match the check in onRequestPermissionsResult.
                    ActivityAppointmentList.this.requestPermissions(new String[]{"android.permission.WRITE_CALENDAR"}, Constants.WRITE_CALENDAR_PERMISSIONS);
                }
            }
        });
        initView();
    }

    // Opens the event-type picker only when the app has found a synced account, otherwise explains
    // why nothing opens; onActivityResult handles the picker's SELECT_EVENT_TYPE result.
    private void showEventList() {
        if (this.appContext.isAccountFound) {
            CalendarEventPicker.open(this);
            return;
        }
        showAlert("Please sync your device with google account to add Shire Cares events to the calender.");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != Constants.WRITE_CALENDAR_PERMISSIONS) {
            return;
        }

        // An empty result array, as when the request is interrupted, counts as a denial.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this.appContext, "Please allow calendar permissions to add an event.", Toast.LENGTH_SHORT).show();
        } else {
            showEventList();
        }
    }

    public void onResume() {
        super.onResume();
        // The adapter always exists here because initView creates it during onCreate.
        this.eventsAdapter.notifyDataSetChanged();
    }

    @SuppressLint({"NewApi"})
    private void initView() {
        Calendar calendar = Calendar.getInstance();
        // thisDateStr is laid out as day-month-year
        String[] dateComponents = this.thisDateStr.split("-");
        int thisYear = Integer.parseInt(dateComponents[2]);
        // Calendar months are zero-based, so a month part of 12 is set as 11.
        int thisMonth = Integer.parseInt(dateComponents[1]) - 1;
        int thisDay = Integer.parseInt(dateComponents[0]);
        calendar.set(thisYear, thisMonth, thisDay);
        ((TextView) findViewById(R.id.dateTextView)).setText(new Utils(this).GetLongDate(calendar));
        this.eventsListView = (ListView) findViewById(R.id.eventListView);
        this.eventsAdapter = new EventArrayAdapter(this, this.eventsList);
        this.eventsListView.setAdapter(this.eventsAdapter);
        this.eventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // ArrayAdapter reports each row's position as its id, so id indexes eventsList
                // directly.
                ActivityAppointmentList.this.selectedIndex = (int) id;
                Bundle bundle = new Bundle();
                bundle.putSerializable(ActivityAppointment.EVENT_DETAILS, ActivityAppointmentList.this.eventsList.get((int) id));
                Intent intent = new Intent("android.intent.action.SimpleCalendar.ACTION_MODE_VIEW_APPOINTMENT");
                intent.putExtras(bundle);
                // The result comes back under VIEW_EVENT_DETAILS, so edits and deletes made there
                // reach onActivityResult.
                ActivityAppointmentList.this.startActivityForResult(intent, ActivityAppointment.VIEW_EVENT_DETAILS);
            }
        });
    }

    @SuppressLint({"SimpleDateFormat"})
    private void getExtras() {
        this.thisDateStr = getIntent().getExtras().getString(SELECTED_DATE);
        // The list fetched here becomes the adapter's backing list in initView.
        this.eventsList = ((ShireCaresApp) getApplicationContext()).calendarManager.getEventsForDate(this.thisDateStr);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == CalendarEventPicker.SELECT_EVENT_TYPE) {
            // A new event goes to the appointment screen with this date and the picked type.
            if (resultCode == RESULT_OK) {
                Bundle bundle = new Bundle();
                bundle.putString(ActivityAppointment.CURRENT_DATE, this.thisDateStr);
                bundle.putString(ActivityAppointment.EVENT_TYPE, intent.getExtras().getString(CalendarEventPicker.SELECTED_EVENT_TYPE));
                Intent newIntent = new Intent("android.intent.action.SimpleCalendar.ACTION_MODE_NEW_APPOINTMENT");
                newIntent.putExtras(bundle);
                // A new appointment reuses the VIEW_EVENT_DETAILS request code, so its ADD result
                // comes back through the branch below.
                startActivityForResult(newIntent, ActivityAppointment.VIEW_EVENT_DETAILS);
            }
        } else if (requestCode == ActivityAppointment.VIEW_EVENT_DETAILS && resultCode == RESULT_OK) {
            Bundle receivedBundle = intent.getExtras();
            String actionPerformed = receivedBundle.getString(ActivityAppointment.ACTION_PERFORMED);
            if (actionPerformed != null) {
                ((ShireCaresApp) getApplicationContext()).calendarRefreshRequired = true;
                CalendarEvent thisEvent;
                if (actionPerformed.equals("ADD")) {
                    thisEvent = (CalendarEvent) receivedBundle.getSerializable(ActivityAppointment.EVENT_DETAILS);
                    // The adapter is built on eventsList itself, so add, remove and insert change
                    // that same list, which getView reads as calEvents.
                    this.eventsAdapter.add(thisEvent);
                } else if (actionPerformed.equals("UPDATE")) {
                    thisEvent = (CalendarEvent) receivedBundle.getSerializable(ActivityAppointment.EVENT_DETAILS);
                    Calendar calendar = Calendar.getInstance();
                    String[] aryDate = this.thisDateStr.split("-");
                    // The cutoff is 23:59:59 on the shown day. An updated event starting at or
                    // before it stays in the list, and one moved to a later day is dropped.
                    calendar.set(Integer.parseInt(aryDate[2]), Integer.parseInt(aryDate[1]) - 1, Integer.parseInt(aryDate[0]), 23, 59, 59);
                    if (thisEvent.getDtstart() <= calendar.getTimeInMillis()) {
                        this.eventsAdapter.remove(this.eventsList.get(this.selectedIndex));
                        // Removing and then inserting at selectedIndex puts the edited event in
                        // the old row's place, keeping the order.
                        this.eventsAdapter.insert(thisEvent, this.selectedIndex);
                    } else {
                        this.eventsAdapter.remove(this.eventsList.get(this.selectedIndex));
                    }
                } else if (actionPerformed.equals("DELETE")) {
                    this.eventsAdapter.remove(this.eventsList.get(this.selectedIndex));
                }
                // The adapter is set again and then notified so the list redraws after the changes
                // above.
                this.eventsListView.setAdapter(this.eventsAdapter);
                this.eventsAdapter.notifyDataSetChanged();
            }
        }
    }

    // Starts this screen through its intent action. The date string must be day-month-year, since
    // initView and onActivityResult split it on hyphens in that order.
    public static void openAppointmentList(Activity activity, String dateStr, ArrayList<CalendarEvent> eventsList, String calendarBaseUri) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EditRepeat", true);
        bundle.putString(SELECTED_DATE, dateStr);
        bundle.putString(CALENDAR_BASE_URI, calendarBaseUri);
        Intent intent = new Intent("android.intent.action.SimpleCalendar.ACTION_MODE_VIEW_APPOINTMENTLIST");
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    // Shows a non-cancelable message that only its OK button closes.
    public void showAlert(String message) {
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    // Draws one row per event from the activity's eventsList, rounding the outer corners of the
    // block and tagging each row with a colored indicator.
    private class EventArrayAdapter extends ArrayAdapter<CalendarEvent> {
        private ArrayList<CalendarEvent> calEvents;
        private Context context;

        public EventArrayAdapter(Context context, ArrayList<CalendarEvent> events) {
            super(context, R.layout.list_event, events);
            this.context = context;
            this.calEvents = events;
        }

        /**
         * Builds a solid-colored shape with only the chosen corners rounded by the given radius.
         */
        private GradientDrawable getRoundedCorners(float roundness, boolean top_left, boolean top_right, boolean bottom_left, boolean bottom_right, int color) {
            GradientDrawable drawable = new GradientDrawable();
            // GradientDrawable takes eight radii as x,y pairs in the order top-left, top-right,
            // bottom-right, bottom-left, so bottom_right comes before bottom_left here.
            drawable.setCornerRadii(new float[]{top_left ? roundness : 0.0f, top_left ? roundness : 0.0f, top_right ? roundness : 0.0f, top_right ? roundness : 0.0f, bottom_right ? roundness : 0.0f, bottom_right ? roundness : 0.0f, bottom_left ? roundness : 0.0f, bottom_left ? roundness : 0.0f});
            drawable.setColor(color);
            return drawable;
        }

        /**
         * Builds a fresh row for each call and fills it with the event's title, time text,
         * reminder icon and backgrounds.
         */
        public View getView(int position, View view, ViewGroup parent) {
            CalendarEvent currEvent = this.calEvents.get(position);
            // 12-hour clock with an AM/PM marker, so a start at 14:05 shows as 02:05 PM.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
            Date startDate = new Date(currEvent.getDtstart());
            Date endDate = new Date(currEvent.getDtend());
            String timeStr = sdf.format(startDate) + " - " + sdf.format(endDate);
            // Equal start and end show one time instead of a range, and all-day events replace
            // either form with "All Day".
            if (startDate.equals(endDate)) {
                timeStr = sdf.format(startDate);
            }
            if (currEvent.isAllDay()) {
                timeStr = "All Day";
            }
            View rowView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_event, parent, false);
            TextView eventIndicator = (TextView) rowView.findViewById(R.id.eventIndicator);
            TextView eventTitle = (TextView) rowView.findViewById(R.id.eventTitleView);
            TextView eventDuration = (TextView) rowView.findViewById(R.id.eventDurationView);
            ImageView alarmIcon = (ImageView) rowView.findViewById(R.id.alarmIconView);
            eventTitle.setText(currEvent.getEventTitle());
            eventDuration.setText(timeStr);
            // A null, zero or negative reminder hides the icon. INVISIBLE keeps the row layout in
            // place.
            if (currEvent.getReminderMinutes() == null || Integer.parseInt(currEvent.getReminderMinutes()) <= 0) {
                alarmIcon.setVisibility(View.INVISIBLE);
            } else {
                alarmIcon.setVisibility(View.VISIBLE);
            }
            // Only the first row rounds its top corners and only the last its bottom corners, so a
            // single row is rounded on all four.
            boolean is_first = position == 0;
            boolean is_last = position == this.calEvents.size() - 1;
            rowView.setBackgroundDrawable(getRoundedCorners(ActivityAppointmentList.this.getResources().getDimension(R.dimen.calevent_rounded_corner_radius), is_first, is_first, is_last, is_last, Color.WHITE));
            // Gray marks events not marked as Shire Cares events.
            int color = Color.GRAY;
            if (currEvent.belongsToShireCares()) {
                color = ActivityAppointmentList.this.getResources().getColor(R.color.shireEventIndicator);
            }
            // The indicator is rounded on all four corners with a fixed radius, unlike the row's
            // position-dependent corners.
            eventIndicator.setBackgroundDrawable(getRoundedCorners(4.0f, true, true, true, true, color));
            return rowView;
        }
    }
}
