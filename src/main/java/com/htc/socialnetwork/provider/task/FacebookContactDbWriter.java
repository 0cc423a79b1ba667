/*
 * Maps Facebook users and events into the Android contacts and calendar providers for one account,
 * filling in the hooks of BaseContactDbWriter. addDataOps queues contact data rows for one user:
 * name, nickname, phones, email, avatar URLs, birthday and profile link. Those rows go either on a
 * raw contact being inserted in the same batch or on one already stored. getHashFromUser and
 * getStatusUpdate supply the change hash and the status row, and addEventOps(User) adds a yearly
 * birthday event to the calendar. syncEvents first writes each event as a data row on its
 * creator's raw contact, then inserts or updates one calendar row per event, keyed by sync id and
 * stamped with the sync start time and _sync_mark 1. deleteEventsNotUpdated relies on that stamp:
 * it removes future marked rows whose stamp is older than the time it is given.
 */
package com.htc.socialnetwork.provider.task;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Calendar;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.android.collect.Lists;
import com.htc.opensense.provider.BaseContactDbWriter;
import com.htc.socialnetwork.Event;
import com.htc.socialnetwork.User;
import com.htc.socialnetwork.provider.R;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class FacebookContactDbWriter extends BaseContactDbWriter {
    private static final String LOG_TAG = "FacebookContactDbWriter";
    
    /**
     * content://com.android.contacts/data
     * mimetype = "vnd.android.cursor.item/vnd.facebook.profile"
     * data1 = "facebook uid"
     * data2 = "Facebook profile"
     * data3 = "View profile"
     */
    public static final String MIMETYPE_PROFILE = "vnd.android.cursor.item/vnd.facebook.profile";
    
    /**
     * content://com.android.contacts/data
     * mimetype = "com.htc.socialnetwork.facebook/smallavatar"
     * data1 = "small avatar url"
     * data2 = N/A
     * data3 = N/A
     */
    public static final String MIMETYPE_AVATAR_URL_SMALL = "com.htc.socialnetwork.facebook/smallavatar";
    
    /**
     * content://com.android.contacts/data
     * mimetype = "com.htc.socialnetwork.facebook/largeavatar"
     * data1 = "large avatar url"
     * data2 = N/A
     * data3 = N/A
     */
    public static final String MIMETYPE_AVATAR_URL_LARGE = "com.htc.socialnetwork.facebook/largeavatar";
    
    private static final String ACCOUNT_TYPE = "com.htc.socialnetwork.facebook";
    private static final String ACCOUNT_TYPE_NAME = "Facebook";
    
    /**
     * Returned by getProfileData2Value and written as DATA2 of the profile row in addDataOps, the
     * data2 label that the MIMETYPE_PROFILE description names.
     */
    private static final String PROFILE_DATA2 = "Facebook profile";
    
    /**
     * Mime types, not column names, handed to the base class through getDeleteColumns. The small
     * avatar type is absent; for a stored raw contact with no small avatar URL, addDataOps queues
     * the delete of that row itself.
     */
    private static final String[] DELETE_COLUMNS = new String[] { 
        StructuredName.CONTENT_ITEM_TYPE,
        Nickname.CONTENT_ITEM_TYPE,
        Phone.CONTENT_ITEM_TYPE,
        Email.CONTENT_ITEM_TYPE, 
        "vnd.android.cursor.item/htc_event_v2",
        MIMETYPE_PROFILE,
        MIMETYPE_AVATAR_URL_LARGE
    };
    
    /**
     * Passes the account type to the base class, sets its display name and turns on the base-class
     * flag mSyncCalendarEvents, which the Flickr writer's constructor does not set.
     */
    public FacebookContactDbWriter(Context context, String accountName) {
        super(context, ACCOUNT_TYPE, accountName);
        mAccountTypeName = ACCOUNT_TYPE_NAME;
        mSyncCalendarEvents = true;
    }

    @Override
    protected int getMaxContactBatchPerRawContactBatch() {
        // Also reused by syncEvents as its calendar batch size: each event adds one op there, so
        // calendar writes are applied every two events.
        return 2;
    }

    @Override
    protected String getProfileData2Value() {
        return PROFILE_DATA2;
    }
    
    @Override
    public void syncEvents(List<Event> events) {
        // A null or empty list writes nothing, which addEventToContact relies on, since with no
        // creators its selection would end in an empty pair of parentheses.
        if (events == null || events.size() <= 0) {
            return;
        }
        // Contact data rows are written first, in their own batches against the contacts
        // authority, before any calendar lookup.
        addEventToContact(events);
        // One timestamp for the whole pass; every calendar row written below carries it as
        // last_update_time, the value deleteEventsNotUpdated compares against.
        long now = System.currentTimeMillis();
        // New rows are inserted into calId; updated rows keep the calendar they already belong to,
        // as the update sets no calendar id.
        int calId = prepareCalendar();
        
        ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
        StringBuilder query = new StringBuilder();
        
        for (Event event : events) {
            // Finds a non-deleted calendar row of this account whose sync id is the event id. The
            // builder is cleared and rebuilt on every pass.
            Cursor c = mResolver.query(Calendar.Events.CONTENT_URI, 
                    new String[] { Calendar.Events._ID },
                    query.delete(0, query.length())
                            .append(Calendar.Events._SYNC_ACCOUNT_TYPE)
                            .append("=? AND ")
                            .append(Calendar.Events._SYNC_ACCOUNT)
                            .append("=? AND ")
                            .append(Calendar.Events._SYNC_ID)
                            .append("=?")
                            .append(" AND ")
                            .append(Calendar.Events.DELETED)
                            .append("=0")
                            .toString(),
                    new String[] {
                            mAccountType, mAccountName, event.getId()
                    }, null);
            // Stays -1 when the cursor is null, empty or its id cannot be read, which makes
            // addEventOps queue an insert instead of an update.
            long preId = -1;
            
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        try {
                            preId = c.getLong(c.getColumnIndex(Calendar.Events._ID));
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "error ", e);
                        }
                        // Only the first matching row is used; any further rows with the same sync
                        // id are left as they are.
                        break;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error 2", e);
                } finally {
                    c.close();
                }
            }
            
            addEventOps(ops, calId, event, preId, now);
            
            // Example: five events give batches after the second and fourth, and the fifth op goes
            // out in the final batch below.
            if (ops.size() >= getMaxContactBatchPerRawContactBatch()) {
                applyBatch(mResolver, "com.android.calendar", ops, true);
                ops.clear();
            }
        }
        
        if (ops.size() > 0) {
            applyBatch(mResolver, "com.android.calendar", ops, true);
        }
    }
    
    /**
     * Adds one htc_event_v2 data row per event whose creator uid matches the source id of a raw
     * contact of this account, found with a single query over all distinct creators.
     */
    private void addEventToContact(List<Event> events) {
        StringBuffer query = new StringBuffer();
        // Keys are creator uids, so repeated creators share one selection argument; -1 marks a
        // creator for whom no raw contact has been found yet.
        HashMap<String, Integer> contactRawIds = new HashMap<String, Integer>();
        
        for (Event event : events) {
            contactRawIds.put(event.getCreator(), -1);
        }
        
        // Two slots for account type and name, then one per distinct creator; e.g. three events by
        // two creators give four arguments.
        String[] selectionArgs = new String[contactRawIds.size() + 2];
        
        selectionArgs[0] = mAccountType;
        selectionArgs[1] = mAccountName;
        
        query.append(RawContacts.ACCOUNT_TYPE).append("=? AND ")
                .append(RawContacts.ACCOUNT_NAME).append("=? AND (");
        int i = 0;
        
        // Example: two creators build account_type=? AND account_name=? AND (sourceid=? OR
        // sourceid=?), with their uids in slots 2 and 3.
        for (Iterator<String> itr = contactRawIds.keySet().iterator(); itr.hasNext();) {
            String uid = itr.next();
            if (i > 0) {
                query.append(" OR ");
            }
            query.append(RawContacts.SOURCE_ID).append("=?");
            selectionArgs[i + 2] = uid;
            i++;
        }
        
        query.append(")");
        
        Cursor c = mResolver.query(RawContacts.CONTENT_URI, 
                new String[] { RawContacts._ID, RawContacts.SOURCE_ID }, query.toString(), 
                selectionArgs, null);
        
        // With a null cursor nothing at all is written for the events.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    try {
                        String uid = c.getString(c.getColumnIndexOrThrow(RawContacts.SOURCE_ID));
                        
                        int rawId = c.getInt(c.getColumnIndexOrThrow(RawContacts._ID));
                        // If several raw contacts share a source id, the last row read wins; rows
                        // that fail to read are skipped silently.
                        contactRawIds.put(uid, rawId);
                    } catch (Exception e) {}
                }
            } catch (Exception e) {} finally {
                c.close();
            }
            
            // drop creators without a raw contact of this account
            for (Iterator<Integer> itr = contactRawIds.values().iterator(); itr.hasNext();) {
                Integer rawId = itr.next();
                if (rawId == -1) {
                    itr.remove();
                }
            }
            
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            i = 0;
            
            for (Iterator<Event> itr = events.iterator(); itr.hasNext();) {
                Event event = itr.next();
                String uid = event.getCreator();
                // Events whose creator was dropped above are skipped, but they still advance the
                // iterator, so the end-of-list flush below still runs. DATA3 holds the event id as
                // a long.
                if (contactRawIds.containsKey(uid)) {
                    ops.add(ContentProviderOperation
                            .newInsert(Data.CONTENT_URI)
                            .withValue(Data.MIMETYPE, "vnd.android.cursor.item/htc_event_v2")
                            .withValue(Data.RAW_CONTACT_ID, contactRawIds.get(uid))
                            .withValue(Data.DATA3, Long.valueOf(event.getId()))
                            .withValue(Data.DATA2, 3)
                            .withValue(Data.DATA4, event.getStartTime())
                            .withValue(Data.DATA5, event.getEndTime())
                            .withValue(Data.DATA6, event.getName())
                            .withValue(Data.DATA7, event.getDescription())
                            .withValue(Data.DATA8, 1)
                            .withValue(Data.DATA11, 0)
                            .withValue(Data.DATA9, 8)
                            .build());
                    // i counts queued inserts only. Example: seven matching events apply a batch
                    // at the fifth and leave two for the final flush.
                    i++;
                    if (i > 1 && i % 5 == 0) {
                        applyBatch(mResolver, ContactsContract.AUTHORITY, ops, true);
                        ops.clear();
                    }
                }
                
                // Runs on the last event whether or not it matched, so a trailing partial batch is
                // applied.
                if (!itr.hasNext()) {
                    if (ops.size() > 0) {
                        Log.d(LOG_TAG, "write event");
                        applyBatch(mResolver, ContactsContract.AUTHORITY, ops, true);
                    }
                }
            }
        }
    }
    
    @Override
    protected String[] getDeleteColumns() {
        return DELETE_COLUMNS;
    }

    /**
     * With optionalRawContactId -1, each row back-references the op at ops.size() - 1, which must
     * be that user's raw contact insert; otherwise rows name the stored raw contact id. Returns
     * -1, or the index of the profile op when the user has a status.
     */
    @Override
    protected int addDataOps(ArrayList<ContentProviderOperation> ops,
            User user, int optionalRawContactId) {
        
        // Holds -1 unless set to the profile op's index at the end.
        int pictureOpsIndex = -1;
        
        // No op to back-reference and no stored id: no rows are queued.
        if (ops.size() <= 0 && optionalRawContactId == -1) {
            return pictureOpsIndex;
        }
        
        boolean useBackReference = optionalRawContactId == -1;
        
        // Example: with ops holding only a raw contact insert, indexId is 0 and every row below
        // refers back to op 0.
        int indexId = useBackReference ? ops.size() - 1 : optionalRawContactId;
        
        // data set 1: name
        ops.add(getNewInsert(useBackReference, indexId,
                        Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME,
                                !TextUtils.isEmpty(user.getFullName()) ? user
                                        .getFullName() : user.getUserName())
                        .withValue(StructuredName.GIVEN_NAME, null)
                        .withValue(StructuredName.FAMILY_NAME, null)
                        .withValue(StructuredName.PHONETIC_GIVEN_NAME, null)
                        .withValue(StructuredName.PHONETIC_MIDDLE_NAME, null)
                        .withValue(StructuredName.PHONETIC_FAMILY_NAME, null)
                        .withValue(StructuredName.PREFIX, null)
                        .withValue(StructuredName.MIDDLE_NAME, null)
                        .withValue(StructuredName.SUFFIX, null).build());
        
        // data set 2: nickname
        ops.add(
                getNewInsert(useBackReference, indexId, Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                        .withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                        .withValue(Nickname.DATA, user.getUserName())
                        .withValue(Nickname.TYPE,
                                Nickname.TYPE_DEFAULT).build());

        // data set 3: phone1
        if (!TextUtils.isEmpty(user.getPhoneNumber())) {
            // Phone, mobile and email rows are queued only for non-empty values; an empty value
            // queues nothing here, not even a delete.
            ops.add(getNewInsert(useBackReference, indexId,
                            Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.TYPE, Phone.TYPE_MAIN)
                            .withValue(Phone.NUMBER, user.getPhoneNumber()).build());
        }

        // data set 4: phone2
        if (!TextUtils.isEmpty(user.getCellNumber())) {
            ops.add(getNewInsert(useBackReference, indexId,
                            Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                            .withValue(Phone.NUMBER, user.getCellNumber()).build());
        }

        // data set 5: email
        if (!TextUtils.isEmpty(user.getEmailAddress())) {
            ops.add(getNewInsert(useBackReference, indexId,
                            Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                            .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.TYPE, Email.TYPE_HOME)
                            .withValue(Email.DATA, user.getEmailAddress()).build());
        }

        // data set 6: small picture
        if (!TextUtils.isEmpty(user.getBuddyIconURL())) {
            // The URL goes into Email.DATA, which is the data1 column the
            // MIMETYPE_AVATAR_URL_SMALL description names.
            ops.add(getNewInsert(useBackReference, indexId,
                            Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                            .withValue(Data.MIMETYPE, MIMETYPE_AVATAR_URL_SMALL)
                            .withValue(Email.DATA, user.getBuddyIconURL()).build());
        } else if (!useBackReference) {
            // Only when updating a stored raw contact: a missing small avatar URL removes that
            // contact's existing small avatar row.
            ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(
                            Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?",
                            new String[] { MIMETYPE_AVATAR_URL_SMALL,
                                    String.valueOf(optionalRawContactId)
                            }).build());
        }

        // data set 7: large picture
        if (!TextUtils.isEmpty(user.getLargeBuddyIconURL())) {
            // Unlike the small avatar, an empty large avatar URL queues no delete.
            ops.add(getNewInsert(useBackReference, indexId,
                            Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                            .withValue(Data.MIMETYPE, MIMETYPE_AVATAR_URL_LARGE)
                            .withValue(Email.DATA, user.getLargeBuddyIconURL()).build());
        }

        // data set 8: birthday
        if (!TextUtils.isEmpty(user.getBirthday())) {
            // The format with a year is tried first; a null result or an IllegalArgumentException
            // falls back to the format without one, and if both give null no birthday row is
            // queued.
            Date date = null;

            try {
                date = sBirthDateWithYear.parse(user.getBirthday(), new ParsePosition(0));
            } catch (IllegalArgumentException e) {
            }

            if (date == null) {
                try {
                    date = sBirthDate.parse(user.getBirthday(), new ParsePosition(0));
                } catch (IllegalArgumentException e) {
                }
            }

            if (date != null) {
                // DATA4 and DATA5 both hold the parsed time in milliseconds; DATA2 is 1 here,
                // while the event rows from addEventToContact use 3.
                ops.add(getNewInsert(useBackReference, indexId,
                                Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                                .withValue(Data.MIMETYPE, "vnd.android.cursor.item/htc_event_v2")
                                .withValue(Data.DATA1, null)
                                .withValue(Data.DATA2, 1)
                                .withValue(Data.DATA3, null)
                                .withValue(Data.DATA4, date.getTime())
                                .withValue(Data.DATA5, date.getTime())
                                .withValue(Data.DATA6, null)
                                .withValue(Data.DATA7, null)
                                .withValue(Data.DATA8, 6)
                                .withValue(Data.DATA9, 8)
                                .withValue(Data.DATA10, null)
                                .withValue(Data.DATA11, 1).build());
            }
        }

        // data set 9: facebook uid
        ops.add(getNewInsert(useBackReference, indexId,
                        Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                        .withValue(Data.MIMETYPE, MIMETYPE_PROFILE)
                        .withValue(Data.DATA1, user.getId())
                        .withValue(Data.DATA2, getProfileData2Value())
                        .withValue(Data.DATA3, "View profile").build());

        // with a status, return the index of the last op
        if (!TextUtils.isEmpty(user.getStatus())) {
            // The last op is the profile row just added. Example: with ten ops after it, 9 is
            // returned.
            pictureOpsIndex = ops.size() - 1;
        }

        return pictureOpsIndex;
    }
    
    @Override
    protected ContentProviderOperation.Builder getStatusUpdate(User user) {
        // Returns null for a user with no status, the same case in which addDataOps returns -1.
        // The label is a string resource id; the icon number and package are stored as given.
        ContentProviderOperation.Builder builder = null;
        if (!TextUtils.isEmpty(user.getStatus())) {
            builder = ContentProviderOperation.newInsert(StatusUpdates.CONTENT_URI)
                    .withValue(StatusUpdates.STATUS, user.getStatus())
                    .withValue(StatusUpdates.STATUS_TIMESTAMP, user.getStatusUpdateTime())
                    .withValue(StatusUpdates.STATUS_LABEL, R.string.facebook)
                    .withValue(StatusUpdates.STATUS_ICON, 33685901)
                    .withValue(StatusUpdates.STATUS_RES_PACKAGE, "com.htc.socialnetwork.provider");

        }
        return builder;
    }
    
    @Override
    protected int getHashFromUser(User user) {
        // Only these fields are hashed, so a change in id alone gives the same hash. The full name
        // is among them, as the display name comes from it. A null user gives -1.
        return user != null ? UserHash.makeHash(new String[] {
                user.getUserName(), user.getFullName(), user.getPhoneNumber(), user.getCellNumber(),
                user.getEmailAddress(), user.getBuddyIconURL(), user.getLargeBuddyIconURL(),
                user.getBirthday(), user.getStatus() }) : -1;
    }

    /**
     * Queues a yearly all-day calendar event for the user's birthday as an insert with sync id uid
     * + "-birthday"; an empty or unparsable birthday queues nothing.
     */
    @Override
    protected void addEventOps(ArrayList<ContentProviderOperation> ops,
            int calendarId, User user) {
        // Stamped as last_update_time, but this row sets no _sync_mark value.
        long now = System.currentTimeMillis();
        StringBuffer query = new StringBuffer();
        
        if (!TextUtils.isEmpty(user.getBirthday())) {
            Date date = null;
            
            try {
                date = sBirthDateWithYear.parse(user.getBirthday(), new ParsePosition(0));
            } catch (IllegalArgumentException e) {}
            
            if (date == null) {
                try {
                    date = sBirthDate.parse(user.getBirthday(), new ParsePosition(0));
                } catch (IllegalArgumentException e) {}
            }
            
            if (date != null) {
                // Example: a birthday parsed as 7 March gives getMonth() 2, zero-based, so the
                // rule is FREQ=YEARLY;BYMONTH=3;BYMONTHDAY=7;INTERVAL=1. DTEND equals DTSTART,
                // with the one-day length given by DURATION.
                ops.add(
                        ContentProviderOperation
                                .newInsert(Calendar.Events.CONTENT_URI)
                                .withValue(Calendar.Events._SYNC_ACCOUNT_TYPE, mAccountType)
                                .withValue(Calendar.Events._SYNC_ACCOUNT, mAccountName)
                                .withValue(Calendar.Events._SYNC_ID, user.getId()
                                        + "-birthday")
                                .withValue(Calendar.Events.CALENDAR_ID,
                                        calendarId)
                                .withValue(Calendar.Events.DTSTART,
                                        date.getTime())
                                .withValue(Calendar.Events.DTEND, date.getTime())
                                .withValue(Calendar.Events.TITLE,
                                        user.getUserName() + "'s Birthday")
                                .withValue(Calendar.Events.DURATION, "P1D")
                                .withValue(Calendar.Events.ALL_DAY, 1)
                                .withValue(Calendar.Events.HAS_ALARM, 0)
                                .withValue(Calendar.Events.RRULE,
                                        query.append("FREQ=YEARLY;BYMONTH=")
                                                .append(date.getMonth() + 1)
                                                .append(";BYMONTHDAY=")
                                                .append(date.getDate())
                                                .append(";INTERVAL=1")
                                                .toString())
                                .withValue("last_update_time", now).build());
            }
        }
    }
    
    /**
     * Inserts the event into the calendar, or updates it when preId is a known event row.
     */
    protected void addEventOps(ArrayList<ContentProviderOperation> ops,
            int calendarId, Event event, long preId, long syncStart) {
        Log.d(LOG_TAG, "event " + event.getName());
        ContentProviderOperation.Builder builder;
        
        // Only a positive id updates. An update leaves the row's sync fields and calendar id as
        // stored and sets just the shared values below.
        if (preId > 0) {
            Uri uri = ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, preId);
            builder = ContentProviderOperation.newUpdate(uri);
        } else {
            builder = ContentProviderOperation.newInsert(Calendar.Events.CONTENT_URI)
                    .withValue(Calendar.Events._SYNC_ACCOUNT_TYPE, mAccountType)
                    .withValue(Calendar.Events._SYNC_ACCOUNT, mAccountName)
                    .withValue(Calendar.Events._SYNC_ID, event.getId())
                    .withValue(Calendar.Events.CALENDAR_ID, calendarId);
        }

        // Start and end pass through getFacebookTime. last_update_time and _sync_mark 1 are what
        // deleteEventsNotUpdated checks, so a row written here is kept when that method is given a
        // time no later than syncStart.
        ops.add(builder
                .withValue(Calendar.Events.DTSTART, getFacebookTime(event.getStartTime()))
                .withValue(Calendar.Events.DTEND, getFacebookTime(event.getEndTime()))
                .withValue(Calendar.Events.TITLE, event.getName())
                .withValue(Calendar.Events.EVENT_TIMEZONE, Time.getCurrentTimezone())
                .withValue(Calendar.Events.HAS_ALARM, 0)
                .withValue("last_update_time", syncStart)
                .withValue("_sync_mark", 1)
                .withValue(Calendar.Events.DESCRIPTION, event.getDescription())
                .withValue(Calendar.Events.EVENT_LOCATION, event.getLocation())
                .build());

    }
    
    /**
     * Shifts a time by the difference between the Los Angeles offset and the local raw offset.
     */
    private long getFacebookTime(long time) {
        TimeZone losAngeles = TimeZone.getTimeZone("America/Los_Angeles");
        int offset = 0;
        
        // Daylight saving is judged for the Los Angeles zone at the given instant.
        if (losAngeles.inDaylightTime(new Date(time))) {
            offset = losAngeles.getRawOffset() + losAngeles.getDSTSavings();
        } else {
            offset = losAngeles.getRawOffset();
        }
        
        // Example: a local raw offset of +8 h and Los Angeles in winter at -8 h differ by 16 h, so
        // the result is time minus 57,600,000 ms. Only the local raw offset is used, so local
        // daylight saving plays no part.
        return time - (TimeZone.getDefault().getRawOffset() - offset);
    }
    
    /**
     * Deletes future events of this account that were last updated before now.
     * 
     * @param now
     *            time stamp
     */
    public void deleteEventsNotUpdated(long now) {
        Log.d(LOG_TAG, "now = " + now);
        StringBuilder query = new StringBuilder();
        
        // Matches events of this account with _sync_mark 1 that start after now and were stamped
        // before it; past events and rows stamped at or after now stay.
        query.append(Calendar.Events.DTSTART)
                .append(" > ")
                .append(now)
                .append(" AND ")
                .append("last_update_time")
                .append("<")
                .append(now)
                .append(" AND ")
                .append(Calendar.Events._SYNC_ACCOUNT_TYPE)
                .append("=? AND ")
                .append(Calendar.Events._SYNC_ACCOUNT)
                .append("=? AND ")
                .append("_sync_mark")
                .append("=?");

        // The query uses the resolver from mContext, while the deletes below go through mResolver.
        Cursor c = mContext.getContentResolver().query(Calendar.Events.CONTENT_URI,
                new String[] { Calendar.Events._ID },
                query.toString(),
                new String[] { mAccountType, mAccountName, "1" }, null);
        
        if (c != null) {
            ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
            
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndex(Calendar.Events._ID));
                    Uri uri = ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, id);
                    // Each delete URI passes through appendCallerIsSyncAdapter before the op is
                    // built.
                    ops.add(ContentProviderOperation.newDelete(
                            appendCallerIsSyncAdapter(uri)).build());
                    Log.d(LOG_TAG, "delete " + uri.toString());
                }
            } finally {
                c.close();
            }

            // Applied even when no rows matched, with an empty list.
            applyBatch(mResolver, "com.android.calendar", ops, true);
        }
    }
}
