/*
 * Inserts events into the device calendar through the CalendarContract provider, either from a
 * JSON object of strings or from ready ContentValues. The JSON path turns dates and clock times
 * into a start and either a same-day end time or a daily repeat rule with a duration. It then
 * hands the values to the ContentValues path. That path fills in a calendar id from the cached
 * calendar list, the device time zone and an alarm flag, checks the write permission, inserts the
 * event and adds a 60-minute alert reminder. The calendar list is queried when permission allows
 * and kept once it is filled.
 */
package es.alrario.clases.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;

import es.alrario.clases.main.FinderActivity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AlrarioEvent {

    private static final String TAG = "AlrarioEvent";
    // Projection array. Creating indices for this array instead of doing
    // dynamic lookups improves performance.
    public static final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT                  // 3
    };

    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    /**
     * Each index must equal its column's position in EVENT_PROJECTION, because the cursor is read
     * by position.
     */
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;

    //Activity declared in Main
    protected FinderActivity context;

    // Calendars available in the device
    private AlrarioCalendar[] calendars = null;
    // Default target Calendar.
    private AlrarioCalendar defaultCalendar = null;

    /**
     * Queries the calendars at construction, so the read permission check, and a possible request
     * through the activity, happens here.
     */
    public AlrarioEvent(FinderActivity app) {
        context = app;
        initCalendars(); //Init target Calendars
    }

    /**
     * Returns the first calendar with an online account, else the first calendar listed, else null
     * when none were read.
     */
    private AlrarioCalendar getDefaultCalendar() { //get default calendar: the first online one, or else the first available
        //first, init calendars in case it has not been done before
        initCalendars();

        AlrarioCalendar defaultCal = null;
        if (defaultCalendar != null)
            defaultCal = defaultCalendar;
        else if (calendars != null && calendars.length > 0)
            defaultCal = calendars[0];
        return defaultCal;
    }

    public FinderActivity getActivity() {
        return context;
    }

    /**
     * Queries only while calendars is null. A denied permission or an empty result leaves it null
     * and the next call tries again, while a filled list is never refreshed.
     */
    private void initCalendars() {
        if(calendars == null) {
            //fill target Calendars available in the device
            ContentResolver cr = context.getContentResolver();
            Uri uri = CalendarContract.Calendars.CONTENT_URI;

            // Check if we have Calendars permission granted. call requestCalendar if not granted.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                    || this.context.requestCalendar()) {

                // Reached when READ_CALENDAR was already granted or requestCalendar returned true;
                // requestCalendar is only called when the check fails.
                Cursor cur = cr.query(uri, AlrarioEvent.EVENT_PROJECTION, null, null, null);

                if (cur != null && cur.moveToFirst()) {
                    // Sized from the row count so each row fills one slot in cursor order.
                    calendars = new AlrarioCalendar[cur.getCount()];
                    int count = 0;
                    AlrarioCalendar calendar = null;
                    do {
                        calendar = new AlrarioCalendar(cur.getLong(AlrarioEvent.PROJECTION_ID_INDEX), cur.getString(AlrarioEvent.PROJECTION_DISPLAY_NAME_INDEX), cur.getString(AlrarioEvent.PROJECTION_ACCOUNT_NAME_INDEX), cur.getString(AlrarioEvent.PROJECTION_OWNER_ACCOUNT_INDEX));
                        calendars[count] = calendar;
                        // Keeps the first online calendar; later online ones do not replace it.
                        if (defaultCalendar == null && calendar.isOnline())
                            defaultCalendar = calendar;
                        count++;
                    } while(cur.moveToNext());
                }
                if (cur != null)
                    cur.close();
            }
        }
    }

    /**
     * Returns true only when the event was inserted. getString throws for a missing key, so
     * "from", "to", "title", "place" and "url" must be present. A missing key, a bad number or any
     * other exception ends in false.
     */
    public Boolean newEvent(JSONObject jsonEvent) {
        Boolean insert = false;
        try {
            // Both start at the current moment, and beginTime keeps it when "from" is empty.
            Calendar nowCalendar = Calendar.getInstance(), beginTime = Calendar.getInstance();

            if (!jsonEvent.getString("from").isEmpty() && !jsonEvent.getString("time").isEmpty()) {
                // Dates are year, month and day split on - or /. The limit of 3 leaves any extra
                // part inside the day, where parseInt fails. Months drop by one because Calendar
                // months count from 0.
                String[] fromDate = jsonEvent.getString("from").split("[-/]", 3);
                String[] startTime = jsonEvent.getString("time").split(":", 2);
                if (fromDate.length == 3 && startTime.length == 2) {
                    beginTime.set(Integer.parseInt(fromDate[0]), Integer.parseInt(fromDate[1]) - 1, Integer.parseInt(fromDate[2]), Integer.parseInt(startTime[0]), Integer.parseInt(startTime[1]));
                    // nowCalendar becomes today at the given clock time, so a past date is later
                    // moved to today at that time rather than to the current minute.
                    nowCalendar.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), nowCalendar.get(Calendar.DAY_OF_MONTH), Integer.parseInt(startTime[0]), Integer.parseInt(startTime[1]));
                }
            } else {
                // With a date but no time, set(year, month, day) keeps the current hour and minute
                // in beginTime.
                if (!jsonEvent.getString("from").isEmpty()) {
                    String[] fromDate = jsonEvent.getString("from").split("[-/]", 3);
                    if (fromDate.length == 3)
                        beginTime.set(Integer.parseInt(fromDate[0]), Integer.parseInt(fromDate[1]) - 1, Integer.parseInt(fromDate[2]));
                }
            }

            // A start in the past becomes nowCalendar: the current moment, or today at the given
            // clock time when one was given.
            if (beginTime.before(nowCalendar))
                beginTime.setTimeInMillis(nowCalendar.getTimeInMillis());

            // Without a "to" date, the end stays at the start.
            Calendar endTime = (Calendar) beginTime.clone();
            // Parsed like the start, but the end is never compared with the start.
            if (!jsonEvent.getString("to").isEmpty() && !jsonEvent.getString("timeEnd").isEmpty()) {
                String[] toDate = jsonEvent.getString("to").split("[-/]", 3);
                String[] endTimeSet = jsonEvent.getString("timeEnd").split(":", 2);
                if (toDate.length == 3 && endTimeSet.length == 2)
                    endTime.set(Integer.parseInt(toDate[0]), Integer.parseInt(toDate[1]) - 1, Integer.parseInt(toDate[2]),
                            Integer.parseInt(endTimeSet[0]), Integer.parseInt(endTimeSet[1]));
            } else {
                // A "to" date without "timeEnd" moves the end to that day and keeps the start's
                // clock time.
                if (!jsonEvent.getString("to").isEmpty()) {
                    String[] toDate = jsonEvent.getString("to").split("[-/]", 3);
                    if (toDate.length == 3)
                        endTime.set(Integer.parseInt(toDate[0]), Integer.parseInt(toDate[1]) - 1, Integer.parseInt(toDate[2]));
                }
            }

            String info = "";
            ContentValues newEvent = new ContentValues();

            newEvent.put(CalendarContract.Events.DTSTART, beginTime.getTimeInMillis());
            // If the end falls on the same calendar day, the event gets a plain DTEND. Otherwise
            // it repeats daily until the end date, each occurrence lasting the clock-time
            // difference below.
            if (beginTime.get(Calendar.YEAR) == endTime.get(Calendar.YEAR) && beginTime.get(Calendar.DAY_OF_YEAR) == endTime.get(Calendar.DAY_OF_YEAR)) {
                newEvent.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
            } else {
                String month = String.valueOf(endTime.get(Calendar.MONTH) + 1), day = String.valueOf(endTime.get(Calendar.DAY_OF_MONTH)), specificDate;

                // UNTIL is the year followed by the zero-padded month and day; month 3 and day 7
                // give the suffix 0307.
                if (month.length() == 1) {
                    month = "0" + month;
                }
                if (day.length() == 1) {
                    day = "0" + day;
                }
                specificDate = String.valueOf(endTime.get(Calendar.YEAR)) + month + day;
                newEvent.put(CalendarContract.Events.RRULE, "FREQ=DAILY;UNTIL=" + specificDate);

                // The duration comes from the clock times alone. 10:30 to 12:15 gives 2 and -15,
                // an hour is borrowed: "+P1H45M". 18:00 to 09:00 gives a 1-hour duration.
                int hourDiff = endTime.get(Calendar.HOUR_OF_DAY) - beginTime.get(Calendar.HOUR_OF_DAY);
                int minDiff = endTime.get(Calendar.MINUTE) - beginTime.get(Calendar.MINUTE);
                if (minDiff < 0) {
                    minDiff += 60;
                    hourDiff--;
                }
                // Equal clock times also fall back to one hour, so no zero duration is written.
                if (hourDiff < 0 || (hourDiff == 0 && minDiff == 0)) {
                    hourDiff = 1;//default 1 hour duration
                    minDiff = 0;
                }
                // Minutes are not padded: 2 hours 5 minutes gives "+P2H5M".
                newEvent.put(CalendarContract.Events.DURATION, "+P" + String.valueOf(hourDiff) + "H" + minDiff + "M");
            }

            newEvent.put(CalendarContract.Events.TITLE, jsonEvent.getString("title"));
            if (!jsonEvent.getString("place").isEmpty()) {
                newEvent.put(CalendarContract.Events.EVENT_LOCATION, jsonEvent.getString("place"));
            }

            // The description holds only the url and is left out when the url is empty.
            if (!jsonEvent.getString("url").isEmpty()) {
                info += jsonEvent.getString("url");
            }
            if (!info.isEmpty()) {
                newEvent.put(CalendarContract.Events.DESCRIPTION, info);
            }

            // Exceptions thrown by the ContentValues overload are caught below and turned into
            // false.
            insert = newEvent(newEvent);
        } catch (JSONException e) {
            insert = false;
        } catch (Exception e) {
            insert = false;
        }

        return insert;
    }

    /**
     * Fills only what the caller left out: a calendar id that is null or at most 0 gets the
     * default calendar's id, and without a default calendar the insert goes ahead without one.
     * Without WRITE_CALENDAR it asks the activity to request the permission and returns false
     * without inserting.
     */
    public Boolean newEvent(ContentValues event) throws Exception {
        //check if there is a calendar_id in config. If not, set default Calendar
        if (event.get(CalendarContract.Events.CALENDAR_ID) == null || event.getAsLong(CalendarContract.Events.CALENDAR_ID) <= 0) {
            AlrarioCalendar defCal = getDefaultCalendar();
            if (defCal != null)
                event.put(CalendarContract.Events.CALENDAR_ID, defCal.getID());
        }

        // A time zone the caller already set is kept; otherwise the device's default zone ID is
        // used.
        if (event.get(CalendarContract.Events.EVENT_TIMEZONE) == null) {
            Calendar thisCal = Calendar.getInstance();
            event.put(CalendarContract.Events.EVENT_TIMEZONE, thisCal.getTimeZone().getID());
        }

        // Always set, overriding any value the caller passed.
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        Boolean insert = false;
        ContentResolver cr = getActivity().getContentResolver();

        // Check if we have Calendars permission granted. call requestCalendar if not granted.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            //In case we do not have permissions granted. Show a self-managed popup asking the user in order to give permission
            this.context.requestCalendar(true);
        } else {
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, event);

            if (uri != null) { //result equal to success in calendar adding
                // The returned URI ends in the new event's row id, which links the reminder to the
                // event.
                long eventID = Long.parseLong(uri.getLastPathSegment());
                ContentValues values = new ContentValues();
                // Adds one alert 60 minutes before the start. The reminder insert's result is not
                // checked, so the returned true reflects only the event insert.
                values.put(CalendarContract.Reminders.MINUTES, 60);
                values.put(CalendarContract.Reminders.EVENT_ID, eventID);
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
                insert = true;
            }
        }
        return insert;
    }
}
