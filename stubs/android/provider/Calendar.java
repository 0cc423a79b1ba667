/*
 * Stand-in for the platform's old android.provider.Calendar, which SDK 35 no longer holds: the
 * events table of the calendar provider (authority com.android.calendar) with the columns this
 * project writes.
 */
package android.provider;

import android.net.Uri;

public final class Calendar {
    public static final String AUTHORITY = "com.android.calendar";

    public static final class Events {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
        public static final String _ID = "_id";
        public static final String _SYNC_ACCOUNT = "_sync_account";
        public static final String _SYNC_ACCOUNT_TYPE = "_sync_account_type";
        public static final String _SYNC_ID = "_sync_id";
        public static final String DELETED = "deleted";
        public static final String CALENDAR_ID = "calendar_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String EVENT_LOCATION = "eventLocation";
        public static final String DTSTART = "dtstart";
        public static final String DTEND = "dtend";
        public static final String DURATION = "duration";
        public static final String EVENT_TIMEZONE = "eventTimezone";
        public static final String ALL_DAY = "allDay";
        public static final String HAS_ALARM = "hasAlarm";
        public static final String RRULE = "rrule";
    }
}
